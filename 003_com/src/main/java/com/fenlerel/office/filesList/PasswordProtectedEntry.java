package com.fenlerel.office.filesList;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entry whose content is read with a password, such as a file in an encrypted archive.
 */
public interface PasswordProtectedEntry
{
	InputStream getInputStream(String password) throws IOException;
}

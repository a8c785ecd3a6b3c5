// Stand-in for the Dropbox Android SDK v1 (not on Maven Central): the server refused the user's token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException
{
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException()
	{
		super("unlinked");
	}
}

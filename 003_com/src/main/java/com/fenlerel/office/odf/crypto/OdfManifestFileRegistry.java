/*
 * Keeps the manifest entries of a package, keyed by path, and uses them to verify a password and
 * to decrypt entries. checkPassword stores the password and test-decrypts the start of
 * content.xml. wrapDecryptingStream later reuses that stored password, so it must be called after
 * checkPassword. Entries without a manifest entry or algorithm name are treated as plain data. The
 * encrypted flag is only set by markEncrypted and is not read by the decryption paths.
 */
package com.fenlerel.office.odf.crypto;

import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import lombok.SneakyThrows;

public class OdfManifestFileRegistry 
        implements ManifestDecryptor, Serializable
{
	private static final long serialVersionUID = 1738391094281376014L;

    private boolean _isEncrypted = false;
	// key is file path, value is the manifest file
	private HashMap<String, OdfManifestFile> _files = 
	    new HashMap<String, OdfManifestFile>();
	
	/**
	 * Set on each checkPassword call, even when the password proves wrong, and read by
	 * wrapDecryptingStream.
	 */
	private String _password;

    /**
     * A later entry with the same path replaces the earlier one.
     */
    public void addFile(OdfManifestFile file) {
        _files.put(file.getFilePath(), file);
    }
	
	private OdfManifestFile getFile(String filePath) {
		return _files.get(filePath);
	}

	@Override
	public void markEncrypted()
	{
	    _isEncrypted = true;
	}
	
	@Override
	public boolean isEncrypted()
	{
	    return _isEncrypted;
	}
	
    @Override                                   // ?? second param
                                                // is ignored !!
    @SneakyThrows
    public boolean checkPassword(
        String password, String norm, InputStream in) 
    {
        boolean result = false;
        
        _password = password;
        
        // The password test always uses content.xml; a package without that entry, or where it has
        // no algorithm name, reports false.
        OdfManifestFile manifestFile = 
            getFile("content.xml");
        if (manifestFile == null || manifestFile.getAlgorithmName() == null)
            return result;

        try
        {
            ManifestCrypto manifestCrypto =
                new ManifestCrypto(manifestFile);

            Key key = manifestCrypto.deriveKey(_password);

            // Only the first 1024 bytes, or fewer if the entry is shorter, are decrypted as a test.
            byte[] temporaryBuffer = new byte[1024];
            
            // A read may return fewer bytes than asked, so the loop keeps filling until 1024 bytes
            // are in or the stream ends; for a 300-byte entry, len ends at 300.
            int len = 0;
            int count;
            while (len < temporaryBuffer.length
                    && (count = in.read(temporaryBuffer, len, temporaryBuffer.length - len)) != -1)
                len += count;
            
            manifestCrypto.process(temporaryBuffer, 0, len, key, true);

            // Reaching this line means process returned without throwing, so the password is
            // accepted.
            result = true;
        }
        catch (IOException e)
        {
            // Stream I/O failures propagate unchanged through SneakyThrows instead of being
            // reported as a cryptography problem.
            throw e;
        }
        catch (InvalidKeyException e)
        {
            // Bad password only.
        }
        catch (InvalidKeySpecException e)
        {
            // Bad password only.
        }
        catch (Exception e)
        {
            // Any other failure is reported as unsupported cryptography, not as a wrong password.
            throw new UnsupportedCryptographyException(e);
        }

        return result;
    }

	@Override
	public long getSizeOrDefault(String filePath, long defaultSize) {
		OdfManifestFile file = getFile(filePath);
		
		if (file != null) {
			long fileSize = file.getFileSize();
			
			// A size of 0, the manifest default when no size was read, falls back to defaultSize.
			if (fileSize > 0)
				defaultSize = fileSize;
		}
		
		return defaultSize;
	}
	
    public boolean hasFile(String path) {
        return getFile(path) != null;
    }

	@Override
	@SneakyThrows
	public InputStream wrapDecryptingStream(String path, InputStream in) {
		OdfManifestFile file = getFile(path);
		
		if (file == null || file.getAlgorithmName() == null) {
			return in;
		}

		InflaterInputStream inflaterStream = null;

		try
		{
			ManifestCrypto manifestCrypto =
				new ManifestCrypto(file);
			Key key = manifestCrypto.deriveKey(_password);
	        
	        Cipher cipher = manifestCrypto.createCipher(key);

            // Decryption runs first, then decompression; Inflater(true) expects raw deflate data
            // with no zlib header.
            inflaterStream = new InflaterInputStream(
                                        new CipherInputStream(in, cipher), 
                                        new Inflater(true));
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (InvalidKeyException e)
		{
			// Here a key error is a hard failure, unlike in checkPassword, where it only yields
			// false.
			throw new PasswordInvalidException();
		}
		catch (InvalidKeySpecException e)
		{
			throw new PasswordInvalidException();
		}
		catch (Exception e)
		{
			throw new UnsupportedCryptographyException(e);
		}

		if (inflaterStream != null)
			in = inflaterStream;
		
		return in;
	}
}

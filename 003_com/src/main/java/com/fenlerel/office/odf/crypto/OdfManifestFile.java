package com.fenlerel.office.odf.crypto;

import android.util.Base64;

import com.fenlerel.office.util.DebugFlags;

import java.io.Serializable;

/**
 * Encryption data for one manifest entry. Setters take raw attribute strings and parse or
 * Base64-decode them. Null or unparsable input keeps the previous value.
 */
public class OdfManifestFile implements Serializable {
	private static final long serialVersionUID = -8132804402122298100L;

	/** A full path to the file. */
	private String _fileFullPath;
	/** Size of the file. */
	private long _fileSize;

	/** Key derivation name. */
	@SuppressWarnings("unused")
	private String _keyDerivationName;
	/** Derived key size. */
	private int _keyDerivationSize;
	/** Key derivation iteration count. */
	private int _keyDerivationIterationCount;

	/** Key derivation salt. */
	private byte[] _keyDerivationSalt;
	/** Encryption checksum. */
	private byte[] _encryptionChecksum;
	/** Algorithm initialisation vector. */
	private byte[] _algorithmInitialisationVector;

	/** Encryption algorithm name. */
	private String _algorithmName;

	/**
	 * Start key generator encoded name. Default value is "SHA1", so this
	 * variable should never be NULL.
	 */
	private String _startKeyGenerationName;

	/** Checksum algorithm identifier. */
	private String _encryptionChecksumType;

	/** Start key size. */
	@SuppressWarnings("unused")
	private int _startKeyGenerationSize;

	/**
	 * Constructor.
	 * @param aFilePath
	 *            File path.
	 */
	public OdfManifestFile(String aFilePath) {
		// Memorize full path.
		_fileFullPath = aFilePath;

		// Default start key generation is SHA1
		_startKeyGenerationName = "SHA1";
		// 20 bytes matches the size of a SHA1 digest.
		_startKeyGenerationSize = 20;

		// Default file size
		_fileSize = 0;

		// Default key derivation size and iteration count
		_keyDerivationSize = 16;
		// Without manifest attributes, keys are derived to 16 bytes over 1024 iterations.
		_keyDerivationIterationCount = 1024;

		// Binary values are not set yet
		_keyDerivationSalt = null;
		_encryptionChecksum = null;
		_algorithmInitialisationVector = null;
	}

	public String getFilePath() {
		return _fileFullPath;
	}

	public long getFileSize() {
		return _fileSize;
	}

	/**
	 * A missing or non-numeric size leaves 0, which getSizeOrDefault treats as unknown.
	 */
	public void setFileSize(String value) {
		if (value != null)
			try {
				_fileSize = Long.parseLong(value);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}

	public void setKeyDerivationName(String value) {
		_keyDerivationName = value;
	}

	public byte[] getEncryptionChecksum() {
		return _encryptionChecksum;
	}

	public void setEncryptionChecksum(String value) {
		if (value != null)
			try {
				// Flag 0 is Base64.DEFAULT. Malformed input leaves the field unchanged, so it
				// stays null if it was never set.
				_encryptionChecksum = Base64.decode(value.getBytes(), 0);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}

	public String getEncryptionChecksumType() {
		return _encryptionChecksumType;
	}

	public void setEncryptionChecksumType(String value) {
		_encryptionChecksumType = value;
	}

	public byte[] getAlgorithmInitialisationVector() {
		return _algorithmInitialisationVector;
	}

	public void setAlgorithmInitialisationVector(String value) {
		if (value != null)
			try {
				_algorithmInitialisationVector = Base64.decode(value.getBytes(), 0);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}

	public String getAlgorithmName() {
		return _algorithmName;
	}

	public void setAlgorithmName(String value) {
		_algorithmName = value;
	}

	public int getKeyDerivationSize() {
		return _keyDerivationSize;
	}

	public void setKeyDerivationSize(String value) {
		if (value != null)
			try {
				_keyDerivationSize = Integer.parseInt(value);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}

	public int getKeyDerivationIterationCount() {
		return _keyDerivationIterationCount;
	}

	public void setKeyDerivationIterationCount(String value) {
		if (value != null)
			try {
				_keyDerivationIterationCount = Integer.parseInt(value);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}

	public byte[] getKeyDerivationSalt() {
		return _keyDerivationSalt;
	}

	public void setKeyDerivationSalt(String value) {
		if (value != null)
			try {
				_keyDerivationSalt = Base64.decode(value.getBytes(), 0);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}

	public String getStartKeyGenerationName() {
		return _startKeyGenerationName;
	}

	/**
	 * A null value is ignored so that the getter always returns a name, "SHA1" by default.
	 */
	public void setStartKeyGenerationName(String value) {
		if (value != null)
			_startKeyGenerationName = value;
	}

	public void setStartKeyGenerationSize(String value) {
		if (value != null)
			try {
				_startKeyGenerationSize = Integer.parseInt(value);
			} catch (Exception e) {
				if (DebugFlags.debugEnabled)
					e.printStackTrace();
			}
	}
}

/*
 * Receives the rising step count from the key derivation hashing loops.
 */
package com.fenlerel.office.OOXML.crypt;

public interface ProgressListener2 {
	void onProgress(int steps);
}

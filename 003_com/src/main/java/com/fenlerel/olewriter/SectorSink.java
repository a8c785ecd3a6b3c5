/*
 * Output target that can jump to its end, seek to an absolute position, or write a byte range.
 */
package com.fenlerel.olewriter;

import java.io.IOException;

public interface SectorSink
{
	void skipToEnd() throws IOException;

	void seek(int pos) throws IOException;

	void write(byte[] buffer, int offset, int length) throws IOException;
}

package com.fenlerel.office.powerpoint.save.binary;

import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.olewriter.OleOutputStream;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.SectorSink;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.poi.hslf.c.d;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.h;
import org.apache.poi.poifs.filesystem.k;

public class BinarySlideSaver extends SlideExporter {
	/**
	 * Forwards writes to the current OLE stream and reports the save progress
	 * to the listener.
	 */
	public static class ProgressOutputStream extends OutputStream implements SectorSink {
		private OleOutputStream stream = null;
		private int size = 0;
		private int position = 0;
		private int lastReported = 0;
		private int reportStep = 0;
		private int baseProgress = 0;
		private int progressSpan = 0;
		private SaveListener listener = null;
		private boolean suppressProgress = false;

		protected ProgressOutputStream(SaveListener list) {
			listener = list;
		}

		private void reportProgress() {
			if (!suppressProgress && listener != null && size != 0) {
				if (position - lastReported >= reportStep) {
					int prgs = baseProgress + position * progressSpan / size;
					listener.onProgress(prgs);
					lastReported = position;
				}
			}
		}

		public void setStream(OleOutputStream s) {
			stream = s;
		}

		public void setRange(int s, int b) {
			size = s;
			baseProgress += progressSpan;
			progressSpan = b;
			reportStep = (size + b - 1) / b;
		}

		@Override
		public void close() throws IOException {
			if (stream != null) {
				stream.close();
				suppressProgress = true;
			}
		}

		@Override
		public void seek(int s) throws IOException {
			if (stream != null) {
				stream.seek(s);
				suppressProgress = true;
			}
		}

		@Override
		public void write(int b) throws IOException {
			if (stream != null) {
				stream.write(b);
				position++;
				reportProgress();
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (stream != null) {
				stream.write(b);
				position += b.length;
				reportProgress();
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (stream != null) {
				stream.write(b, off, len);
				position += len;
				reportProgress();
			}
		}

		@Override
		public void skipToEnd() {
			if (stream != null) {
				stream.skipToEnd();
				suppressProgress = false;
			}
		}
	}

	public BinarySlideSaver(SaveListener list, d slideShow,
			String s) {
		super(list, slideShow, s);
	}

	/**
	 * Copies the entries of the existing file, except the top-level streams
	 * that are written anew.
	 */
	private void copyStreams(OleFileWriter dst) {
		if (outputPath == null) {
			return;
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(outputPath, "r");

			k fs = new k(raf);
			b root = fs.sY();
			Iterator it = root.aGm();

			ArrayList<Iterator> it_stack = new ArrayList<Iterator>();
			ArrayList<b> dir_stack = new ArrayList<b>();

			byte buf[] = new byte[0x1000 - 96];

			while (it.hasNext()) {
				h e = (h) it.next();
				if (e.bnm()) {
					b dir = (b) e;
					String entryName = dir.getName();
					dst.createEmptyEntry(entryName);
					dst.hasEntry(entryName);
					it_stack.add(it);
					dir_stack.add(dir);
					it = dir.aGm();
				} else if (e.bns()) {
					String entryName = e.getName();
					if ((it_stack.size() != 0)
							|| (isReservedStream(entryName) == false)) {
						OleOutputStream outs = dst.createStream(entryName);
						int num_dirs = dir_stack.size();
						b dir = (num_dirs > 0) ? dir_stack.get(num_dirs - 1)
								: root;
						org.apache.poi.poifs.filesystem.d ins = dir.ns(entryName);
						for (;;) {
							if (ins.available() <= 0) {
								break;
							}
							int nread = ins.read(buf);
							if (nread <= 0) {
								break;
							}
							outs.write(buf, 0, nread);
						}
						outs.close();
						ins.close();
					}
				}
				// Return to the parent directories once the current one is exhausted
				if (!it.hasNext()) {
					int n = it_stack.size();
					while (n > 0) {
						it = it_stack.get(n - 1);
						it_stack.remove(n - 1);
						--n;
						dir_stack.remove(n);
						dst.goBack();
						n = it_stack.size();
						if (it.hasNext()) {
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
			System.gc();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void writeStreams(OleFileWriter dst) throws IOException {
		ProgressOutputStream os = null;
		OleOutputStream stream = null;
		try {

			os = new ProgressOutputStream(listener);

			_slideShow.aKz();
			if (_slideShow.aGC()) {
				stream = dst.createStream("\u0005SummaryInformation");
				_slideShow.j(stream);
				stream.close();
			}

			if (_slideShow.aGD()) {
				stream = dst.createStream("\u0005DocumentSummaryInformation");
				_slideShow.k(stream);
				stream.close();
			}

			if (_slideShow.aQs()) {
				stream = dst.createStream("Pictures");
				os.setStream(stream);
				_slideShow.d(os);
				stream.close();
			} else {
				os.setRange(0, 50);
			}

			stream = dst.createStream("PowerPoint Document");
			os.setStream(stream);
			Hashtable<Integer, Integer> recidTable = _slideShow
					.a(os);
			stream.close();

			stream = dst.createStream("Current User");
			_slideShow.a(stream, recidTable);
			stream.close();
			stream = null;

			if (listener != null) {
				listener.onProgress(100);
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private boolean isReservedStream(String name) {
		return ((name == null)
				|| (name.compareTo("Current User") == 0)
				|| (name.compareTo("PowerPoint Document") == 0)
				|| (name.compareTo("Pictures") == 0)
				|| (name.compareTo("\u0005SummaryInformation") == 0) || (name
				.compareTo("\u0005DocumentSummaryInformation") == 0));
	}

	@Override
	protected void export(File dst) throws IOException {
		OleFileWriter writer = new OleFileWriter(dst);
		copyStreams(writer);
		writeStreams(writer);
		writer.close();
	}
}

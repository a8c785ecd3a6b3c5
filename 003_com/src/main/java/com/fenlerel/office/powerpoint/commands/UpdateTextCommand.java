/*
 * Undoable replacement of the text in a shape's runs. applyText walks a Spanned text whose RunRef
 * spans tie character ranges to run indexes. It sets each run's text, empties runs no span covers,
 * calls aLb, and stores the old and new text of each run. Input that is not Spanned changes
 * nothing. undo and redo copy a stored array back into the runs and call eD(-1, -1). save writes
 * the run count and new texts; load reads them, takes the old texts from the runs and calls redo.
 */
package com.fenlerel.office.powerpoint.commands;

import android.text.Spanned;

import com.fenlerel.office.powerpoint.TextShapeStringBuilder.RunRef;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.c;
import org.apache.poi.hslf.c.d;

public class UpdateTextCommand extends ShapeChangeCommand {

	String[] _oldTexts, _newTexts;
	
	/**
	 * Records the old texts, then calls eD(-1, -1) as undo and redo do.
	 */
	public void setText2(at shape, CharSequence text) {
		applyText(shape, text, false);
		shape.eD(-1, -1);
	}
	
	/**
	 * When skipOldUndoText is true, _oldTexts is left unchanged, so a command applied again keeps
	 * its first old state.
	 */
	public void applyText(at shape, CharSequence text, boolean skipOldUndoText) {
		bindShape(shape);
		
		c[] runs = shape.getTextRun().aKR();

		String[] newUndoTexts = new String[runs.length];
		String[] oldUndoTexts = new String[runs.length];
		boolean[] processed = new boolean[runs.length];
		String[] prevTexts = new String[runs.length];
		
		for (int i=0; i<runs.length; ++i) {
			newUndoTexts[i] = "";
			oldUndoTexts[i] = "";
			processed[i] = false;
			prevTexts[i] = runs[i].aKQ();
		}
		
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned)text;
			int len = text.length();
			int off = 0;
			while (true) {
				// Gets the RunRef spans that cover the single character at off.
				RunRef[] spans = spanned.getSpans(off, off+1, RunRef.class);
				int next;
				if (spans != null && spans.length != 0) {
					next = off;
					for (int i=0; i<spans.length; ++i) {
						RunRef span = spans[i];
						
						int endPos = spanned.getSpanEnd(span);
						int startPos = spanned.getSpanStart(span);
						
						// A span that ends at off is skipped. If no other span has moved next yet,
						// next steps one place so the walk cannot stall.
						if (off == endPos) {
							if (next == off) next++;
							continue;
						}
						
						int j = span.index;
						// processed makes sure each run is set only once, from the first span
						// range seen for it.
						if (!processed[j]) {
							c run = span.run;
	
							CharSequence subText = text.subSequence(startPos, endPos);
							
							String newRunText = subText.toString();
							
							// the last run keeps the terminating "\r"
							if (j == runs.length-1) 
								newRunText = newRunText + "\r";

							
							if (!skipOldUndoText) {
								oldUndoTexts[j] = run.aKQ();
							}
							newUndoTexts[j] = newRunText;
							processed[j] = true;
							
							run.setText(newRunText);
						}
						
						// next becomes the furthest span end, so the walk jumps past the whole
						// covered range. For example, spans [0,5) and [0,8) at off 0 give next 8.
						if (next < endPos)
							next = endPos;
						
						if (next == len) break;
					}
				} else {
					// With no span at off, this skips to where a RunRef span next starts or ends,
					// or to len if there is none.
					next = spanned.nextSpanTransition(off, len, RunRef.class);
				}
				if (next >= len) break;
				off = next;
			}
			
			// runs without any text in the input are emptied
			for (int j=0; j<runs.length; ++j) {
				if (!processed[j]) {
					oldUndoTexts[j] = runs[j].aKQ();
					
					String newText = "";
					if (j == runs.length-1) 
						newText = "\r";

					newUndoTexts[j] = newText;
					runs[j].setText(newText);
				}
			}
			
			// On an IOException here the runs get back their earlier texts, and the command holds
			// those, so the caller records no change.
			try {
				shape.aLb();
			} catch (IOException e) {
				for (int j=0; j<runs.length; ++j)
					runs[j].setText(prevTexts[j]);
				if (!skipOldUndoText) {
					_oldTexts = prevTexts;
				}
				_newTexts = prevTexts;
				return;
			}
			
			if (!skipOldUndoText) {
				_oldTexts = oldUndoTexts;
			}
			_newTexts = newUndoTexts;
		}
	}

	@Override
	public void load(d editor, RandomAccessFile input)
			throws IOException {
		super.load(editor, input);
		int size = input.readInt();
		
		_newTexts = new String[size];
		_oldTexts = new String[size];
		
		for (int i=0; i<size; ++i) {
			_newTexts[i] = input.readUTF();
		}
		
		c[] run = getTextShape().getTextRun().aKR();
		
		// With assertions off, a count that differs from the shape's run count makes this loop or
		// redo throw ArrayIndexOutOfBoundsException.
		assert run.length == size;
		for (int i=0; i<size; ++i) {
			_oldTexts[i] = run[i].aKQ();
		}

		redo();
	}

	@Override
	public void save(RandomAccessFile output) throws IOException {
		super.save(output);
		
		output.writeInt(_newTexts.length);
		for (int i=0; i<_newTexts.length; ++i)
			output.writeUTF(_newTexts[i]);

	}

	@Override
	public void clear() {
		
	}

	@Override
	public void undo() {
		at shape = getTextShape();
		c[] run = shape.getTextRun().aKR();
		
		for (int i=0; i<run.length; ++i) {
			run[i].setText(_oldTexts[i]);
		}
		shape.eD(-1, -1);
	}

	@Override
	public void redo() {
		at shape = getTextShape();
		c[] run = shape.getTextRun().aKR();
		
		for (int i=0; i<run.length; ++i) {
			run[i].setText(_newTexts[i]);
		}
		shape.eD(-1, -1);
	}

	@Override
	public int getType() {
		return 0;
	}

}

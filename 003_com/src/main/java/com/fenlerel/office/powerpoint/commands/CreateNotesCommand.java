/*
 * Sets the notes text of one slide as a command that can be undone and saved. getOrCreateTextBody
 * finds the first notes text body and creates the notes or the text body when either is absent.
 * setNotesText and redo both write through it. save stores the slide number and the text, and load
 * reads them back and applies the text again.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.r;
import org.apache.poi.hslf.c.d;

public class CreateNotesCommand extends PowerPointUndoCommand
{
	ai _slide;
	
	/*
	 * notes text
	 */
	String _text;

	private at getOrCreateTextBody(ai slide)
	{
		r bundle = slide.aKx();

		if (bundle == null)
		{	
			// notes doesn't exist
			slide.SE().aRu();
			// create default notes
			bundle = slide.SE().a(true, false, null);

			slide.a(bundle);
		}

		at[] notes = bundle.aIZ();

		if (notes == null || notes.length == 0)
		{
			bundle.aJa();

			notes = bundle.aIZ();
		}

		// The first text body is the one that receives the notes text.
		return notes[0];
	}
	
	public static boolean hasNoText(ai slide)
	{
		r group = slide.aKx();

		if (group == null)
			return true;

		at[] pieces = group.aIZ();

		if (pieces == null || pieces.length == 0)
			return true;

		return false;
	}
	
	public void setNotesText(ai slide, String text)
	{
		_slide = slide;
		_text = text;
		at bs = getOrCreateTextBody(slide);
		bs.setText(text);
	}

	@Override
	public void load(d slideShow, RandomAccessFile is)
			throws IOException 
	{
		int slideNo = is.readInt();
		// The saved number is one-based, so subtracting one gives the index into the slides array;
		// number 1 maps to element 0.
		ai slide = slideShow.SF()[slideNo - 1];
		String text = is.readUTF(); 
		setNotesText(slide, text);
	}

	@Override
	public void save(RandomAccessFile out) throws IOException 
	{
		out.writeInt(_slide.jQ());
		out.writeUTF(_text);
	}

	@Override
	public void clear() 
	{
		_slide = null;
	}

	@Override
	public void undo() 
	{
		// Undo empties the first text body in place and keeps any notes that were created for it.
		at note = _slide.aKx().aIZ()[0];
		note.setText("");
		note.eD(-1, -1);	
	}

	@Override
	public void redo()
	{
		at note = getOrCreateTextBody(_slide);
		note.setText(_text);
		note.eD(-1, -1);
	}

	@Override
	public int getType() 
	{
		return 9;
	}
}

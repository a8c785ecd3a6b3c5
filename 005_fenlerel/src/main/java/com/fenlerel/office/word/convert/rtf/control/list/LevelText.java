/*
 * Buffers the text of a leveltext group and, when the group closes, passes an escaped form of it
 * to the TextConsumer given at construction. begin must run before appendText and end, because it
 * creates the buffer both of them use.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;

public class LevelText extends RtfParserState
{
	private StringBuilder text;
	private TextConsumer consumer;
	
	public LevelText(TextConsumer consumer)
	{
		this.consumer = consumer;
	}

	/**
	 * Left empty, so control words inside the group add nothing to the buffer; only appendText
	 * contributes.
	 */
	@Override
	public void onControlWord(String control,
			Long version, RtfDocumentSettings settings)
	{
		
	}

	@Override
	public void begin()
	{
		text = new StringBuilder();
	}

	@Override
	public void end()
	{
		consumer.write(escapeText());
	}

	@Override
	public void appendText(CharSequence text,
			RtfDocumentSettings settings)
	{
		this.text.append(text);
	}
	
	public static interface TextConsumer
	{
		void write(String text);
	}

	// Drops the first and last character, writes codes 0-8 as %1-%9 and doubles '%'.
	public String escapeText()
	{
		String escaped = new String();
		
		// Example: a buffer of the five characters 'x', code 0, '.', '%', 'y' gives "%1.%%", and
		// code 8 would give "%9". A buffer of one or two characters yields an empty string because
		// the loop bounds exclude both ends.
		if(text.length() > 0)
			for(int i = 1; i < text.length() - 1; ++i)
			{
				int codePoint = text.charAt(i);
				
				if(codePoint <= 8)
					escaped += "%" + (char) (codePoint + '1');
				else if(codePoint == '%')
					escaped += "%%";
				else
					escaped += (char) codePoint;
			}
		
		return escaped;
	}
}

/*
 * Turns the RTF tokens from the importer into characters and control words for a stack of nested
 * parsers, starting with an RtfTextParser that writes into an RtfDocumentBuilder. Each group start
 * pushes a copy of RtfDocumentSettings and each group end pops it. The first control word of a
 * group may swap in a nested parser, which stays current until that group ends. Literal bytes are
 * buffered and decoded with the current settings' charset decoder, chars are buffered separately,
 * and both are flushed before every other event so text reaches the parser in input order.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.parsers.RtfParserState;
import com.fenlerel.office.word.convert.rtf.parsers.RtfTextParser;
import com.fenlerel.office.word.documentModel.DocumentModelHost;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.util.Stack;

public class RtfTokenDispatcher
{
	private Stack<RtfParserState> stateStack = new Stack<RtfParserState>();
	private Stack<RtfDocumentSettings> formatStack = new Stack<RtfDocumentSettings>();
	private RtfDocumentBuilder textSink;
	private CharBuffer charBuffer = CharBuffer.allocate(8192);
	private ByteBuffer byteBuffer = ByteBuffer.allocate(8192);
	private RtfParserState currentParser;
	private RtfDocumentSettings formatState;		

	public RtfTokenDispatcher(DocumentModelHost docHost) 
	{
		super();
		textSink = new RtfDocumentBuilder(docHost);
		formatState = new RtfDocumentSettings();
		// The root settings count as owning the text parser, so a group end seen with them
		// finishes it and, with no stacked parser left, returns early.
		formatState.unicodeFlag = true;
		currentParser = new RtfTextParser(textSink);
	}
	
	public void onGroupStart() 
	{
		flushBuffers();
		currentParser.onGroupStart();
		pushFormatState();
		// Marks the next control word as the group's first, the only one offered to
		// tryEnterNested.
		formatState.ansiFlag = true;
	}

	public void onGroupEnd() 
	{
		flushBuffers();
		// unicodeFlag is true only on settings whose group entered a nested parser, or on the root
		// settings, so only then is the parser finished and the outer one restored before the
		// settings are popped.
		if (formatState.unicodeFlag)
		{
			currentParser.finish();
			if (stateStack.isEmpty())
			{
				return;
			}
			currentParser = stateStack.pop();
		}
		popFormatState();
		currentParser.onGroupEnd();
	}
		
	private void pushFormatState() 
	{
		formatStack.push(formatState);
		try {
			formatState = (RtfDocumentSettings) formatState.clone();
			// The copy starts without parser ownership; onControlWord sets it again if this group
			// enters a nested parser.
			formatState.unicodeFlag = false;
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
	}

	private void popFormatState() 
	{
		formatState = formatStack.pop();
	}
	
	public void onControlWord(String name, Long argument) 
	{		
		flushBuffers();		
		if (formatState.ansiFlag)
		{
			formatState.ansiFlag = false;
			RtfParserState childParser = currentParser.tryEnterNested(name, argument, currentParser);
			if (childParser != null)
			{
				// found a nested parser that understands this control word
				stateStack.push(currentParser);
				currentParser = childParser;
				currentParser.enter();
				formatState.unicodeFlag = true;
				formatState.autoCharset = false;
				// the control word that triggered the creation of the 
				// nested parser is not passed on
				return;
			}
			formatState.autoCharset = true;
		}
		
		if ("u".compareTo(name) == 0)
		{
			handleUnicode(argument);
		}					
		else if ("uc".compareTo(name) == 0)
		{
			handleUnicodeSkip(argument);
		}		
		else
		{
			// pass to current nested parser
			currentParser.applyControlWord(name, argument, formatState);
		}
	}
	
	private void handleUnicode(Long argument)
	{
		assert(formatState.fontId == 0);
		formatState.fontId = formatState.langId;
		if (argument != null)
		{
			// Masking keeps the low 16 bits, so a negative argument such as -4064 becomes char
			// 61472 (0xF020).
			emitCharacter((char) (argument & 0xFFFFL));
		}
	}
	
	private void handleUnicodeSkip(Long argument) 
	{		
		formatState.setLangId(argument);
	}
	
	public void onChar(byte c) 
	{
		switch (c)
		{
		case '\n':
		case '\r':
			onControlWord("par", null);
			break;
		case '\\':
		case '{':
		case '}':
			emitRawByte(c);
			break;
		case '_':
			emitCharacter('\u2011'); // non-breaking hyphen
			break;
		case '~':
			emitCharacter('\u00A0'); // non-breaking space
			break;
		case '*':
			formatState.macFlag = true;
			break;
			
		default:
			// Pending text is flushed first so it reaches the parser ahead of this character.
			flushBuffers();
			currentParser.appendChar((char) c, formatState);
		}
	}
	
	private void emitCharacter(char c)
	{
		// Pending bytes are decoded first so they come before this char.
		flushBuffers();
		charBuffer.put(c);
		// A full buffer is handed over at once because the next put would overflow it.
		if (charBuffer.remaining() == 0) 
		{
			charBuffer.flip();
			currentParser.appendChars(charBuffer, formatState);
			charBuffer.clear();
		}
	}

	public void onHexByte(byte b) 
	{
		emitRawByte(b);
	}
		
	public void onBinaryByte(byte b) 
	{
	}
	
	public void onBinaryStart(long length) 
	{
	}
	
	public void onBinaryEnd() 
	{
	}		
	
	public void emitRawByte(byte b) 
	{
		if (formatState.fontId == 0) {
			byteBuffer.put(b);
			if (byteBuffer.remaining() == 0) {
				flushBuffers();
			}
		}
		else {
			// Each dropped byte lowers the countdown by one.
			formatState.fontId -= 1;
		}
	}
	
	private void flushBuffers() {
		if (charBuffer.position() > 0) {
			charBuffer.flip();
			currentParser.appendChars(charBuffer, formatState);
			charBuffer.clear();
		}
		if (byteBuffer.position() > 0) {
			while (true) {
				CoderResult res;
				try {
					byteBuffer.flip();
					// Decoding with endOfInput false leaves an incomplete multibyte sequence in
					// byteBuffer, and compact moves it to the front for the next flush.
					res = formatState.charsetDecoder.decode(byteBuffer, charBuffer, false);
					byteBuffer.compact();
					charBuffer.flip();
					currentParser.appendChars(charBuffer, formatState);
					charBuffer.clear();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Overflow means charBuffer filled before all bytes were decoded, so the loop
				// drains it and decodes again; underflow ends the flush.
				if (!res.isOverflow()) {
					return;
				}
			}
		}
	}
}

/*
 * Imports an RTF file into the document model by reading it in 8192-byte chunks and passing each
 * byte through a small state machine of RtfByteSink parsers. GroupStartParser demands the opening
 * brace, BinaryAwareParser handles group text and \bin data, and ControlWordParser reads one
 * control word, hex escape or control symbol. parserStack records which sink to return to after
 * each group or escape. Recognised tokens go to an RtfTokenDispatcher, which builds the document.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.util.ColorUtils;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.documentModel.DocumentEditor;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Stack;

public class RtfImporter extends ImporterBase
{
	private static final long serialVersionUID = 1L;
	/**
	 * Sinks to restore: one entry per open group, plus one while a control word is being read.
	 */
	transient Stack<RtfByteSink> parserStack = new Stack<RtfByteSink>();
	transient ControlWordParser controlWordParser = new ControlWordParser();
	transient BinaryAwareParser binaryParser = new BinaryAwareParser();
	transient RtfByteSink currentParser;
	transient RtfTokenDispatcher dispatcher;
	private transient DocumentEditor document2;
	protected transient RandomAccessFile inputFile2;
	
    @Override
    protected boolean detectEncryption( )    
    {
    	return false;
    }
    
    @Override
	protected void doImport() throws BadRTFFormatException, IOException
	{
		inputFile2 = new RandomAccessFile(inputFile, "r");
    	document.setDefaultParagraphProperties(new ParagraphProperties());

		dispatcher = new RtfTokenDispatcher(document);
		document2 = document.beginEditing();
		currentParser = new GroupStartParser();
		parseStream();
		// Groups still open at end of input are closed one by one so the dispatcher unwinds its
		// state.
		while (!parserStack.isEmpty())
		{
			currentParser = parserStack.pop();
			dispatcher.onGroupEnd();
		}
		document2.undo();
		document.finishEditing(true);
	}

	@Override
	public void reset2() throws IOException
	{
		inputFile2.close();
		inputFile2 = null;
    	document2 = null;
    	parserStack = null;
    	controlWordParser = null;
    	super.reset2();
	}
	
	private void parseStream() throws BadRTFFormatException, IOException
	{
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8192);		
		ReadableByteChannel channel = inputFile2.getChannel();
		try
		{
			while (channel.read(byteBuffer) != -1)
			{
				byteBuffer.flip();
				parseBuffer(byteBuffer);
				byteBuffer.compact();				
				// Progress is per thousand, computed in long arithmetic: after 4096 of 8192 bytes
				// it reports 500.
				reportProgress((int)(1000l * inputFile2.getFilePointer() / inputFile2.length()));
				throwIfCanceled();
			}
		}
		finally
		{
			channel.close();
		}		
	}
	
	private void parseBuffer(ByteBuffer buffer) throws BadRTFFormatException
	{
		while (buffer.hasRemaining())
		{
			parseByte(buffer.get());
		}
	}
	
	private void parseByte(byte b) throws BadRTFFormatException
	{
		// Loops until some sink consumes b; a sink that returns false has switched currentParser,
		// and one that returned false without switching would repeat forever.
		while (!currentParser.acceptByte(b))
			;
	}

	class GroupStartParser implements RtfByteSink
	{
		private boolean started = false;
		
		@Override
		public boolean acceptByte(byte b) throws BadRTFFormatException
		{
			// Only the first byte is checked; once the outer group closes, popGroup restores this
			// sink and any trailing bytes are swallowed here.
			if (!started)
			{
				if (b != '{')
					throw new BadRTFFormatException();
				pushGroup();
				started = true;
			}
			return true;
		}

		@Override
		public void setBinaryLength(long length)
		{
			assert(false);
		}		
	}
	
	class BinaryAwareParser implements RtfByteSink
	{
		long remainingBytes;
		boolean inBinary;
		
		BinaryAwareParser()
		{
			inBinary = false;
		}

		@Override
		public boolean acceptByte(byte b)
		{
			if (inBinary)
			{
				// Bytes inside \bin data bypass all RTF syntax until the announced count runs out.
				emitBinaryByte(b);
				remainingBytes -= 1;
				if (remainingBytes == 0)
				{
					endBinary();
					inBinary = false;
				}
			}
			else
			{
				switch (b)
				{
				case '\\':
					beginEscape();
					break;
				case '\n':
				case '\r':
					break;
				case '{':
					pushGroup();
					break;
				case '}':
					popGroup();
					break;
				default:
					emitChar(b);
				}
			}
			return true;
		}

		@Override
		public void setBinaryLength(long length)
		{
			inBinary = true;
			remainingBytes = length;
			startBinary(length);
			// A zero length ends the binary run at once, since no byte would arrive to count it
			// down.
			if (length == 0)
			{
				endBinary();
				inBinary = false;
			}
		}		
	}
	
	public void pushGroup()
	{
		// The sink current now returns when the matching closing brace calls popGroup.
		parserStack.push(currentParser);
		currentParser = binaryParser;
		dispatcher.onGroupStart();	
	}

	public void popGroup()
	{
		currentParser = parserStack.pop();
		dispatcher.onGroupEnd();
	}
	
	public class ControlWordParser implements RtfByteSink
	{
		protected boolean inName, inEscape;
		/**
		 * Letters beyond 32 and argument bytes beyond 11 are dropped rather than stored.
		 */
		protected ByteBuffer nameBuffer = ByteBuffer.allocate(32), argBuffer = ByteBuffer.allocate(11);
		
		public ControlWordParser()
		{
			reset();
		}
		
		public void reset()
		{
			nameBuffer.clear();
			argBuffer.clear();
			inName = true;
			inEscape = false;
		}

		@Override
		public boolean acceptByte(byte b)
		{
			boolean acceptNext = true;
			if (inEscape) 
			{
				// wait for two hex digits
				nameBuffer.put(b);
				// The escape ends after two hex digits; for example \'e9 passes byte 0xE9 through
				// emitHexChar.
				if (ColorUtils.isHexDigit(b))
				{
					if (nameBuffer.position() == 2)
					{
						emitHexChar(nameBuffer);
					}
				}
				else
				{
					// not a hex digit
					emitChar((byte) '\'');
					nameBuffer.flip();
					while (nameBuffer.hasRemaining())
					{
						byte c = nameBuffer.get();
						if (c == '\\') {
							currentParser = parserStack.pop();
							return false;
						}
						emitChar(c);
					}
					currentParser = parserStack.pop();
				}
			}
			else
			{
				if (inName) 
				{
					if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z'))
					{
						// valid letter
						if (nameBuffer.hasRemaining())
							nameBuffer.put(b);
						return true;
					}
					if ((nameBuffer.position() > 0 && b == '-') ||  (b >= '0' && b <= '9'))
					{
						// valid digit, or dash following at least one letter
						inName = false;
						argBuffer.put(b);
						return true;
					}
				} 
				else if (b >= '0' && b <= '9')
				{
					// valid digit
					if (argBuffer.hasRemaining())
						argBuffer.put(b);
					return true;
				}
				// local delimiter
				if (nameBuffer.position() == 0)
				{
					if (b == '\'')
						inEscape = true;
					else 
						emitSpecialChar(b);
				}
				else 
				{
					// done reading argument
					if (argBuffer.position() == 1)
					{
						// maybe we started reading a name
						argBuffer.position(0);
						byte speculativeMinus = argBuffer.get();
						if (speculativeMinus == '-')
						{
							if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z'))
							{
								// yes, we did
								if (nameBuffer.hasRemaining())
									nameBuffer.put(speculativeMinus);
								argBuffer.clear();
								inName = true;
								if (nameBuffer.hasRemaining())
									nameBuffer.put(b);
								return true;
							}
							inName = false;
							argBuffer.clear();
							emitControlWord(nameBuffer, argBuffer);
							return false;
						}
					}
					emitControlWord(nameBuffer, argBuffer);
					// A space delimiter belongs to the control word and is consumed; any other
					// byte is returned for the outer sink.
					acceptNext = (b == ' ');
				}
			}
			return acceptNext;
		}
		
		@Override
		public void setBinaryLength(long length)
		{
			assert(false);
		}		
	};

	public void emitControlWord(ByteBuffer nameBuffer, ByteBuffer argBuffer)
	{
		byte[] nameBytes = new byte[nameBuffer.position()];
		nameBuffer.flip();
		nameBuffer.get(nameBytes);
		// new String uses the platform default charset; names hold only ASCII letters and a minus.
		String name = new String(nameBytes);
		if (argBuffer.position() > 0)
		{
			byte[] argBytes = new byte[argBuffer.position()];
			argBuffer.flip();
			argBuffer.get(argBytes);
			String arg = new String(argBytes);
			// The argument text is at most a sign and ten digits, which fits in a long.
			dispatcher.onControlWord(name, Long.parseLong(arg));
			// The outer sink is restored first so that \bin hands its length to the group's
			// BinaryAwareParser, which then reads that many raw bytes.
			currentParser = parserStack.pop();
			if (name.compareTo("bin") == 0)
				currentParser.setBinaryLength(Long.parseLong(arg));
		}
		else
		{
			dispatcher.onControlWord(name, null);
			currentParser = parserStack.pop();
		}
	}
	
	public void emitHexChar(ByteBuffer argBuffer)
	{
		argBuffer.flip();
		byte char1 = argBuffer.get();
		byte char2 = argBuffer.get();
		dispatcher.onHexByte(ColorUtils.hexPairToByte((char)char1, (char)char2));
		currentParser = parserStack.pop();
	}		
	
	public void emitChar(byte c)
	{
		dispatcher.emitRawByte(c);
	}
	
	public void emitBinaryByte(byte c)
	{
		dispatcher.onBinaryByte(c);
	}

	public void startBinary(long length)
	{
		dispatcher.onBinaryStart(length);
	}

	public void endBinary()
	{
		dispatcher.onBinaryEnd();
	}

	public void emitSpecialChar(byte c)
	{
		dispatcher.onChar(c);
		currentParser = parserStack.pop();
	}

	public void beginEscape()
	{
		// reset clears what the previous control word left before the parser is reused.
		controlWordParser.reset();
		parserStack.push(currentParser);
		currentParser = controlWordParser;
	}

	@Override
	public int getProgressValue()
	{
		return 3;
	}
	
	@Override
	public void prepare(File file, DocumentModel document) {
		// do nothing
	}
}

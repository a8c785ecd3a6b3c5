/*
 * Imports an RTF file by reading it in 8 KB chunks and passing each byte to the current token
 * handler, a small state machine that splits the stream into groups, control words, symbols, hex
 * escapes and text. StartHandler requires the first byte to be '{', BodyHandler handles group
 * content, and ControlWordParser collects the word after a backslash. handlerStack records the
 * handler to return to: openGroup and startControlWord push it, and closeGroup, finishControlWord,
 * emitSymbol and handleHexByte pop it. Recognised tokens go to RtfTextDispatcher, which
 * importDocument creates before the first byte is read.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.util.BoxHost;
import com.fenlerel.office.word.convert.ImportCanceledException;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Stack;

public class RtfImporter extends ImporterBase {

	private static final long serialVersionUID = 1L;	    
    
	protected transient RandomAccessFile rtfFile;
    private transient DocumentWriter document;
    transient Stack<RtfTokenHandler> handlerStack = new Stack<RtfTokenHandler>();
    
    transient RtfTokenHandler currentHandler;
    transient RtfTextDispatcher textDispatcher;
    transient ControlWordParser controlParser = new ControlWordParser();
    transient BodyHandler bodyHandler = new BodyHandler();
    
    /**
     * The one parser is reused for every control word, so its buffers are cleared before it takes
     * over.
     */
    public void startControlWord()
    {
        controlParser.reset();
        handlerStack.push(currentHandler);
        currentHandler = controlParser;
    }

	private void processBytes(ByteBuffer bytes) throws BadRTFFormatException, UnsupportedRTFFormat{
        while(bytes.hasRemaining())
            feedByte(bytes.get());
    }
    
    private void readStream() throws ImportCanceledException, BadRTFFormatException, UnsupportedRTFFormat, IOException {
        ByteBuffer buffer  = ByteBuffer.allocateDirect(8192);
        
        ReadableByteChannel channel = rtfFile.getChannel();
        
        try
        {
            while(channel.read(buffer) != -1)
            {
                buffer.flip();
                processBytes(buffer);
                buffer.compact();
                
    			// Progress is in thousandths of the file: after 4096 of 16384 bytes, 1000 * 4096 /
    			// 16384 = 250. An empty file returns -1 on the first read, so this division is
    			// never reached with a zero length.
    			long val = 1000L * rtfFile.getFilePointer()/rtfFile.length();
    			
    			setProgress((int)val);
    			checkCanceled();
        	} 
        }
        finally
        {
        	channel.close();
        }
    }
    
    /**
     * A handler that returns false has already switched currentHandler, so the same byte is
     * offered to the new handler until one consumes it.
     */
    private void feedByte(byte b) throws BadRTFFormatException, UnsupportedRTFFormat {
        while(!currentHandler.accept(b));
    }
    
    /**
     * Called while the parser is still current: the name and value go to the dispatcher first,
     * then the handler active before the backslash is restored. For \fs24 the name is fs and the
     * value 24; a word without digits passes null.
     */
    public void finishControlWord(ByteBuffer name, ByteBuffer valArray) throws BadRTFFormatException, UnsupportedRTFFormat {
        byte[] nameBytes = new byte[name.position()];
        name.flip();
        name.get(nameBytes);
        String nameStr = new String(nameBytes);

        if (valArray.position() > 0) {
            byte[] valBytes = new byte[valArray.position()];
            valArray.flip();
            valArray.get(valBytes);
            String valueStr = new String(valBytes);
            textDispatcher.handleControlWord(nameStr, Long.parseLong(valueStr));
            currentHandler = handlerStack.pop();
            // The restored handler is BodyHandler, which then reads that many following bytes as
            // binary data.
            if(nameStr.compareTo("bin") == 0)
                currentHandler.setBinaryCount(Long.parseLong(valueStr));
        } else {
            textDispatcher.handleControlWord(nameStr, null);
            currentHandler = handlerStack.pop();
        }
    }
    
    @Override
	protected void importDocument() throws ImportCanceledException,BadRTFFormatException, UnsupportedRTFFormat, IOException {
    	rtfFile = new RandomAccessFile(sourceFile, "r");
    	_document.beginImport();
    	_document.setDefaultParagraphProperties(new ParagraphProperties());
    	textDispatcher = new RtfTextDispatcher(_document);
        document = _document.getMainSink();    
		currentHandler = new StartHandler();
    		
		readStream();
		// close any groups left open at the end of the input
		while(!handlerStack.isEmpty()) {
			currentHandler = handlerStack.pop();
			textDispatcher.closeGroup();
		}
            
        document.closeTextInfo();
        // Paragraphs without \s take style 0, "Normal"; the file's own is used if it has one.
        _document.setDefaultParagraphStyle(_document.findStyleId("Normal"));
            
        _document.setModified(false);
	}

	@Override
	public void prepareImport(File file, DocumentModel document) {
	}
	
	@Override
	protected boolean needsPageLayout() {
		return false;
	}
	
	@Override
	public int getImportType() {
		return 3;
	}
	
	@Override
	public void dispose()throws IOException {
		rtfFile.close();
		rtfFile = null;
		document = null;
		handlerStack = null;
		controlParser = null;
		super.dispose();
	}

	/**
	 * Letters collect in nameBuffer and up to 11 parameter bytes in paramBuffer; after \' the same
	 * nameBuffer holds the hex escape.
	 */
	public class ControlWordParser implements RtfTokenHandler {

	    protected ByteBuffer nameBuffer = ByteBuffer.allocate(32);
	    protected ByteBuffer paramBuffer = ByteBuffer.allocate(11);
	    protected boolean inName;
	    protected boolean inHex;
	    
	    public ControlWordParser()
	    {
	        reset();
	    }
	    
	    public boolean accept(byte b) throws BadRTFFormatException, UnsupportedRTFFormat {
	        
	        if(inHex)
	        {
	            nameBuffer.put(b);
	            if (BoxHost.isHexDigit(b)) {
	                if (nameBuffer.position() == 2) {
	                    handleHexByte(nameBuffer);
	                }
	            } else {
	            	// A non-hex byte ends the escape: an apostrophe and the collected bytes are
	            	// emitted as text, so \'zq gives 'z and the q is read normally. A backslash
	            	// among them stops the output and is re-fed to the previous handler, so
	            	// \'4\par emits '4 and then starts \par.
	            	emitChar((byte)0x27);
	                nameBuffer.flip();
	                while (nameBuffer.hasRemaining()) 
	                {
	                	byte c = nameBuffer.get();
	                	if (c == '\\')
	                	{
	                		currentHandler = handlerStack.pop();
	                		return false;
	                	}
	                	emitChar(c);
	                }                    
	                
	                currentHandler = handlerStack.pop();
	                return true;
	            }
	        }
	        else {
	            if (inName) {
	                if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z') {
	                    nameBuffer.put(b);
	                    return true;
	                }
	                // By operator precedence this is (letters seen and '-') or any digit: a minus
	                // starts a parameter only after a name, while a digit always ends the name.
	                if (nameBuffer.position() > 0 && b == '-' || b >= '0' && b <= '9') {
	                    inName = false;
	                    paramBuffer.put(b);
	                    return true;
	                }
	            } else if (b >= '0' && b <= '9') {
	                // Digits past the 11-byte buffer are consumed but dropped.
	                if (paramBuffer.hasRemaining()) {
	                    paramBuffer.put(b);
	                }
	                return true;
	            }
	            // A delimiter after no letters: \' enters hex mode with the parser still current,
	            // and any other byte is a control symbol such as \~ or \{.
	            if (nameBuffer.position() == 0) {
	                if (b == '\'') {
	                    inHex = true;
	                } else {
	                	emitSymbol(b);
	                }
	            } 
	            else {
	            	if (paramBuffer.position() == 1)
	            	{
	                	// The get moves the position back to 1, so a one-digit parameter is still
	                	// read by finishControlWord.
	                	paramBuffer.position(0);
	                	byte first = paramBuffer.get();
	            		if (first == '-')
	            		{
	            			// a lone '-' is part of the name, not a negative parameter
	            			nameBuffer.put(first);
	            			paramBuffer.clear();
	            			inName = true;
		            		// Returning false re-feeds the delimiter as a name byte, so \a-b
		            		// yields the name a-b.
		            		return false;
	            		}
	            	}	        		
	            	finishControlWord(nameBuffer, paramBuffer);
	            	// A space delimiter belongs to the control word and is consumed; any other
	            	// byte returns false and is re-fed, so in \par{ the brace still opens a group.
	            	return b == ' ';
	            }
	        }	        
	        return true;
	    }
	    
	    public void reset()
	    {
	        nameBuffer.clear();
	        paramBuffer.clear();
	        inName = true;
	        inHex = false;
	    }

		public void setBinaryCount(long count) {
			assert(false);			
		}
	}
	
	/**
	 * A single instance serves every group, so binary mode is not tied to the group it started in.
	 */
	class BodyHandler implements RtfTokenHandler
	{
	    boolean inBinary = false;
	    long binaryRemaining;
	    
		public boolean accept(byte b) {
		    // While binary bytes remain, braces and backslashes are not interpreted.
		    if(inBinary)
		    {
		        emitBinaryByte(b);
		        if(--binaryRemaining == 0)
		        {
		            endBinary();
		            inBinary = false;
		        }
		    }
		    else
		    {
		        switch(b)
		        {
		        case '\\':
		            startControlWord();
		            break;
		        case '{':
		            openGroup();
		            break;
		        case '}':
		            closeGroup();
		            break;
		        case '\r':
		        case '\n':
		            break;
		        default:
		        	emitChar(b);
		            break;
		        }
		    }
		    return true;		
		}

		/**
		 * A count of zero or less starts and ends the run at once, so \bin0 reads no bytes.
		 */
		public void setBinaryCount(long count) {
			inBinary = count > 0;
		    binaryRemaining = count;
			startBinary(count);
			if(!inBinary)
				endBinary();
		}
	}
	
	public void openGroup()
    {
        handlerStack.push(currentHandler);
        currentHandler = bodyHandler;
        textDispatcher.openGroup();
    }
    
    public void closeGroup()
    {
        currentHandler = handlerStack.pop();
        textDispatcher.closeGroup();
    }

    public void startBinary(long count)
    {
        textDispatcher.binaryStarted(count);
    }
    
    public void endBinary()
    {
        textDispatcher.endBinary();
    }
    
    public void emitBinaryByte(byte b)
    {
        textDispatcher.emitBinaryByte(b);
    }
    
    public void emitChar(byte b)
    {
        textDispatcher.emitByte(b);
    }
    
    public void emitSymbol(byte b) throws BadRTFFormatException, UnsupportedRTFFormat
    {
        textDispatcher.handleSymbol(b);
        currentHandler = handlerStack.pop();
    }
    
    public void handleHexByte(ByteBuffer nameBuffer) {
        nameBuffer.flip();
        byte hex1 = nameBuffer.get();
        byte hex2 = nameBuffer.get();
        textDispatcher.emitHex(BoxHost.hexToByte((char)hex1, (char)hex2));
        currentHandler = handlerStack.pop();
    }
    
    /**
     * After opening the outermost group it becomes current again only when that group closes, and
     * from then on it ignores every byte.
     */
    class StartHandler implements RtfTokenHandler
    {
    	private boolean started = false;
    	
        public boolean accept(byte b) throws BadRTFFormatException {
            if(!started) {
                if(b != '{')
                    throw new BadRTFFormatException();
                started = true;
                openGroup();
            }
            return true;
        }

		public void setBinaryCount(long count) {
			assert(false);
		}
    }
}

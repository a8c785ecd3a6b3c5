/*
 * Turns the importer's tokens into text and control calls on a stack of RtfDestination objects,
 * starting from a root destination. Raw text bytes collect in byteBuffer and are decoded with the
 * current DecoderState's decoder, while directly produced characters collect in charBuffer.
 * flushPending drains both before any control word or group change, so text reaches the
 * destination and state it was written under. Each group works on a clone of the state, and the
 * first control word in a group may open a child destination that lasts until the group closes.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;
import com.fenlerel.office.word.convert.rtf.destinations.RtfRootDestination;
import com.fenlerel.office.word.documentModel.DocumentElements;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.util.Stack;

public class RtfTextDispatcher {
	
	private RtfDocumentConverter sink;
	private RtfDestination handler;
	
	private Stack<RtfDestination> handlerStack = new Stack<RtfDestination>();
	private Stack<DecoderState> stateStack = new Stack<DecoderState>();
	private DecoderState state;
	
	private ByteBuffer byteBuffer = ByteBuffer.allocate(8192);
	private CharBuffer charBuffer = CharBuffer.allocate(8192);
	
    public RtfTextDispatcher(DocumentElements document) {
		sink = new RtfDocumentConverter(document);
		state = new DecoderState();
		state.hasUnicode = true;

        handler = new RtfRootDestination(sink);
	}
    
    private void writeChar(char c)
    {
    	flushPending();
        charBuffer.put(c);
        if(charBuffer.remaining() == 0) {
            charBuffer.flip();
            handler.onText(charBuffer, state);
            charBuffer.clear();
        }
	}
    
    private void flushPending()
    {
    	if (charBuffer.position() > 0)
    	{
            charBuffer.flip();
            handler.onText(charBuffer, state);
            charBuffer.clear();    	    		
    	}
    	if (byteBuffer.position() == 0)
    		return;
    	try{
    		CoderResult status;
    		do {
    			byteBuffer.flip();
    			// With endOfInput false, an incomplete multi-byte sequence stays in byteBuffer for
    			// a later flush; the loop repeats while charBuffer overflows.
    			status = state.decoder.decode(byteBuffer, charBuffer, false);
    			byteBuffer.compact();
    			charBuffer.flip();
    			handler.onText(charBuffer, state);
    			charBuffer.clear();
    		} while(status.isOverflow());
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    private void pushState() {
    	stateStack.push(state);
		try {
			state = (DecoderState)state.clone();
	    	state.hasUnicode = false;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}    	
    }

    private void popState() {
        state = stateStack.pop();
    }
    
    private void handleUnicode(Long val)
    {
        assert(state.uCharSkip == 0);
        state.uCharSkip = state.codePage;
        
        if(val != null)
        	writeChar((char) (val & 0xFFFF));
    }
    
    private void handleUnicodeSkip(Long val)
    {
        state.setCodePage(val);
    }
    
    public void handleControlWord(String name, Long value) throws BadRTFFormatException, UnsupportedRTFFormat 
    {
    	flushPending();
    	// openGroup sets trackCharset, so only a group's first control word may open a child
    	// destination; hasUnicode then tells closeGroup to end and pop it.
    	if(state.trackCharset)
        {
            state.trackCharset = false;
            RtfDestination dst = handler.openChild(name, value, handler);

            if(dst != null)
            {
                handlerStack.push(handler);
                handler = dst;
                handler.reset();
                state.hasUnicode = true;
                state.convertText = false;
                return;
            }
            else
            	state.convertText = true;
        }
        
        if("u".compareTo(name) == 0)
        	handleUnicode(value);
        else if("uc".compareTo(name) == 0)
        	handleUnicodeSkip(value);
        else
        	handler.handleControl(name, value, state);
    }
    
    public void openGroup()
    {
    	flushPending();
        handler.enterGroup();
        pushState();
        state.trackCharset = true;
    }
    
    public void closeGroup()
    {
    	flushPending();
        if(state.hasUnicode)
        {
            handler.endGroup();
            // The root destination is never popped: with no outer destination the state is kept
            // and exitGroup is not called.
            if(handlerStack.isEmpty())
            	return;
            handler = handlerStack.pop();
        }
        
        popState();
        handler.exitGroup();
    }

    public void binaryStarted(long count)
    {
    	
    }
    
    public void endBinary()
    {
    	
    }
    
    public void handleSymbol(byte b) throws BadRTFFormatException, UnsupportedRTFFormat
    {
        switch(b) {
        case '_': 
            writeChar('\u2011');
            break;
        case '~':
        	writeChar('\u00A0');
        	break;
        case '*':
            state.hasHexEscape = true;
            break;
        case '\\': case '{': case '}':
        	emitByte(b);
            break;
        // A backslash before a line break acts as \par.
        case '\r': case '\n': 
        	handleControlWord("par", null);
        	break;
        default:
        	flushPending();
        	handler.onChar((char) b, state);
        	break;
        }
    }

    public void emitHex(byte b)
    {
    	emitByte(b);
    }
    
    public void emitByte(byte b)
    {
    	if(state.uCharSkip == 0)
        {
            byteBuffer.put(b);
            if(byteBuffer.remaining() == 0)
            	flushPending();
        }
        else
			state.uCharSkip--;
    }
    
    public void emitBinaryByte(byte b)
    {
    	
    }

}

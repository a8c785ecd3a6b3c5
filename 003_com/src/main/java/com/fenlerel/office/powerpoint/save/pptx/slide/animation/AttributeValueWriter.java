/*
 * Writes the value that a set behavior assigns, inside a to-value element, and only when the
 * behavior atom's flag is set. The ValueWriter type code comes from the atom's value type. For
 * value type 1 the code also depends on what the string parses as. writeAttributes writes nothing,
 * so writeKeyFrames produces all of this writer's output.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;

import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.SetBehaviorAtom;
import org.apache.poi.hslf.record.SetBehaviorContainer;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;

public class AttributeValueWriter extends BehaviorWriter<SetBehaviorContainer> {

	public AttributeValueWriter(CommonSlideWriter slideWriter, cy timeNode) {
		super(slideWriter, timeNode);
	}

	/**
	 * Maps the atom's value type to a ValueWriter code: 0 gives 3, 2 gives 4, and 1 gives 1, 2 or
	 * 0 depending on parsing. Any other type writes nothing, which leaves the enclosing to-value
	 * element empty.
	 */
	private void writeTypedValue(int type, String val, XmlWriter writer) throws IOException {
		        
		ValueWriter valueWriter = null;
		
		switch (type) {
		
			case 0: {
				valueWriter = new ValueWriter(slideWriter, 3, val);
			}
			break;
			
			case 1: {
				// pick the narrowest value type the string parses as
	        	try {	        		
	        		// For example, "5" parses as an int and gets code 1. "0.5" fails as an int but
	        		// parses as a float and gets code 2. "abc" fails both and gets code 0.
	        		Integer.parseInt(val);	        		
	        		valueWriter = new ValueWriter(slideWriter, 1, val);
	        		
	        	} catch (NumberFormatException e) {
	        		try {
	        			Float.parseFloat(val);	        			
	        			valueWriter = new ValueWriter(slideWriter, 2, val);
	        			
	        		} catch (NumberFormatException e2) {	        			
	        			valueWriter = new ValueWriter(slideWriter, 0, val);
	        		}
	        	}			
			}
			break;
			
			case 2: {				
				valueWriter = new ValueWriter(slideWriter, 4, val);
			}
			break;
			
			default:
			break;
		}
		
		if (valueWriter != null) {
			valueWriter.write(writer);
		}
	}
	
	@Override
	protected void writeAttributes(XmlWriter writer) {
	}

	@Override
	protected void writeKeyFrames(XmlWriter writer) throws IOException {
	
		if (((SetBehaviorAtom) container.getBehaviorAtom()).isHasFlag()) {
			
			writer.writeStartTag(TimingTags.TO_VALUE_ATTR);
			
			// The variable's value is cast to String, so a value of any other class throws
			// ClassCastException after the start tag is already written.
			writeTypedValue(((SetBehaviorAtom) container.getBehaviorAtom()).getValueType(), (String)container.getVariable().getValue(), writer);
			
			writer.writeClosingTag(TimingTags.TO_VALUE_ATTR);
	    }
	}
}

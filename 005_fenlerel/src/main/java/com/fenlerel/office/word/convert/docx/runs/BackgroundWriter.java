/*
 * Writes the document background element from the fill properties stored in document property 606.
 * write() loads those properties into fillProperties and emits the element only when they exist.
 * writeAttributes and writeBackgroundVariant read that field, so write() has to run first. With
 * the "w" prefix the element gets color attributes and, when property 2222 or 2217 is set, a
 * nested writer with the "v" prefix writes a second background element. With the "v" prefix the
 * attributes are VML ones and a VmlFillWriter receives the fill container.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.shape.VmlFillWriter;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.util.HashMap;

public class BackgroundWriter extends ElementWriter
{
	protected FillProperties fillProperties;
	protected VmlFillWriter vmlFillWriter;
	/**
	 * Created anew on each call for the "v" variant; it reads property 606 again in its own
	 * write().
	 */
	protected BackgroundWriter nestedWriter;
	
	/**
	 * Lookup tables from an integer property value to its attribute text. Keys 0 to 11 and 0 to 5
	 * index the name arrays by the same number, and any other key yields null.
	 */
	static HashMap<Integer, String> typeNames;
	static HashMap<Integer, String> modeNames;
	
	static
	{
		typeNames = new HashMap();
		typeNames.put(Integer.valueOf(0), DocxAttributeValues.BW_MODE_NAMES[0]);
		typeNames.put(Integer.valueOf(1), DocxAttributeValues.BW_MODE_NAMES[1]);
		typeNames.put(Integer.valueOf(2), DocxAttributeValues.BW_MODE_NAMES[2]);
		typeNames.put(Integer.valueOf(3), DocxAttributeValues.BW_MODE_NAMES[3]);
		typeNames.put(Integer.valueOf(4), DocxAttributeValues.BW_MODE_NAMES[4]);
		typeNames.put(Integer.valueOf(5), DocxAttributeValues.BW_MODE_NAMES[5]);
		typeNames.put(Integer.valueOf(6), DocxAttributeValues.BW_MODE_NAMES[6]);
		typeNames.put(Integer.valueOf(7), DocxAttributeValues.BW_MODE_NAMES[7]);
		typeNames.put(Integer.valueOf(8), DocxAttributeValues.BW_MODE_NAMES[8]);
		typeNames.put(Integer.valueOf(9), DocxAttributeValues.BW_MODE_NAMES[9]);
	    typeNames.put(Integer.valueOf(10), DocxAttributeValues.BW_MODE_NAMES[10]);
	    typeNames.put(Integer.valueOf(11), DocxAttributeValues.BW_MODE_NAMES[11]);
		
	    modeNames = new HashMap();
	    modeNames.put(Integer.valueOf(0), DocxAttributeValues.SCREEN_SIZE_NAMES[0]);
	    modeNames.put(Integer.valueOf(1), DocxAttributeValues.SCREEN_SIZE_NAMES[1]);
	    modeNames.put(Integer.valueOf(2), DocxAttributeValues.SCREEN_SIZE_NAMES[2]);
	    modeNames.put(Integer.valueOf(3), DocxAttributeValues.SCREEN_SIZE_NAMES[3]);
	    modeNames.put(Integer.valueOf(4), DocxAttributeValues.SCREEN_SIZE_NAMES[4]);
	    modeNames.put(Integer.valueOf(5), DocxAttributeValues.SCREEN_SIZE_NAMES[5]);
	}
	
	public BackgroundWriter(ExportContext context, byte[] nsPrefix)
	{
		super("background".getBytes(), nsPrefix, context);
	}
	
	@Override
	public void write(XmlWriter output)
	{
		DocumentProperties documentProperties = (DocumentProperties)this.context.getDocumentModel().getDocumentProperties();
		if (documentProperties != null)
		{
			// Reset to null when the container is absent, so properties from an earlier call do
			// not carry over in that case.
			ContainerProperty fillContainer = (ContainerProperty)documentProperties.getPropertyIfSet(606);
			if (fillContainer != null) {
	  	        this.fillProperties = ((FillProperties)fillContainer.getProperties());
	  		} else {
	  			this.fillProperties = null;
	  		}
			if (this.fillProperties != null) {
				super.write(output);
			}
		}
	}
	
	public void writeBackgroundVariant(XmlWriter output)
	{
		// Only the first prefix byte decides the branch, so this instance's prefix chooses between
		// nesting a "v" element and feeding the VML fill writer.
		if (this._nsShortcut[0] == 119) // 'w'
		{
			IntProperty bwMode = (IntProperty)this.fillProperties.getPropertyIfSet(2222);
			IntProperty fillType = (IntProperty)this.fillProperties.getPropertyIfSet(2217);
			if ((bwMode != null) || (fillType != null))
			{
				// The nested writer builds its own "v" element through write(), which again
				// returns without output if property 606 is missing.
				this.nestedWriter = new BackgroundWriter(this.context, "v".getBytes());
				this.nestedWriter.write(output);
			}
		}
		else if (this._nsShortcut[0] == 118) // 'v'
		{
			// A fresh VmlFillWriter is made each time and given property 606 read again from the
			// document properties.
			this.vmlFillWriter = new VmlFillWriter(this.context);
			ContainerProperty fillContainer = (ContainerProperty)((DocumentProperties)this.context.getDocumentModel().getDocumentProperties()).getPropertyIfSet(606);
			vmlFillWriter.setFillContainer(fillContainer);
			vmlFillWriter.resetState(output);
		}
	}
	
	@Override
	public void writeAttributes(XmlWriter output)
	{
		super.writeAttributes(output);
	    if (this.fillProperties == null) {
	      return;
	    }
	    if (this._nsShortcut[0] == 119) // 'w'
	    {
	      // Property 2221 is the preferred color. Only when it is absent does fill color 2203
	      // stand in, and only if fill type 2217 equals 7.
	      ColorProperty backgroundColor = (ColorProperty)this.fillProperties.getPropertyIfSet(2221);
	      if (backgroundColor == null)
	      {
	        VMLColorProperty fillColor = (VMLColorProperty)this.fillProperties.getPropertyIfSet(2203);
	        IntProperty fillType = (IntProperty)this.fillProperties.getPropertyIfSet(2217);
	        if ((fillColor != null) && (fillType != null) && (fillType.getValue() == 7)) {
	          backgroundColor = new ColorProperty(fillColor.getColor());
	        }
	      }
	      if (backgroundColor != null) {
	    	  ((PropertiesWriter)output).writeColorAttrs(DocxAttributeValues.COLOR, DocxAttributeValues.THEME_COLOR, DocxAttributeValues.THEME_TINT, DocxAttributeValues.THEME_SHADE, backgroundColor);
	      }
	    }
	    else if (this._nsShortcut[0] == 118) // 'v'
	    {
	      IntProperty bwMode = (IntProperty)this.fillProperties.getPropertyIfSet(2222);
	      if (bwMode != null)
	      {
	        // Each of 2222, 2223 and 2224 is mapped through typeNames, so a stored 3 writes the
	        // text of BW_MODE_NAMES[3] in the "o" namespace.
	        String str = typeNames.get(Integer.valueOf(bwMode.getValue()));
	        output.writeAttribute("o".getBytes(), DocxAttributeValues.BW_MODE, str.getBytes());
	      }
	      IntProperty bwPure = (IntProperty)this.fillProperties.getPropertyIfSet(2223);
	      if (bwPure != null)
	      {
	        String str = typeNames.get(Integer.valueOf(bwPure.getValue()));
	        output.writeAttribute("o".getBytes(), DocxAttributeValues.BW_PURE, str.getBytes());
	      }
	      IntProperty bwNormal = (IntProperty)this.fillProperties.getPropertyIfSet(2224);
	      if (bwNormal != null)
	      {
	        String str = typeNames.get(Integer.valueOf(bwNormal.getValue()));
	        output.writeAttribute("o".getBytes(), DocxAttributeValues.BW_NORMAL, str.getBytes());
	      }
	      VMLColorProperty vmlFillColor = (VMLColorProperty)this.fillProperties.getPropertyIfSet(2225);
	      // An explicit fill color in 2225 wins; otherwise 2203 is used when fill type 2217 is 2,
	      // 3, 4 or 5. toVmlColor may return null, and then no FILL_COLOR attribute is written.
	      if (vmlFillColor == null)
	      {
	        VMLColorProperty fillColor = (VMLColorProperty)this.fillProperties.getPropertyIfSet(2203);
	        IntProperty fillType = (IntProperty)this.fillProperties.getPropertyIfSet(2217);
	        if ((fillColor != null) && (fillType != null) && ((fillType.getValue() == 2) || (fillType.getValue() == 3) || (fillType.getValue() == 4) || (fillType.getValue() == 5))) {
	          vmlFillColor = fillColor;
	        }
	      }
	      String str;
	      if (vmlFillColor != null)
	      {
	        str = VmlFillWriter.toVmlColor(vmlFillColor);
	        if (str != null) {
	          output.writeAttribute(null, DocxAttributeValues.FILL_COLOR, str.getBytes());
	        }
	      }
	      BooleanProperty filled = (BooleanProperty)this.fillProperties.getPropertyIfSet(2226);
	      if (filled != null) {
	        // Booleans are written as "t" or "f".
	        output.writeAttribute(null, DocxAttributeValues.FILLED, filled.getValue() ? "t".getBytes() : "f".getBytes());
	      }
	      StringProperty id = (StringProperty)this.fillProperties.getPropertyIfSet(2227);
	      if (id != null) {
	        output.writeAttribute(null, DocxAttributeValues.ID, id.getValue().getBytes());
	      }
	      IntProperty screenSize = (IntProperty)this.fillProperties.getPropertyIfSet(2228);
	      // A set fill type with no screen size forces screen size 0, so the attribute then
	      // carries SCREEN_SIZE_NAMES[0].
	      if ((screenSize == null) && ((IntProperty)this.fillProperties.getPropertyIfSet(2217)) != null) {
	        screenSize = IntProperty.create(0);
	      }
	      if (screenSize != null)
	      {
	        str = modeNames.get(Integer.valueOf(screenSize.getValue()));
	        output.writeAttribute("o".getBytes(), DocxAttributeValues.TARGET_SCREEN_SIZE, str.getBytes());
	      }
	    }
	}
	
}

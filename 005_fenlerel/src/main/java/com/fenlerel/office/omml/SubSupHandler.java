/*
 * Builds an NArray from an nary element, with base e, upper limit sup and lower limit sub.
 * NaryPrHandler parses naryPr and calls the setters below, which write into mathProps. setChr
 * turns the character string into its index in MathSymbols.NARY_CHARACTERS using a static lookup
 * map. Argument containers arrive in acceptChild, keyed by tag name, and endElement assembles the
 * NArray and adds it to the owning MathElementSink.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.MathSymbols;
import com.fenlerel.office.omml.listeners.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.NArray;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class SubSupHandler extends MappedElementHandler implements MathPropertySink, com.fenlerel.office.omml.NaryPrHandler.NaryPrListener {

	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<MathElementSink> ownerRef;
	
	/**
	 * Reset on each beginElement. All NaryPrListener setters write here.
	 */
	protected MathProperties mathProps;
	
	protected MathElementHandler baseHandler, supHandler, subHandler;
	protected HorizontalMathContainer baseContainer, supContainer, subContainer;
	protected NaryPrHandler naryPrHandler;
	
	/**
	 * Static, so every instance shares it. The first constructor call fills it and later instances
	 * reuse it.
	 */
	static HashMap<String, Integer> chrIndexMap;
	
	public SubSupHandler(MathElementSink owner, DocxContext reader) {
		super("nary");
		readerRef = new WeakReference<DocxContext>(reader);
		ownerRef = new WeakReference<MathElementSink>(owner);
		baseHandler = new MathElementHandler("e", this, reader);
		supHandler = new MathElementHandler("sup", this, reader);
		subHandler = new MathElementHandler("sub", this, reader);
		naryPrHandler = new NaryPrHandler(this, reader);
		
		// Maps each of entries 0 to 12 of NARY_CHARACTERS to its own index. The order of the puts
		// does not affect lookups.
		if (chrIndexMap == null) {
			chrIndexMap = new HashMap<String, Integer>();
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[0], 0);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[3], 3);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[1], 1);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[4], 4);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[2], 2);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[5], 5);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[6], 6);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[7], 7);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[8], 8);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[9], 9);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[10], 10);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[11], 11);
			chrIndexMap.put(MathSymbols.NARY_CHARACTERS[12], 12);
		}
	}
	
	/*******************************************************************************
	 * Element functionality
	 */
	
	@Override
	public void beginElement(String uri, Attributes attrs,
			BaseOoxmlHandler context) {
		super.beginElement(uri, attrs, context);
		mathProps = new MathProperties();
		// A missing sup or sub reaches the NArray as null.
		subContainer = supContainer = baseContainer = null;
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		// Built only when nary closes, so every child and property callback has already run.
		NArray nArr = new NArray(baseContainer, supContainer, subContainer);
		nArr.setProperties(mathProps);
		ownerRef.get().addElement(nArr);
	}
	
	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("naryPr") == 0) {
			startChild(naryPrHandler, context, uri, attrs);
		} else if (val.compareTo("e") == 0) {
			startChild(baseHandler,context,uri,attrs);
		} else if (val.compareTo("sup") == 0) {
			startChild(supHandler,context,uri,attrs);
		} else if (val.compareTo("sub") == 0) {
			startChild(subHandler,context,uri,attrs);
		} else 
			assert(false);
	}

	/*******************************************************************************
	 * MathPropertySink realization
	 */
	
	@Override
	public void acceptChild(HorizontalMathContainer child, String bjTagName) {
		if (bjTagName.compareTo("e") == 0) {
			baseContainer = child;
		} else if (bjTagName.compareTo("sup") == 0) {
			supContainer = child;
		} else if (bjTagName.compareTo("sub") == 0) {
			subContainer = child;
		} else 
			assert(false);
	}
	
	/*******************************************************************************
	 * NaryPrListener realization
	 */

	@Override
	public void setChr(String value) {
		// For example, a value equal to NARY_CHARACTERS[4] stores 4. A string not in the map
		// leaves NARY_CHARACTER unset.
		Integer idx = chrIndexMap.get(value);
		if (idx != null)
			mathProps.putProperty(MathProperties.NARY_CHARACTER, IntProperty.create(idx));
	}

	@Override
	public void setLimLoc(int value) {
		// Receives 0 or 1, as NaryPrHandler translates it from limLoc.
		mathProps.putProperty(MathProperties.LIMIT_LOCATION, IntProperty.create(value));
	}

	@Override
	public void setGrow(boolean value) {
		// A later grow within the same nary overwrites this value.
		mathProps.putProperty(MathProperties.GROW, BooleanProperty.valueOf(value));
	}

	@Override
	public void setSupHide(boolean value) {
		// Boolean flag from supHide, already parsed by NaryPrHandler.
		mathProps.putProperty(MathProperties.HIDE_SUPERSCRIPT, BooleanProperty.valueOf(value));
	}

	@Override
	public void setSubHide(boolean value) {
		// Boolean flag from subHide, already parsed by NaryPrHandler.
		mathProps.putProperty(MathProperties.HIDE_SUBSCRIPT, BooleanProperty.valueOf(value));
	}

	@Override
	public void setRunProperties(SpanProperties props) {
		// Control run properties from ctrlPr are wrapped in a ContainerProperty.
		mathProps.putProperty(MathProperties.CONTROL_PROPERTIES, new ContainerProperty(props));		
	}
}

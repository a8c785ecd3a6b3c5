package com.fenlerel.office.word.convert.docx.numbering;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Handles a num element: a numbering definition instance referring to an
 * abstract numbering definition, with optional per-level overrides.
 */
public class NumInstance extends SimpleElementHandler 
								implements LevelOverride.LevelDefinitionListener,
								IntValueHandler.IntValueListener {

	public NumInstance(DocxWriterContext ctx) {
		super("num");

		assert ctx != null;
		this.ctx = new WeakReference<DocxWriterContext>(ctx);

		abstractNumIdRef = new IntValueHandler("abstractNumId", this);
		// One LevelOverride instance parses every lvlOverride child of this num.
		lvlOverrideRef = new LevelOverride(this, ctx);
	}

	// IntValueListener impl
	/** 
	 * Stores the mapped id of the referenced abstract numbering definition.
	 */
	@Override
	public void onIntValue(IntegerProperty prop)
	{
		int abstractNumId = prop.getValue().intValue();
		// The parsed id is remapped through the context before it is stored as property 800.
		abstractNumId = ctx.get().mapListLevel(abstractNumId);
		listProperties.setProperty(800, IntProperty.fromInt(abstractNumId));
	}

	/**
	 * Accepts exactly one abstractNumId element first, then only lvlOverride
	 * elements.
	 */
	@Override
	public void handleElement(BaseOoxmlHandler parent, String elementName, Attributes atts) throws OOXMLException {
		
		// Child names are compared with the prefix of the namespace registered under -1 included.
		String prefix = parent.findNamespaceById(-1).getPrefix();

		// The order is strict: a lvlOverride before abstractNumId, or a second abstractNumId,
		// throws.
		if (hasAbstractNumId == false) {
			if (elementName.compareTo(prefix + "abstractNumId") != 0)
				throw new OOXMLException();
			startChild(abstractNumIdRef, parent, elementName, atts);
			hasAbstractNumId = true;
		}
		else {
			if (elementName.compareTo(prefix + "lvlOverride") != 0)
				throw new OOXMLException();
			startChild(lvlOverrideRef, parent, elementName, atts);
		}
	}

	// LevelDefinitionListener impl: stores the definition of the given level.
	@Override
	public void onLevelDefined(LvlDefinitionProperty lvlDef, int level) {
		// Levels 9 and up are dropped; LevelOverride.open already throws for them.
		if (level < 9)
			listProperties.setProperty(ListProperties.levelIds[level], lvlDef);
	}

	@Override
	public void open(String namespaceURI, Attributes atts,
			BaseOoxmlHandler parent) throws OOXMLException {

		super.open(namespaceURI, atts, parent);
		// Reset for every num element, because one instance of this handler parses all of them.
		hasAbstractNumId = false;
		listProperties = new ListProperties();

		// numId must be present and must be numeric, other attributes are ignored; otherwise,
		// including when numId is missing, OOXMLException is thrown.
		if (atts.getLength() >= 1) {
			String numIdAttr = getAttribute(atts, "numId", parent);
			if (numIdAttr != null) {
				try {
					Integer numId = new Integer(numIdAttr);
					// Children parsed later keep writing their properties into this same
					// listProperties object.
					ctx.get().applyListOverride(listProperties, numId.intValue());
					return;
				} catch (NumberFormatException e) {
					/* fallthrough and throw OOXMLException() */
				}
			}
		}
		throw new OOXMLException();
	}

	protected WeakReference<DocxWriterContext> ctx;
	protected IntValueHandler abstractNumIdRef;
	protected LevelOverride lvlOverrideRef;

	protected ListProperties listProperties;
	protected boolean hasAbstractNumId;
}

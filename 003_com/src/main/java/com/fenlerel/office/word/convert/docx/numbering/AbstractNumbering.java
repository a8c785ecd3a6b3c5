/*
 * Parses one abstract numbering definition into a ListProperties object. open creates a fresh
 * ListProperties and, when an abstractNumId attribute is present, hands it to the context under
 * that id. The child handlers for multiLevelType, styleLink, numStyleLink and lvl then write into
 * that same object. Each nested NumberingLevel reports back through onLevelReady, which stores the
 * level under its slot in ListProperties.levelIds.
 */
package com.fenlerel.office.word.convert.docx.numbering;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Handles an abstractNum element of the numbering part and collects its
 * levels into a ListProperties object.
 */
public class AbstractNumbering extends SequentialElementHandler implements
		NumberingLevel.LevelPropertiesListener {
	public AbstractNumbering(DocxWriterContext ctx) {
		super("abstractNum");

		assert ctx != null;
		this.ctx = new WeakReference<DocxWriterContext>(ctx);

		// One handler instance per rule is built here and reused for every abstractNum element, so
		// per-element state is reset in open. The nsid, tmpl and name rules carry no handler.
		rules = new ElementRule[] {
				new ElementRule("nsid", null),
				new ElementRule("multiLevelType",
						new StringValueHandler("multiLevelType",
								new MultiLevelTypeHandler(this))),
				new ElementRule("tmpl", null),
				new ElementRule("name", null),
				new ElementRule("styleLink",
						new StringValueHandler("styleLink",
								new StyleLinkHandler(this))),
				new ElementRule("numStyleLink",
						new StringValueHandler("numStyleLink",
								new NumStyleLinkHandler(this))),
				new ElementRule("lvl", new NumberingLevel(this,
						ctx))
		};
	}

	// implements NumberingLevel.LevelPropertiesListener
	@Override
	public void onLevelReady(LvlProperties lvl, int level) {
		// Guards the index into levelIds; NumberingLevel itself only reports levels 0 to 8.
		if (level < 9) {
			listProperties.setProperty(ListProperties.levelIds[level], new LvlDefinitionProperty(lvl));
		}
	}

	@Override
	public void open(String namespaceURI, Attributes atts,
			BaseOoxmlHandler parent) throws OOXMLException {
		super.open(namespaceURI, atts, parent);
		// Replaced on each open so that one definition's levels do not carry over into the next;
		// it must exist before applyNumbering is called and before any child handler writes to it.
		listProperties = new ListProperties();
		// The id is applied whenever abstractNumId is present, whatever other attributes come with
		// it. A non-numeric value such as "x" throws OOXMLException, while "12"
		// applies id 12.
		if (atts.getLength() > 0) {
			String abstractNumIdAttr = getAttribute(atts,
					"abstractNumId", parent);
			if (abstractNumIdAttr != null) {
				try {
					Integer abstractNumId = new Integer(abstractNumIdAttr);
					ctx.get().applyNumbering(listProperties, abstractNumId.intValue());
				} catch (NumberFormatException e) {
					throw new OOXMLException();
				}
			}
		}
	}

	protected ListProperties listProperties;
	protected WeakReference<DocxWriterContext> ctx;

	static class MultiLevelTypeHandler extends ScopedHandler<AbstractNumbering>
			implements StringValueHandler.StringValueListener {

		public MultiLevelTypeHandler(AbstractNumbering pt) {
			super(pt);
		}

		@Override
		public void onStringValue(StringProperty2 prop) {
			String value = prop.getValue();
			int id = 0;
			
			// Maps the three known values to 0, 1 and 2 and stores the result under key 801; an
			// unknown value trips the assert and, with assertions off, is stored as 0.
			if (value.compareTo("singleLevel") == 0) {
				id = 0;
			} else if (value.compareTo("multilevel") == 0) {
				id = 1;
			} else if (value.compareTo("hybridMultilevel") == 0) {
				id = 2;
			} else {
				assert false;
			}
			
			owner.get().listProperties.setProperty(801, IntProperty
					.fromInt(id));
		}
	}

	static class StyleLinkHandler extends ScopedHandler<AbstractNumbering>
			implements StringValueHandler.StringValueListener {

		public StyleLinkHandler(AbstractNumbering pt) {
			super(pt);
		}

		@Override
		public void onStringValue(StringProperty2 prop) {
			// Resolves the style name to an id through the context and stores it under key 802; an
			// unknown name (id -1) leaves the property unset.
			int id = owner.get().ctx.get().getStyleId(prop.getValue());
			if (id != -1) {
				owner.get().listProperties.setProperty(802,
						IntProperty.fromInt(id));
			} else
				assert false;
		}
	}

	static class NumStyleLinkHandler extends ScopedHandler<AbstractNumbering>
			implements StringValueHandler.StringValueListener {

		public NumStyleLinkHandler(AbstractNumbering pt) {
			super(pt);
		}

		@Override
		public void onStringValue(StringProperty2 prop) {
			// Same lookup as StyleLinkHandler, but stored under key 803.
			int id = owner.get().ctx.get().getStyleId(prop.getValue());
			if (id != -1) {
				owner.get().listProperties.setProperty(803,
						IntProperty.fromInt(id));
			} else
				assert false;
		}
	}
}

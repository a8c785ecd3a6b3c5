/*
 * Parses one numbering level into an LvlProperties object. open creates that object and reads the
 * level index from ilvl. Each child element is routed to a handler that stores one property under
 * a fixed integer key from 900 to 910, some through small nested listener classes and some through
 * this class's interface methods. When the element closes, finishElement passes the filled object
 * and its index to the listener given at construction.
 */
package com.fenlerel.office.word.convert.docx.numbering;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.JustificationHandler;
import com.fenlerel.office.word.convert.docx.elements.NumberFormatHandler;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesParser;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Handles a lvl element, the definition of a single numbering level, and
 * reports the collected properties to its listener.
 */
public class NumberingLevel extends SequentialElementHandler implements
		NumberFormatHandler.NumberFormatListener 
		, ParagraphPropertiesHandler.ParagraphPropertiesListener
		, RunPropertiesParser.PropertiesListener
		, JustificationHandler.JustificationListener 
{
	/**
	 * Implemented by AbstractNumbering and LevelOverride, which decide where a finished level is
	 * stored.
	 */
	public interface LevelPropertiesListener {
		/**
		 * Called when the level element has been fully parsed.
		 * @param lvl properties of the level
		 * @param ilvl level index
		 */
		void onLevelReady(LvlProperties lvl, int ilvl);
	}
	/**
	 * @param abstractNumRef receives the parsed level properties
	 * @param ctx conversion context
	 */
	public NumberingLevel(LevelPropertiesListener abstractNumRef, DocxWriterContext ctx) {
		super("lvl");

		assert ctx != null;
		this.ctx = new WeakReference<DocxWriterContext>(ctx);

		assert abstractNumRef != null;
		// Held through a WeakReference like the context, so this handler does not keep the
		// listener alive.
		this.abstractNumRef = new WeakReference<LevelPropertiesListener>(abstractNumRef);

		// One handler instance per child element, built once and reused for every lvl element this
		// NumberingLevel parses. lvlPicBulletId and legacy carry no handler.
		rules = new ElementRule[] {
				new ElementRule("start", new IntValueHandler("start",
						new StartHandler(this))),
				new ElementRule("numFmt",
						new NumberFormatHandler("numFmt", this)),
				new ElementRule("lvlRestart", new IntValueHandler("lvlRestart",
						new LevelRestartHandler(this))),
				new ElementRule("pStyle", new StringValueHandler(
						"pStyle",
						new ParagraphStyleHandler(this))),
				new ElementRule("isLgl", new BooleanValueHandler("isLgl",
						new IsLegalHandler(this))),
				new ElementRule("suff",
						new StringValueHandler("suff", new SuffixHandler(this))),
				new ElementRule("lvlText", new StringValueHandler("lvlText",
						new LevelTextHandler(this))),
				new ElementRule("lvlPicBulletId", null),
				new ElementRule("legacy", null),
				new ElementRule("lvlJc", new JustificationHandler(this)),
				new ElementRule("pPr", new ParagraphPropertiesHandler(this, ctx)),
				new ElementRule("rPr", new RunPropertiesParser(this, ctx)) };
	}

	/** 
	 * Implements ParagraphPropertiesListener: stores the paragraph properties
	 * of the level.
	 */
	@Override
	public void applyProperties(ParagraphProperties props,
			SpanProperties spanProps, SectionProperties sectProps) {
		// Only the paragraph properties are kept, wrapped in a ContainerProperty under key 909;
		// the span and section properties passed alongside are dropped.
		lvlProperties.setProperty(909, new ContainerProperty(props));
	}

	/** 
	 * Implements RunPropertiesListener: stores the run properties of the
	 * level.
	 */
	@Override
	public void apply(SpanProperties props) {
		// Run properties are wrapped the same way under key 910.
		lvlProperties.setProperty(910, new ContainerProperty(props));
	}
	
	/** Reads the level index from the ilvl attribute. */
	@Override
	public void open(String namespaceURI, Attributes atts, BaseOoxmlHandler parent) throws OOXMLException {
		super.open(namespaceURI, atts, parent);
		String ilvlAttr = getAttribute(atts, "ilvl", parent);
		if (ilvlAttr != null) {
			// Only the first character counts, so level indices run 0 to 8; any other first
			// character, or a missing ilvl, throws OOXMLException before lvlProperties is
			// replaced.
			char c = ilvlAttr.charAt(0);
			int code = c - '0';
			if (code >= 0 && code < 9) {
				// A new object per element, so a reported LvlProperties is not written to by the
				// handlers of the next lvl.
				lvlProperties = new LvlProperties();
				level = code;
				return;
			}
		}
		throw new OOXMLException();
	}
	
	@Override
	protected void finishElement(BaseOoxmlHandler parent) {
		if (abstractNumRef != null) {
			// Runs once the children are done, so the listener receives every property they set.
			abstractNumRef.get().onLevelReady(lvlProperties, level);
		}
	}

	@Override
	public void setJustification(IntProperty indentProp) {
		// Justification goes under key 908, and the number format below goes under 902.
		lvlProperties.setProperty(908, indentProp);
	}

	@Override
	public void setNumberFormat(IntProperty indentProp) {
		lvlProperties.setProperty(902, indentProp);
	}

	/**
	 * Index 0 to 8 taken from the ilvl attribute in open.
	 */
	protected int level;
	protected LvlProperties lvlProperties;
	protected WeakReference<DocxWriterContext> ctx;
	protected WeakReference<LevelPropertiesListener> abstractNumRef;

	/** Start value; values outside 0..0xffff become 0. */
	static class StartHandler extends ScopedHandler<NumberingLevel>
			implements IntValueHandler.IntValueListener {

		public StartHandler(NumberingLevel pt) {
			super(pt);
		}

		@Override
		public void onIntValue(IntegerProperty prop) {
			int startAt = prop.getValue().intValue();
			// Out-of-range values are replaced rather than rejected: 70000 or -1 are stored as 0
			// under key 900.
			if (startAt < 0 || startAt > 0xffff)
				startAt = 0;

			owner.get().lvlProperties.setProperty(900, IntProperty.fromInt(startAt));
		}
	}

	/** flags the need of restart of this level */
	static class LevelRestartHandler extends ScopedHandler<NumberingLevel>
			implements IntValueHandler.IntValueListener {

		public LevelRestartHandler(NumberingLevel pt) {
			super(pt);
		}

		@Override
		public void onIntValue(IntegerProperty prop) {
			// The value is stored under key 903 without any range check.
			int lvl = prop.getValue().intValue();

			owner.get().lvlProperties.setProperty(903,
					IntProperty.fromInt(lvl));
		}
	}

	static class LevelTextHandler extends ScopedHandler<NumberingLevel>
			implements StringValueHandler.StringValueListener {

		public LevelTextHandler(NumberingLevel pt) {
			super(pt);
		}

		@Override
		public void onStringValue(StringProperty2 prop) {
			// The level text is stored as given under key 907.
			owner.get().lvlProperties.setProperty(907, new StringProperty(prop.getValue()));
		}
	}

	static class ParagraphStyleHandler extends ScopedHandler<NumberingLevel>
			implements StringValueHandler.StringValueListener {

		public ParagraphStyleHandler(NumberingLevel pt) {
			super(pt);
		}

		@Override
		public void onStringValue(StringProperty2 prop) {
			// An unknown style name (id -1) leaves key 904 unset and trips the assert.
			int id = owner.get().ctx.get().getStyleId(prop.getValue());
			if (id != -1) {
				owner.get().lvlProperties.setProperty(904,
						IntProperty.fromInt(id));
			} else
				assert false;
		}
	}

	static class IsLegalHandler extends ScopedHandler<NumberingLevel>
			implements BooleanValueHandler.BooleanValueListener {

		public IsLegalHandler(NumberingLevel pt) {
			super(pt);
		}

		@Override
		public void onBooleanValue(BooleanProperty2 prop) {
			// Converted from the parser's boolean property into the model's and stored under key
			// 905.
			owner.get().lvlProperties.setProperty(905, BooleanProperty
					.fromBoolean(prop.getValue().booleanValue()));
		}
	}

	static class SuffixHandler extends ScopedHandler<NumberingLevel>
			implements StringValueHandler.StringValueListener {

		public SuffixHandler(NumberingLevel pt) {
			super(pt);
		}

		@Override
		public void onStringValue(StringProperty2 prop) {
			int id = 0;
			String value = prop.getValue();

			// "tab" gives 0, "space" and "nothing" both give 1, and any other value falls back to
			// 0; the result is stored under key 906.
			if (value.compareTo("tab") == 0) {
				id = 0;
			} else if (value.compareTo("space") == 0
					|| value.compareTo("nothing") == 0) {
				id = 1;
			}

			owner.get().lvlProperties.setProperty(906, IntProperty
					.fromInt(id));
		}
	}
}

/*
 * Parses one level override of a numbering instance. open reads the level index from ilvl and
 * clears the state left by the previous element. A nested lvl element reports its properties
 * through onLevelReady, and a startOverride value is kept in overrideStart. finishElement merges
 * the two and passes the result to the listener under the index from ilvl.
 */
package com.fenlerel.office.word.convert.docx.numbering;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

import org.xml.sax.Attributes;

/**
 * Overrides the properties of a specific level of a numbering definition.
 */
public class LevelOverride extends SequentialElementHandler
							implements NumberingLevel.LevelPropertiesListener {

	public interface LevelDefinitionListener {
		void onLevelDefined(LvlDefinitionProperty lvl, int level);
	}

	public LevelOverride(LevelDefinitionListener root, DocxWriterContext ctx) {
		super("lvlOverride");
		
		abstractNum = root;
		
		rules = new ElementRule[] { 
				new ElementRule("startOverride", new IntValueHandler(
						"startOverride",
						new StartOverrideHandler(this))),
				new ElementRule("lvl", new NumberingLevel(this, ctx)) };
	}

	// LevelPropertiesListener impl.	
	@Override
    public void onLevelReady(LvlProperties props, int level) {
		// The level index reported by the nested lvl is ignored; the one read from this element's
		// ilvl attribute is used instead.
		lvlProperties = props;
    }
	
	@Override
	protected void finishElement(BaseOoxmlHandler parent) throws OOXMLException {
		super.finishElement(parent);
		
		// nothing to report unless a level with a valid index was parsed
		if (abstractNum == null || lvlProperties == null || level == -1)
			return;
		
		// The start override is only applied when a lvl child was parsed: startOverride 5 with a
		// lvl child sets key 901 to 5, while startOverride alone reports nothing.
		if (overrideStart != -1) {
			lvlProperties.setProperty(901, IntProperty
					.fromInt(overrideStart));
		}
		
		LvlDefinitionProperty lvlDef = new LvlDefinitionProperty(lvlProperties);
		abstractNum.onLevelDefined(lvlDef, level);
	}

	@Override
	public void open(String namespaceURI, Attributes atts,
			BaseOoxmlHandler parent) throws OOXMLException {

		super.open(namespaceURI, atts, parent);

		// initialize the status variables
		lvlProperties = null;
		// The handler is reused for every lvlOverride element, so these must be reset before the
		// children run; -1 means not set.
		level = -1; overrideStart = -1;

		String ilvlAttr = getAttribute(atts, "ilvl", parent);
		if (ilvlAttr != null) {
			// Only the first character is read, so "3" gives level 3, while "a" gives a code
			// outside 0..8 and throws; a missing ilvl throws too.
			char c = ilvlAttr.charAt(0);
			int code = c - '0';
			if (code >= 0 && code <= 8) {
				level = code;
				return;
			}
		}
		throw new OOXMLException();
	}

	 /**
	  * LevelDefinitionListener
	  */
	protected LevelOverride.LevelDefinitionListener abstractNum;
	protected int level;
	protected LvlProperties lvlProperties;
	protected int overrideStart; 
	
	/**
	 * Start Value Override; values outside 0..0xffff are ignored.
	 */
	static class StartOverrideHandler extends ScopedHandler<LevelOverride> 
			implements IntValueHandler.IntValueListener {
		
		public StartOverrideHandler(LevelOverride root) { super(root); }

		@Override
		public void onIntValue(IntegerProperty prop) {
			int startAt = prop.getValue().intValue();
			if (startAt >= 0 && startAt <= 0xffff)
				owner.get().overrideStart = startAt;
		}
	}
}

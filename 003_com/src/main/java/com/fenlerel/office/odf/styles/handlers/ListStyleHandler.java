/*
 * Builds a ListStyle from a text:list-style and adds it to the style sheet, where it also becomes
 * the current list style. The outer handler and its inner handlers share the listStyle and
 * levelStyle fields: each level element replaces levelStyle, and its list-level-properties,
 * label-alignment and text-properties children write into that same object, so they depend on the
 * enclosing level element having begun first.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.odf.styles.ListLevelStyle;
import com.fenlerel.office.odf.styles.ListPropertySet;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.ParagraphPropertySet;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleSheet;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A text:list-style: a ListStyle with one ListLevelStyle per text:list-level-style-number,
 * -bullet or -image child. A level's attributes go into its level style, its
 * style:list-level-properties (with the label alignment) into the level properties and its
 * style:text-properties into the text properties. A level without text:level gets the next
 * number after the previous level, starting at firstLevel.
 */
public class ListStyleHandler extends PropertyElementHandler {
    /**
     * The level number given to the first level element that has none of its own.
     */
    protected final int firstLevel;
    protected ListStyle listStyle;
    /**
     * The level being read; each level element overwrites it, so it is valid only while that
     * level's children are read.
     */
    protected ListLevelStyle levelStyle;

    public ListStyleHandler(int firstLevel) {
        super("list-style");
        this.firstLevel = firstLevel;
        HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
        // The three level handlers differ only in the Type given to the ListLevelStyle they
        // create.
        elements.put("list-level-style-number", new LevelStyleHandler("list-level-style-number", ListLevelStyle.Type.NUMBER));
        elements.put("list-level-style-bullet", new LevelStyleHandler("list-level-style-bullet", ListLevelStyle.Type.BULLET));
        elements.put("list-level-style-image", new LevelStyleHandler("list-level-style-image", ListLevelStyle.Type.IMAGE));
        childHandlers.put(-600, elements);
    }

    @Override
    protected PropertySet createProperties(StyleSheet styleSheet) {
        // Returns the object made in beginElement, so the list style's own attributes land in the
        // ListStyle itself.
        return listStyle;
    }

    @Override
    public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        // createProperties only returns this field, so the object must exist before
        // super.beginElement runs; the name is set here because addListStyle files the style under
        // getName.
        listStyle = new ListStyle();
        listStyle.setName(getAttributeValue(attributes, "name", -200, parser));
        super.beginElement(qname, attributes, parser);
        // A list style without a name still becomes the current list style but is never put in the
        // map, so getListStyle cannot find it.
        getStyleSheet(parser).addListStyle(listStyle);
    }

    protected class LevelStyleHandler extends PropertyElementHandler {
        private final ListLevelStyle.Type type;

        public LevelStyleHandler(String elementName, ListLevelStyle.Type type) {
            super(elementName);
            this.type = type;
            HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
            elements.put("list-level-properties", new LevelPropertiesHandler());
            elements.put("text-properties", new PropertyElementHandler("text-properties") {
                @Override
                protected PropertySet createProperties(StyleSheet styleSheet) {
                    ParagraphPropertySet properties = new ParagraphPropertySet();
                    // The level's text properties are kept in a ParagraphPropertySet on the
                    // current level style.
                    levelStyle.setTextProperties(properties);
                    return properties;
                }
            });
            childHandlers.put(-200, elements);
        }

        @Override
        protected PropertySet createProperties(StyleSheet styleSheet) {
            // A new level object per element, so no attribute carries over from the previous
            // level.
            levelStyle = new ListLevelStyle(type);
            return levelStyle;
        }

        @Override
        public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
            super.beginElement(qname, attributes, parser);
            // The number counts levels already added, not their values: with firstLevel 1 and
            // levels 1 and 5 given explicitly, a third level without LEVEL gets 1 + 2 = 3.
            if (levelStyle.getProperty(StyleProperty.LEVEL) == null) {
                levelStyle.setProperty(StyleProperty.LEVEL, String.valueOf(firstLevel + listStyle.getLevelStyles().size()));
            }
            // Added when the element begins, so its children later change the object the list
            // style already holds.
            listStyle.addLevelStyle(levelStyle);
        }
    }

    protected class LevelPropertiesHandler extends PropertyElementHandler {
        private ListPropertySet levelProperties;

        public LevelPropertiesHandler() {
            super("list-level-properties");
            HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
            elements.put("list-level-label-alignment", new MappedElementHandler("list-level-label-alignment") {
                @Override
                public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
                    super.beginElement(qname, attributes, parser);
                    // Sets, rather than adds, the alignment, so a second label-alignment element
                    // replaces the first; levelProperties is the set made by the enclosing
                    // list-level-properties.
                    levelProperties.setLabelAlignment(new ListPropertySet.LabelAlignment(
                            getAttributeValue(attributes, "margin-left", -500, parser),
                            getAttributeValue(attributes, "text-indent", -500, parser),
                            getAttributeValue(attributes, "label-followed-by", -600, parser),
                            getAttributeValue(attributes, "list-tab-stop-position", -600, parser)));
                }
            });
            childHandlers.put(-200, elements);
        }

        @Override
        protected PropertySet createProperties(StyleSheet styleSheet) {
            levelProperties = new ListPropertySet();
            // Attaches the set to the level being read, replacing any earlier level properties of
            // that level.
            levelStyle.setLevelProperties(levelProperties);
            return levelProperties;
        }
    }
}

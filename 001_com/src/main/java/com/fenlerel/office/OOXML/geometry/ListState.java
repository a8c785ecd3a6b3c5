/*
 * Collects a text body as paragraphs of text entries, each paragraph carrying a ListLevelFormat,
 * and keeps up to ten per-level formats registered through the level listener. reset must run
 * first, since it creates the paragraph list and the level array. addParagraph then opens a
 * paragraph that addEntry and setParagraphStyle write to, and a bullet marked pending is consumed
 * by the next entry. The static helpers turn an ODF style stack and list style into a RunStyle or
 * ListLevelFormat, mapping string values onto integer codes.
 */
package com.fenlerel.office.OOXML.geometry;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.geometry.drawing.XMLContextSource;
import com.fenlerel.office.OOXML.geometry.drawing.XmlParseContext;
import com.fenlerel.office.OOXML.geometry.shape.text.ListLevelFormat;
import com.fenlerel.office.OOXML.geometry.shape.text.ListStyleHandler;
import com.fenlerel.office.OOXML.geometry.shape.text.RunStyle;
import com.fenlerel.office.odf.styles.ListLevelStyle;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.util.ColorUtils;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.util.Vector;

public class ListState implements ListStyleHandler.LevelListener {
  public static class ListEntry {
      public String text;
      public RunStyle runStyle;

      public ListEntry(String text, RunStyle runStyle) {
          this.text = text;
          this.runStyle = runStyle;
      }
  }
  
  public static class ListParagraph {
      public Vector<ListEntry> entries = new Vector<>();
      /**
       * This starts at the shared DEFAULT, and addParagraph replaces it with a clone at once.
       */
      public ListLevelFormat paragraphStyle = ListLevelFormat.DEFAULT;
  }
  
  protected Vector<ListParagraph> paragraphs;
  protected ListParagraph currentParagraph;
  
  protected XmlParseContext context;

  /**
   * -1 means no vertical alignment was set; setLevelVerticalAlignment stores 0, 1 or 2.
   */
  protected int verticalAlign = -1;
  protected boolean enabled = true;
  
  /**
   * Clears state for a new text body; the context and the cropped flag are left untouched.
   */
  public void reset() {
      currentParagraph = null;
      paragraphs = new Vector<>();
      enabled = true;
      verticalAlign = -1;
      
      levelIndex = -1;
      levelOffset = -1;
      levelStyles = new ListLevelFormat[10];
      bulletPending = false;
  }
  
  @Override
  public XMLContextSource getLayoutInfo() {
      return getContext();
  }
  
  /**
   * Each new paragraph starts with a copy of the level-0 format, or of DEFAULT when level 0 has
   * none.
   */
  public void addParagraph() {
      currentParagraph = new ListParagraph();
      paragraphs.add(currentParagraph);
      
      setParagraphStyle(getLevelStyle("", 0));
  }
  
  public XmlParseContext getContext() {
      return context;
  }
  
  private boolean bulletPending;
  
  public void markBulletPending() {
      bulletPending = true;
  }
  
  /**
   * Requires addParagraph first, since currentParagraph is null until then. A pending bullet is
   * consumed by exactly this entry, which gets "#" in place of the given text; later entries keep
   * their text.
   */
  public void addEntry(String text, RunStyle runStyle) {
      ListEntry listEntry;
      
      // a pending bullet replaces the entry text with a placeholder
      if (bulletPending) {
          bulletPending = false;
          listEntry = new ListEntry("#", runStyle);
      }
      else
          listEntry = new ListEntry(text, runStyle);
      
      currentParagraph.entries.add(listEntry);
  }
  
  public void setContext(XmlParseContext context) {
      this.context = context;
  }

  public Vector<ListParagraph> getParagraphs() {
      return paragraphs;
  }

  public void setEnabled(boolean enabled) {
      this.enabled = enabled;
  }
  
  public boolean isEnabled() {
      return enabled;
  }
  
  public void setVerticalAlign(int value) {
      verticalAlign = value;
  }
  
  public int getVerticalAlign() {
      return verticalAlign;
  }
  
  public void setParagraphStyle(ListLevelFormat style) {
      currentParagraph.paragraphStyle = style;
  }
  
  /**
   * Reads the level from the current paragraph's format, so it fails if no paragraph was added.
   */
  public int getCurrentLevel() {
      return currentParagraph.paragraphStyle.level;
  }
  
  private ListLevelFormat[] levelStyles;
  
  public ListLevelFormat[] getLevelStyles() {
      return levelStyles;
  }
  
  private boolean cropped;
  
  public void setCropped(boolean cropped) {
      this.cropped = cropped;
  }
  
  @Override
  public boolean isCropped() {
      return cropped;
  }
  
  private int levelIndex;
  
  public void setLevelIndex(int levelIndex) {
      this.levelIndex = levelIndex;
  }
  
  public int getLevelIndex() {
      return levelIndex;
  }

  private int levelOffset;
  
  public void setLevelOffset(int levelOffset) {
      this.levelOffset = levelOffset;
  }
  
  public int getLevelOffset() {
      return levelOffset;
  }
  
  /**
   * The name is ignored; level indexes the ten-slot array, so a level outside 0 to 9 throws.
   */
  @Override
  public void setLevelStyle(final String name, final int level,
  		final ListLevelFormat style) {
       levelStyles[level] = style;
  }

  /**
   * Returns a clone, not the stored object, so callers can edit it without touching levelStyles or
   * DEFAULT. An empty slot yields a clone of DEFAULT. A level outside the array, or a failing
   * clone, lands in the catch and yields a new ListLevelFormat.
   */
  @Override
  public ListLevelFormat getLevelStyle(String name, int level) {
	  ListLevelFormat style;
	  
	  try {
		  style = (levelStyles[level] != null) 
	          ? (ListLevelFormat)(levelStyles[level].clone())
	          : (ListLevelFormat)(ListLevelFormat.DEFAULT.clone());
	  }
	  catch(Exception ex) {
		  ex.printStackTrace();
		  style = new ListLevelFormat();
	  }
  
      return style;
  }
  
  /**
   * Only exact values set flags: "italic" and "bold" set them, and any other weight, such as a
   * numeric one, leaves bold unset.
   */
  public static RunStyle parseRunStyle(StyleStack styleStack) {
      RunStyle runStyle = new RunStyle();

      String v = styleStack.getTextProperty(StyleProperty.FONT_STYLE);
      if ("italic".equals(v))
          runStyle.italic = OptionalBool.TRUE;
      
      v = styleStack.getTextProperty(StyleProperty.FONT_WEIGHT);
      if ("bold".equals(v))
          runStyle.bold = OptionalBool.TRUE;
      
      v = styleStack.getTextProperty(StyleProperty.COLOR);
      if (v != null)
          runStyle.color = new ColorValue(ColorUtils.parseColor(v));
      
      v = styleStack.getTextProperty(StyleProperty.FONT_SIZE);
      if (v != null) {
          // The parsed point value is scaled by 100, so 12 becomes 1200.
          int pts = UnitConverter.parsePoints(v);
          runStyle.fontSize = pts * 100; 
      }
      
      v = styleStack.getTextProperty(StyleProperty.TEXT_UNDERLINE_STYLE);
      // Underline and strike-through are set only for the "solid" style.
      if (v != null && "solid".equals(v))
          runStyle.underline = OptionalBool.TRUE;
      
      v = styleStack.getTextProperty(StyleProperty.TEXT_LINE_THROUGH_STYLE);
      if (v != null && "solid".equals(v))
          runStyle.strikethrough = 1;
      
      return runStyle;
  }
  
  /**
   * With no list style, only the bullet font family and the alignment are read, and numberingType
   * stays 0.
   */
  public static ListLevelFormat parseParagraphStyle(StyleStack styleStack, 
          boolean ignoreNumbers) {
      return parseListLevel(styleStack, null, ignoreNumbers, 0);
  }
  
  public static ListLevelFormat parseListLevel(StyleStack styleStack, ListStyle listStyles, 
          boolean ignoreNumbers, int level) {
      ListLevelStyle listLevelStyle = (listStyles != null) ? listStyles.getLevel(level) : null;

      ListLevelFormat style = new ListLevelFormat();

      // numberingType stays 0 when the level is neither bullet nor number or when ignoreNumbers is
      // set; it becomes 2 for bullets and 1 for numbers.
      style.numberingType = 0;
      
      RunStyle bulletRunStyle = new RunStyle();
      
      if (listLevelStyle != null) {
          if (!ignoreNumbers) {
              switch (listLevelStyle.getType()) {
              case BULLET:
                  style.numberingType = 2; 
                  
                  String bulletCharacter = listLevelStyle.getProperty(StyleProperty.BULLET_CHAR);
                  // Only the first character of the bullet text is kept.
                  if (bulletCharacter != null)
                      style.bulletChar = bulletCharacter.charAt(0);
                  
                  break;
              case NUMBER:
                  style.numberingType = 1; 
                  parseNumbering(
                          style, 
                          listLevelStyle.getProperty(StyleProperty.NUM_FORMAT), 
                          listLevelStyle.getProperty(StyleProperty.NUM_PREFIX), 
                          listLevelStyle.getProperty(StyleProperty.NUM_SUFFIX));
                  break;
              default:
                  break;
              }
          }
          
          if (listLevelStyle.getTextProperties() != null) {
              String size = listLevelStyle.getTextProperties().getProperty(StyleProperty.FONT_SIZE);
              // Only percentage sizes are read, and they are stored negated: "75%" gives -75.
              // Other sizes leave bulletSize unchanged.
              if (size != null && size.matches("\\d+%")) {
                  style.bulletSize = -Integer.parseInt(size.substring(0, size.length() - 1));
              }
          }
          
          // space-before becomes the indent; min-label-width is then added to it and, negated,
          // becomes the first-line indent. For example, values parsed to 500 and 200 give indent
          // 700 and firstLineIndent -200.
          String intend = listLevelStyle.getLevelProperties().getProperty(StyleProperty.SPACE_BEFORE);
          if (intend != null) 
              style.indent = UnitConverter.parseLength(intend);
          
          String minLabelWidth = listLevelStyle.getLevelProperties().getProperty(StyleProperty.MIN_LABEL_WIDTH);
          if (minLabelWidth != null) {
              int indent = UnitConverter.parseLength(minLabelWidth);
              style.indent += indent;
              style.firstLineIndent = -indent;
          }
          
          // The level property is 1-based, so "2" gives level 1.
          String v = listLevelStyle.getProperty(StyleProperty.LEVEL);
          if (v != null)
              style.level = Integer.parseInt(v) - 1;
      }
      
      style.bulletRunStyle = bulletRunStyle;
      
      String fontFamily = styleStack.getTextProperty(StyleProperty.FONT_FAMILY);
      bulletRunStyle.fontFamily = fontFamily;
      
      // start and end map the same as left and right; unknown values keep the default alignment.
      String textAlign = styleStack.getParagraphProperty(StyleProperty.TEXT_ALIGN);
      if (textAlign != null) {
          if ("left".equals(textAlign) || "start".equals(textAlign))
              style.alignment = 0;
          else if ("right".equals(textAlign) || "end".equals(textAlign))
              style.alignment = 2;
          else if ("center".equals(textAlign))
              style.alignment = 1;
          else if ("justify".equals(textAlign))
              style.alignment = 3;
      }
      
      return style;
  }
  
  /**
   * The three strings are joined and matched exactly, and a null format or an unmatched key leaves
   * scheme 3. For example, prefix "(", format "i" and suffix ")" give "(i)" and scheme 4.
   */
  private static void parseNumbering(ListLevelFormat style, 
          String num, String prefix, String suffix) {
      style.autoNumberScheme = 3;
      
      if (num == null)
          return;
      
      if (prefix == null)
          prefix = "";
      
      if (suffix == null)
          suffix = "";
      
      String key = prefix + num + suffix;
      
      if (key.equals("a."))
          style.autoNumberScheme = 0;
      else if (key.equals("A."))
          style.autoNumberScheme = 1;
      else if (key.equals("1)"))
          style.autoNumberScheme = 2;
      else if (key.equals("1."))
          style.autoNumberScheme = 3;
      else if (key.equals("(i)"))
          style.autoNumberScheme = 4;
      else if (key.equals("i)"))
          style.autoNumberScheme = 5;
      else if (key.equals("i."))
          style.autoNumberScheme = 6;
      else if (key.equals("I."))
          style.autoNumberScheme = 7;
      else if (key.equals("(a)"))
          style.autoNumberScheme = 8;
      else if (key.equals("a)"))
          style.autoNumberScheme = 9;
      else if (key.equals("(A)"))
          style.autoNumberScheme = 10;
      else if (key.equals("A)"))
          style.autoNumberScheme = 11;
      else if (key.equals("(1)"))
          style.autoNumberScheme = 12;
      else if (key.equals("1"))
          style.autoNumberScheme = 13;
      else if (key.equals("(I)"))
          style.autoNumberScheme = 14;
      else if (key.equals("I)"))
          style.autoNumberScheme = 15;
      else
          style.autoNumberScheme = 3;
  }

  /**
   * null, "justify" and unknown values leave verticalAlign unchanged.
   */
  public void setLevelVerticalAlignment(String val) {
      if (val != null) {
          if ("top".equals(val))
              setVerticalAlign(0);
          else if ("bottom".equals(val))
              setVerticalAlign(2);
          else if ("middle".equals(val))
              setVerticalAlign(1);
          else if ("justify".equals(val));
      }
  }
}

/*
 * Holds the parsed properties of one shape; setters fill it while its XML is read, and reset
 * clears it before the next shape. reset must run before the child-space setters, because they
 * call into the slide it supplies. The object owns one ListState, reused across shapes, and passes
 * it the current context and cropped flag. Fill, text body and line are kept from the first call,
 * with mergeLineInfo filling only line fields that are still unset. Child offsets and extents are
 * scaled down to a fixed range, and the scale factor is reported to the slide.
 */
package com.fenlerel.office.OOXML.geometry;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.OOXML.geometry.drawing.LineInfo;
import com.fenlerel.office.OOXML.geometry.drawing.XMLContextSource;
import com.fenlerel.office.OOXML.geometry.drawing.XmlParseContext;
import com.fenlerel.office.OOXML.geometry.shape.ContextProvider;
import com.fenlerel.office.OOXML.geometry.shape.ParseState;
import com.fenlerel.office.OOXML.geometry.shape.layout.LayoutProvider;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.drawing.ShadowData;

import java.util.Vector;

public class ShapeInfo implements LayoutProvider, ContextProvider {
  public XMLContextSource getLayoutInfo() {
      return getContext();
  }

  protected int mode = 0;

  protected XmlParseContext context;
  protected boolean cropped;
  protected int cropX;
  protected int cropY;

  protected Vector<String> nameList;
  protected Vector<String> valueList;
  protected Vector<String> altNameList;
  protected Vector<String> altValueList;

  protected Integer padLeft;
  protected Integer padTop;
  protected Integer padRight;
  protected Integer padBottom;
  
  protected int _shapeType;
  protected ShapePath _path;
  protected int _shapeId;
  protected int originX;
  protected int originY;
  protected int width;
  protected int height;
  
  protected int childOffsetX;
  protected int childOffsetY;
  protected int childExtentX;
  protected int childExtentY;

  protected int rotation;
  protected boolean flipH;
  protected boolean flipV;

  protected int marginLeft;
  protected int marginTop;
  protected int marginRight;
  protected int marginBottom;
  
  protected SlideShowState slide;

  protected FillInfo fillInfo;
  protected LineInfo lineInfo;
  protected String styleName;
  protected ColorValue fontInfo;

  protected boolean wrapText;
  protected boolean autoFit;
  protected ShadowData textBody;
  
  protected ParseState frame;
  
  protected String alias;
  protected int groupIndex;
  
  protected boolean hidden;
  private boolean locked;
  
  public void reset(XmlParseContext context, SlideShowState slide) {
      this.slide = slide;
      this.context = context;
      
      nameList = null;
      valueList = null;
      altNameList = null;
      altValueList = null;
      
      originX = 0;
      originY = 0;
      width = 0;
      height = 0;
      
      childOffsetX = 0;
      childOffsetY = 0;
      childExtentX = 0;
      childExtentY = 0;
      
      rotation = 0;
      flipH = false;
      flipV = false;
      fillInfo = null;
      lineInfo = null;
      styleName = null;
      fontInfo = null;
      wrapText = false;
      autoFit = false;
      // The context is handed to the ListState before its reset, and that reset does not clear the
      // context or the cropped flag, so both survive.
      listState.setContext(context);
      cropped = false;
      listState.setCropped(false);
      listState.reset();
      cropX = 0;
      
      // -1 marks an unset margin, and null marks unset padding.
      marginLeft = -1;
      marginRight = -1;
      marginTop = -1;
      marginBottom = -1;
      
      padLeft = null;
      padTop = null;
      padRight = null;
      padBottom = null;
      
      mode = 0;
      
      _shapeId = 0;
      
      textBody = null;
      frame = null;
      
      alias = null;
      groupIndex = -1;
      hidden = false;
      locked = false;
  }
  
  public void setNames(Vector<String> nameList, Vector<String> valueList) {
      this.nameList = nameList;
      this.valueList = valueList;
  }
  
  public void setAltNames(Vector<String> nameList, Vector<String> valueList) {
      altNameList = nameList;
      altValueList = valueList;
  }
  
  public void setShapeType(int _shapeType) {
      this._shapeType = _shapeType;
  }
  
  public void setOrigin(int x, int y) {
      originX = x;
      originY = y;
  }
  
  public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
  }
  
  public void setRotation(int rot) {
      rotation = rot;
  }

  public void setFlipH(boolean flip) {
      flipH = flip;
  }

  public void setFlipV(boolean flip) {
      flipV = flip;
  }

  public void setPath(ShapePath path) {
      _path = path;
  }
  
  public void setMargins(int left, int top, int right, int bottom) {
      marginLeft = left;
      marginTop = top;
      marginRight = right;
      marginBottom = bottom;
  }

  public XmlParseContext getContext() {
      return context;
  }

  /**
   * Keeps the first fill and ignores later calls until reset, while setFillInfo overwrites
   * unconditionally.
   */
  public void initFillInfo(FillInfo fill) {
      if (fillInfo == null)
         fillInfo = fill;
  }

  public void initTextBody(ShadowData textBody) {
      if (this.textBody == null)
          this.textBody = textBody;
  }

  /**
   * The first line is kept as is. After that, a later line is merged only while the kept width is
   * -1. In that case width is taken from the later line even if it is also -1, and fill, cap and
   * compound are copied only where still unset. Once width is set, later lines change nothing.
   */
  public void mergeLineInfo(LineInfo line) {
      if (lineInfo == null)
          lineInfo = line;
      else {
          if (lineInfo.width == -1) {
              lineInfo.width = line.width;
              if (lineInfo.fill == null)
                  lineInfo.fill = line.fill;
              if (lineInfo.cap == -1)
                  lineInfo.cap = line.cap;
              if (lineInfo.compound == -1)
                  lineInfo.compound = line.compound;
          }
      }
  }
  
  /**
   * There is one instance per ShapeInfo, reused for every shape, and reset clears it.
   */
  protected ListState listState = new ListState();
  /**
   * Re-applies the context on each call so the list state matches this shape.
   */
  public ListState getListState() {
      listState.setContext(context);
      return listState;
  }
  
  public void setFontInfo(ColorValue color) {
      fontInfo = color;
  }
  
  public void setStyleName(String styleName) {
      this.styleName = styleName;
  }
  
  public void setWrapText(boolean wrapText) {
      this.wrapText = wrapText;
  }
  
  public void setAutoFit(boolean autoFit) {
      this.autoFit = autoFit;
  }
  
  /**
   * Marks both this shape and its list state as cropped; reset clears both.
   */
  public void setCrop(int l, int u) {
      cropped = true;
      listState.setCropped(true);
      cropX = l;
      cropY = u;
  }
  
  public String getStyleName() {
      return styleName;
  }
  
  public ColorValue getFontInfo() {
      return fontInfo;
  }

  /**
   * Needs the slide from reset. A nonzero offset reports a custom range with factor 1. Call this
   * before setChildExtent, which scales these offsets; a later call would store them unscaled.
   */
  public void setChildOffset(int x, int y) {
      childOffsetX = x;
      childOffsetY = y;
      
      if (x != 0 || y != 0) 
          slide.setCustomRange(true, 1);
  }
  
  /**
   * Halves offsets and extents together until offset plus extent is at most 20000 on both axes,
   * doubling mul each time. The long casts keep the sum from overflowing. For example, offset 0
   * and extent 50000 by 30000 halve to 25000 by 15000, then to 12500 by 7500, giving mul 4. The
   * factor is reported only when the unscaled extent is nonzero.
   */
  public void setChildExtent(int x, int y) {
      childExtentX = x;
      childExtentY = y;
      
      // scale the child coordinate space down until it fits the range
      int mul = 1;
      while (((long)childOffsetX + childExtentX > 20000) 
              || ((long)childOffsetY + childExtentY > 20000)) {
          childOffsetX /= 2;
          childOffsetY /= 2;
          childExtentX /= 2;
          childExtentY /= 2;
          mul *= 2;
      }

      if (x != 0 || y != 0) 
          slide.setCustomRange(true, mul);
  }
  
  public SlideShowState getSlide() {
      return slide;
  }
  
  public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
      padLeft = left;
      padTop = top;
      padRight = right;
      padBottom = bottom;
  }
  
  public void setMode(int md) {
      mode = md;
  }
  
  public void setShapeId(int id){      _shapeId = id;  }
  public int  getShapeId() {           return _shapeId; }
  
  public void setFrame(ParseState frame) {
      this.frame = frame;
  }
  
  public String getAlias() {
      return alias;
  }
  
  public void setHidden(boolean hidden) {
      this.hidden = hidden;
  }
  
  public boolean getHidden() {
      return hidden;
  }
  
  public void setLocked(boolean lock) {
      locked = lock;
  }
  
  public boolean getLocked() {
      return locked;
  }
  
  public void setFillInfo(FillInfo fillInfo) {
      this.fillInfo = fillInfo;
  }
  
  public boolean isCropped() {
      return cropped;
  }
  
  public int getCropX() {
      return cropX;
  }

}

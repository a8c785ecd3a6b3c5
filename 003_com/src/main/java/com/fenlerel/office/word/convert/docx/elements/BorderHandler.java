/*
 * Turns a border element into a BorderProperty and hands it to a BorderListener, with the
 * element's local name as the side argument. Style names are looked up in a static map shared by
 * all instances. The colour is read through ColorAttributes against a BoxHost, and the width comes
 * from the sz attribute. Both the listener and the host are held weakly, and a listener that has
 * been collected makes open do nothing.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BorderHandler extends ElementHandler {
  protected WeakReference<BorderListener> listenerRef;
  protected WeakReference<BoxHost> contextRef;
  /**
   * Shared lookup of border "val" names to style codes. It is built by the first constructor call,
   * dropped by clearCache and rebuilt by the next constructor or open.
   */
  private static HashMap<String, Integer> borderValues;
  
  public BorderHandler(BorderListener listener, BoxHost context) {
    // Built with a null local name; open takes the side from the name of each element it receives.
    super(null);
    contextRef = new WeakReference<>(context);
    listenerRef = new WeakReference<>(listener);
    buildValues();
  }
  
  /**
   * Fills the shared map only when it is null, so the calls from constructors and open rebuild it
   * at most once after each clearCache.
   */
  private static void buildValues() {
    if (borderValues == null) {
      borderValues = new HashMap<>();
      
      borderValues.put("nil", Integer.valueOf(0));
      borderValues.put("none", Integer.valueOf(1));
      borderValues.put("single", Integer.valueOf(2));
      borderValues.put("thick", Integer.valueOf(3));
      borderValues.put("double", Integer.valueOf(4));
      borderValues.put("dotted", Integer.valueOf(5));
      borderValues.put("dashed", Integer.valueOf(6));
      borderValues.put("dotDash", Integer.valueOf(7));
      borderValues.put("dotDotDash", Integer.valueOf(8));
      borderValues.put("triple", Integer.valueOf(9));
      borderValues.put("thinThickSmallGap", Integer.valueOf(10));
      borderValues.put("thickThinSmallGap", Integer.valueOf(11));
      borderValues.put("thinThickThinSmallGap", Integer.valueOf(12));
      borderValues.put("thinThickMediumGap", Integer.valueOf(13));
      borderValues.put("thickThinMediumGap", Integer.valueOf(14));
      borderValues.put("thinThickThinMediumGap", Integer.valueOf(15));
      borderValues.put("thinThickLargeGap", Integer.valueOf(16));
      borderValues.put("thickThinLargeGap", Integer.valueOf(17));
      borderValues.put("thinThickThinLargeGap", Integer.valueOf(18));
      borderValues.put("wave", Integer.valueOf(19));
      borderValues.put("doubleWave", Integer.valueOf(20));
      borderValues.put("dashSmallGap", Integer.valueOf(21));
      borderValues.put("dashDotStroked", Integer.valueOf(22));
      borderValues.put("threeDEmboss", Integer.valueOf(23));
      borderValues.put("threeDEngrave", Integer.valueOf(24));
      borderValues.put("outset", Integer.valueOf(25));
      borderValues.put("inset", Integer.valueOf(26));
    }
  }
  
  public static final void clearCache() {
    borderValues = null;
  }
  
  public interface BorderListener {
    void addBorder(String side, BorderProperty border);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
    
    BorderListener l = listenerRef.get();
    if (l != null) {
      // Attribute names are built by prepending the prefix of the namespace the parser returns for
      // id -1. A val under any other prefix is not seen, and nothing is reported.
      String valn = parser.findNamespaceById(-1).getPrefix();
      String value = atts.getValue(valn + "val");
      // Without val, the element reports no border at all.
      if (value != null) {
        buildValues();
        Integer r = borderValues.get(value);
        // Unknown border styles fall back to a single line
        int okind = 2;
        if (r != null) {
          okind = r.intValue();
        }
        // Read for every reported border, whether or not the style name was known.
        ColorProperty c = ColorAttributes.readColor(atts, parser, "color", contextRef.get());
        
        // The size is only taken over for known border styles
        int width = 4;
        // For example, val=single sz=8 gives style 2 and width 8; val=foo sz=12 falls back to
        // style 2 and width 4; a missing sz gives width 4. With a known style, a non-numeric sz
        // makes Integer.parseInt throw NumberFormatException.
        value = atts.getValue(valn + "sz");
        if (value != null) {
          if (r == null) {
            width = 4;
          } else {
            width = Integer.parseInt(value);
          }
        }
        
        BorderProperty bp = BorderProperty.create(okind, width, c);
        String id = getLocalName(name, parser);
        l.addBorder(id, bp);
      }
    }
  }
}

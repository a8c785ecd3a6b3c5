/*
 * Reads a u element into an underline style code and an optional colour for an UnderlineListener.
 * Style names are looked up in a static map shared by every instance and rebuilt on demand.
 * Colours come from ColorAttributes against a weakly held BoxHost. Style and colour are reported
 * independently, so an element may yield either, both or neither.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class UnderlineHandler extends ElementHandler {
  protected WeakReference<BoxHost> contextRef;
  protected WeakReference<UnderlineListener> listenerRef;
  /**
   * Package-visible rather than private, so other code in this package can read or replace it
   * directly.
   */
  static HashMap<String, Integer> underlineValues;
  
  public UnderlineHandler(UnderlineListener listener, BoxHost context) {
    super("u");
    contextRef = new WeakReference<>(context);
    listenerRef = new WeakReference<>(listener);
    buildValues();
  }
  
  private static void buildValues() {
    // Shared lookup of w:u "val" names to underline style codes, built on first use
    if (underlineValues == null) {
      underlineValues = new HashMap<>();
      
      underlineValues.put("none", Integer.valueOf(0));
      underlineValues.put("dash", Integer.valueOf(5));
      underlineValues.put("dashDotDotHeavy", Integer.valueOf(12));
      underlineValues.put("dashDotHeavy", Integer.valueOf(13));
      underlineValues.put("dashedHeavy", Integer.valueOf(14));
      underlineValues.put("dashLong", Integer.valueOf(8));
      underlineValues.put("dashLongHeavy", Integer.valueOf(15));
      underlineValues.put("dotDash", Integer.valueOf(6));
      underlineValues.put("dotDotDash", Integer.valueOf(7));
      underlineValues.put("dotted", Integer.valueOf(4));
      underlineValues.put("dottedHeavy", Integer.valueOf(16));
      underlineValues.put("double", Integer.valueOf(2));
      underlineValues.put("single", Integer.valueOf(1));
      underlineValues.put("thick", Integer.valueOf(3));
      underlineValues.put("wave", Integer.valueOf(9));
      underlineValues.put("wavyDouble", Integer.valueOf(10));
      underlineValues.put("wavyHeavy", Integer.valueOf(11));
      underlineValues.put("words", Integer.valueOf(17));
    }
  }
  
  /**
   * Drops the shared map. The next constructor call or open rebuilds it.
   */
  public static void clearCache() {
    underlineValues = null;
  }
  
  public interface UnderlineListener {
    void setUnderlineStyle(IntProperty property);
    
    void setColor(ColorProperty property);
  }
  

  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException
  {
    super.open(name, atts, parser);
    
    UnderlineListener l = listenerRef.get();
    // A listener that has been collected makes open do nothing, not even the colour lookup.
    if (l != null) {
      String value = getAttributeValue(atts, "val", parser);
      if (value != null) {
        buildValues();
        Integer r = underlineValues.get(value);
        // For example, val=double reports IntProperty 2. An unknown or differently cased val
        // reports no style, because this handler has no fallback like BorderHandler's single line.
        if (r != null) {
          l.setUnderlineStyle(IntProperty.create(r));
        }
      }
      
      // Read even when val is absent or unknown, so a u element that carries only a colour still
      // reports it.
      ColorProperty color = ColorAttributes.readColor(atts, parser, "color", contextRef.get());
      if (color != null) {
        l.setColor(color);
      }
    }
  }
}

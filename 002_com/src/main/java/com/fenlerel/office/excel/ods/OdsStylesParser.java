/*
 * Parses an ODF styles part from the archive into a StyleSheet, either a fresh one or one supplied
 * by the caller. After the first element it tracks which top-level section is open and tells the
 * sheet when common, automatic or master styles begin. Inside common styles each element gets the
 * inherited style handling, and fill images, gradients and stroke dashes are also added to the
 * sheet's fill style; master style children are accepted without processing.
 */
package com.fenlerel.office.excel.ods;

import com.fenlerel.office.odf.styles.FillImage;
import com.fenlerel.office.odf.styles.FillStyle;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;

import org.xml.sax.Attributes;

public class OdsStylesParser extends OdfStylesHandler {

  private String stylesPath;

  public  OdsStylesParser(String path) {
    // Starts from an empty StyleSheet, as the loader does for each embedded object's styles part.
    this(path, new StyleSheet());
  }

  public OdsStylesParser(String path, StyleSheet styleSheet) {
    super();

    stylesPath = path;
    this.styleSheet = styleSheet;
    pushState(0);
  }

  @Override
  protected boolean openSource() {
    if (zipStream == null) {
      return false;
    }

    return zipStream.openEntry(stylesPath);
  }

  @Override
  protected boolean handleStartTag(String namespaceURI,
                                   String localName,
                                   Attributes atts) {

    super.handleStartTag(namespaceURI, localName, atts);

    boolean ok = true;

    // The first element opens the document in the sheet; no section handling applies to it.
    if  (currentState() == 0) {
      setState(1);
      styleSheet.beginDocument();
    } else if (currentState() != baseHandlerState) {
      if (1 == currentState()) {
        ok = handleRootState(namespaceURI, localName, atts);
      } else if (3 == currentState()) {
        ok = handleStyleChild(namespaceURI, localName, atts);
      } else if (5 == currentState()) {
        ok = handleMasterChild(namespaceURI, localName, atts);
      }
    }

    return ok;
  }

  protected boolean handleRootState(String namespaceURI, String localName,
                                    Attributes atts) {

    if ("font-face-decls".equals(localName)) {
      setState(2);
    } else if ("styles".equals(localName)) {
      setState(3);
      styleSheet.beginStyles();
    } else if ("automatic-styles".equals(localName)) {
      setState(4);
      styleSheet.beginAutomaticStyles();
    } else if ("master-styles".equals(localName)) {
      setState(5);
      styleSheet.beginMasterStyles();
    }

    return true;
  }

  protected boolean handleStyleChild(String namespaceURI, String localName,
                                     Attributes atts) {

    // Every element under common styles also goes through the inherited handleStyleElement before
    // the fill entries below are recognized.
    handleStyleElement(namespaceURI, localName, atts);

    if ("fill-image".equals(localName)) {
      // Name and href go into the fill image as read, null when the attribute is absent.
      FillStyle fillStyle = (FillStyle) styleSheet.getFillStyle();
      String name = atts.getValue("name");
      String ref = atts.getValue("href");

      fillStyle.addFillImage(new FillImage(name, ref));
    } else if ("gradient".equals(localName)) {
      PropertySet gradient = new PropertySet();

      readProperties(gradient, atts);

      ((FillStyle) styleSheet.getFillStyle()).addGradient(gradient);
    } else if ("stroke-dash".equals(localName)) {
      PropertySet stroke = new PropertySet();

      readProperties(stroke, atts);

      ((FillStyle) styleSheet.getFillStyle()).addStrokeDash(stroke);
    }

    return true;
  }

  @Override
  protected boolean handleEndTag(String namespaceURI, String localName) {
    return super.handleEndTag(namespaceURI, localName);
  }

  protected boolean handleMasterChild(String namespaceURI, String localName,
                                      Attributes atts) {
    return true;
  }
}

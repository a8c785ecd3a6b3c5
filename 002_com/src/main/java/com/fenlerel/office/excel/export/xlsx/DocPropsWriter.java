/*
 * Writes one of the two document-property parts of the package: the extended properties when its
 * TitlePartsNode has type 6, otherwise the core properties. The extended form takes the sheet
 * titles and the count of chartsheets from the TitlePartsNode and turns them into the HeadingPairs
 * and TitlesOfParts vectors. The core form writes only a fixed creator and last-modified name.
 * Each write starts a fresh XML document through XmlWriter and closes every element it opens.
 */
package com.fenlerel.office.excel.export.xlsx;

public class DocPropsWriter extends PartWriter
{
  private final String dcPrefix = "dc";
  private final String xsiPrefix = "xsi";
  private final String cpPrefix = "cp";
  private final String vtPrefix = "vt";
  private final String creatorName = "Android phone";
  private final String appName = "Microsoft Excel";
  private final String company = "MS";
  private final String appVersion = "12.0000";

  /**
   * Stays null with the one-argument constructor, so write() then always produces core properties.
   */
  protected TitlePartsNode properties = null;

  DocPropsWriter(WriterContext context)
  {
    super(context);
  }


  DocPropsWriter(WriterContext context, TitlePartsNode properties)
  {
    super(context);
    this.properties = properties;
  }


  @Override
  void write(XmlWriter xml)
  {
    // Type 6 is the code RelationshipsPart maps to the extended-properties relationship; any other
    // type, or no node at all, falls back to core properties.
    if (properties != null && properties.getType() == 6)
    {
      writeExtendedProperties(xml);
    }
    else
    {
      writeCoreProperties(xml);
    }
  }


  /** Creates extended properties xml document */
  protected void writeExtendedProperties(XmlWriter xml)
  {
    // Only reached with a non-null node, because write() checks it before calling.
    assert properties != null;

    xml.writeStartDocument();

    xml.startElement("Properties", null);
    xml.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", null);
    xml.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes", vtPrefix);
    xml.closeStartTag();

    xml.writeOpenElement("Application", null);
    xml.writeEscapedText(appName);
    xml.endElement();

    xml.writeOpenElement("DocSecurity", null);
    xml.writeLong(properties.hasDocSecurity() ? 1 : 0);
    xml.endElement();

    xml.writeOpenElement("ScaleCrop", null);
    xml.writeEscapedText("false");
    xml.endElement();

    // Number of chartsheets; a nonzero count adds a second heading pair, so the vector holds four
    // variants instead of two.
    short headingCount = properties.getHeadingCount();

    xml.writeOpenElement
    (
      "HeadingPairs", null
    );

    xml.startElement("vector", vtPrefix);
    xml.addLongAttribute
    (
      "size",
      null,
      headingCount > 0 ? 4 : 2
    );
    xml.addAttribute
    (
      "baseType",
      null,
      "variant"
    );
    xml.closeStartTag();

    xml.writeOpenElement("variant", vtPrefix);

    xml.writeOpenElement("lpstr", vtPrefix);
    xml.writeEscapedText("Worksheets");
    xml.endElement();

    xml.endElement();

    xml.writeOpenElement("variant", vtPrefix);

    xml.writeOpenElement("i4", vtPrefix);
    // The worksheet count is all titles minus chartsheets; for example 5 titles with 2 chartsheets
    // gives 3.
    xml.writeLong(properties.getTitleCount() - headingCount);
    xml.endElement();

    xml.endElement();

    if (headingCount > 0)
    {
      xml.writeOpenElement("variant", vtPrefix);

      xml.writeOpenElement("lpstr", vtPrefix);
      xml.writeEscapedText("Charts");
      xml.endElement();

      xml.endElement();

      xml.writeOpenElement("variant", vtPrefix);

      xml.writeOpenElement("i4", vtPrefix);
      xml.writeLong(headingCount);
      xml.endElement();

      xml.endElement();
    }

    // These two calls close the vector and then HeadingPairs; the same pattern closes
    // TitlesOfParts below.
    xml.endElement();

    xml.endElement();

    xml.writeOpenElement("TitlesOfParts", null);

    xml.startElement("vector", vtPrefix);
    xml.addLongAttribute
    (
      "size",
      null,
      properties.getTitleCount()
    );
    xml.addAttribute
    (
      "baseType",
      null,
      "lpstr"
    );
    xml.closeStartTag();

    // One lpstr per sheet name, in the order of the titles array, which matches the size attribute
    // written above.
    for (short i = 0; i < properties.getTitleCount(); ++i)
    {
      xml.writeOpenElement("lpstr", vtPrefix);
      xml.writeEscapedText(properties.getTitle(i));
      xml.endElement();
    }

    xml.endElement();

    xml.endElement();

    xml.writeOpenElement("Company", null);
    xml.writeEscapedText(company);
    xml.endElement();

    xml.writeOpenElement("LinksUpToDate", null);
    xml.writeEscapedText("false");
    xml.endElement();

    xml.writeOpenElement("SharedDoc", null);
    xml.writeEscapedText("false");
    xml.endElement();

    xml.writeOpenElement("HyperlinksChanged", null);
    xml.writeEscapedText("false");
    xml.endElement();

    xml.writeOpenElement("AppVersion", null);
    xml.writeEscapedText(appVersion);
    xml.endElement();

    xml.endElement();
  }


  /** Creates core properties xml document */
  protected void writeCoreProperties(XmlWriter xml)
  {
    xml.writeStartDocument();

    // The root element uses the cp prefix, while creator below uses the dc namespace declared
    // here.
    xml.startElement("coreProperties", cpPrefix);
    xml.declareNamespace("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", cpPrefix);
    xml.declareNamespace("http://purl.org/dc/elements/1.1/", dcPrefix);
    xml.declareNamespace("http://www.w3.org/2001/XMLSchema-instance", xsiPrefix);
    xml.closeStartTag();

    xml.writeOpenElement("creator", dcPrefix);
    xml.writeEscapedText(creatorName);
    xml.endElement();

    xml.writeOpenElement("lastModifiedBy", cpPrefix);
    xml.writeEscapedText(creatorName);
    xml.endElement();

    xml.endElement();
  }

}

/*
 * Serializes a RelationshipsPart as a Relationships XML document, with one empty Relationship
 * element per entry.
 */
package com.fenlerel.office.excel.export.xlsx;

public class RelationshipsWriter extends PartWriter
{
  RelationshipsPart relationships = null;


  public RelationshipsWriter(WriterContext context, RelationshipsPart relationships)
  {
    super(context);
    this.relationships = relationships;
  }


  @Override
  void write(XmlWriter xml)
  {
    xml.writeStartDocument();

    xml.startElement
    (
      "Relationships",
      ""
    );

    // The default namespace is written as a plain xmlns attribute rather than through
    // declareNamespace.
    xml.addAttribute
    (
      "xmlns",
      "",
      "http://schemas.openxmlformats.org/package/2006/relationships"
    );

    xml.closeStartTag();

    // Ids are numbered from 1 in entry order, so the first entry becomes rId1; the target string
    // has already been made relative by RelationshipsPart.
    for (int i = 0; i < relationships.getRelationshipCount(); ++i)
    {
      xml.startElement
      (
        "Relationship",
        ""
      );

      xml.addAttribute
      (
        "Id",
        "",
        "rId" + (i+1)
      );

      xml.addAttribute
      (
        "Type",
        "",
        relationships.getRelationshipType(i)
      );

      xml.addAttribute
      (
        "Target",
        "",
        relationships.getRelationshipTarget(i)
      );

      PartNode part = relationships.getRelationshipPart(i);
      // Only hyperlink parts (type 17) are marked external, which matches RelationshipsPart
      // leaving their targets unchanged.
      if (part != null && part.getType() == 17)
      {
        xml.addAttribute
        (
          "TargetMode",
          "",
          "External"
        );
      }

      xml.endEmptyElement();
    }

    xml.endElement();
  }
}

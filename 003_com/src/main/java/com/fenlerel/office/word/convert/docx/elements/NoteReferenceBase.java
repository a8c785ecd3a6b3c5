package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * A footnote or endnote reference: the note's id and whether a custom mark follows (the mark is
 * then the run's own text) go to the listener through setFlag. A reference without an id is
 * ignored.
 */
public abstract class NoteReferenceBase
  extends ElementHandler
{
  protected WeakReference<InlineContentListener> bodyRef;

  public NoteReferenceBase(String elementName, InlineContentListener listener)
  {
    super(elementName);
    assert (listener != null);
    bodyRef = new WeakReference<>(listener);
  }

  public abstract void setFlag(String name, boolean val);

  @Override
  public void open(String name, Attributes attrs, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, attrs, parser);

    String id = getAttributeValue(attrs, "id", parser);
    if (id != null) {
      String customMark = getAttributeValue(attrs, "customMarkFollows", parser);
      setFlag(id, customMark != null && BooleanProperty2.parseBoolean(customMark));
    }
  }
}

/*
 * Collects footnote or endnote settings into one NoteDefinitionProperty. open resets four fields
 * to defaults that depend on the element name. The child rules for pos, numFmt, numStart and
 * numRestart then overwrite those fields through small owner-scoped handlers. finishElement builds
 * the property from them and passes it to the listener. Because open resets every field, one
 * instance can be reused for successive elements.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class NotePropertiesHandler
  extends SequentialElementHandler
  implements NumberFormatHandler.NumberFormatListener, IntValueHandler.IntValueListener
{
  /**
   * Position code: 0 for pageBottom, 1 for beneathText, 2 for sectEnd and 3 for docEnd, as set by
   * NotePosHandler.
   */
  protected int _pos;
  protected int _numberingFormat;
  protected int _startNumber;
  /**
   * Restart code: 0 for continuous, 1 for eachSect and 2 for eachPage, as set by
   * NoteRestartHandler.
   */
  protected int _restartType;
  
  public static abstract interface NoteDefinitionListener {
    public abstract void addNoteDefinition(NoteDefinitionProperty property);
  }
  
  protected WeakReference<NoteDefinitionListener> listenerRef;
  
  public NotePropertiesHandler(String localName, NoteDefinitionListener listener) {
    super(localName);
    
    assert (listener != null);
    listenerRef = new WeakReference<>(listener);
    
    // Each rule pairs a child element name with a handler that writes one field back into this
    // instance. numFmt reports to this class directly through setNumberFormat.
    rules = new ElementRule[] { new ElementRule("pos", new StringValueHandler("pos", new NotePosHandler(this))), new ElementRule("numFmt", new NumberFormatHandler("numFmt", this)), new ElementRule("numStart", new IntValueHandler("numStart", new NoteStartNumberHandler(this))), new ElementRule("numRestart", new StringValueHandler("numRestart", new NoteRestartHandler(this))) };
  }
  

  @Override
  public void onIntValue(IntegerProperty number)
  {
    // Sets the same field as NoteStartNumberHandler; the numStart rule itself reports to that
    // inner handler, not here.
    int value = number.getValue().intValue();
    _startNumber = value;
  }
  
  @Override
  public void open(String localName, Attributes attrs, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(localName, attrs, parser);
    
    // Footnotes and endnotes start from different default position and numbering format
    if (localName.compareTo("footnotePr") == 0) {
      _pos = 0;
      _numberingFormat = 0;
    } else {
      _pos = 3;
      _numberingFormat = 2;
    }
    _startNumber = 1;
    _restartType = 0;
  }
  

  @Override
  protected void finishElement(BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.finishElement(parser);
    
    NoteDefinitionListener noteDefinitionListener = listenerRef.get();
    // Built from whatever the children left; a child that never appeared keeps its default from
    // open.
    NoteDefinitionProperty np = new NoteDefinitionProperty(_pos, _numberingFormat, _startNumber, _restartType);
    noteDefinitionListener.addNoteDefinition(np);
  }
  

  @Override
  public void setNumberFormat(IntProperty format)
  {
    _numberingFormat = format.getValue();
  }
  
  static class NoteStartNumberHandler
    extends ScopedHandler<NotePropertiesHandler>
    implements IntValueHandler.IntValueListener
  {
    public NoteStartNumberHandler(NotePropertiesHandler owner)
    {
      super(owner);
    }
    

    @Override
    public void onIntValue(IntegerProperty number)
    {
      NotePropertiesHandler owner = ownerRef.get();
      owner._startNumber = number.getValue().intValue();
    }
  }
  
  static class NotePosHandler
    extends ScopedHandler<NotePropertiesHandler>
    implements StringValueHandler.StringValueListener
  {
    public NotePosHandler(NotePropertiesHandler owner)
    {
      super(owner);
    }
    

    @Override
    public void onStringValue(StringProperty2 value)
    {
      String pos = value.getValue();
      NotePropertiesHandler owner = ownerRef.get();
      // An unlisted value trips the assert when assertions are enabled; otherwise the position
      // keeps its previous value.
      if (pos.compareTo("pageBottom") == 0) {
        owner._pos = 0;
      } else if (pos.compareTo("beneathText") == 0) {
        owner._pos = 1;
      } else if (pos.compareTo("sectEnd") == 0) {
        owner._pos = 2;
      } else if (pos.compareTo("docEnd") == 0) {
        owner._pos = 3;
      }
      else
      {
        assert false;
      }
    }
  }
  
  static class NoteRestartHandler
    extends ScopedHandler<NotePropertiesHandler>
    implements StringValueHandler.StringValueListener
  {
    public NoteRestartHandler(NotePropertiesHandler owner)
    {
      super(owner);
    }
    

    @Override
    public void onStringValue(StringProperty2 value)
    {
      String restart = value.getValue();
      NotePropertiesHandler owner = ownerRef.get();
      // As with positions, an unlisted value leaves the restart type unchanged unless assertions
      // are enabled.
      if (restart.compareTo("continuous") == 0) {
        owner._restartType = 0;
      } else if (restart.compareTo("eachSect") == 0) {
        owner._restartType = 1;
      } else if (restart.compareTo("eachPage") == 0) {
        owner._restartType = 2;
      }
      else
      {
        assert false;
      }
    }
  }
}

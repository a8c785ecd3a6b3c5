/*
 * Serializes a transition behavior: the transition attribute is always written, the filter
 * attribute only when btF() is set, and a progress child only when btG() is set.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.db;

import java.util.Locale;

public class TransitionWriter extends BehaviorWriter<cw> {
  public TransitionWriter(CommonSlideWriter pptxWriter, db timeNode) {
    super(pptxWriter, timeNode);
  }

  @Override
  protected void writeAttributes(XmlWriter writer) {
    // With btH() unset the value is "none"; when it is set, a btE() code of 1 gives "out" and any
    // other code gives "in".
    if (((cv)container.bqq()).btH()) {
      if (((cv)container.bqq()).btE() == 1) {
        writer.writeAttribute("transition".getBytes(), "out");
      } else {
        writer.writeAttribute("transition".getBytes(), "in");
      }
    } else {
      writer.writeAttribute("transition".getBytes(), "none");
    }
    if (((cv)container.bqq()).btF()) {
      // The filter string from btJ() is written verbatim.
      String string = (String)container.btJ().getValue();
      writer.writeAttribute("filter".getBytes(), string);
    }
  }

  @Override
  protected void writeChildren(XmlWriter writer) {
    if (((cv)container.bqq()).btG()) {
      writer.startElement(TimingTags.progressTag);
      float point = (Float)container.btK().getValue();
      // String.format uses Locale.ROOT, so the decimal separator is always a dot; e.g. 0.5 ->
      // "0.500".
      String str = String.format(Locale.ROOT, "%.3f", point);
      // Kind 2 is the same AnimationValueWriter kind that SetValueWriter picks for strings that
      // parse as a float.
      new AnimationValueWriter(pptxWriter,
              2, str).write(writer);
      writer.endElement(TimingTags.progressTag);
    }
  }
}

/*
 * Serializes one motion-path animation behavior. writeAttributes turns flags and values on the cz
 * atom of the inherited container into path, origin and pathEditMode attributes. writeChildren
 * emits optional by, from and to point elements. Each attribute or element is written only when
 * its matching flag method returns true, so an atom with no flags set yields none of them. The
 * pathEditMode value comes from the container's time property list rather than from the atom.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.util.Pair2;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cz;
import org.apache.poi.hslf.record.da;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;

import java.util.Locale;

public class MotionPathWriter extends BehaviorWriter<da> {
  public MotionPathWriter(CommonSlideWriter pptxWriter, db timeNode) {
    super(pptxWriter, timeNode);
  }
  @Override
  protected void writeAttributes(XmlWriter writer) {
    cz atom = (cz)container.bqq();
    if (atom.btT()) {
      String path = (String)container.btZ().getValue();
      writer.writeAttribute("path".getBytes(), path);
    }
    if (atom.btY()) {
      // An origin code of 2 maps to "layout"; every other code, including 0 or 1, maps to
      // "parent".
      if (atom.btX() == 2) {
        writer.writeAttribute("origin".getBytes(), "layout");
      } else {
        writer.writeAttribute("origin".getBytes(), "parent");
      }
    }
    TimePropertyList properties = container.bqm().btg();
    dj editRelative = properties == null ? null : properties.a(
            TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_MotionPathEditRelative);
    // With no property list or no edit-relative property, no pathEditMode attribute is written.
    if (editRelative != null) {
      Boolean b = (Boolean)editRelative.getValue();
      if (b) {
        writer.writeAttribute("pathEditMode".getBytes(), "relative");
      } else {
        writer.writeAttribute("pathEditMode".getBytes(), "fixed");
      }
    }
  }

  @Override
  protected void writeChildren(XmlWriter writer) {
    cz atom = (cz)container.bqq();
    if (atom.btQ()) {
      Pair2<Float, Float> by = atom.btU();
      writePoint(writer, TimingTags.byAttr, by);
    }
    if (atom.btR()) {
      Pair2<Float, Float> from = atom.btV();
      writePoint(writer, TimingTags.fromAttr, from);
    }
    if (atom.btS()) {
      Pair2<Float, Float> to = atom.btW();
      writePoint(writer, TimingTags.toAttr, to);
    }
  }

  /**
   * Unlike the point writer in ZoomWriter, this one opens and self-closes the whole element
   * itself, so callers pass only the tag.
   */
  private void writePoint(XmlWriter writer, byte[] tag, Pair2<Float, Float> point) {
    writer.openStartTag(tag);
    // Whole numbers, the integer percentages that the format and the reader take, e.g. 25000 -> "25000".
    writer.writeAttribute("x".getBytes(), String.format(Locale.US, "%.0f", point.first));
    // The %.0f conversion rounds half up, so 12.5 becomes "13".
    writer.writeAttribute("y".getBytes(), String.format(Locale.US, "%.0f", point.second));
    writer.closeEmptyElement();
  }
}

/*
 * Serializes a zoom behavior: an optional zoomContents attribute from buE(), then optional by,
 * from and to elements. Each is written only when its flag on the de atom is set.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.util.Pair2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.de;
import org.apache.poi.hslf.record.df;

public class ZoomWriter extends BehaviorWriter<df> {
  public ZoomWriter(CommonSlideWriter pptxWriter, db timeNode) {
    super(pptxWriter, timeNode);
  }

  @Override
  protected void writeAttributes(XmlWriter writer) {
    de atom = (de)container.bqq();
    if (atom.buD()) {
      writer.writePrimitiveAttribute("zoomContents".getBytes(), atom.buE());
    }
  }

  @Override
  protected void writeChildren(XmlWriter writer) {
    de atom = (de)container.bqq();
    if (atom.btQ()) {
      // Each point element is opened here and self-closed after writePoint adds x and y, since
      // writePoint writes attributes only.
      writer.openStartTag(TimingTags.byAttr2);
      Pair2<Float, Float> by = atom.buA();
      writePoint(writer, by);
      writer.closeEmptyElement();
    }
    if (atom.btR()) {
      writer.openStartTag(TimingTags.fromAttr2);
      Pair2<Float, Float> from = atom.buB();
      writePoint(writer, from);
      writer.closeEmptyElement();
    }
    if (atom.btS()) {
      writer.openStartTag(TimingTags.toAttr2);
      Pair2<Float, Float> to = atom.buC();
      writePoint(writer, to);
      writer.closeEmptyElement();
    }

  }

  /**
   * Scales each coordinate by 1000 and formats it with at most three fraction digits, no grouping
   * and a dot separator, dropping trailing zeros. So 1.5 gives "1500", and a result under 1 has no
   * leading zero, so 0.0005 gives ".5".
   */
  private void writePoint(XmlWriter writer, Pair2<Float, Float> point) {
    writer.writeAttribute("x".getBytes(), new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(point.first * 1000));
    writer.writeAttribute("y".getBytes(), new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(point.second * 1000));
  }
}

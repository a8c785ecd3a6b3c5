/*
 * Serializes a rotation behavior as up to three attributes, by, from and to, each written only
 * when its flag on the dc atom is set; writeChildren writes nothing.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dc;
import org.apache.poi.hslf.record.dd;

public class RotationWriter extends BehaviorWriter<dd> {
  public RotationWriter(CommonSlideWriter pptxWriter, db timeNode) {
    super(pptxWriter, timeNode);
  }

  /**
   * Scales by 60000 and truncates toward zero, so 90 gives "5400000" and 1.5 gives "90000"; inputs
   * too large for an int saturate at Integer.MAX_VALUE.
   */
  private String toTimeString(float f) {
    return Integer.toString((int)(f * 60000));
  }

  @Override
  protected void writeAttributes(XmlWriter writer) {
    dc atom = (dc)container.bqq();
    if (atom.btQ()) {
      float by = atom.buv();
      writer.writeAttribute("by".getBytes(), toTimeString(by));
    }
    if (atom.btR()) {
      float from = atom.buw();
      writer.writeAttribute("from".getBytes(), toTimeString(from));
    }
    if (atom.btS()) {
      float to = atom.bux();
      writer.writeAttribute("to".getBytes(), toTimeString(to));
    }
  }

  @Override
  protected void writeChildren(XmlWriter writer) {

  }
}

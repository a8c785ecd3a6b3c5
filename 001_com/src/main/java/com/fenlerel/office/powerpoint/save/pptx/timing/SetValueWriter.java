/*
 * Serializes a set behavior. When the dh atom's bsQ() flag is set, it wraps one animation value in
 * a toAttr4 element, choosing the AnimationValueWriter kind from the atom's bsN() type code. No
 * attributes are written.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dh;
import org.apache.poi.hslf.record.di;

public class SetValueWriter extends BehaviorWriter<di> {
  public SetValueWriter(CommonSlideWriter pptxWriter, db timeNode) {
    super(pptxWriter, timeNode);
  }

  @Override
  protected void writeAttributes(XmlWriter writer) {

  }

  /**
   * Type code 0 maps to kind 3 and code 2 maps to kind 4. Any other code leaves writer null, so
   * nothing is written and the caller's enclosing element stays empty.
   */
  private void writeValue(int valueType, String str, XmlWriter w) {
    AnimationValueWriter writer = null;
    switch (valueType) {
      case 0:
        writer = new AnimationValueWriter(pptxWriter, 3, str);
        break;
      case 1:
        // the value is written as int, float or, failing both, the fallback kind
        try {
          // Only the parse outcome matters: "12" gives kind 1, "1.5" or "1e3" gives kind 2, and
          // "abc" falls through to kind 0.
          Integer.parseInt(str);
          writer = new AnimationValueWriter(pptxWriter, 1, str);
        } catch (NumberFormatException e) {
          try {
            Float.parseFloat(str);
            writer = new AnimationValueWriter(pptxWriter, 2, str);
          } catch (NumberFormatException fe) {
            writer = new AnimationValueWriter(pptxWriter, 0, str);
          }
        }
        break;
      case 2:
        writer = new AnimationValueWriter(pptxWriter, 4, str);
        break;
    }
    if (writer != null) {
      writer.write(w);
    }
  }

  @Override
  protected void writeChildren(XmlWriter writer) {
    if (((dh)container.bqq()).bsQ()) {
      writer.startElement(TimingTags.toAttr4);
      writeValue(((dh)container.bqq()).
              bsN(), (String)container.buI().getValue(), writer);
      writer.endElement(TimingTags.toAttr4);
    }
  }
}

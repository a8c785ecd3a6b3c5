/*
 * Sets up a shape with fixed property values. eP sets dB(202) and six properties on the new
 * record, then takes ejF from eY(true), while a(ar) applies yP(0) and one more property.
 */
package org.apache.poi.hslf.b;

import org.apache.poi.a.k;

public class am extends at {
  public am() {
    this(null);
  }
  
  protected am(final k root, final w parent) {
    super(root, parent);
  }
  
  public am(final w parent) {
    super(parent);
  }
  
  public am(final w parent, final boolean load) {
    super(parent, load);
  }
  
  @Override
  protected void a(final ar context) {
    yP(0);
    d((short) 0xbf, 0x20002);
  }
  
  @Override
  protected k eP(boolean dat) {
    ehW = super.eP(dat);
    
    dB(202);
    d((short) 0x181, 0x8000004);
    d((short) 0x183, 0x8000000);
    d((short) 0x1bf, 0x100000);
    d((short) 0x1c0, 0x8000001);
    d((short) 0x1ff, 0x80000);
    d((short) 0x201, 0x8000002);
    
    ejF = eY(true);
    
    return ehW;
  }
}

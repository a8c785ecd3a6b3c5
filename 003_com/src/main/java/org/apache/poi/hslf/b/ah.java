package org.apache.poi.hslf.b;

import android.graphics.Matrix;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.drawing.ShapeRenderer;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.util.LittleEndian;

/**
 * Shape backed by an Escher container. Its child records are parsed lazily into eiO and written
 * back into eiP by aKs.
 */
public class ah extends w 
{ 
 

	/** Child records */
	protected Record[] eiO;

	/** Record holding the serialized child records */
	protected org.apache.poi.a.i eiP;

	/**
	 * Constructs a shape from a shape container, and parent.
	 */
	protected ah(org.apache.poi.a.k spContainer, w parent)
	{
		super(spContainer, parent);
	}

	public void B(double theta) 
	{
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		// Stored as theta * 12700, so 2.0 becomes 25400; aKk divides by the same factor.
		a(escherProps, (short) 0x01CB, (int)(theta * 12700));
	}
	
	
	
	/**
	 * Paints this shape using the renderer provided.
	 */
	@Override
	public void a(ShapeRenderer graphics){
	   
		// Restores the matrix read before drawing, so transforms applied by ab.a do not carry over
		// to later shapes.
		Matrix matrix=graphics.getCanvasMatrix();
		ab.a(this, graphics);
		graphics.setTransform(matrix);
	}

	public double aKk(){
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		org.apache.poi.a.aa rotation = (org.apache.poi.a.aa) a(escherProps, 0x01CB);
		return rotation == null ? 0 : rotation.aHr() / 12700.0;
	}
 
	public int aKl() {
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		org.apache.poi.a.aa rotation = (org.apache.poi.a.aa) a(escherProps, 0x01CB);
		// Raw stored value, or -1 when the property is absent.
		return rotation == null ? -1 : rotation.aHr();
	}

	/**
     * @return fill color or <code>null</code> if not set
     */
    public ArgbColor aKm()
    {
        // Returns null unless bit 0x08 or 0x10 is set in 0x01FF.
        org.apache.poi.a.aa    p = ad((short) 0x01C0);
        org.apache.poi.a.aa    fFillOK = ad((short) 0x01FF);

        int fillBoolProps = (fFillOK == null ? 0  : fFillOK.aHr());
        boolean fillUseColor = ((fillBoolProps & 0x0008) != 0 || (fillBoolProps & 0x0010) != 0);
        ArgbColor fillColor = null;
        if (fillUseColor){
            int rgb =  p == null ? 0 : p.aHr();
            // Values of 1<<27 and above are taken as indices: 0x08000003 gives index 3. Only
            // indices 0..7 are looked up in the color table; any other value is kept as it is.
            if (rgb >= (1 << 27)) {
                int idx = rgb % (1 << 27);
                if (Vy() != null) {
                    org.apache.poi.hslf.record.g ct =  Vy().aIQ();
                    rgb = ct != null && idx >= 0 && idx <= 7 ? ct.getColor(idx) : rgb;
                }
            }

            ArgbColor c = new ArgbColor(rgb, true);
            // The stored value has red and blue swapped; h writes it back in the same swapped
            // order.
            fillColor = new ArgbColor(c.getBlue(), c.getGreen(), c.getRed());
        }
        return fillColor;
    }







	public int aKn(){
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		org.apache.poi.a.aa rotation = (org.apache.poi.a.aa) a(escherProps, 0x01CE);
		return rotation == null ? 0 : rotation.aHr();
	}

	
	/**
	 * Returns the shape outline color
	 *
	 * @return shape outline color
	 */
	public ArgbColor aKo(){
		return aJx().aIl();
	}

	/**
	 * Returns the value of the "hidden" shape property
	 *
	 * @return value of the "hidden" shape property
	 */
	public boolean aKp(){
		// Bit 0x40 means hidden and bit 0x80 means locked; eU and eV set these bits.
		return (aJC().getShapeFlags() & 0x40) != 0;
	}
    
    /**
	 * Returns the value of the "locked" shape property
	 *
	 * @return value of the "locked" shape property
	 */
	public boolean aKq()
	{
		return (aJC().getShapeFlags() & 0x80) != 0;
	}

	/**
	 * When the -4079 record is missing, it is created with options 15 and added to the container.
	 * A record of another type is re-parsed from its bytes.
	 */
	protected Record[] aKr() {
		if(eiP == null) {
			org.apache.poi.a.w rec = w.a(aJv(), -4079);
			if(rec == null) {
				rec = new org.apache.poi.a.i();
				((org.apache.poi.a.i)rec).W((short)15);
				ehW.b(rec);
			}
			if(rec != null && (!(rec instanceof org.apache.poi.a.i))) {
				byte[] recBytes = rec.aGA();
				rec = new org.apache.poi.a.i();
				rec.a(recBytes, 0, new org.apache.poi.a.a());
			}
			eiP = (org.apache.poi.a.i) rec;
		}
		// Parsed only once; with no data the result is an empty array. Later edits reach eiP only
		// through aKs.
		if(eiP != null && eiO == null) {
			byte[] recordBytes = eiP.aGQ();
			if (recordBytes != null) {
				eiO = Record.findChildRecords(
						recordBytes, 0, recordBytes.length);
			} else {
				eiO = new Record[0];
			}
		}
		return eiO;
	}

	/**
	 * Does nothing until aKr has loaded. Any write error is rethrown as HSLFException.
	 */
	public void aKs() {
		if(eiP != null && eiO != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				for(int i = 0; i < eiO.length; i++) {
					eiO[i].writeOut(os);
				}
			} catch(Exception e) {
				throw new HSLFException(e);
			}
			
			eiP.O(os.toByteArray());
			aJv().a((short)-4079, eiP);
		}
	}

	/**
	 * Returns if the text runs vertically on the slide.
	 * 
	 * @return  <code>true</code> if the text runs vertically on the slide, <code>false</code> otherwise.
	 */
	
	public boolean aKt() {
		return c((short)0x01FC, aJl() != 75);
	}

    /**
     * Vertical text.
     *
     * @param isvert  vertical text <code>true</code>, horizontal <code>false</code>
     */
    public void ca(boolean isvert) {
        e((short)0x01FC, isvert);
    }
    
    public void d(Record rec) {
        // Ignored until aKr has loaded the child records.
        if(eiP != null && eiO != null) {
        	int l = eiO.length;
    		Record[] childRecordsTmp = new Record[l+1];
    		System.arraycopy(eiO, 0, childRecordsTmp, 0, l);
            childRecordsTmp[l] = rec;
            eiO = childRecordsTmp;
        }
    }

	protected org.apache.poi.a.k eP(boolean isChild) {
		
		ehW = new org.apache.poi.a.k();
		ehW.X((short) -4092);
		ehW.W((short) 15);

		final org.apache.poi.a.ab flags = new org.apache.poi.a.ab();
		// Child shapes also get bit 2, the same bit eT switches.
		flags.setFlags(isChild ? (0xA00 | 2) : 0xA00);
		if(cnn != null) {
			flags.dD(cnn.allocateShapeId());
		}
		ehW.b(flags);

		final org.apache.poi.a.q props = new org.apache.poi.a.q();
		props.X((short) -4085);
		ehW.b(props);

		org.apache.poi.a.w anchor;
		if(isChild)
			anchor = new org.apache.poi.a.g();
		else{
			anchor = new org.apache.poi.a.h();
			final byte[] buf = new byte[16];
			// 16-byte anchor: shorts 0 at offsets 0 and 2, int 8 at offset 4, all other bytes
			// zero.
			LittleEndian.E(buf, 0, 0);
			LittleEndian.E(buf, 2, 0);
			LittleEndian.r(buf, 4, 8);
			anchor.a(buf, 0, null);
		}
		ehW.b(anchor);

		return ehW;
	}

	public void eT(final boolean flip) {
		org.apache.poi.a.ab op = ehW.Q((short)-4086);
		int flags = op.getFlags();
		flags = flip ? (flags | 0x2) : (flags & ~0x2);
		op.setFlags(flags);
	}

	/**
	 * Specifies that this shape is not visible.
	 *
	 * @param isHidden  whether this shape is visible.
	 */
	public void eU(final boolean isHidden) {
		org.apache.poi.a.ab op = ehW.Q((short)-4086);
		int flags = op.getFlags();
		if(isHidden) flags |= 0x40;
		else flags &= ~0x40;
		op.setFlags(flags);
	}

	/**
	 * Specifies that this shape is locked and can not be edited in the UI.
	 *
	 * @param isLocked  whether this shape is locked.
	 */
	public void eV(final boolean isLocked) {
		org.apache.poi.a.ab op = ehW.Q((short)-4086);
		int flags = op.getFlags();
		if(isLocked) flags |= 0x80;
		else flags &= ~0x80;
		op.setFlags(flags);
	}

	/**
	 * Sets fill color of this shape.
	 *
	 * @param color fill color or <code>null</code> for not filled shapes
	 */
	public void h(ArgbColor color){
		if (color == null)
        {
            // 0x00080000 sets neither 0x08 nor 0x10, so aKm then returns null; 0x00180018 sets
            // both.
            d((short) 0x01FF, 0x00080000);
        }
        else
        {
            ArgbColor temp = new ArgbColor(color.getBlue(), color.getGreen(), color.getRed(), 0);
            d((short) 0x01C0, temp.getArgb());
            d((short) 0x01FF, 0x00180018);
        }
	}

	/**
	 * Sets the shape outline color.
	 *
	 * @param color outline color
	 */
	public void i(ArgbColor color){
		aJx().e(color);
	}
	
	 /**
     *
     * Calculate angle between line (x1, y1) - (x2, y2) and x axis
     *
     * @param x1 x coordinate of the first point
     * @param y1 y coordinate of the first point
     * @param x2 x coordinate of the second point
     * @param y2 y coordinate of the second point
     */
    final float n(float x1, float y1, float x2, float y2){
        // Result in degrees from -180 to 180; (0,0) to (1,1) gives 45.
        return (float) (((float)Math.atan2(y2 - y1, x2 - x1))*180/Math.PI);
    }

	public void yW(int val) {
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		a(escherProps, (short) 0x01CB, val);
	}
	public void yX(int val) {
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		// Zero is stored as -1.
		a(escherProps, (short) 0x01CE, val == 0 ? -1 : val);
	}
	
	/**
	 * Triggers the lazy load of child records and returns the first one of the given type, or
	 * null.
	 */
	protected Record yY(int type) {
		Record result = null;
		Record[] bdgRecords = aKr();
		if(bdgRecords != null) {
			for(int i = 0; i < bdgRecords.length; i++) {
				if(bdgRecords[i].getRecordType() == type) {
					result = bdgRecords[i];
					break;
				}
			}
		}

		return result;
	}

	public void yZ(int anchor) {
		org.apache.poi.a.q escherProps = (org.apache.poi.a.q) a(
				ehW, -4085);
		org.apache.poi.a.s p;
		if(escherProps != null) {
			p = escherProps.T((short)0x0301);
			if(p != null && (p instanceof org.apache.poi.a.aa)) {
				((org.apache.poi.a.aa)p).setValue(anchor);
			} else {
				a(escherProps, (short) 0x0301, anchor);
			}
		}
	}
}

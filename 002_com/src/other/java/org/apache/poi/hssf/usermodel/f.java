/*
 * Keeps an ordered list of entries, each made of up to four optional parts, and moves each part to
 * and from DataOutput and DataInput streams. The list in f is created lazily on the first add, so
 * every query treats a null list as empty. l appends without checking, while n appends only when m
 * finds no identical reference. Each part type writes its presence booleans first and then only
 * the flagged values, and its reader takes them back in the same order, so a type's write and read
 * methods must be changed together to keep streams readable.
 */
package org.apache.poi.hssf.usermodel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class f
{
    /**
     * Stays null until the first non-null entry is added; nothing here removes entries, so the
     * list only grows.
     */
    private ArrayList<a> fwX;

    public f()
    {
        fwX = null;
    }

    /**
     * Appends a non-null entry even if the same reference is already stored; null is ignored
     * without error.
     */
    public void l(a indexEntry)
    {
        if(indexEntry != null)
        {
            if(fwX == null)  fwX = new ArrayList<a>();
            fwX.add(indexEntry);
        }
    }

    /**
     * Count of stored entries, 0 while the list has never been created.
     */
    public int bOy()
    {
        return (fwX == null) ? 0 : fwX.size();
    }

    /**
     * Returns null instead of throwing for a negative index, an index at or past the count, or an
     * empty container; e.g. with two entries, index 2 gives null.
     */
    public a Kb(int index)
    {
        a rslt = null;

        if((index >= 0) && (fwX != null))
        {
            if(index < fwX.size())  rslt = fwX.get(index);
        }

        return rslt;
    }

    /**
     * Finds the first position holding this exact reference (identity, not equals), or -1; an
     * entry with equal content but a different object is not found, and searching for null gives
     * -1 because the loop requires a non-null entry.
     */
    public int m(a indexEntry)
    {
        int rslt = -1;
        int count;

        if(fwX != null)
        {
            if((count = fwX.size()) > 0)
            {
                for(int i=0; i < count; i++)
                {
                    a entry = fwX.get(i);
                    if((entry != null) && (entry == indexEntry))
                    {
                        rslt = i;
                        break;
                    }
                }
            }
        }

        return rslt;
    }

    /**
     * Adds only when m finds no identical reference, so repeated calls with the same object keep a
     * single occurrence; each call costs a linear scan.
     */
    public void n(a indexEntry)
    {
        if((indexEntry != null) && (m(indexEntry) < 0))
        {
            if(fwX == null)  fwX = new ArrayList<a>();
            fwX.add(indexEntry);
        }
    }




	/**
	 * Entry of four optional parts held by reference, where a null part means absent and is
	 * written as a false presence flag; the primitive fields fwY, fwZ, fxa and fxb take no part in
	 * copying or serializing.
	 */
	public static class a
	{
        public c	 bYD;
        public d	 bYE;
        public a_2	 bYB;
        public b 	 bYC;
        public boolean       fwY;
        public int           fwZ;
        public double        fxa;
        public double        fxb;

	    /**
	     * Part with eight int values, each paired with a boolean that decides whether the int is
	     * written and read.
	     */
	    public static class b
	    {
	        public int     bPb;
	        public int     fxg;
	        public int     bPd;
	        public int     fxh;
	        public int     bPf;
	        public int     fxi;
	        public int     bPh;
	        public int     fxj;
	        /**
	         * Presence flags: fxk guards fxg, fxl fxh, fxm fxi, fxn fxj, fxo bPb, fxp bPd, fxq bPf
	         * and fxr bPh.
	         */
	        public boolean fxk;
	        public boolean fxl;
	        public boolean fxm;
	        public boolean fxn;
	        public boolean fxo;
	        public boolean fxp;
	        public boolean fxq;
	        public boolean fxr;

	        public b()
	        {
	            bPb = 0;
	            fxg = 0;
                bPd = 0;
	            fxh = 0;
                bPf = 0;
	            fxi = 0;
                bPh = 0;
	            fxj = 0;
                fxk = false;
                fxl = false;
                fxm = false;
	            fxn = false;
                fxo = false;
                fxp = false;
	            fxq = false;
	            fxr = false;
	        }

	        /**
	         * Fields start at Java defaults, so any int whose flag is read as false stays 0; a
	         * null stream leaves everything at defaults.
	         */
	        public b(DataInput inStr) throws IOException
	        {
	            a(inStr);
	        }

	        /**
	         * A null source gives the same all-zero, all-false state as the no-argument
	         * constructor.
	         */
	        public b(b source)
	        {
	            if(source != null)
	            {
    	            bPb = source.bPb;
                    fxg = source.fxg;
                    bPd = source.bPd;
                    fxh = source.fxh;
                    bPf = source.bPf;
                    fxi = source.fxi;
                    bPh = source.bPh;
                    fxj = source.fxj;
                    fxk = source.fxk;
                    fxl = source.fxl;
                    fxm = source.fxm;
                    fxn = source.fxn;
                    fxo = source.fxo;
                    fxp = source.fxp;
                    fxq = source.fxq;
                    fxr = source.fxr;
	            }
	        }

            public void clear()
            {
                bPb = 0;
                fxg = 0;
                bPd = 0;
                fxh = 0;
                bPf = 0;
                fxi = 0;
                bPh = 0;
                fxj = 0;
                fxk = false;
                fxl = false;
                fxm = false;
                fxn = false;
                fxo = false;
                fxp = false;
                fxq = false;
                fxr = false;
            }

            /**
             * Writes the eight flags in fxk to fxr order, then only the flagged ints in a fixed
             * order that a(DataInput) mirrors; e.g. with only fxk and fxr set the output is 8
             * one-byte booleans plus fxg and bPh as 4-byte ints, 16 bytes.
             */
            public void a(DataOutput outStr) throws IOException
            {
                if(outStr != null)
                {
                    outStr.writeBoolean(fxk);
                    outStr.writeBoolean(fxl);
                    outStr.writeBoolean(fxm);
                    outStr.writeBoolean(fxn);
                    outStr.writeBoolean(fxo);
                    outStr.writeBoolean(fxp);
                    outStr.writeBoolean(fxq);
                    outStr.writeBoolean(fxr);

                    if(fxo)   outStr.writeInt(bPb);
                    if(fxk)   outStr.writeInt(fxg);
                    if(fxp)   outStr.writeInt(bPd);
                    if(fxl)   outStr.writeInt(fxh);
                    if(fxq)   outStr.writeInt(bPf);
                    if(fxm)   outStr.writeInt(fxi);
                    if(fxr)   outStr.writeInt(bPh);
                    if(fxn)   outStr.writeInt(fxj);
                }
            }

            /**
             * Reading into an existing object leaves unflagged ints at their previous values
             * rather than resetting them, so call clear first for a fresh state.
             */
            public void a(DataInput inStr) throws IOException
            {
                if(inStr != null)
                {
                    fxk = inStr.readBoolean();
                    fxl = inStr.readBoolean();
                    fxm = inStr.readBoolean();
                    fxn = inStr.readBoolean();
                    fxo = inStr.readBoolean();
                    fxp = inStr.readBoolean();
                    fxq = inStr.readBoolean();
                    fxr = inStr.readBoolean();

                    if(fxo)   bPb = inStr.readInt();
                    if(fxk)   fxg = inStr.readInt();
                    if(fxp)   bPd = inStr.readInt();
                    if(fxl)   fxh = inStr.readInt();
                    if(fxq)   bPf = inStr.readInt();
                    if(fxm)   fxi = inStr.readInt();
                    if(fxr)   bPh = inStr.readInt();
                    if(fxn)   fxj = inStr.readInt();
                }
            }
	    }

        /**
         * Part with two int values that default to 1 rather than 0, each guarded by its own flag:
         * fxe for fxc and fxf for fxd.
         */
        public static class a_2
        {
            public int      fxc = 1;
            public int      fxd = 1;
            public boolean  fxe;
            public boolean  fxf;

            public a_2()
            {
                fxc = 1;
                fxd = 1;
                fxe = false;
                fxf = false;
            }

            /**
             * Field initializers run before this body, so a value whose flag reads false stays 1.
             */
            public a_2(DataInput inStr) throws IOException
            {
                a(inStr);
            }

            public a_2(a_2 source)
            {
                if(source != null)
                {
                    fxc = source.fxc;
                    fxd = source.fxd;
                    fxe = source.fxe;
                    fxf = source.fxf;
                }
            }

            public void clear()
            {
                fxc = 1;
                fxd = 1;
                fxe = false;
                fxf = false;
            }

            /**
             * Stream layout is two booleans then up to two ints: 2 bytes when neither flag is set,
             * 10 bytes when both are.
             */
            public void a(DataOutput outStr) throws IOException
            {
                if(outStr != null)
                {
                    outStr.writeBoolean(fxe);
                    outStr.writeBoolean(fxf);

                    if(fxe)    outStr.writeInt(fxc);
                    if(fxf)    outStr.writeInt(fxd);
                }
            }

            public void a(DataInput inStr) throws IOException
            {
                if(inStr != null)
                {
                    fxe = inStr.readBoolean();
                    fxf = inStr.readBoolean();

                    if(fxe)    fxc = inStr.readInt();
                    if(fxf)    fxd = inStr.readInt();
                }
            }
        }

		/**
		 * Part with an int, a double and four booleans, each value guarded by one of six flags:
		 * fxA guards _color, fxz guards fxs, and fxv, fxw, fxx, fxy guard eng, _italic, fxt, fxu.
		 */
		public static class d
		{
		    public int          _color;
		    public double       fxs;
		    public boolean      eng;
		    public boolean      _italic;
		    public boolean      fxt;
		    public boolean      fxu;
		    public boolean      fxv;
		    public boolean      fxw;
		    public boolean      fxx;
		    public boolean      fxy;
		    public boolean      fxz;
		    public boolean      fxA;

		    public d()
		    {
		        _color  = 0;
                fxs     = 0.0;
                eng     = false;
		        _italic = false;
                fxt     = false;
                fxu     = false;
                fxv     = false;
                fxw     = false;
                fxx     = false;
                fxy     = false;
                fxz     = false;
                fxA     = false;
		    }

            public d(DataInput inStr) throws IOException
            {
                a(inStr);
            }

            public d(d source)
            {
                if(source != null)
                {
        	        _color  = source._color;
                    fxs     = source.fxs;
                    eng     = source.eng;
        	        _italic = source._italic;
                    fxt     = source.fxt;
                    fxu     = source.fxu;
                    fxv     = source.fxv;
                    fxw     = source.fxw;
                    fxx     = source.fxx;
                    fxy     = source.fxy;
                    fxz     = source.fxz;
                    fxA     = source.fxA;
			    }
            }

            public void clear()
            {
                _color  = 0;
                fxs     = 0.0;
                eng     = false;
                _italic = false;
                fxt     = false;
                fxu     = false;
                fxv     = false;
                fxw     = false;
                fxx     = false;
                fxy     = false;
                fxz     = false;
                fxA     = false;
            }

            /**
             * Writes the six flags, then the flagged values; with every flag set this is 6 + 4 + 8
             * + 4 = 22 bytes, the int taking 4, the double 8 and each guarded boolean 1.
             */
            public void a(DataOutput outStr) throws IOException
            {
                if(outStr != null)
                {
                    outStr.writeBoolean(fxv);
                    outStr.writeBoolean(fxw);
                    outStr.writeBoolean(fxx);
                    outStr.writeBoolean(fxy);
                    outStr.writeBoolean(fxz);
                    outStr.writeBoolean(fxA);

                    if(fxA)    outStr.writeInt(_color);
                    if(fxz)    outStr.writeDouble(fxs);
                    if(fxv)    outStr.writeBoolean(eng);
                    if(fxw)    outStr.writeBoolean(_italic);
                    if(fxx)    outStr.writeBoolean(fxt);
                    if(fxy)    outStr.writeBoolean(fxu);
                }
            }

            /**
             * Must consume values in exactly the order the writer emits them, or the next part in
             * the stream is read from the wrong position; unflagged values keep what they held.
             */
            public void a(DataInput inStr) throws IOException
            {
                if(inStr != null)
                {
                    fxv = inStr.readBoolean();
                    fxw = inStr.readBoolean();
                    fxx = inStr.readBoolean();
                    fxy = inStr.readBoolean();
                    fxz = inStr.readBoolean();
                    fxA = inStr.readBoolean();

                    if(fxA)    _color   = inStr.readInt();
                    if(fxz)    fxs      = inStr.readDouble();
                    if(fxv)    eng      = inStr.readBoolean();
                    if(fxw)    _italic  = inStr.readBoolean();
                    if(fxx)    fxt      = inStr.readBoolean();
                    if(fxy)    fxu      = inStr.readBoolean();
                }
            }
		}

		/**
		 * Part with one int that is always written and read as 4 bytes, with no presence flag.
		 */
		public static class c
		{
		    public int _color;

		    public c()
		    {
		         _color = 0;
		    }

            public c(DataInput inStr) throws IOException
            {
                a(inStr);
            }

            public c(c source)
            {
                if(source != null)  _color = source._color;
            }

            public void clear()
            {
                _color = 0;
            }

            public void a(DataOutput outStr) throws IOException
            {
                if(outStr != null)  outStr.writeInt(_color);
            }

            public void a(DataInput inStr) throws IOException
            {
                if(inStr != null)   _color = inStr.readInt();
            }
		}

	    public a()
	    {
	        bYD = null;
	        bYE = null;
	        bYB = null;
	        bYC = null;
            fwY = false;
            fwZ = 0;
            fxa = 0.0;
            fxb = 0.0;
	    }

	    /**
	     * Parts absent from the stream stay null, and the primitive fields keep defaults.
	     */
	    public a(DataInput inStr) throws IOException
	    {
	        a(inStr);
	    }

	    /**
	     * Each non-null part is rebuilt through its own copy constructor, so the new entry shares
	     * no part object with the source; the four primitive fields are not copied and keep
	     * defaults.
	     */
	    public a(a indexEntry)
	    {
	        if(indexEntry != null)
	        {
    	        if(indexEntry.bYD != null)  bYD = new c(indexEntry.bYD);
                if(indexEntry.bYE != null)  bYE = new d(indexEntry.bYE);
                if(indexEntry.bYB != null)  bYB = new a_2(indexEntry.bYB);
                if(indexEntry.bYC != null)  bYC = new b(indexEntry.bYC);
	        }
	    }

	    /**
	     * Stores the caller's object itself, not a copy, so later changes through that reference
	     * show here; passing null marks the part absent.
	     */
	    public void a(c colorPart)
	    {
	        bYD = colorPart;
	    }

	    public void a(d patternPart)
	    {
	        bYE = patternPart;
        }

        public void a(a_2 borderPart)
        {
            bYB = borderPart;
        }

	    /**
	     * Writes four presence booleans in c, d, a_2, b order, then the data of each present part
	     * in that same order; the reader relies on this order to know whose bytes come next.
	     */
	    public void a(DataOutput outStr) throws IOException
	    {
	        if(outStr != null)
	        {
    	        boolean saveColor   = (bYD != null);
                boolean savePattern = (bYE != null);
                boolean saveBorder  = (bYB != null);
                boolean saveFont    = (bYC != null);

                outStr.writeBoolean(saveColor);
                outStr.writeBoolean(savePattern);
                outStr.writeBoolean(saveBorder);
                outStr.writeBoolean(saveFont);

                if(saveColor)   bYD.a(outStr);
                if(savePattern) bYE.a(outStr);
                if(saveBorder)  bYB.a(outStr);
                if(saveFont)    bYC.a(outStr);
	        }
	    }

		/**
		 * Present parts are read into existing part objects when they exist, keeping their
		 * identity, otherwise created; a part flagged absent is left as it was rather than set to
		 * null, so reading into a used entry can keep earlier parts.
		 */
		public void a(DataInput inStr) throws IOException
		{
            if(inStr != null)
            {
                boolean readColor   = inStr.readBoolean();
                boolean readPattern = inStr.readBoolean();
                boolean readBorder  = inStr.readBoolean();
                boolean readFont    = inStr.readBoolean();

                if(readColor)
                {
                    if(bYD != null)   bYD.a(inStr);
                    else              bYD = new c(inStr);
                }

                if(readPattern)
                {
                    if(bYE != null)   bYE.a(inStr);
                    else              bYE = new d(inStr);
                }

                if(readBorder)
                {
                    if(bYB != null)   bYB.a(inStr);
                    else              bYB = new a_2(inStr);
                }

                if(readFont)
                {
                    if(bYC != null)   bYC.a(inStr);
                    else              bYC = new b(inStr);
                }
            }
		}
    }
}

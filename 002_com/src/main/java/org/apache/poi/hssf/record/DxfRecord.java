/*
 * Reads and writes a record (sid 0x088D) with a fixed 14-byte prefix followed by a counted list of
 * property entries. The prefix holds the repeated sid, flags, two reserved ints and border flags.
 * The stream constructor parses the prefix and passes the rest to n, which builds one i per entry.
 * Each i reads a type code and a length, then picks an e implementation from the code to parse its
 * payload. Writing goes through a(), n.g and i.g in the same order. The sizes each level reports
 * through getSize must equal the bytes its g writes, because a() builds the header length from
 * them.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;
import org.apache.poi.util.StringUtil;

public class DxfRecord extends Record implements Cloneable {

	public final static short sid = 0x088D;
	
	//Status options
	protected short _ftrFlags = 0x00;   
	protected int _reserved1 = 0x00;
	protected int _reserved2 = 0x00;

	//Borders
	protected short _flagsBorder = 0x00;

	//Named properties
	protected n _props = new n();
	
	//---------------------------------------------------------------------------
	
	public DxfRecord()
	{
	}

	/**
	 * Parses the body starting at offset 0 of the bytes from in.bHS(). The layout must match what
	 * a() writes after its 4-byte header, so the props list starts at offset 14. If parsing
	 * throws, the exception is caught and printed; fields read before the failure keep their
	 * values and the rest stay at their defaults.
	 */
	public DxfRecord(RecordInputStream in)
	{
		byte[] data = in.bHS();
		try
		{
			int p = 0;
			//repeated record id, not stored
			LittleEndian.getShort(data, p);
			p += 2;
			_ftrFlags = LittleEndian.getShort(data, p);
			p += 2;
			_reserved1 = LittleEndian.getInt(data, p);
			p += 4;
			_reserved2 = LittleEndian.getInt(data, p);
			p += 4;
			_flagsBorder = LittleEndian.getShort(data, p);
			p += 2;
			_props.I(data, p);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public short getSid()
	{
		return sid;
	}

	/**
	 * Returns the number of bytes written, counted from the starting offset.
	 */
	@Override
	public final int a(int p, byte[] data, q context)
	{
		int start = p;
		//record header: id and data size
		LittleEndian.putUShort(data, p, sid);
		p += 2;
		LittleEndian.putUShort(data, p, bDh());
		p += 2;
		// The body starts with the sid again, matching the short that the constructor skips.
		LittleEndian.putShort(data, p, (short) sid);
		p += 2;
		LittleEndian.putShort(data, p, _ftrFlags);
		p += 2;
		LittleEndian.putInt(data, p, _reserved1);
		p += 4;
		LittleEndian.putInt(data, p, _reserved2);
		p += 4;
		LittleEndian.putShort(data, p, _flagsBorder);
		p += 2;
		// n.g returns its own byte count. Adding it to p makes the result equal getRecordSize() as
		// long as each entry's getSize matches what it writes.
		p += _props.g(p, data);
		return p - start;
	}

	@Override
	public final int getRecordSize()
	{
		// This is the 4 header bytes plus the body; with an empty props list it is 4 + 18 = 22.
		return 4 + bDh();
	}

	private int bDh()
	{
		// The 14 covers the fixed prefix: 2 for the repeated sid, 2 for flags, 4 + 4 reserved and
		// 2 for border flags. n.getSize() adds the 4-byte props header and every entry.
		return 14 + _props.getSize();
	}

	@Override
	public final String toString()
	{
		return "DXF";
	}

	/**
	 * Returns this same instance, so clone(), bzu() and bzv() all hand back the receiver itself
	 * rather than a separate object.
	 */
	public final DxfRecord bDi()
	{
		return this;
	}

	@Override
	public Object clone()
	{
		return bDi();
	}
	
	@Override
	public Record bzu()
	{
		return bDi();
	}

	@Override
	public RecordBase bzv()
	{
		return bDi();
	}
	
	protected interface e
	{
		int g(int pos, byte[] data);
		int I(byte[] data, int pos);
		int getSize();
	}

	protected static class n
	{
		ArrayList<i> eyp = new ArrayList<i>();
	
		public n()
		{
		}

		/**
		 * The layout is a short that is read and discarded, a signed short count, then that many
		 * entries packed back to back. The method returns the total bytes consumed; two entries of
		 * 12 and 6 bytes give 4 + 18 = 22. A zero or negative count yields no entries.
		 */
		public int I(byte[] data, int pos)
		{
			int start = pos;
			LittleEndian.getShort(data, pos);
			pos += 2;
			short numProps = LittleEndian.getShort(data, pos);
			pos += 2;
			//entries are parsed and kept for writing back
			for (int idx = 0; idx < numProps; idx++)
			{
				i entry = new i();
				int s = entry.I(data, pos);
				eyp.add(entry);
				pos += s;
			}
			return pos - start;
		}
		
		public int g(int pos, byte[] data)
		{		
			int p = pos;
			LittleEndian.putShort(data, pos, (short) 0);
			pos += 2;
			short numProps = (short) eyp.size();
			// The cast wraps once the list holds more than 32767 entries: 40000 becomes -25536. A
			// negative count is written as 0, and the loop then writes no entries.
			if (numProps < 0) numProps = 0;
			LittleEndian.putShort(data, pos, numProps);
			pos += 2;
			int s;
			for (int idx = 0; idx < numProps; idx++)
			{
				i entry = eyp.get(idx);
				s = entry.g(pos, data);
				pos += s;
			}
			return pos - p;
		}
		
		public int getSize()
		{
			// Counts 4 bytes for the discarded short and the count, plus each entry's size. Unlike
			// g, this sums every entry in the list.
			int s = 4;
			int numProps = eyp.size();
			for (int idx = 0; idx < numProps; idx++)
			{
				s += eyp.get(idx).getSize();
			}
			return s;
		}
	}
	
	/**
	 * One property, made of a type code (fmM), a stored length (fkF) and a payload object chosen
	 * from the code when reading.
	 */
	protected static class i
	{
		protected short fmM = 0x0000;
		protected short fkF = 0x0000;
		protected e fmN = null;
		
		public i()
		{	
		}
		
		public int getSize()
		{
			// The 4 bytes for code and length, plus the payload; an entry with no payload is just
			// 4 bytes.
			return (fmN != null) ? 4 + fmN.getSize() : 4;
		}
		
		public int g(int pos, byte[] data)
		{
			LittleEndian.putShort(data, pos, fmM);
			pos += 2;
			fkF = (short) (((fmN != null) ? fmN.getSize() : 0) + 4);
			LittleEndian.putShort(data, pos, fkF);
			pos += 2;
			return (fmN != null) ?  (fmN.g(pos, data) +4) : 4;
		}

		public int I(byte[] data, int pos)
		{
			fmM = LittleEndian.getShort(data, pos);
			pos += 2;
			fkF = LittleEndian.getShort(data, pos);
			pos += 2;
			switch (fmM)
			{
				case 0x0000:
	        {
	        	fmN = new c();
	        	break;
	        }
				case 0x0001:
				case 0x0002:
				case 0x0005:
	        {
	        	fmN = new k();
	        	break;
	        }
				case 0x0003:
	        {
	        	fmN = new l();
	        	break;
	        }
				case 0x0004:
	        {
	        	fmN = new m();
	        	break;
	        }
				case 0x0006:
				case 0x0007:
				case 0x0008:
				case 0x0009:
				case 0x000A:
				case 0x000B:
				case 0x000C:
	        {
	        	fmN = new j();
	        	break;
	        }
				case 0x000D:
				case 0x000E:
	        {
	        	fmN = new a();
	        	break;
	        }
				case 0x000F:
				case 0x0010:
				case 0x0011:
	        {
	        	fmN = new b((byte) 0x0);
	        	break;
	        }
				case 0x0012:
	        {
	        	fmN = new f((short) 0x0);
	        	break;
	        }
				case 0x0013:
	        {
	        	fmN = new b((byte) 0x1);
	        	break;
	        }
				case 0x0014:
				case 0x0015:
				case 0x0016:
				case 0x0017:
	        {
	        	fmN = new b((byte) 0x0);
	        	break;
	        }
				case 0x0018:
	        {
	        	fmN = new g("");
	        	break;
	        }
				case 0x0019:
	        {
	        	fmN = new f((short) 0x190); //400
	        	break;
	        }
				case 0x001A:
	        {
	        	fmN = new f((short) 0x0);
	        	break;
	        }
				case 0x001B:
	        {
	        	fmN = new f((short) 0x0);
	        	break;
	        }
				case 0x001C:
				case 0x001D:
				case 0x001E:
				case 0x001F:
				case 0x0020:
				case 0x0021:
				case 0x002B:
				case 0x002C:
	        {
	        	fmN = new a();
	        	break;
	        }
				case 0x0022:
				case 0x0023:
				case 0x0025:
	        {
	        	fmN = new b((byte) 0x0);
	        	break;
	        }
				case 0x0024:
	        {
	        	fmN = new d(4 * 5);
	        	break;
	        }
				case 0x0026:
	        {
	        	fmN = new h("");
	        	break;
	        }
				case 0x0029:
				case 0x002A:
	        {
	        	fmN = new f((short) 0x0);
	        	break;
	        }
			}
			return (fmN != null) ?  (fmN.I(data, pos) +4) : 4;
		}
	}
	
	/**
	 * A fixed 8-byte value: two single bytes, a short at +2 and an int at +4. Both j and m embed
	 * it.
	 */
	protected static class k implements e
	{
		protected byte fmP = (byte) 0x04;
		protected byte fmQ = (byte) 0x0;
		protected short fmR = 0x0;
		protected int fmS = 0x0;

		public final int g(int pos, byte[] data)
		{
			data[pos] = fmP;
			data[pos+1] = fmQ;
			LittleEndian.putUShort(data, pos + 2, fmR);
			LittleEndian.putInt(data, pos + 4, fmS);
			return 8;
		}
		
		public int I(byte[] data, int pos)
		{
			fmP = data[pos];
			fmQ = data[pos+1];
			fmR = LittleEndian.getShort(data, pos + 2);
			fmS = LittleEndian.getInt(data, pos + 4);
			return 8;
		}

		public int getSize()
		{
			return 8;
		}
	}

	protected static class a implements e
	{
		protected byte fmG = 0x0;

		public final int g(int pos, byte[] data)
		{
			data[pos] = fmG;
			return 1;
		}

		public int I(byte[] data, int pos)
		{
			fmG = data[pos];
			return 1;
		}

		public int getSize()
		{
			return 1;
		}
	}

	/**
	 * Same one-byte layout as a, except that the constructor supplies the starting byte.
	 */
	protected static class b implements e
	{
		protected byte fmH = 0x0;

		public b(byte initValue)
		{
			fmH = initValue;
		}

		public final int g(int pos, byte[] data)
		{
			data[pos] = fmH;
			return 1;
		}

		public int I(byte[] data, int pos)
		{
			fmH = data[pos];
			return 1;
		}

		public int getSize()
		{
			return 1;
		}
	}

	/**
	 * A two-byte payload. The value is read as a signed short and written with putUShort, which
	 * stores the same low 16 bits.
	 */
	protected static class f implements e
	{
		protected short fmJ = 0x0000;

		public f(short initValue)
		{
			fmJ = initValue;
		}

		public final int g(int pos, byte[] data)
		{
			LittleEndian.putUShort(data, pos, fmJ);
			return 2;
		}

		public int I(byte[] data, int pos)
		{
			fmJ = LittleEndian.getShort(data, pos);
			return 2;
		}

		public int getSize()
		{
			return 2;
		}
	}

	protected static class d implements e
	{
		protected int cvc = 0;

		public d(int initValue)
		{
			cvc = initValue;
		}

		public final int g(int pos, byte[] data)
		{
			LittleEndian.putInt(data, pos, cvc);
			return 4;
		}

		public int I(byte[] data, int pos)
		{
			cvc = LittleEndian.getInt(data, pos);
			return 4;
		}
		
		public int getSize()
		{
			return 4;
		}
	}

	protected static class g implements e
	{
		protected String fmK = "";

		public g(String initStr)
		{
			fmK = initStr;
		}

		public final int g(int pos, byte[] data)
		{
			LittleEndian.putShort(data, pos, (short) fmK.length());
			StringUtil.putUnicodeLE(fmK, data, pos+2);
			return getSize();
		}

		public int I(byte[] data, int pos)
		{
			int len = (int) LittleEndian.getShort(data, pos);
			fmK = StringUtil.getFromUnicodeLE(data, pos+2, len);
			return getSize();
		}

		public int getSize()
		{
			return 2 + fmK.length() * 2; //length + uncompressed string
		}
	}

	/**
	 * Like g, but with a flag byte after the length. 0x1 means two bytes per character, and any
	 * other value means one byte per character. fmL records which form was read so getSize()
	 * matches the bytes consumed: 3 characters take 6 bytes compressed and 9 uncompressed.
	 */
	protected static class h implements e
	{
		protected String fmK = "";
		protected boolean fmL = false;

		public h(String initStr)
		{
			fmK = initStr;
			fmL = false; //initially
		}

		public final int g(int pos, byte[] data)
		{
			LittleEndian.putShort(data, pos, (short) fmK.length());
			data[pos+2] = 0x1; //compression flag
			StringUtil.putUnicodeLE(fmK, data, pos+3);
			// g always writes the two-byte form, so fmL is cleared before getSize() to make the
			// returned count match, even for a string that was read compressed.
			fmL = false; //uncompressed
			return getSize();
		}

		public int I(byte[] data, int pos)
		{
			int len = (int) LittleEndian.getShort(data, pos);
			int flag = data[pos+2];
			if (flag == 0x1)
			{
				fmK = StringUtil.getFromUnicodeLE(data, pos+3, len);
				fmL = false;
			}
			else{
				fmK = StringUtil.getFromCompressedUnicode(data, pos+3, len);
				fmL = true;
			}
			return getSize();
		}

		public int getSize()
		{
			return 3 + ((fmL == true) ? fmK.length() : fmK.length() * 2); 
		}
	}

	/**
	 * A k value followed by a short, 10 bytes in all. Both methods count p from 0 and add pos only
	 * when addressing, so they return a size, not an end offset.
	 */
	protected static class j implements e
	{
		protected k fmO = new k();
		protected short bOY = 0;

		public j()
		{
		}

		public int g(int pos, byte[] data)
		{
			int p = 0;
			p += fmO.g(pos, data);
			LittleEndian.putShort(data, pos+p, bOY);
			p += 2;
			return p;
		}

		public int I(byte[] data, int pos)
		{
			int p = 0;
			p += fmO.I(data, pos);
			bOY = LittleEndian.getShort(data, pos+p);
			p += 2;
			return p;
		}

		public int getSize()
		{
			return 2 + fmO.getSize();
		}
	}

	protected static class c implements e
	{
		protected short fmI = (short) 0x0000;

		public c()
		{
		}

		public final int g(int pos, byte[] data)
		{
			LittleEndian.putUShort(data, pos, fmI);
			return 2;
		}

		public int I(byte[] data, int pos)
		{
			fmI = LittleEndian.getShort(data, pos);
			return 2;
		}

		public int getSize()
		{
			return 2;
		}
	}

	/**
	 * A fixed 44-byte payload: an int, then five doubles in the order shown.
	 */
	protected static class l implements e
	{
		protected int _type = 0;
		protected double fmT = 0.0;
		protected double fmU = 0.0;
		protected double fmV = 0.0;
		protected double fmW = 0.0;
		protected double fmX = 0.0;

		public l()
		{
		}

		public final int g(int pos, byte[] data)
		{
			int p = 0;
			LittleEndian.putInt(data, pos, _type);
			p += 4;
			LittleEndian.putDouble(data, pos+p, fmT);
			p += 8;
			LittleEndian.putDouble(data, pos+p, fmU);
			p += 8;
			LittleEndian.putDouble(data, pos+p, fmV);
			p += 8;
			LittleEndian.putDouble(data, pos+p, fmW);
			p += 8;
			LittleEndian.putDouble(data, pos+p, fmX);
			p += 8;
			return p; //44
		}

		public int I(byte[] data, int pos)
		{
			int p = pos;
			_type = LittleEndian.getInt(data, pos);
			pos += 4;
			fmT = LittleEndian.getDouble(data, pos);
			pos += 8;
			fmU = LittleEndian.getDouble(data, pos);
			pos += 8;
			fmV = LittleEndian.getDouble(data, pos);
			pos += 8;
			fmW = LittleEndian.getDouble(data, pos);
			pos += 8;
			fmX = LittleEndian.getDouble(data, pos);
			pos += 8;
			return pos - p;
		}

		public int getSize()
		{
			return 4 + 8*5;
		}
	}

	/**
	 * A short, a double, then an embedded k, for 2 + 8 + 8 = 18 bytes; reading and writing use the
	 * same order.
	 */
	protected static class m implements e
	{
		protected short fkp = 0;
		protected double fmY = 0.0;
		protected k fmO = new k();

		public m()
		{
		}
	
		public int g(int pos, byte[] data)
		{
			int p = 0;
			LittleEndian.putShort(data, pos, fkp);
			p += 2;
			LittleEndian.putDouble(data, pos+p, fmY);
			p += 8;
			p += fmO.g(pos+p, data);
			return p;
		}

		public int I(byte[] data, int pos)
		{
			int p = 0;
			fkp = LittleEndian.getShort(data, pos);
			p += 2;
			fmY = LittleEndian.getDouble(data, pos+p);
			p += 8;
			p += fmO.I(data, pos+p);
			return p;
		}

		public int getSize()
		{
			return 10 + fmO.getSize();
		}
	}
}

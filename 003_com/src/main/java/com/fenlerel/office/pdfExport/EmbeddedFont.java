/*
 * Embeds a TrueType font into a PDF as a Type0 font with Identity-H encoding, subset to the glyphs
 * that are used. While pages are written, getGlyphIndex turns each code point into a CID, handing
 * out 1, 2, 3 and so on in first-use order and recording both the code point and the font glyph
 * behind it. writeContent loads the font file, checks its embedding permission, picks a name and
 * writes the font dictionary with its widths. Objects registered in writeBegin and writeEnd then
 * write the ToUnicode CMap, the font descriptor and the subset font file from the same two maps.
 * The loaded font is kept from writeContent until writeFontFile releases it.
 */
package com.fenlerel.office.pdfExport;

import android.util.SparseIntArray;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.fenlerel.font.CMapCache;
import com.fenlerel.font.FontUtils;
import com.fenlerel.scale.GeometryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class EmbeddedFont extends PdfResourceDict.PdfResource
{
	/**
	 * Thrown by writeContent when the font has no OS/2 table or its fsType bits forbid embedding.
	 */
	public static class FontEmbeddingNotAllowedException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}
	
	private String fontPath;
	
	/**
	 * Object numbers are assigned in writeBegin and writeEnd; -1 means not yet registered, and
	 * writeContent writes references to them.
	 */
	private int fontDescriptorObj = -1;
	private int fontFileObj = -1;
	private int toUnicodeObj = -1;
	private Font font;
	private String _fontName; 
	
	/**
	 * Maps a Unicode code point to its CID, or to -1 when the font has no glyph for it, so misses
	 * are not looked up again.
	 */
	private SparseIntArray unicodeToGlyph = new SparseIntArray(64);
	/**
	 * Maps a font glyph index to its CID; CIDs start at 1, so a lookup result of 0 means the glyph
	 * has none yet.
	 */
	private SparseIntArray glyphToCid = new SparseIntArray(64);
	
	public EmbeddedFont(String resName, String fontPath)
	{
		super(resName);
		this.fontPath = fontPath;
	}
	
	/**
	 * Scales font design units to the PDF's 1000-per-em glyph space; for example, 1024 units in a
	 * 2048-unit em give 500.
	 */
	private static final float toPdfUnits(float value, float unitsPerEm)
	{
		return value * 1000 / unitsPerEm;
	}
	
	// sign-extends a 16-bit value
	private static int toInt16(int v)
	{
		assert((v & 0xffff0000) == 0);
		// Shifting up and then arithmetically down copies bit 15 into the high bits, so 0xFF38
		// becomes -200, since the head table stores its bounds as signed 16-bit values.
		return v << 16 >> 16;
	}
	
	/**
	 * Writes the FontDescriptor dictionary, starting from fixed defaults and overriding them from
	 * the head, post and OS/2 tables when present; needs font and _fontName set by writeContent
	 * and fontFileObj set by writeEnd.
	 */
	private void writeFontDescriptor(PdfWriter writer)
	{
		float fontBBox[] = new float[4];
		float italicAngle = 0;
		float ascent = 800;
		float descent = -200;
		float capHeight = 800;
		float stemV = 88;
		// symbolic
		int flags = 1 << 2;  
				
		FontHeaderTable head = (FontHeaderTable)font.getTable(Tag.head);
		if (head != null)
		{
			float scale = head.unitsPerEm();
			fontBBox[0] = toPdfUnits(toInt16(head.xMin()), scale);
			fontBBox[1] = toPdfUnits(toInt16(head.yMin()), scale);
			fontBBox[2] = toPdfUnits(toInt16(head.xMax()), scale);
			fontBBox[3] = toPdfUnits(toInt16(head.yMax()), scale);
		}
		else
		{
			fontBBox[0] = 0;
			fontBBox[1] = -200;
			fontBBox[2] = 1000;
			fontBBox[3] = 800;
		}
		
		
		PostScriptTable post = (PostScriptTable)font.getTable(Tag.post);
		if (post != null)
		{
			italicAngle = GeometryUtils.sampleScale(post.italicAngle(), 16);
			if (post.isFixedPitch())
				flags |= 1;
		}
		
		OS2Table os2 = (OS2Table)font.getTable(Tag.OS_2);
		if (os2 != null)
		{
			// Without a head table, the OS/2 metrics are taken as already being in 1000-unit
			// space.
			float scale = head != null ? head.unitsPerEm() : 1000;
			ascent = toPdfUnits(os2.sTypoAscender(), scale);
			descent = toPdfUnits(os2.sTypoDescender(), scale);
			if ((os2.fsSelection() & OS2Table.FsSelection.ITALIC.mask()) != 0)
				flags |= (1 << 6);
			
			// The high byte of sFamilyClass is the class ID; IDs 1 to 5 and 7 set the serif flag,
			// which is bit 2 in PDF numbering.
			int familyClass = (os2.sFamilyClass() >> 8) & 0xff;
			if ((familyClass > 0 && familyClass < 6) || (familyClass == 7))
				flags |= (1 << 1);
			
			//family class 10 marks script fonts
			if (familyClass == 10)
				flags |= (1 << 3);
			
			// StemV is estimated from the weight class: 400 gives 50 + (400/65)^2 ≈ 87.9, and 700
			// gives about 166.0.
			float v = os2.usWeightClass() / 65.0f;
			stemV = 50 + v * v;

			// sCapHeight exists only from OS/2 version 2 on; older tables fall back to the ascent.
			if (os2.version() >= 2)
			{
				capHeight = toPdfUnits(os2.sCapHeight(), scale);
			}
			else
			{
				capHeight = ascent;
			}
		}
				
		writer.beginDictionary();
		writer.writeType("FontDescriptor");
		writer.writeName("FontName");
		writer.writeName(_fontName);
		writer.writeName("Flags");
		writer.writeInt(flags);
		writer.writeName("FontBBox");
		writer.writeRect(fontBBox[0], fontBBox[1], fontBBox[2], fontBBox[3]);
		writer.writeName("ItalicAngle");
		writer.writeFloat(italicAngle);
		writer.writeName("Ascent");
		writer.writeFloat(ascent);
		writer.writeName("Descent");
		writer.writeFloat(descent);
		writer.writeName("CapHeight");
		writer.writeFloat(capHeight);
		writer.writeName("StemV");
		writer.writeFloat(stemV);
		writer.writeName("FontFile2");
		writer.writeReference(fontFileObj);
		writer.endDictionary();
	}
	
	/**
	 * Writes the subset font program as the FontFile2 stream. glyphIds is indexed by CID, and
	 * index 0 is left at glyph 0 because no CID 0 is handed out, so the list passed to the
	 * subsetter is in CID order.
	 */
	private void writeFontFile(PdfWriter writer)
	{
		int n = glyphToCid.size();
		int[] glyphIds = new int[n + 1];

		for (int i = 0; i < n; i++) 
		{
			int glyphIndex = glyphToCid.keyAt(i);
			int cid = glyphToCid.valueAt(i);
			glyphIds[cid] = glyphIndex;
		}

		// Doubled capacity leaves room for the composite components appended below.
		ArrayList<Integer> ids = new ArrayList<Integer>(glyphIds.length << 1);
		for (int gid : glyphIds)
			ids.add(gid);

		com.google.typography.font.sfntly.table.truetype.LocaTable loca = 
				(com.google.typography.font.sfntly.table.truetype.LocaTable)
				font.getTable(Tag.loca);

		GlyphTable glyf = (GlyphTable)font.getTable(Tag.glyf);
		if (loca != null && glyf != null)
		{
			// add the components of composite glyphs to the subset
			for (int i = 0; i < ids.size(); i++)
			{
				// The loop bound is re-read on each pass, so components appended here are scanned
				// as well, which picks up nested composites.
				int gid = ids.get(i);
				Glyph g = glyf.glyph(
						loca.glyphOffset(gid), loca.glyphLength(gid));
				if (g != null && g.glyphType() == Glyph.GlyphType.Composite)
				{
					com.google.typography.font.sfntly.table.truetype.CompositeGlyph cg = 
							(com.google.typography.font.sfntly.table.truetype.CompositeGlyph)g;
					int count = cg.numGlyphs();
					for (int j = 0; j < count; j++)
					{
						int glyphIndex = cg.glyphIndex(j);
						// A component with no CID yet gets the next one, equal to its position in
						// ids, which keeps list index and CID aligned; with ids holding CIDs 0 to
						// 3, a new component becomes CID 4.
						if (glyphToCid.get(glyphIndex) == 0)
						{
							glyphToCid.put(glyphIndex, ids.size());
							ids.add(glyphIndex);
						}
					}
				}
			}
		}

		OutputStream os = writer.openStream();
		try
		{
			FontUtils.subsetFont(font, ids, os);
		}
		catch (IOException e)
		{
			throw new PdfWriter.WriteException(e);
		}
		finally
		{
			// The font is released whatever the outcome, so nothing may read font after this
			// object has been written.
			font = null;

			try
			{
				os.close();
			}
			catch (IOException e)
			{
				throw new PdfWriter.WriteException(e);
			}
		}		
	}
	
	/**
	 * Writes the ToUnicode CMap, mapping CIDs 1 to n back to code points as one bfrange with an
	 * array of destinations. When several code points share a CID, the first in unicodeToGlyph's
	 * ascending key order is kept; entries of -1 are misses and are skipped.
	 */
	private void writeToUnicode(PdfWriter writer)
	{
		int n = glyphToCid.size();
		int[] gidToUnicode = new int[n + 1];
		
		int count = unicodeToGlyph.size();
		for (int i = 0; i < count; i++)
		{
			int gid = unicodeToGlyph.valueAt(i);
			if (gid >= 0 && gidToUnicode[gid] == 0)
				gidToUnicode[gid] = unicodeToGlyph.keyAt(i);
		}
		
		writer.beginStream();
		writer.writeRaw("/CIDInit /ProcSet findresource begin\n" +
				"12 dict begin\n" +
				"begincmap\n" +
				"/CIDSystemInfo\n" +
				"<< /Registry (Adobe)\n" +
				"/Ordering (UCS)\n" +
				"/Supplement 0\n" +
				">> def\n" +
				"/CMapName /Adobe-Identity-UCS def\n" +
				"/CMapType 2 def\n" +
				"1 begincodespacerange\n" +
				"<0000> <FFFF>\n" +
				"endcodespacerange\n" +
				"1 beginbfrange\n" );
		// The range runs from CID 1 to n, and each hex destination is taken from gidToUnicode in
		// order; CIDs with no code point stay 0.
		writer.writeHex(1);
		writer.writeHex(n);
		writer.beginArray();
		for (int i = 1; i <= n; i++)
			writer.writeHex(gidToUnicode[i]);
		writer.endArray();
		writer.writeRaw("endbfrange\n" +
				"endcmap\n" +
				"CMapName currentdict /CMap defineresource pop\n" +
				"end\n" +
				"end\n"
		);
		writer.endStream();
	}
	
	/**
	 * Writes the CIDFont's W array with widths indexed by CID, with CID 0 taking glyph 0's
	 * advance; no W entry is written when the font has no hmtx table.
	 */
	private void writeWidths(PdfWriter writer)
	{
		HorizontalMetricsTable hmtx = 
				(HorizontalMetricsTable)font.getTable(Tag.hmtx);
		if (hmtx != null)
		{
			FontHeaderTable head = (FontHeaderTable)font.getTable(Tag.head);
			float scale = head != null ? head.unitsPerEm() : 1000.0f;
			int n = glyphToCid.size();
			int[] widths = new int[n + 1];
			
			widths[0] = hmtx.advanceWidth(0);
			for (int i = 0; i < n; i++)
			{	
				int gid = glyphToCid.keyAt(i);
				widths[glyphToCid.valueAt(i)] = hmtx.advanceWidth(gid);
			}
			
			writer.writeName("W");
			writer.beginArray();

			boolean array = false;

			// runs of equal widths are written as "first last width", the rest as "first [w1 w2 ...]"
			for (int current = 0;;)
			{
				// For example, widths 500 600 600 600 300 250 come out as 0 [500] 1 3 600 4 [300
				// 250]: a run closes any open array and writes its range, while a single width
				// opens an array only if none is open.
				int w = widths[current];
				int next;
				
				for (next = current + 1; next < widths.length; next++)
				{
					if (w != widths[next])
						break;
				}
				
				if (next - 1 > current)
				{
					if (array)
					{
						writer.endArray();
						array = false;
					}
					writer.writeInt(current);
					writer.writeInt(next - 1);
				}
				else if (!array)
				{
					writer.writeInt(current);
					writer.beginArray();
					array = true;
				}
				
				writer.writeFloat(toPdfUnits(w, scale));
				// The scan ends with next at widths.length, after the last width has been written.
				if (next >= widths.length)
					break;
				
				current = next;
			}
			
			if (array)
				writer.endArray();
			writer.endArray();
		}
	}

	/**
	 * Registers the ToUnicode object so its number is known before writeContent writes the
	 * reference.
	 */
	@Override
	protected void writeBegin(final PdfWriter writer)
	{
		toUnicodeObj = writer.addObject(new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				writeToUnicode(w);
			}
		});
	}
	
	/**
	 * Registers the descriptor and font file objects; the descriptor reads fontFileObj when it is
	 * written, and that value is assigned right after it here.
	 */
	@Override
	protected void writeEnd(final PdfWriter writer)
	{
		fontDescriptorObj = writer.addObject(new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				writeFontDescriptor(w);
			}
		});

		fontFileObj = writer.addObject(new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				writeFontFile(w);
			}
		});
	}
	
	/**
	 * Loads the first font in the file, rejects it unless embedding is allowed, chooses a name and
	 * writes the Type0 font dictionary. An unreadable or empty file becomes a
	 * PdfWriter.WriteException.
	 */
	@Override
	protected void writeContent(PdfWriter writer)
	{
		FileInputStream is = null;
		String fontName = null;
		Font loadedFont;
		
		try
    	{
			is = new FileInputStream(fontPath);
    		Font f[] = FontFactory.getInstance().loadFonts(is);
    		
    		if (f.length == 0)
    			throw new IOException();

    		loadedFont = f[0];
    	}
    	catch (IOException e)
    	{
    		throw new PdfWriter.WriteException(e);
    	}
    	finally
    	{
    		if (is != null)
    		{
    			try
				{
    				is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
    		}
    	}
		
		OS2Table os2 = (OS2Table)loadedFont.getTable(Tag.OS_2);
		if (os2 == null)
			throw new FontEmbeddingNotAllowedException();
		
		int type = os2.fsType();
		// fsType bits outside 1 to 3 reject the font (0x0100, for example), and so does restricted
		// license alone (value 2); 0, 4, 8 and combinations pass, such as 6.
		if ((type & (~0xe)) != 0 || type == (1 << 1))
			throw new FontEmbeddingNotAllowedException();
		
		boolean psName = false;
		try
		{
			NameTable name = (NameTable)loadedFont.getTable(Tag.name);
			if (name != null)
			{
				// The PostScript name is preferred and kept as is, and the full font name is the
				// fallback; any error while reading names is printed and leaves the later fallback
				// to pick a name.
				for (int i = 0; fontName == null && i < name.nameCount(); i++)
				{
					if (name.nameId(i) == NameTable.NameId.PostscriptName.value())
					{
						fontName = name.name(i);
						psName = fontName != null;
					}
				}
				for (int i = 0; fontName == null && i < name.nameCount(); i++)
				{
					if (name.nameId(i) == NameTable.NameId.FullFontName.value())
						fontName = name.name(i);
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		// The last fallback is the file name without its extension, so "My Font.ttf" becomes "My
		// Font" and then "MyFont" below; a name whose only dot is its first character is kept
		// whole.
		if (fontName == null)
		{
			File f = new File(fontPath);
			fontName = f.getName();
			int pos = fontName.lastIndexOf('.');
			if (pos > 0)
				fontName = fontName.substring(0, pos);
		}
		
		if (!psName)
		{
			//remove space on font name except postscript
			fontName = fontName.replace(" ", "");
		}
		
		// Kept for writeFontDescriptor, writeWidths and writeFontFile, which read these fields.
		font = loadedFont;
		_fontName = fontName;

		writer.beginDictionary();
		writer.writeType("Font");
		writer.writeName("Subtype");
		writer.writeName("Type0");
		
		writer.writeName("BaseFont");
		writer.writeName(fontName);
		
		writer.writeName("Encoding");
		writer.writeName("Identity-H");
		
		writer.writeName("DescendantFonts");
		writer.beginArray();
			writer.beginDictionary();
			writer.writeType("Font");
			writer.writeName("Subtype");
			writer.writeName("CIDFontType2");
			writer.writeName("BaseFont");
			writer.writeName(fontName);
			writer.writeName("CIDSystemInfo");
			writer.beginDictionary();
				writer.writeName("Registry");
				writer.writeString("Adobe");
				writer.writeName("Ordering");
				writer.writeString("Identity");
				writer.writeName("Supplement");
				writer.writeInt(0);
			writer.endDictionary();
			writer.writeName("FontDescriptor");
			writer.writeReference(fontDescriptorObj);
			// Widths go into the descendant dictionary and cover the CIDs assigned so far.
			writeWidths(writer);
		writer.endDictionary();
		writer.endArray();
		
		writer.writeName("ToUnicode");
		writer.writeReference(toUnicodeObj);
		writer.endDictionary();
	}
	
	/**
	 * Returns the CID for a code point, or 0 when the font has no glyph for it. If "A" maps to
	 * glyph 36 and is the first request, it becomes CID 1, and any later code point that maps to
	 * glyph 36 reuses CID 1.
	 */
	public int getGlyphIndex(int unicode)
	{
		int index = unicodeToGlyph.get(unicode);
		if (index == 0)
		{
			int glyphIndex = 0;
			
			// Without a cached cmap for this path, the code point is treated as missing, and that
			// miss is remembered.
			CMap cmap = (CMap)CMapCache.getInstance().get(fontPath);
			if (cmap != null)
				glyphIndex = cmap.glyphId(unicode);
				
			if (glyphIndex == 0)
			{
				unicodeToGlyph.put(unicode, -1);
			}
			else
			{
				index = glyphToCid.get(glyphIndex);
				if (index != 0)
				{
					unicodeToGlyph.put(unicode, index);
				}
				else
				{
					index = glyphToCid.size() + 1;
					glyphToCid.put(glyphIndex, index);
					unicodeToGlyph.put(unicode, index);
				}
			}
		}
		else if (index < 0)
		{
			// A stored -1 marks a known miss, which callers receive as 0.
			index = 0;
		}
		
		return index;
	}
}

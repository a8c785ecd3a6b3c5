/*
 * Exports a word-processing document model as RTF. exportDocument drives the export. It first
 * writes the stylesheet, list tables and body to a temporary file while every color used is
 * gathered into a color table. It then writes the RTF header, font table and color table to the
 * output file, appends the body bytes and closes the outer group last. Formatting is resolved by
 * reusable applier objects (row, cell, paragraph, span, section, list level), which are reset,
 * filled from direct properties, styles and defaults, and then read field by field by the
 * write*Properties methods. All helpers write through the single writer field, which is set only
 * while exportDocument runs.
 */
package com.fenlerel.office.word.convert.rtf;

import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.convert.ExporterBase;
import com.fenlerel.office.word.convert.rtf.formatting.PropertyApplier;
import com.fenlerel.office.word.convert.rtf.formatting.CellFormatApplier;
import com.fenlerel.office.word.convert.rtf.formatting.ListLevelProperties;
import com.fenlerel.office.word.convert.rtf.formatting.ParagraphFormatApplier;
import com.fenlerel.office.word.convert.rtf.formatting.RowFormatApplier;
import com.fenlerel.office.word.convert.rtf.formatting.SectionFormatApplier;
import com.fenlerel.office.word.convert.rtf.formatting.SpanPropertiesState;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.MarkedIterator;
import com.fenlerel.office.word.documentModel.implementation.NestedIterator;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.fields.ListNumberFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Uses _wordDocument, tempFiles, outputFile and the progress methods of ExporterBase. All instance
 * state is created at the start of exportDocument and dropped in its finally block, so the private
 * helpers only work during an export.
 */
public class RtfWriter extends ExporterBase
{
	/**
	 * Lowercase digits used by writeHexByte, indexed by a nibble 0..15.
	 */
	private static final char[] hexDigits = new char[]
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Border keywords indexed by BorderProperty.getBorderStyle(); the array has 27 entries, so a
	 * style outside 0..26 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] borderNames = new String[]
	{
		"brdrnil", "brdrnone", "brdrs", "brdrth", "brdrdb", "brdrdot", "brdrdash",
		"brdrdashd", "brdrdashdd", "brdrtriple", "brdrthtnsg", "brdrtnthsg",
		"brdrtnthtnsg", "brdrthtnmg", "brdrtnthmg", "brdrtnthtnmg", "brdrthtnlg",
		"brdrtnthlg", "brdrtnthtnlg", "brdrwavy", "brdrwavydb", "brdrdashsm",
		"brdrdashdotstr", "brdremboss", "brdrengrave", "brdroutset", "brdrinset"
	};

	/**
	 * Cell shading keywords indexed by CellFormatApplier.shadingPattern; entry i here and in the
	 * row, paragraph and character arrays below is the same pattern with a different prefix, so
	 * the four arrays keep the same order.
	 */
	private static final String[] cellShadingNames = new String[]
	{
		"clshdng0", "clshdng0", "clshdng10000", "clbgdkhor", "clbgdkvert",
		"clbgdkfdiag", "clbgdkbdiag", "clbgdkcross", "clbgdkdcross", "clbghoriz",
		"clbgvert", "clbgfdiag", "clbgbdiag", "clbgcross", "clbgdcross",
		"clshdng500", "clshdng1000", "clshdng1250", "clshdng1500",
		"clshdng2000", "clshdng2500", "clshdng3000", "clshdng3500",
		"clshdng3750", "clshdng4000", "clshdng4500", "clshdng5000",
		"clshdng5500", "clshdng6000", "clshdng6250", "clshdng6500",
		"clshdng7000", "clshdng7500", "clshdng8000", "clshdng8500",
		"clshdng8750", "clshdng9000", "clshdng9500", "clshdng250",
		"clshdng750", "clshdng1750", "clshdng2250", "clshdng2750",
		"clshdng3250", "clshdng4250", "clshdng4750", "clshdng5250",
		"clshdng5750", "clshdng6750", "clshdng7250", "clshdng7750",
		"clshdng8250", "clshdng9250", "clshdng9750"
	};

	private static final String[] rowShadingNames = new String[]
	{
		"trshdng0", "trshdng0", "trshdng10000", "trbgdkhor", "trbgdkvert",
		"trbgdkfdiag", "trbgdkbdiag", "trbgdkcross", "trbgdkdcross", "trbghoriz",
		"trbgvert", "trbgfdiag", "trbgbdiag", "trbgcross", "trbgdcross",
		"trshdng500", "trshdng1000", "trshdng1250", "trshdng1500",
		"trshdng2000", "trshdng2500", "trshdng3000", "trshdng3500",
		"trshdng3750", "trshdng4000", "trshdng4500", "trshdng5000",
		"trshdng5500", "trshdng6000", "trshdng6250", "trshdng6500",
		"trshdng7000", "trshdng7500", "trshdng8000", "trshdng8500",
		"trshdng8750", "trshdng9000", "trshdng9500", "trshdng250",
		"trshdng750", "trshdng1750", "trshdng2250", "trshdng2750",
		"trshdng3250", "trshdng4250", "trshdng4750", "trshdng5250",
		"trshdng5750", "trshdng6750", "trshdng7250", "trshdng7750",
		"trshdng8250", "trshdng9250", "trshdng9750"
	};

	private static final String[] paragraphShadingNames = new String[]
	{
		"shading0", "shading0", "shading10000", "bgdkhoriz", "bgdkvert", "bgdkfdiag",
		"bgdkbdiag", "bgdkcross", "bgdkdcross", "bghoriz", "bgvert", "bgfdiag",
		"bgbdiag", "bgcross", "bgdcross", "shading500", "shading1000", "shading1250",
		"shading1500", "shading2000", "shading2500", "shading3000", "shading3500",
		"shading3750", "shading4000", "shading4500", "shading5000", "shading5500",
		"shading6000", "shading6250", "shading6500", "shading7000", "shading7500",
		"shading8000", "shading8500", "shading8750", "shading9000", "shading9500",
		"shading250", "shading750", "shading1750", "shading2250", "shading2750",
		"shading3250", "shading4250", "shading4750", "shading5250", "shading5750",
		"shading6750", "shading7250", "shading7750", "shading8250", "shading9250",
		"shading9750"
	};

	private static final String[] charShadingNames = new String[]
	{
		"chshdng0", "chshdng0", "chshdng10000", "chbgdkhoriz", "chbgdkvert",
		"chbgdkfdiag", "chbgdkbdiag", "chbgdkcross", "chbgdkdcross", "chbghoriz",
		"chbgvert", "chbgfdiag", "chbgbdiag", "chbgcross", "chbgdcross", "chshdng500",
		"chshdng1000", "chshdng1250", "chshdng1500", "chshdng2000", "chshdng2500",
		"chshdng3000", "chshdng3500", "chshdng3750", "chshdng4000", "chshdng4500",
		"chshdng5000", "chshdng5500", "chshdng6000", "chshdng6250", "chshdng6500",
		"chshdng7000", "chshdng7500", "chshdng8000", "chshdng8500", "chshdng8750",
		"chshdng9000", "chshdng9500", "chshdng250", "chshdng750", "chshdng1750",
		"chshdng2250", "chshdng2750", "chshdng3250", "chshdng4250", "chshdng4750",
		"chshdng5250", "chshdng5750", "chshdng6750", "chshdng7250", "chshdng7750",
		"chshdng8250", "chshdng9250", "chshdng9750"
	};

	/**
	 * Alignment keywords, indexed by the ParagraphFormatApplier value that
	 * writeParagraphProperties reads for them (keepNext).
	 */
	private static final String[] paragraphAlignNames = new String[]
	{
		"ql", "qc", "qr", "qj", "qd"
	};

	/**
	 * Underline keywords indexed by SpanPropertiesState.underlineStyle; index 0 turns underlining
	 * off.
	 */
	private static final String[] underlineNames = new String[]
	{
		"ulnone", "ul", "uldb", "ulth", "uld", "uldash", "uldashd", "uldashdd", "ulldash",
		"ulwave", "ululdbwave", "ulhwave", "ulthdashdd", "ulthdashd", "ulthdash",
		"ulthldash", "ulthd", "ulw"
	};
	/**
	 * Section break keywords indexed by the SectionFormatApplier.pageWidth value in
	 * writeSectionProperties.
	 */
	private String[] sectionBreakNames = new String[]
	{
		"sbkpage", "sbkcol", "sbknone", "sbkeven", "sbkodd"
	};
	/**
	 * Destination of every write helper; it points first at the temporary body file, then at the
	 * output file.
	 */
	private OutputStreamWriter writer;
	/**
	 * Second list-level reader used to look up ancestor levels while listLevelWriter stays
	 * positioned on the paragraph's own level.
	 */
	private ListLevelProperties listCounterWriter;
	/**
	 * Running list numbers per list index and level: a positive value is the current number, a
	 * negative value is a counter suspended by a shallower paragraph, and 0 is a level not yet
	 * started.
	 */
	private int[][] listCounters;
	/**
	 * ls number of each list index that is a list override, numbered from 1 in index order by
	 * assignListIds; 0 for plain list definitions.
	 */
	private int[] listOverrideIds;
	/**
	 * rowCounts, cellCounts and rowFlags are parallel stacks with one entry per open table,
	 * innermost last. They hold the rows finished so far, the cells finished in the current row,
	 * and flags (bit 1 last row of the table, bit 2 last cell of the row).
	 */
	private IntArrayList rowCounts;
	private IntArrayList cellCounts;
	private IntArrayList rowFlags;
	/**
	 * Reader for the current list paragraph's level, reset by writeDocumentBody before
	 * writeListParagraph uses it.
	 */
	private ListLevelProperties listLevelWriter;
	/**
	 * Each applier is shared by every element of its kind and is reset before it is filled, so
	 * values never carry over from the previous element.
	 */
	private SectionFormatApplier sectionWriter;
	private SpanPropertiesState charWriter;
	private ParagraphFormatApplier paragraphWriter;
	private CellFormatApplier cellWriter;
	private RowFormatApplier rowWriter;
	/**
	 * Color table in output order; entry 0 is the auto color (-1) reserved at the start of
	 * exportDocument, and the others are 0xRRGGBB values.
	 */
	private IntArrayList colorList;
	/**
	 * Maps an encoded color to its colorList index plus one.
	 */
	private SparseIntArray colorIndexMap;
	/**
	 * Scratch buffers reused across calls: levelTextBuffer holds list level text with its
	 * placeholders turned into codes, numberBuffer holds the decimal digits of one integer.
	 */
	private StringBuilder levelTextBuffer;
	private StringBuilder numberBuffer;

	/**
	 * Writes a control symbol, which is a backslash and one character with no delimiter, such as
	 * the \* destination marker or the \' hex prefix.
	 */
	private void writeEscape(char c) throws IOException
	{
		writer.write('\\');
		writer.write(c);
	}

	/**
	 * Writes a control word with a numeric parameter, e.g. ("fs", 24) gives \fs24 and a space; the
	 * reader consumes the space, so text written next is not merged into the number.
	 */
	private void writeControlWord(String keyword, int param) throws IOException
	{
		writer.write('\\');
		writer.write(keyword);
		writeInt(param);
		writer.write(' ');
	}

	private void writeChar(char c) throws IOException
	{
		// True exactly for 0..127; ASCII control characters other than the line feed are passed
		// through unchanged.
		if ((c & 127) == c)
		{
			switch (c)
			{
				case '\n':
					// line feeds are not written
					break;
				case '{':
					writer.write('\\');
					writer.write('{');
					break;
				case '}':
					writer.write('\\');
					writer.write('}');
					break;
				case '\\':
					writer.write('\\');
					writer.write('\\');
					break;
				default:
					writer.write(c);
					break;
			}
		}
		else if ((c < '\uf020' || c > '\uf0ff') && CharClassifier.isSpecialChar(c))
		{
			switch (c)
			{
				case '\ue002':
					writeKeyword("line");
					break;
				case '\ue001':
					writeKeyword("column");
					break;
				case '\ue000':
					writeKeyword("page");
					break;
				case '\ue00b':
					writeEscape('-');
					break;
				// Other special characters are dropped.
				default:
					break;
			}
		}
		else
		{
			writer.write("\\u");
			writeInt((short)c);
			writer.write('?');
		}
	}

	/**
	 * Writes every character through writeChar; an empty sequence writes nothing.
	 */
	private void writeText(CharSequence text) throws IOException
	{
		int length = text.length();
		for (int i = 0; i < length; i++)
			writeChar(text.charAt(i));
	}

	/**
	 * Writes one cell's definition keywords and returns the amount to add to the running \cellx
	 * position. That amount is 0 for preferred width type 0, the value itself for type 2, and 1440
	 * for other types or when no preferred width is set.
	 */
	private int writeCellProperties(CellFormatApplier cellWriter) throws IOException
	{
		int offset = 1440;
		if (cellWriter.preferredWidth != null)
		{
			switch (cellWriter.preferredWidth.getType())
			{
				case 0:
					writeKeyword("clwWidth0");
					writeKeyword("clftsWidth3");
					offset = 0;
					break;
				case 1:
					// Type 1 values are multiplied by 5, e.g. 1000 becomes \clwWidth5000 with
					// clftsWidth2, yet the cell still advances by 1440.
					writeControlWord("clwWidth", cellWriter.preferredWidth.getValue() * 5);
					writeKeyword("clftsWidth2");
					break;
				case 2:
					writeControlWord("clwWidth", cellWriter.preferredWidth.getValue());
					writeKeyword("clftsWidth3");
					offset = cellWriter.preferredWidth.getValue();
					break;
				case 3:
					writeKeyword("clftsWidth1");
					break;
				default:
					break;
			}
		}
		// verticalAlignment 0 starts a vertical merge (clvmgf) and 1 continues one (clvmrg); other
		// values write nothing.
		switch (cellWriter.verticalAlignment)
		{
			case 0:
				writeKeyword("clvmgf");
				break;
			case 1:
				writeKeyword("clvmrg");
				break;
			default:
				break;
		}
		if (cellWriter.noWrap != null && cellWriter.noWrap.getValue())
			writeKeyword("clFitText");
		// A margin of -1 is unset; a set margin writes its ...3 unit keyword before the value.
		if (cellWriter.marginTop != -1)
		{
			writeKeyword("clpadft3");
			writeControlWord("clpadt", cellWriter.marginTop);
		}
		if (cellWriter.marginLeft != -1)
		{
			writeKeyword("clpadfb3");
			writeControlWord("clpadb", cellWriter.marginLeft);
		}
		if (cellWriter.marginBottom != -1)
		{
			writeKeyword("clpadfl3");
			writeControlWord("clpadl", cellWriter.marginBottom);
		}
		if (cellWriter.marginRight != -1)
		{
			writeKeyword("clpadfr3");
			writeControlWord("clpadr", cellWriter.marginRight);
		}
		if (cellWriter.topBorder != null)
		{
			writeKeyword("clbrdrt");
			writeBorder(cellWriter.topBorder);
		}
		if (cellWriter.bottomBorder != null)
		{
			writeKeyword("clbrdrb");
			writeBorder(cellWriter.bottomBorder);
		}
		if (cellWriter.leftBorder != null)
		{
			writeKeyword("clbrdrl");
			writeBorder(cellWriter.leftBorder);
		}
		if (cellWriter.rightBorder != null)
		{
			writeKeyword("clbrdrr");
			writeBorder(cellWriter.rightBorder);
		}
		if (cellWriter.diagonalDownBorder != null)
		{
			writeKeyword("cldgll");
			writeBorder(cellWriter.diagonalDownBorder);
		}
		if (cellWriter.diagonalUpBorder != null)
		{
			writeKeyword("cldglu");
			writeBorder(cellWriter.diagonalUpBorder);
		}
		// shadingPattern -1 means none; other values index cellShadingNames. Both colors go
		// through colorIndex, which may append them to the color table.
		if (cellWriter.shadingPattern != -1)
			writeKeyword(cellShadingNames[cellWriter.shadingPattern]);
		if (cellWriter.backgroundColor != null)
			writeControlWord("clcfpat", colorIndex(cellWriter.backgroundColor));
		if (cellWriter.patternColor != null)
			writeControlWord("clcbpat", colorIndex(cellWriter.patternColor));
		return offset;
	}

	/**
	 * Passes the innermost open table's row index and last-row flag, and its cell index and
	 * last-cell flag, to an applier. The three stacks must have the same depth and must not be
	 * empty.
	 */
	private void applyRowFlags(PropertyApplier applier)
	{
		int j = rowCounts.size() - 1;
		assert j == cellCounts.size() - 1;
		assert j == rowFlags.size() - 1;
		int flags = rowFlags.get(j);
		applier.setRow(rowCounts.get(j), (flags & 1) != 0);
		applier.setColumn(cellCounts.get(j), (flags & 2) != 0);
	}

	/**
	 * Writes the paragraph's resolved fields, each only when it is set, under the keyword written
	 * beside it; borders come first.
	 */
	private void writeParagraphProperties(ParagraphFormatApplier paragraphWriter) throws IOException
	{
		if (paragraphWriter.topBorder != null)
		{
			writeKeyword("brdrt");
			writeBorder(paragraphWriter.topBorder);
		}
		if (paragraphWriter.bottomBorder != null)
		{
			writeKeyword("brdrb");
			writeBorder(paragraphWriter.bottomBorder);
		}
		if (paragraphWriter.leftBorder != null)
		{
			writeKeyword("brdrl");
			writeBorder(paragraphWriter.leftBorder);
		}
		if (paragraphWriter.rightBorder != null)
		{
			writeKeyword("brdrr");
			writeBorder(paragraphWriter.rightBorder);
		}
		if (paragraphWriter.betweenBorder != null)
		{
			writeKeyword("brdrbtw");
			writeBorder(paragraphWriter.betweenBorder);
		}
		if (paragraphWriter.barBorder != null)
		{
			writeKeyword("brdrbar");
			writeBorder(paragraphWriter.barBorder);
		}
		if (paragraphWriter.leftIndent != null)
		{
			writeControlWord("li", paragraphWriter.leftIndent.getValue());
			writeControlWord("lin", paragraphWriter.leftIndent.getValue());
		}
		if (paragraphWriter.rightIndent != null)
		{
			writeControlWord("ri", paragraphWriter.rightIndent.getValue());
			writeControlWord("rin", paragraphWriter.rightIndent.getValue());
		}
		if (paragraphWriter.firstLineIndent != null)
		{
			writeControlWord("fi", paragraphWriter.firstLineIndent.getValue());
		}
		// The keepNext value indexes paragraphAlignNames, so 0..4 give ql, qc, qr, qj and qd.
		if (paragraphWriter.keepNext != null)
		{
			writeKeyword(paragraphAlignNames[paragraphWriter.keepNext.getValue()]);
		}
		// A negative spacing value writes sbauto1 here (saauto1 below) instead of an amount.
		if (paragraphWriter.spacingBefore != null)
		{
			int spacingBefore = paragraphWriter.spacingBefore.getValue();
			if (spacingBefore < 0)
				writeKeyword("sbauto1");
			else
				writeControlWord("sb", spacingBefore);
		}
		if (paragraphWriter.spacingAfter != null)
		{
			int spacingAfter = paragraphWriter.spacingAfter.getValue();
			if (spacingAfter < 0)
				writeKeyword("saauto1");
			else
				writeControlWord("sa", spacingAfter);
		}
		// The lineSpacingRule value is the amount, and lineSpacing selects how it is written, with
		// null counting as 0. Selector 0 gives slmult1, 1 gives slmult0, and 2 negates the amount
		// with slmult0; e.g. 240 with selector 2 gives \sl-240\slmult0.
		if (paragraphWriter.lineSpacingRule != null)
		{
			int value = paragraphWriter.lineSpacingRule.getValue();
			int lineSpacingUnit = paragraphWriter.lineSpacing == null ? 0 : paragraphWriter.lineSpacing.getValue();
			switch (lineSpacingUnit)
			{
				case 0:
					writeControlWord("sl", value);
					writeKeyword("slmult1");
					break;
				case 1:
					writeControlWord("sl", value);
					writeKeyword("slmult0");
					break;
				case 2:
					writeControlWord("sl", -value);
					writeKeyword("slmult0");
					break;
				default:
					break;
			}
		}
		if (paragraphWriter.keepTogether != null)
		{
			if (paragraphWriter.keepTogether.getValue())
				writeKeyword("contextualspace");
		}
		if (paragraphWriter.pageBreakBefore != null)
		{
			if (paragraphWriter.pageBreakBefore.getValue())
				writeKeyword("rtlpar");
			else
				writeKeyword("ltrpar");
		}
		if (paragraphWriter.widowControl != null)
		{
			if (paragraphWriter.widowControl.getValue())
				writeKeyword("keepn");
		}
		if (paragraphWriter.suppressLineNumbers != null)
		{
			if (paragraphWriter.suppressLineNumbers.getValue())
				writeKeyword("keep");
		}
		if (paragraphWriter.suppressAutoHyphens != null)
		{
			if (paragraphWriter.suppressAutoHyphens.getValue())
				writeKeyword("pagebb");
		}
		// The outlineLevel value indexes paragraphShadingNames.
		if (paragraphWriter.outlineLevel != null)
		{
			writeKeyword(paragraphShadingNames[paragraphWriter.outlineLevel.getValue()]);
		}
		if (paragraphWriter.backgroundColor != null)
			writeControlWord("cfpat", colorIndex(paragraphWriter.backgroundColor));
		if (paragraphWriter.patternColor != null)
			writeControlWord("cbpat", colorIndex(paragraphWriter.patternColor));
	}

	/**
	 * Writes the list label as a \listtext group, then \ls and \ilvl for the paragraph. First it
	 * advances listCounters: unstarted or suspended ancestor levels are started or resumed, the
	 * paragraph's own level is incremented or restarted, and deeper running counters are negated
	 * so they can resume later. Requires _listId, listLevel and listLevelWriter to be set for this
	 * paragraph.
	 */
	private void writeListParagraph(
			ParagraphFormatApplier paragraphWriter,
			SpanPropertiesState charWriter,
			ListLevelProperties listLevelWriter) throws IOException
	{
		assert paragraphWriter._listId != -1;
		assert paragraphWriter.listLevel != -1;
		openGroup();
		writeKeyword("listtext");
		writeKeyword("pard");
		writeKeyword("plain");
		writeSpanProperties(charWriter);
		// This list's counters, one per entry of ListProperties.levelIds.
		int[] refLevels = listCounters[paragraphWriter._listId];
		for (int level = 0; level < paragraphWriter.listLevel; level++)
			if (refLevels[level] <= 0)
			{
				listCounterWriter.reset(paragraphWriter._listId, level);
				updateListCounter(refLevels, level, listCounterWriter);
			}
		// A running counter is incremented. An unstarted or suspended one goes through
		// updateListCounter, which either resumes it (and then it is incremented) or sets it to
		// getNumberFormat() (used as is); e.g. a suspended -3 on a no-restart level becomes 3 and
		// then 4.
		if (refLevels[paragraphWriter.listLevel] > 0 || !updateListCounter(refLevels, paragraphWriter.listLevel, listLevelWriter))
			refLevels[paragraphWriter.listLevel]++;
		// counters of deeper levels are kept, negated, until they are used again
		for (int level = paragraphWriter.listLevel + 1; level < ListProperties.levelIds.length; level++)
			if (refLevels[level] > 0)
				refLevels[level] = -refLevels[level];
		// Expands the level text: %1..%9 become the formatted counters of levels 0..8, %% is a
		// literal %, and a % before any other character is kept together with that character.
		// Placeholders for levels deeper than the paragraph print nothing.
		boolean percent = false;
		String levelText = listLevelWriter.getLevelText();
		int length = levelText.length();
		for (int i = 0; i < length; i++)
		{
			int c = levelText.charAt(i);
			if (c == '%')
			{
				if (percent)
					writer.write('%');
				else
					percent = true;
			}
			else if (percent)
			{
				if (c >= '1' && c <= '9')
				{
					int level = c - '1';
					if (level <= paragraphWriter.listLevel)
					{
						int startValue;
						if (level == paragraphWriter.listLevel)
							startValue = listLevelWriter.getStartAt();
						else
						{
							// Ancestor start values come from listCounterWriter, so
							// listLevelWriter keeps describing this paragraph's level; with legal
							// numbering on this level, ancestors are formatted with start value 0.
							listCounterWriter.reset(paragraphWriter._listId, level);
							if (listLevelWriter.isLegalNumbering())
								startValue = 0;
							else
								startValue = listCounterWriter.getStartAt();
						}
						writeText(ListNumberFormatter.formatNumber(refLevels[level], startValue));
					}
					percent = false;
				}
				else
				{
					writer.write('%');
					writeChar((char)c);
					percent = false;
				}
			}
			else
				writeChar((char)c);
		}
		// A trailing lone % is written as is.
		if (percent)
			writer.write('%');
		// Suffix 0 follows the label with a tab, 1 with a space, and any other value with nothing.
		switch (listLevelWriter.getSuffix())
		{
			case 0:
				writeKeyword("tab");
				break;
			case 1:
				writer.write(' ');
				break;
			default:
				break;
		}
		closeGroup();
		// listOverrideIds turns the list index into its ls number from the override table.
		writeControlWord("ls", listOverrideIds[paragraphWriter._listId]);
		writeControlWord("ilvl", paragraphWriter.listLevel);
	}

	/**
	 * Writes a row's resolved formatting after \trowd; each field that is -1 or null is skipped.
	 */
	private void writeRowProperties(RowFormatApplier rowWriter) throws IOException
	{
		// The row's cantSplit (1100) is in headerRepeat; cantSplit holds the table's bidiVisual
		// (1017), written as \taprtl below.
		if (rowWriter.headerRepeat != null && rowWriter.headerRepeat.getValue())
			writeKeyword("trkeep");
		// rowIndent selects the height rule: 0 writes trrh0, 1 writes the height negated (400
		// gives \trrh-400), and 2 writes it as is; an unset height (-1) writes nothing for 1 and
		// 2.
		switch (rowWriter.rowIndent)
		{
			case 0:
				writeKeyword("trrh0");
				break;
			case 1:
				if (rowWriter._height != -1)
					writeControlWord("trrh", -rowWriter._height);
				break;
			case 2:
				if (rowWriter._height != -1)
					writeControlWord("trrh", rowWriter._height);
				break;
			default:
				break;
		}
		if (rowWriter.rowCantSplit != null && rowWriter.rowCantSplit.getValue())
			writeKeyword("trhdr");
		// headerRowCount 1 writes trautofit0 and 0 writes trautofit1; other values write nothing.
		switch (rowWriter.headerRowCount)
		{
			case 1:
				writeKeyword("trautofit0");
				break;
			case 0:
				writeKeyword("trautofit1");
				break;
			default:
				break;
		}
		// Same preferred-width mapping as for cells, but no offset is returned.
		if (rowWriter.preferredWidth != null)
		{
			switch (rowWriter.preferredWidth.getType())
			{
				case 0:
					writeKeyword("trwWidth0");
					writeKeyword("trftsWidth3");
					break;
				case 1:
					writeControlWord("trwWidth", rowWriter.preferredWidth.getValue() * 5);
					writeKeyword("trftsWidth2");
					break;
				case 2:
					writeControlWord("trwWidth", rowWriter.preferredWidth.getValue());
					writeKeyword("trftsWidth3");
					break;
				case 3:
					writeKeyword("trftsWidth1");
					break;
				default:
					break;
			}
		}
		if (rowWriter.rightOffset != -1)
			writeControlWord("trleft", rowWriter.rightOffset);
		if (rowWriter.marginTop != -1)
		{
			writeKeyword("trpaddft3");
			writeControlWord("trpaddt", rowWriter.marginTop);
		}
		if (rowWriter.marginLeft != -1)
		{
			writeKeyword("trpaddfb3");
			writeControlWord("trpaddb", rowWriter.marginLeft);
		}
		if (rowWriter.marginBottom != -1)
		{
			writeKeyword("trpaddfl3");
			writeControlWord("trpaddl", rowWriter.marginBottom);
		}
		if (rowWriter.marginRight != -1)
		{
			writeKeyword("trpaddfr3");
			writeControlWord("trpaddr", rowWriter.marginRight);
		}
		if (rowWriter.topBorder != null)
		{
			writeKeyword("trbrdrt");
			writeBorder(rowWriter.topBorder);
		}
		if (rowWriter.bottomBorder != null)
		{
			writeKeyword("trbrdrb");
			writeBorder(rowWriter.bottomBorder);
		}
		if (rowWriter.leftBorder != null)
		{
			writeKeyword("trbrdrl");
			writeBorder(rowWriter.leftBorder);
		}
		if (rowWriter.rightBorder != null)
		{
			writeKeyword("trbrdrr");
			writeBorder(rowWriter.rightBorder);
		}
		if (rowWriter.horizontalBorder != null)
		{
			writeKeyword("trbrdrh");
			writeBorder(rowWriter.horizontalBorder);
		}
		if (rowWriter.verticalBorder != null)
		{
			writeKeyword("trbrdrv");
			writeBorder(rowWriter.verticalBorder);
		}
		if (rowWriter.shadingPattern != -1)
			writeKeyword(rowShadingNames[rowWriter.shadingPattern]);
		if (rowWriter.backgroundColor != null)
			writeControlWord("trcfpat", colorIndex(rowWriter.backgroundColor));
		if (rowWriter.patternColor != null)
			writeControlWord("trcbpat", colorIndex(rowWriter.patternColor));
		if (rowWriter.cantSplit != null && rowWriter.cantSplit.getValue())
			writeKeyword("taprtl");
		switch (rowWriter._alignment)
		{
			case 0:
				writeKeyword("trql");
				break;
			case 1:
				writeKeyword("trqc");
				break;
			case 2:
				writeKeyword("trqr");
				break;
			default:
				break;
		}
		// leftOffset is written as the same cell spacing on all four sides, each with its ...3
		// unit keyword.
		if (rowWriter.leftOffset != -1)
		{
			writeControlWord("trspdt", rowWriter.leftOffset);
			writeKeyword("trspdft3");
			writeControlWord("trspdb", rowWriter.leftOffset);
			writeKeyword("trspdfb3");
			writeControlWord("trspdl", rowWriter.leftOffset);
			writeKeyword("trspdfl3");
			writeControlWord("trspdr", rowWriter.leftOffset);
			writeKeyword("trspdfr3");
		}
	}

	/**
	 * Writes the section's resolved fields, each only when set, under the keyword beside it. The
	 * pageWidth value indexes sectionBreakNames, and only a pageHeight of 1 writes lndscpsxn.
	 */
	private void writeSectionProperties(SectionFormatApplier sectionWriter) throws IOException
	{
		if (sectionWriter.pageWidth != null)
		{
			writeKeyword(sectionBreakNames[sectionWriter.pageWidth.getValue()]);
		}
		if (sectionWriter.pageHeight != null)
		{
			if (sectionWriter.pageHeight.getValue() == 1)
				writeKeyword("lndscpsxn");
		}
		if (sectionWriter.pageOrientation != null)
		{
			writeControlWord("pgwsxn", sectionWriter.pageOrientation.getValue());
		}
		if (sectionWriter.topMargin != null)
		{
			writeControlWord("pghsxn", sectionWriter.topMargin.getValue());
		}
		if (sectionWriter.bottomMargin != null)
		{
			writeControlWord("margtsxn", sectionWriter.bottomMargin.getValue());
		}
		if (sectionWriter.leftMargin != null)
		{
			writeControlWord("margbsxn", sectionWriter.leftMargin.getValue());
		}
		if (sectionWriter.rightMargin != null)
		{
			writeControlWord("marglsxn", sectionWriter.rightMargin.getValue());
		}
		if (sectionWriter.gutter != null)
		{
			writeControlWord("margrsxn", sectionWriter.gutter.getValue());
		}
		if (sectionWriter.headerY != null)
		{
			writeControlWord("guttersxn", sectionWriter.headerY.getValue());
		}
		if (sectionWriter.footerY != null)
		{
			writeControlWord("headery", sectionWriter.footerY.getValue());
		}
		if (sectionWriter.headerDistance != null)
		{
			writeControlWord("footery", sectionWriter.headerDistance.getValue());
		}
		if (sectionWriter.footerDistance != null)
		{
			writeControlWord("pgnstarts", sectionWriter.footerDistance.getValue());
		}
		if (sectionWriter.sectionBreakType != null)
		{
			writeControlWord("cols", sectionWriter.sectionBreakType.getValue());
		}
		if (sectionWriter.pageNumberStart != null)
		{
			writeControlWord("colsx", sectionWriter.pageNumberStart.getValue());
		}
		if (sectionWriter.titlePage != null)
		{
			if (sectionWriter.titlePage.getValue())
				writeKeyword("linebetcol");
		}
		// Column widths are written only when evenOddHeaders is set to false. Each non-null column
		// gets a 1-based colno, colw and colsr; null entries are skipped without shifting the
		// numbering.
		if (sectionWriter.evenOddHeaders != null)
		{
			if (!sectionWriter.evenOddHeaders.getValue())
			{
				if (sectionWriter.columns != null)
					for (int i = 0, count = sectionWriter.columns.size(); i < count; i++)
					{
						ColumnElement column = sectionWriter.columns.getColumn(i);
						if (column != null)
						{
							writeControlWord("colno", i + 1);
							writeControlWord("colw", column.getWidth());
							writeControlWord("colsr", column.getSpaceBeforeFollowingColumn());
						}
					}
			}
		}
	}

	/**
	 * Writes a run's resolved character formatting, each field only when set. Boolean fields write
	 * the keyword or its 0 form, so an explicit false turns the attribute off.
	 */
	private void writeSpanProperties(SpanPropertiesState charWriter) throws IOException
	{
		if (charWriter.charStyleIndex != null)
		{
			writeControlWord("f", charWriter.charStyleIndex.getValue());
		}
		if (charWriter.boldProperty != null)
		{
			if (charWriter.boldProperty.getValue())
				writeKeyword("b");
			else
				writeKeyword("b0");
		}
		if (charWriter.italicProperty != null)
		{
			if (charWriter.italicProperty.getValue())
				writeKeyword("i");
			else
				writeKeyword("i0");
		}
		if (charWriter.underlineStyle != null)
		{
			writeKeyword(underlineNames[charWriter.underlineStyle.getValue()]);
		}
		if (charWriter.fontSizeValue != null)
		{
			writeControlWord("fs", charWriter.fontSizeValue.getValue());
		}
		if (charWriter._color != null)
		{
			writeControlWord("cf", colorIndex(charWriter._color));
		}
		// Values 0..2 select nosupersub, super or sub; any other value fails the assertion when
		// assertions are enabled.
		if (charWriter.spacingValue != null)
		{
			switch (charWriter.spacingValue.getValue())
			{
				case 0:
					writeKeyword("nosupersub");
					break;
				case 1:
					writeKeyword("super");
					break;
				case 2:
					writeKeyword("sub");
					break;
				default:
					assert false;
					break;
			}
		}
		if (charWriter.strikeColor != null)
		{
			writeControlWord("ulc", colorIndex(charWriter.strikeColor));
		}
		// positionValue 0 clears both strike kinds, 1 writes strike and 2 writes striked1.
		if (charWriter.positionValue != null)
		{
			switch (charWriter.positionValue.getValue())
			{
				case 0:
					writeKeyword("strike0");
					writeKeyword("striked0");
					break;
				case 1:
					writeKeyword("strike");
					break;
				case 2:
					writeKeyword("striked1");
					break;
				default:
					assert false;
					break;
			}
		}
		// kerningValue picks one effect (1 shad, 2 embo, 3 impr, 4 outl) or shad plus outl for 5;
		// 0 clears all four.
		if (charWriter.kerningValue != null)
		{
			switch (charWriter.kerningValue.getValue())
			{
				case 0:
					writeKeyword("shad0");
					writeKeyword("embo0");
					writeKeyword("impr0");
					writeKeyword("outl0");
					break;
				case 1:
					writeKeyword("shad");
					break;
				case 2:
					writeKeyword("embo");
					break;
				case 3:
					writeKeyword("impr");
					break;
				case 4:
					writeKeyword("outl");
					break;
				case 5:
					writeKeyword("shad");
					writeKeyword("outl");
					break;
				default:
					break;
			}
		}
		if (charWriter.capsProperty != null)
		{
			if (charWriter.capsProperty.getValue())
				writeKeyword("v");
			else
				writeKeyword("v0");
		}
		// The value is written twice, divided by 5 as expnd and unchanged as expndtw: 20 gives
		// \expnd4\expndtw20, and integer division makes -7 give \expnd-1.
		if (charWriter.languageCode != null)
		{
			int value = charWriter.languageCode.getValue();
			writeControlWord("expnd", value / 5);
			writeControlWord("expndtw", value);
		}
		// A highlight type of 0 writes nothing. Otherwise the color's low 24 bits go straight to
		// getColorIndex, so the top byte never splits one color into two table entries.
		if (charWriter.highlightProperty != null && charWriter.highlightProperty.getHighlightType() != 0)
			writeControlWord("highlight", getColorIndex(charWriter.highlightProperty.getHighlightColor() & 0x00FFFFFF));
		if (charWriter.borderProperty != null)
		{
			writeKeyword("chbrdr");
			writeBorder(charWriter.borderProperty);
		}
		if (charWriter.hiddenProperty != null)
		{
			if (charWriter.hiddenProperty.getValue())
				writeKeyword("rtlch");
			else
				writeKeyword("ltrch");
		}
		if (charWriter.noProofProperty != null)
		{
			if (charWriter.noProofProperty.getValue())
				writeKeyword("scaps");
			else
				writeKeyword("scaps0");
		}
		if (charWriter.shadowProperty != null)
		{
			if (charWriter.shadowProperty.getValue())
				writeKeyword("caps");
			else
				writeKeyword("caps0");
		}
		if (charWriter.emphasisMark != null)
		{
			writeControlWord("charscalex", charWriter.emphasisMark.getValue());
		}
		// A negative rise becomes dn with its magnitude, e.g. -6 gives \dn6; zero and positive
		// values go out as up.
		if (charWriter.textRise != null)
		{
			int riseValue = charWriter.textRise.getValue();
			if (riseValue < 0)
				writeControlWord("dn", -riseValue);
			else
				writeControlWord("up", riseValue);
		}
		// scaleValue indexes charShadingNames.
		if (charWriter.scaleValue != null)
			writeKeyword(charShadingNames[charWriter.scaleValue.getValue()]);
		if (charWriter.underlineColor != null)
		{
			writeControlWord("chcfpat", colorIndex(charWriter.underlineColor));
		}
		if (charWriter.backgroundColor != null)
		{
			writeControlWord("chcbpat", colorIndex(charWriter.backgroundColor));
		}
	}

	/**
	 * Starts a new row at a table level: that level's rowFlags becomes 1 for the last row or 0,
	 * which also clears the last-cell bit. Only top-level rows get their \trowd definitions here,
	 * before their first paragraph; nested rows get them when they end, in writeRowGroup.
	 */
	private void writeNestedRow(ElementRangeSink document, int startPosition, int endPosition, int cellEndPosition, int nesting,
			boolean isLastRow) throws IOException
	{
		rowFlags.set(rowFlags.size() - 1, isLastRow ? 1 : 0);
		if (nesting == 1)
			writeTableRowDefs(document, startPosition, endPosition, cellEndPosition, nesting, isLastRow);
	}

	/**
	 * Ends the row at the given level. Top-level rows end with \row; nested rows end with a
	 * {\*\nesttableprops ... \nestrow} group holding the row definition, since RTF places nested
	 * row properties after the row's cells. It then counts the row and resets the cell count for
	 * the next row.
	 */
	private void writeRowGroup(ElementRangeSink document, int startPosition, int nesting, boolean isLastRow) throws IOException
	{
		if (nesting == 1)
			writeKeyword("row");
		else
		{
			openGroup();
			writeEscape('*');
			writeKeyword("nesttableprops");
			// startPosition is the first position after the row, so searching from one before it
			// finds the start of the row that is ending; the definition is rebuilt from there,
			// with the first cell's end and startPosition as the row end.
			int rowStart = document.findTableElementStart(startPosition - 1, nesting, ElementPropertiesType.tableRowProperties);
			int endPosition = rowStart + document.getTableElementLength(rowStart, nesting, ElementPropertiesType.cellProperties);
			writeTableRowDefs(document, rowStart, endPosition, startPosition, nesting, isLastRow);
			writeKeyword("nestrow");
			closeGroup();
		}
		int index = rowCounts.size() - 1;
		rowCounts.set(index, rowCounts.get(index) + 1);
		cellCounts.set(index, 0);
	}

	/**
	 * Starts or resumes a counter. A suspended (negative) counter on a no-restart level gets its
	 * value back; otherwise, including an unstarted 0, the counter becomes getNumberFormat().
	 * Returns true when the counter was set fresh and false when it resumed.
	 */
	private boolean updateListCounter(int[] refLevels, int level, ListLevelProperties listLevelProperties)
	{
		boolean resetting;
		if (refLevels[level] < 0 && listLevelProperties.isNoRestart())
		{
			refLevels[level] = -refLevels[level];
			resetting = false;
		}
		else
		{
			refLevels[level] = listLevelProperties.getNumberFormat();
			resetting = true;
		}
		return resetting;
	}

	/**
	 * Writes one {\listlevel} group. With override false, missing values fall back to defaults, so
	 * those keywords are always written; with override true the fallbacks are -1 or null, so only
	 * values stored on the level are written. A level without a definition gives an empty group.
	 */
	private void writeListLevel(ElementProperties listProperties, final int level, final boolean override) throws IOException
	{
		openGroup();
		writeKeyword("listlevel");
		LvlDefinitionProperty lvlDefinition = (LvlDefinitionProperty)listProperties.getProperty(ListProperties.levelIds[level]);
		if (lvlDefinition != null)
		{
			ElementProperties levelProperties = lvlDefinition.getLevelProperties();
			int value = levelProperties.getIntProperty(902, override ? -1 : 0);
			if (value != -1)
			{
				// A stored 60 is written as 255.
				if (value == 60)
					value = 255;
				writeControlWord("levelnfc", value);
				writeControlWord("levelnfcn", value);
			}
			value = levelProperties.getIntProperty(908, override ? -1 : 0);
			switch (value)
			{
				case 0:
					writeKeyword("leveljc0");
					writeKeyword("leveljcn0");
					break;
				case 1:
					writeKeyword("leveljc1");
					writeKeyword("leveljcn1");
					break;
				case 2:
					writeKeyword("leveljc2");
					writeKeyword("leveljcn2");
					break;
				default:
					break;
			}
			value = levelProperties.getIntProperty(906, override ? -1 : 0);
			if (value != -1)
				writeControlWord("levelfollow", value);
			value = levelProperties.getIntProperty(900, override ? -1 : 1);
			if (value != -1)
				writeControlWord("levelstartat", value);
			// levellegal is written only when the level stores it, in both modes.
			BooleanProperty legalProperty = (BooleanProperty)levelProperties.getProperty(905);
			if (legalProperty != null)
			{
				if (legalProperty.getValue())
					writeKeyword("levellegal1");
				else
					writeKeyword("levellegal0");
			}
			// Without an override and with no stored value the fallback is the level number, so
			// level 0 writes levelnorestart1 and deeper levels write levelnorestart0; a stored 0
			// always gives levelnorestart1.
			value = levelProperties.getIntProperty(903, override ? -1 : level);
			if (value != -1)
			{
				if (value == 0)
					writeKeyword("levelnorestart1");
				else
					writeKeyword("levelnorestart0");
			}
			String levelText = levelProperties.getStringProperty(907, override ? null : "");
			if (levelText != null)
			{
				// level placeholders "%1".."%9" become the codes 0..8
				levelTextBuffer.setLength(0);
				boolean percent = false;
				for (int idx = 0, end = levelText.length(); idx < end; idx++)
				{
					int c = levelText.charAt(idx);
					if (c == '%')
					{
						if (percent)
							levelTextBuffer.append('%');
						else
							percent = true;
					}
					else if (percent)
					{
						if (c >= '1' && c <= '9')
						{
							levelTextBuffer.append((char)(c - '1'));
							percent = false;
						}
						else
						{
							levelTextBuffer.append('%');
							levelTextBuffer.append((char)c);
							percent = false;
						}
					}
					else
						levelTextBuffer.append((char)c);
				}
				if (percent)
					levelTextBuffer.append('%');
				// RTF leveltext is a byte with the code count followed by the codes, with
				// placeholders as \'00..\'08; levelnumbers lists the 1-based positions of the
				// placeholders. E.g. "%1.%2." gives the codes 0 . 1 . and writes \'04\'00.\'01.;
				// then \'01\'03;. The count is capped at 255 to fit one byte, and codes past the
				// cap are dropped.
				openGroup();
				writeKeyword("leveltext");
				int codesCount = levelTextBuffer.length();
				if (codesCount > 255)
					codesCount = 255;
				writeHexEscape((byte)codesCount);
				for (int i = 0; i < codesCount; i++)
				{
					char code = levelTextBuffer.charAt(i);
					// Codes below 9 (placeholders, or control characters already in the text) go
					// out as hex escapes; all other codes go through writeChar.
					if (code < 9)
						writeHexEscape((byte)code);
					else
						writeChar(code);
				}
				endStatement();
				closeGroup();
				openGroup();
				writeKeyword("levelnumbers");
				for (int i = 0; i < codesCount; i++)
					if (levelTextBuffer.charAt(i) < 9)
						writeHexEscape((byte)(i + 1));
				endStatement();
				closeGroup();
			}
			// The level's run and paragraph formatting reuse the shared charWriter and
			// paragraphWriter, which are reset first; list tables are written before the body, so
			// the body's use of these appliers is not disturbed.
			ContainerProperty levelRPr = (ContainerProperty)levelProperties.getProperty(910);
			if (levelRPr != null)
			{
				ElementProperties charProperties = levelRPr.getProperties();
				charWriter.reset();
				charWriter.applyCharacterProperties(charProperties);
				writeSpanProperties(charWriter);
			}
			ContainerProperty levelPPr = (ContainerProperty)levelProperties.getProperty(909);
			if (levelPPr != null)
			{
				ElementProperties paragraphProperties = levelPPr.getProperties();
				paragraphWriter.reset();
				paragraphWriter.applyParagraphProperties(paragraphProperties);
				writeParagraphProperties(paragraphWriter);
			}
			// Read with a -1 fallback in both modes, so \s is written only when the level stores
			// it.
			value = levelProperties.getIntProperty(904, -1);
			if (value != -1)
				writeControlWord("s", value);
		}
		closeGroup();
	}

	/**
	 * Writes one stylesheet entry, using the style's index as its RTF number. Types 1 and 2 are
	 * \*-marked character and table styles, and type 3 writes only \s. Paragraph and character
	 * styles also write their own formatting through the shared appliers.
	 */
	private void writeStyle(Style style, int styleId) throws IOException
	{
		int styleType = style.getType();
		openGroup();
		switch (styleType)
		{
			case 0:
				writeControlWord("s", styleId);
				paragraphWriter.reset();
				paragraphWriter.applyStyle(styleId, false);
				writeParagraphProperties(paragraphWriter);
				break;
			case 1:
				writeEscape('*');
				writeControlWord("cs", styleId);
				charWriter.reset();
				charWriter.applyStyle(styleId, false);
				writeSpanProperties(charWriter);
				break;
			case 2:
				writeEscape('*');
				writeControlWord("ts", styleId);
				writeKeyword("tsrowd");
				break;
			case 3:
				writeControlWord("s", styleId);
				break;
			default:
				assert false;
				break;
		}
		// Negative ids mean no based-on, next or link style.
		int parentId = style.getBaseId();
		if (parentId >= 0)
			writeControlWord("sbasedon", parentId);
		if (styleType == 0)
		{
			int nextId = ((ParagraphStyle)style).getNextStyleId();
			int linkId = ((ParagraphStyle)style).getLinkStyleId();
			if (nextId >= 0)
				writeControlWord("snext", nextId);
			if (linkId >= 0)
				writeControlWord("slink", linkId);
		}
		writeControlWord("spriority", style.getPriority());
		if (style.isQuickStyle())
			writeKeyword("sunhideused");
		if (style.isLocked())
			writeKeyword("slocked");
		if (style.isHidden())
			writeKeyword("shidden");
		if (style.isLockedFlagSet())
			writeKeyword("ssemihidden");
		// The name ends the entry and is followed by ';'.
		writeText(style.getName());
		endStatement();
		closeGroup();
	}

	private void closeGroup() throws IOException
	{
		writer.write('}');
	}

	private void openGroup() throws IOException
	{
		writer.write('{');
	}

	private void endStatement() throws IOException
	{
		writer.write(';');
	}

	/**
	 * Writes {\fonttbl} with one entry per document font, numbered by index, so \f in runs and
	 * \deff use the same numbers; nothing is written when the document has no fonts.
	 */
	private void writeFontTable() throws IOException
	{
		int fontCount = _wordDocument.getFontCount();
		if (fontCount > 0)
		{
			openGroup();
			writeKeyword("fonttbl");
			for (int idx = 0; idx < fontCount; idx++)
			{
				reportProgress(idx, fontCount);
				ElementProperties properties = _wordDocument.getFontProperties(idx);
				openGroup();
				writeControlWord("f", idx);
				int property = properties.getIntProperty(1702, 0);
				// Values 1..5 pick a family keyword; anything else, including the fallback 0,
				// writes fnil.
				switch (property)
				{
					case 1:
						writeKeyword("froman");
						break;
					case 2:
						writeKeyword("fswiss");
						break;
					case 3:
						writeKeyword("fmodern");
						break;
					case 4:
						writeKeyword("fscript");
						break;
					case 5:
						writeKeyword("fdecor");
						break;
					default:
						writeKeyword("fnil");
						break;
				}
				property = properties.getIntProperty(1703, -1);
				if (property != -1)
					writeControlWord("fcharset", property);
				property = properties.getIntProperty(1707, -1);
				if (property != -1)
					writeControlWord("fprq", property);
				// Stored panose bytes go out as plain hex digits in a {\*\panose} group.
				PanoseProperty panoseProperty = (PanoseProperty)properties.getProperty(1704);
				if (panoseProperty != null)
				{
					byte[] panoseValue = panoseProperty.getValue();
					if (panoseValue != null)
					{
						openGroup();
						writeEscape('*');
						writeKeyword("panose");
						writeHexBytes(panoseValue);
						closeGroup();
					}
				}
				// A font without a name writes an empty name before ';'.
				String fontName = properties.getStringProperty(1700, "");
				writeText(fontName);
				String altFontName = properties.getStringProperty(1706, null);
				if (altFontName != null)
				{
					openGroup();
					writeEscape('*');
					writeKeyword("falt");
					writeText(altFontName);
					closeGroup();
				}
				endStatement();
				closeGroup();
			}
			closeGroup();
		}
	}

	/**
	 * Opens counters for a newly entered table level; popRowCounts removes them when the table
	 * ends, so the three stacks keep the same depth.
	 */
	private void pushRowCounts()
	{
		rowCounts.add(0);
		cellCounts.add(0);
		rowFlags.add(0);
	}

	private void popRowCounts()
	{
		int index = rowCounts.size() - 1;
		rowCounts.removeAt(index);
		cellCounts.removeAt(index);
		rowFlags.removeAt(index);
	}

	/**
	 * Writes every style in index order; this goes into the temporary body file because style
	 * formatting can add colors.
	 */
	private void writeStylesheet() throws IOException
	{
		Styles styles = _wordDocument.getStyles();
		if (styles.getStyleCount() > 0)
		{
			openGroup();
			writeKeyword("stylesheet");
			int styleCount = styles.getStyleCount();
			for (int styleId = 0; styleId < styleCount; styleId++)
			{
				reportProgress(styleId, styleCount);
				Style style = styles.getStyle(styleId);
				writeStyle(style, styleId);
			}
			closeGroup();
		}
	}

	/**
	 * Writes the collected colors in index order. The auto entry (-1) writes only ';', which RTF
	 * reads as the default color; 0xFF8000 writes \red255\green128\blue0;.
	 */
	private void writeColorTable() throws IOException
	{
		if (!colorList.isEmpty())
		{
			openGroup();
			writeKeyword("colortbl");
			for (int idx = 0, count = colorList.size(); idx < count; idx++)
			{
				reportProgress(idx, count);
				int encodedColor = colorList.get(idx);
				if (encodedColor != -1)
				{
					writeControlWord("red", (encodedColor >> 16) & 0xFF);
					writeControlWord("green", (encodedColor >> 8) & 0xFF);
					writeControlWord("blue", encodedColor & 0xFF);
				}
				endStatement();
			}
			closeGroup();
		}
	}

	/**
	 * Writes the list table and the list override table. Properties with 800 unset are list
	 * definitions, written with their own index as listid. Properties with 800 set are overrides
	 * pointing at the listid held in 800, numbered ls 1, 2, ... in index order, the same numbering
	 * assignListIds stored for the body. Nothing is written when there are no list properties.
	 */
	private void writeListTables() throws IOException
	{
		if (_wordDocument.getElementPropertiesCount() != 0)
		{
			openGroup();
			writeEscape('*');
			writeKeyword("listtable");
			int listCount = _wordDocument.getElementPropertiesCount();
			int entryIndex = 0;
			for (int listId = 0; listId < listCount; listId++)
			{
				ElementProperties listProperties = _wordDocument.getElementProperties(listId);
				if (listProperties.getIntProperty(800, -1) == -1)
				{
					reportProgress(entryIndex, listCount);
					entryIndex++;
					openGroup();
					writeKeyword("list");
					writeControlWord("listid", listId);
					// Type 0 writes a simple list with only level 0, 2 writes listhybrid and 1
					// writes listsimple0; every type other than 0 writes all levels.
					int listType = listProperties.getIntProperty(801, -1);
					if (listType == 0)
					{
						writeKeyword("listsimple1");
						writeListLevel(listProperties, 0, false);
					}
					else
					{
						if (listType == 2)
							writeKeyword("listhybrid");
						else if (listType == 1)
							writeKeyword("listsimple0");
						for (int level = 0; level < ListProperties.levelIds.length; level++)
							writeListLevel(listProperties, level, false);
					}
					closeGroup();
				}
			}
			closeGroup();
			openGroup();
			writeEscape('*');
			writeKeyword("listoverridetable");
			listCount = _wordDocument.getElementPropertiesCount();
			int overrideId = 1;
			for (int listId = 0; listId < listCount; listId++)
			{
				ElementProperties listProperties = _wordDocument.getElementProperties(listId);
				int mappedId = listProperties.getIntProperty(800, -1);
				if (mappedId != -1)
				{
					reportProgress(entryIndex, listCount);
					entryIndex++;
					openGroup();
					writeKeyword("listoverride");
					writeControlWord("listid", mappedId);
					writeControlWord("ls", overrideId++);
					// The override follows its own 801 value: one level with listoverridecount1,
					// or all levels with listoverridecount9.
					if (listProperties.getIntProperty(801, -1) == 0)
					{
						writeKeyword("listoverridecount1");
						writeListOverrideLevel(listProperties, 0);
					}
					else
					{
						writeKeyword("listoverridecount9");
						for (int level = 0; level < ListProperties.levelIds.length; level++)
							writeListOverrideLevel(listProperties, level);
					}
					closeGroup();
				}
			}
			closeGroup();
		}
	}

	/**
	 * Walks the properties in the same order as the override table in writeListTables, so each
	 * body \ls matches; e.g. overrides at indexes 1 and 3 get ls 1 and 2.
	 */
	private void assignListIds()
	{
		int idCount = 1;
		for (int i = 0, count = _wordDocument.getElementPropertiesCount(); i < count; i++)
		{
			ElementProperties listProperties = _wordDocument.getElementProperties(i);
			if (listProperties.getIntProperty(800, -1) != -1)
				listOverrideIds[i] = idCount++;
		}
	}

	/**
	 * Writes \trowd and the row and cell definitions for one row. startPosition..endPosition is
	 * the first cell and rowEndPosition is the row end. Each loop step resolves one cell and
	 * advances by the next cell's length, until a cell ends at or past the row end. Cell right
	 * edges accumulate, e.g. two cells with type-2 widths 2000 and 3000 give \cellx2000 and
	 * \cellx5000.
	 */
	private void writeTableRowDefs(ElementRangeSink document, int startPosition, int endPosition, int rowEndPosition, int nesting,
			boolean isLastRow) throws IOException
	{
		writeKeyword("trowd");
		// Table property 0, when set, is written as the table style number \ts.
		ElementProperties tableProperties = document.getTableProperties(startPosition, nesting, ElementPropertiesType.tableProperties);
		ElementProperties rowProperties = document.getTableProperties(startPosition, nesting, ElementPropertiesType.tableRowProperties);
		int rowIndex = rowCounts.get(rowCounts.size() - 1);
		writeControlWord("irow", rowIndex);
		int styleId = tableProperties.getIntProperty(0, -1);
		if (styleId != -1)
			writeControlWord("ts", styleId);
		writeControlWord("trgaph", 108);
		int defaultTableStyleId = _wordDocument.getStyles().getDefaultTableStyleId();
		// The row, and later each cell, is resolved in the order direct properties, table borders,
		// table style with the default table style, then document defaults.
		rowWriter.reset();
		rowWriter.setRow(rowIndex, isLastRow);
		rowWriter.applyRowProperties(rowProperties);
		rowWriter.applyBorderProperties(tableProperties);
		rowWriter.applyStyleProperties(tableProperties, true, defaultTableStyleId);
		rowWriter.applyDocumentDefaults();
		writeRowProperties(rowWriter);
		int offset = 0;
		for (int cellIndex = 0; ; cellIndex++)
		{
			ElementProperties cellProperties = document.getTableProperties(startPosition, nesting, ElementPropertiesType.cellProperties);
			cellWriter.reset();
			cellWriter.setRow(rowIndex, isLastRow);
			cellWriter.setColumn(cellIndex, endPosition == rowEndPosition);
			cellWriter.applyCellProperties(cellProperties);
			cellWriter.applyBorderProperties(tableProperties);
			cellWriter.applyStyleProperties(tableProperties, true, defaultTableStyleId);
			cellWriter.applyDocumentDefaults();
			offset += writeCellProperties(cellWriter);
			writeControlWord("cellx", offset);
			if (endPosition >= rowEndPosition)
				break;
			int nextEndPosition = endPosition + document.getTableElementLength(endPosition, nesting, ElementPropertiesType.cellProperties);
			startPosition = endPosition;
			endPosition = nextEndPosition;
		}
	}

	/**
	 * Writes a border's style keyword, width and optional color. The width is size * 20 / 8
	 * rounded down, e.g. size 4 gives \brdrw10 and size 6 gives \brdrw15.
	 */
	private void writeBorder(BorderProperty borderProperty) throws IOException
	{
		writeKeyword(borderNames[borderProperty.getBorderStyle()]);
		writeControlWord("brdrw", borderProperty.getSize() * 20 >> 3);
		ColorProperty borderColor = borderProperty.getColor();
		if (borderColor != null)
			writeControlWord("brdrcf", colorIndex(borderColor));
	}

	/**
	 * Walks the text once and stops at every section, paragraph, run and bookmark boundary. At
	 * each stop it writes whatever starts there, then the text up to the nearest next boundary.
	 * The three stacks hold, per open table level, the end of the current cell, the end of the
	 * current row and the end of the table (nestingLevelStack). Index 0 is a -1 sentinel for text
	 * outside tables, so the stack depth minus one is the current nesting.
	 */
	private void writeDocumentBody(ElementRangeSink document) throws IOException
	{
		int length = document.getLength();
		int sectionEnd = 0;
		int paragraphEnd = 0;
		int characterRunEnd = 0;
		// True when the next paragraph needs no \par before it, because \sect, the document start
		// or \cell already ended the previous paragraph.
		boolean inParagraph = true;
		NestedIterator pjtIterator = document.getBookmarksIterator();
		IntArrayList rowEndStack = new IntArrayList();
		IntArrayList cellEndStack = new IntArrayList();
		IntArrayList nestingLevelStack = new IntArrayList();
		rowEndStack.add(-1);
		cellEndStack.add(-1);
		nestingLevelStack.add(-1);
		for (int i = 0; i < length; )
		{
			reportProgress(i, length);
			// Every section after the first is preceded by \sect\sectd.
			if (i == sectionEnd)
			{
				sectionEnd += document.getElementLength(i, ElementPropertiesType.sectionProperties);
				inParagraph = true;
				if (i > 0)
				{
					writeKeyword("sect");
					writeKeyword("sectd");
				}
				ElementProperties sectionProperties = document.getProperties(i, ElementPropertiesType.sectionProperties);
				sectionWriter.reset();
				sectionWriter.applySectionProperties(sectionProperties);
				writeSectionProperties(sectionWriter);
			}
			if (i == paragraphEnd)
			{
				paragraphEnd += document.getElementLength(i, ElementPropertiesType.paragraphProperties);
				int nestingLevel;
				boolean cellEnd;
				boolean rowEnd;
				// close the cells, rows and tables that end here, innermost first
				for (; ; )
				{
					nestingLevel = nestingLevelStack.size() - 1;
					assert cellEndStack.get(nestingLevel) == -1 || cellEndStack.get(nestingLevel) >= i;
					assert rowEndStack.get(nestingLevel) == -1 || rowEndStack.get(nestingLevel) >= i;
					assert nestingLevelStack.get(nestingLevel) == -1 || nestingLevelStack.get(nestingLevel) >= i;
					cellEnd = cellEndStack.get(nestingLevel) == i;
					rowEnd = rowEndStack.get(nestingLevel) == i;
					// newRow is true when the table at this level ends here. The loop then pops
					// that level and checks the enclosing level, whose cell and row may or may not
					// end at the same position.
					boolean newRow = nestingLevelStack.get(nestingLevel) == i;
					if (cellEnd)
					{
						cellEndStack.removeAt(nestingLevel);
						writeCellEnd(nestingLevel);
						inParagraph = true;
					}
					if (rowEnd)
					{
						rowEndStack.removeAt(nestingLevel);
						writeRowGroup(document, i, nestingLevel, newRow);
					}
					if (!newRow)
						break;
					assert cellEnd && rowEnd;
					nestingLevelStack.removeAt(nestingLevel);
					popRowCounts();
				}
				// A row ended but its table continues, so push the next row's end and its first
				// cell's end and start that row.
				if (rowEnd)
				{
					assert cellEnd;
					int rowEndPosition = i + document.getTableElementLength(i, nestingLevel, ElementPropertiesType.tableRowProperties);
					int cellEndPosition = i + document.getTableElementLength(i, nestingLevel, ElementPropertiesType.cellProperties);
					rowEndStack.add(rowEndPosition);
					cellEndStack.add(cellEndPosition);
					writeNestedRow(document, i, cellEndPosition, rowEndPosition, nestingLevel, rowEndPosition == nestingLevelStack.get(nestingLevel));
					setCellEndFlag(cellEndPosition == rowEndPosition);
				}
				else if (cellEnd)
				{
					// Only a cell ended, so push the next cell's end and flag it if it is the
					// row's last cell.
					int cellEndPosition = i + document.getTableElementLength(i, nestingLevel, ElementPropertiesType.cellProperties);
					cellEndStack.add(cellEndPosition);
					setCellEndFlag(cellEndPosition == rowEndStack.get(nestingLevel));
				}
				if (inParagraph)
					inParagraph = false;
				else
					writeKeyword("par");
				assert nestingLevelStack.size() == rowEndStack.size();
				assert nestingLevelStack.size() == cellEndStack.size();
				nestingLevel = document.getTableLevel(i);
				int stackSize = nestingLevelStack.size();
				// open the tables that start here
				for (int stackLevel = stackSize; stackLevel <= nestingLevel; stackLevel++)
				{
					// Each newly entered level gets its first cell, row and table ends plus fresh
					// counters; a table whose first row is its only row is flagged as being on its
					// last row at once.
					int cellEndPosition = i + document.getTableElementLength(i, stackLevel, ElementPropertiesType.cellProperties);
					int rowEndPosition = i + document.getTableElementLength(i, stackLevel, ElementPropertiesType.tableRowProperties);
					int tableEndPosition = i + document.getTableElementLength(i, stackLevel, ElementPropertiesType.tableProperties);
					cellEndStack.add(cellEndPosition);
					rowEndStack.add(rowEndPosition);
					nestingLevelStack.add(tableEndPosition);
					pushRowCounts();
					writeNestedRow(document, i, cellEndPosition, rowEndPosition,
							stackLevel, rowEndPosition == tableEndPosition);
					setCellEndFlag(cellEndPosition == rowEndPosition);
				}
				// \pard resets paragraph formatting, so the table markers are repeated for every
				// paragraph: intbl inside any table, and itap when the depth is above 1.
				writeKeyword("pard");
				if (nestingLevel > 0)
				{
					writeKeyword("intbl");
					if (nestingLevel > 1)
						writeControlWord("itap", nestingLevel);
				}
				ElementProperties paragraphProperties = document.getProperties(i, ElementPropertiesType.paragraphProperties);
				// \pard returns to style 0, so a paragraph in the default style names it too.
				int pStyleId = paragraphProperties.getIntProperty(0, _wordDocument.getStyles().getDefaultParagraphStyleId());
				if (pStyleId != -1)
					writeControlWord("s", pStyleId);
				// Formatting is resolved from direct properties, then the paragraph style, the
				// table style when inside a table, and document defaults.
				paragraphWriter.reset();
				if (nestingLevel > 0)
					applyRowFlags(paragraphWriter);
				paragraphWriter.applyParagraphProperties(paragraphProperties);
				paragraphWriter.applyStyleProperties(paragraphProperties, true, _wordDocument.getStyles().getDefaultParagraphStyleId());
				if (nestingLevel > 0)
				{
					ElementProperties tableProperties = document.getTableProperties(i, nestingLevel, ElementPropertiesType.tableProperties);
					paragraphWriter.applyStyleProperties(tableProperties, true, _wordDocument.getStyles().getDefaultTableStyleId());
				}
				paragraphWriter.applyDocumentDefaults();
				// A list paragraph has its label written before the paragraph's own formatting;
				// the label's character formatting starts from the level's run properties.
				if (paragraphWriter._listId != -1)
				{
					assert paragraphWriter.listLevel != -1;
					charWriter.reset();
					if (nestingLevel > 0)
						applyRowFlags(charWriter);
					listLevelWriter.reset(paragraphWriter._listId, paragraphWriter.listLevel);
					charWriter.applyCharacterProperties(listLevelWriter.getLevelRunProperties());
					// the list label takes the formatting of the paragraph's last run
					ElementProperties spanProperties = document.getProperties(paragraphEnd - 1, ElementPropertiesType.spanProperties);
					charWriter.applyCharacterProperties(spanProperties);
					charWriter.applyStyleProperties(spanProperties, true, _wordDocument.getStyles().getDefaultSpanStyleId());
					charWriter.applyStyleProperties(paragraphProperties, true, _wordDocument.getStyles().getDefaultParagraphStyleId());
					if (nestingLevel > 0)
					{
						ElementProperties tableProperties = document.getTableProperties(i, nestingLevel, ElementPropertiesType.tableProperties);
						charWriter.applyStyleProperties(tableProperties, true, _wordDocument.getStyles().getDefaultTableStyleId());
					}
					charWriter.applyDocumentDefaults();
					writeListParagraph(paragraphWriter, charWriter, listLevelWriter);
				}
				writeParagraphProperties(paragraphWriter);
			}
			// \plain resets character formatting, so each run writes its full resolved formatting
			// again.
			if (i == characterRunEnd)
			{
				characterRunEnd += document.getElementLength(i, ElementPropertiesType.spanProperties);
				writeKeyword("plain");
				ElementProperties spanProperties = document.getProperties(i, ElementPropertiesType.spanProperties);
				int charStyleId = spanProperties.getIntProperty(0, -1);
				if (charStyleId != -1)
					writeControlWord("cs", charStyleId);
				charWriter.reset();
				// The stack depth is the table level of this position, since any tables starting
				// here were already pushed above.
				int nestingLevel = nestingLevelStack.size() - 1;
				if (nestingLevel > 0)
					applyRowFlags(charWriter);
				charWriter.applyCharacterProperties(spanProperties);
				charWriter.applyStyleProperties(spanProperties, true, _wordDocument.getStyles().getDefaultSpanStyleId());
				charWriter.applyStyleProperties(document.getProperties(i, ElementPropertiesType.paragraphProperties), true, _wordDocument.getStyles().getDefaultParagraphStyleId());
				if (nestingLevel > 0)
				{
					ElementProperties tableProperties = document.getTableProperties(i, nestingLevel, ElementPropertiesType.tableProperties);
					charWriter.applyStyleProperties(tableProperties, true, _wordDocument.getStyles().getDefaultTableStyleId());
				}
				charWriter.applyDocumentDefaults();
				writeSpanProperties(charWriter);
			}
			// remaining() is the position of the iterator's next group of bookmark entries. An
			// entry flagged isLast writes bkmkstart and one flagged isFirst writes bkmkend, with
			// start first when an entry has both flags; entries with neither flag or without a
			// name (400) are skipped.
			if (pjtIterator.hasNext() && i == pjtIterator.remaining())
				for (MarkedIterator markedIterator = (MarkedIterator)pjtIterator.next(); markedIterator.hasNext(); )
				{
					boolean lastBookmarkEntry = markedIterator.isLast();
					boolean firstBookmarkEntry = markedIterator.isFirst();
					ElementProperties properties = (ElementProperties)markedIterator.next();
					if (lastBookmarkEntry || firstBookmarkEntry)
					{
						String bookmarkName = properties.getStringProperty(400, null);
						if (bookmarkName != null)
						{
							if (lastBookmarkEntry)
							{
								openGroup();
								writeEscape('*');
								writeKeyword("bkmkstart");
								writeText(bookmarkName);
								closeGroup();
							}
							if (firstBookmarkEntry)
							{
								openGroup();
								writeEscape('*');
								writeKeyword("bkmkend");
								writeText(bookmarkName);
								closeGroup();
							}
						}
					}
				}
			// Text runs only to the nearest next boundary, so every boundary is met at the top of
			// a later step.
			int end = Math.min(sectionEnd, Math.min(paragraphEnd, characterRunEnd));
			if (pjtIterator.hasNext())
				end = Math.min(end, pjtIterator.remaining());
			writeText(document.getText(i, end - i));
			i = end;
		}
		// Ends the last paragraph; by now every table has been closed, leaving only the sentinel.
		writeKeyword("par");
		assert nestingLevelStack.size() == 1;
		assert nestingLevelStack.get(0) == -1;
	}

	/**
	 * Sets the last-cell bit for the innermost table. The bit is not cleared here; writeNestedRow
	 * clears it when the next row starts.
	 */
	private void setCellEndFlag(boolean value)
	{
		if (value)
		{
			int index = rowFlags.size() - 1;
			rowFlags.set(index, rowFlags.get(index) | 2);
		}
	}

	/**
	 * Returns the color table index for a color: auto colors map to the reserved entry 0, and
	 * others map to their RGB value, which is appended on first use.
	 */
	private int colorIndex(ColorProperty color)
	{
		int colorIndex;
		if (color.isAutoColor())
			colorIndex = getColorIndex(-1);
		else
			colorIndex = getColorIndex(color.getRgbValue());
		return colorIndex;
	}

	/**
	 * Writes a control word without a parameter, followed by its delimiting space, e.g. "par"
	 * gives \par.
	 */
	private void writeKeyword(String keyword) throws IOException
	{
		writer.write('\\');
		writer.write(keyword);
		writer.write(' ');
	}

	/**
	 * Writes one {\lfolevel} group. It holds a start-at override when the level stores 901, and
	 * otherwise a format override through writeListLevel with override set, which writes only the
	 * values stored on the level.
	 */
	private void writeListOverrideLevel(ElementProperties listProperties, final int level) throws IOException
	{
		openGroup();
		writeKeyword("lfolevel");
		LvlDefinitionProperty lvlDefinition = (LvlDefinitionProperty)listProperties.getProperty(ListProperties.levelIds[level]);
		if (lvlDefinition != null)
		{
			ElementProperties levelProperties = lvlDefinition.getLevelProperties();
			int value = levelProperties.getIntProperty(901, -1);
			if (value != -1)
			{
				writeKeyword("listoverridestartat");
				writeControlWord("levelstartat", value);
			}
			else
			{
				writeKeyword("listoverrideformat");
				writeListLevel(listProperties, level, true);
			}
		}
		closeGroup();
	}

	/**
	 * Writes the decimal form of value, with a leading '-' when negative, reusing numberBuffer; 11
	 * characters fit any int, e.g. -2147483648.
	 */
	private void writeInt(int value) throws IOException
	{
		numberBuffer.setLength(0);
		numberBuffer.append(value);
		for (int idx = 0, end = numberBuffer.length(); idx < end; idx++)
			writer.write(numberBuffer.charAt(idx));
	}

	/**
	 * Writes \cell at the top level and \nestcell below it, then counts the cell for the innermost
	 * table.
	 */
	private void writeCellEnd(int nestingLevel) throws IOException
	{
		if (nestingLevel == 1)
			writeKeyword("cell");
		else
			writeKeyword("nestcell");
		int index = cellCounts.size() - 1;
		cellCounts.set(index, cellCounts.get(index) + 1);
	}

	/**
	 * Returns the table index of an encoded color and appends it on first use. E.g. after the
	 * reserved auto entry, the first call for 0xFF0000 finds 0 in the map, appends the color as
	 * entry 1, stores 2 and returns 1; later calls return 1 directly.
	 */
	private int getColorIndex(int encodedColor)
	{
		assert encodedColor == -1 || (encodedColor & 0x00FFFFFF) == encodedColor;
		// the map holds index + 1, so 0 means the color is not in the table yet
		int index = colorIndexMap.get(encodedColor);
		if (index == 0)
		{
			colorList.add(encodedColor);
			index = colorList.size();
			colorIndexMap.put(encodedColor, index);
		}
		return index - 1;
	}

	/**
	 * Writes a byte as two lowercase hex digits, high nibble first; the masks handle negative
	 * bytes, e.g. (byte)0xC8 gives "c8".
	 */
	private void writeHexByte(byte value) throws IOException
	{
		writer.write(hexDigits[(value >> 4) & 15]);
		writer.write(hexDigits[value & 15]);
	}

	private void writeHexEscape(byte value) throws IOException
	{
		writeEscape('\'');
		writeHexByte(value);
	}

	private void writeHexBytes(byte[] value) throws IOException
	{
		for (int i = 0; i < value.length; i++)
			writeHexByte(value[i]);
	}

	@Override
	public void setTargetFile(File file)
	{
	}

	/**
	 * All per-export state is created inside the try and released in finally, together with the
	 * temporary file. setProgress(1000) is reached only when no exception was thrown.
	 */
	@Override
	protected void exportDocument() throws OOXMLCanceledException, IOException
	{
		File tmpFile = tempFiles.createTempFile("rtf_body.tmp");
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		FileInputStream fileInputStream = null;
		try
		{
			numberBuffer = new StringBuilder(11);
			levelTextBuffer = new StringBuilder(11);
			colorIndexMap = new SparseIntArray(64);
			colorList = new IntArrayList(64);
			rowWriter = new RowFormatApplier(_wordDocument);
			cellWriter = new CellFormatApplier(_wordDocument);
			paragraphWriter = new ParagraphFormatApplier(_wordDocument);
			charWriter = new SpanPropertiesState(_wordDocument);
			sectionWriter = new SectionFormatApplier(_wordDocument);
			listLevelWriter = new ListLevelProperties(_wordDocument);
			listCounterWriter = new ListLevelProperties(_wordDocument);
			rowCounts = new IntArrayList();
			cellCounts = new IntArrayList();
			rowFlags = new IntArrayList();
			listOverrideIds = new int[_wordDocument.getElementPropertiesCount()];
			listCounters = new int[listOverrideIds.length][ListProperties.levelIds.length];
			// Must follow the allocation of listOverrideIds; writeListTables and the body read the
			// ids it assigns.
			assignListIds();
			// the body goes to a temporary file first, since the font and color tables are only known afterwards
			fileOutputStream = new FileOutputStream(tmpFile);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024 * 100);
			writer = new OutputStreamWriter(bufferedOutputStream, "US-ASCII");
			// Reserves color index 0 for the auto color before anything else asks for a color.
			getColorIndex(-1);
			// Progress stages rise toward the final setProgress(1000).
			startProgressStage(50);
			writeStylesheet();
			startProgressStage(100);
			writeListTables();
			startProgressStage(800);
			writeDocumentBody(_wordDocument.getTextDocument());
			// Closing the writer flushes and closes the temporary file's streams before the file
			// is read back.
			writer.close();
			fileOutputStream = new FileOutputStream(outputFile);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024 * 100);
			writer = new OutputStreamWriter(bufferedOutputStream, "US-ASCII");
			openGroup();
			writeKeyword("rtf1");
			writeKeyword("ansi");
			// the default font, which the runs and styles that name none take
			int defaultFont = _wordDocument.getStyles().getDefaultSpanProperties().getIntProperty(SpanProperties.FONT, -1);
			if (defaultFont != -1)
				writeControlWord("deff", defaultFont);
			startProgressStage(850);
			writeFontTable();
			startProgressStage(900);
			writeColorTable();
			// The header is still in the writer's buffers; flushing it first keeps it ahead of the
			// body bytes, which are copied straight into fileOutputStream underneath the writer.
			writer.flush();
			final byte[] buf = new byte[1024 * 100];
			fileInputStream = new FileInputStream(tmpFile);
			startProgressStage(999);
			final long documentSize = tmpFile.length();
			long totalBytesRead = 0;
			for (; ; )
			{
				int read = fileInputStream.read(buf);
				if (read == -1)
					break;
				fileOutputStream.write(buf, 0, read);
				totalBytesRead += read;
				reportProgress(totalBytesRead, documentSize);
			}
			// The closing brace goes through the writer after the copy, so it lands last in the
			// file.
			closeGroup();
		}
		finally
		{
			// Closing the writer also closes the streams it wraps.
			if (writer != null)
				writer.close();
			if (bufferedOutputStream != null)
				bufferedOutputStream.close();
			if (fileOutputStream != null)
				fileOutputStream.close();
			if (fileInputStream != null)
				fileInputStream.close();

			// The temporary body is deleted and the fields are cleared whether or not the export
			// succeeded.
			tmpFile.delete();
			listCounters = null;
			listOverrideIds = null;
			rowFlags = null;
			cellCounts = null;
			rowCounts = null;
			listCounterWriter = null;
			listLevelWriter = null;
			sectionWriter = null;
			charWriter = null;
			paragraphWriter = null;
			cellWriter = null;
			rowWriter = null;
			colorList = null;
			colorIndexMap = null;
			numberBuffer = null;
			levelTextBuffer = null;
			writer = null;
		}
		setProgress(1000);
	}

	@Override
	public boolean isCompatible(Converter result)
	{
		return false;
	}

	@Override
	public Converter createConverter()
	{
		return null;
	}
}

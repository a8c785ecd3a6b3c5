/*
 * Writes the word document model as RTF in two passes. doExport first sends the style sheet, list
 * table and body to a temporary file while registering every color they reference, then writes the
 * real file's opening group, font table and color table and appends the temporary bytes, so the
 * color table can hold colors met anywhere later. writeBody steps through the text from one
 * section, paragraph, span or bookmark boundary to the next. It keeps per-depth stacks of open
 * table, row and cell ends, plus per-table row and column counters that the property appliers
 * read. Writers and scratch state exist only while doExport runs.
 */
package com.fenlerel.office.word.convert.rtf;

import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.convert.ProgressExporter;
import com.fenlerel.office.word.convert.rtf.formatting.ListLevelReader;
import com.fenlerel.office.word.convert.rtf.formatting.ParagraphApplier;
import com.fenlerel.office.word.convert.rtf.formatting.RowApplier;
import com.fenlerel.office.word.convert.rtf.formatting.SectionApplier;
import com.fenlerel.office.word.convert.rtf.formatting.SpanApplier;
import com.fenlerel.office.word.convert.rtf.formatting.StyleApplier;
import com.fenlerel.office.word.convert.rtf.formatting.TableCellApplier;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.ExtendedIterator;
import com.fenlerel.office.word.documentModel.implementation.IndexedIterator;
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

public class RtfExporter extends ProgressExporter
{
    /**
     * Scratch for writeInt, so each number is formatted without creating a new String; its initial
     * capacity of 11 covers the longest int, -2147483648.
     */
    private StringBuilder intBuffer;
    /**
     * Scratch for the rewritten level text in writeListLevel, cleared at each use.
     */
    private StringBuilder levelTextBuffer;
    /**
     * Current output: the temporary body file during the first pass, then the final file. It is
     * created and dropped inside doExport, so the write helpers work only while an export runs.
     */
    private OutputStreamWriter writer;

    /**
     * Colors in registration order, which is also the order of the exported color table; -1 marks
     * the autocolor entry, which writeColorTable leaves empty.
     */
    private IntArrayList colorList;
    /**
     * Maps a packed RGB value, or -1, to its 1-based position in colorList, so the 0 that
     * SparseIntArray.get returns for an absent key means not yet registered.
     */
    private SparseIntArray colorIndexMap;

    /**
     * Reusable appliers that collect resolved formatting; each caller resets one before filling
     * it, and charProps and paragraphProps are shared by the body, style sheet and list table
     * writers.
     */
    private RowApplier rowProps;
    private TableCellApplier cellProps;

    private ParagraphApplier paragraphProps;
    private SpanApplier charProps;
    private SectionApplier sectionProps;

    /**
     * listNumberFormat stays positioned on the paragraph's own level while listLevelCounter is
     * repositioned for ancestor levels, so writeListText can read both without losing its place.
     */
    private ListLevelReader listNumberFormat;
    private ListLevelReader listLevelCounter;

    // Per table nesting level: current row number, current cell number and row flags
    // (bit 1: the row is the last one of its table, bit 2: the cell is the last one of its row).
    private IntArrayList rowNumbers;
    /**
     * These three lists grow and shrink together, one entry per open table with the innermost
     * last; pushRowState and popRowState keep them the same length.
     */
    private IntArrayList cellCounts;
    private IntArrayList rowFlags;

    /**
     * Per list index, the ls number assigned by computeListIds; lists whose property 800 is -1
     * keep 0.
     */
    private int[] listIds;
    /**
     * Per list and level, the running number: 0 when the level has not been numbered yet, positive
     * for the current number, negative for a number suspended after a shallower level was
     * numbered.
     */
    private int[][] listCounters;


    /**
     * Lower-case nibble digits for writeHexByte; the index stays within 0..15 because the nibble
     * is masked.
     */
    private static final char[] hexDigits =
    {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Indexed directly by BorderProperty.getBorderStyle(); a style value outside 0..26 would throw
     * ArrayIndexOutOfBoundsException in writeBorder.
     */
    private static final String[] borderStyleNames =
    {
        /*     0 */ "brdrnil",
        /*     1 */ "brdrnone",
        /*     2 */ "brdrs",
        /*     3 */ "brdrth",
        /*     4 */ "brdrdb",
        /*     5 */ "brdrdot",
        /*     6 */ "brdrdash",
        /*     7 */ "brdrdashd",
        /*     8 */ "brdrdashdd",
        /*     9 */ "brdrtriple",
        /*    10 */ "brdrthtnsg",
        /*    11 */ "brdrtnthsg",
        /*    12 */ "brdrtnthtnsg",
        /*    13 */ "brdrthtnmg",
        /*    14 */ "brdrtnthmg",
        /*    15 */ "brdrtnthtnmg",
        /*    16 */ "brdrthtnlg",
        /*    17 */ "brdrtnthlg",
        /*    18 */ "brdrtnthtnlg",
        /*    19 */ "brdrwavy",
        /*    20 */ "brdrwavydb",
        /*    21 */ "brdrdashsm",
        /*    22 */ "brdrdashdotstr",
        /*    23 */ "brdremboss",
        /*    24 */ "brdrengrave",
        /*    25 */ "brdroutset",
        /*    26 */ "brdrinset",
    };

    /**
     * Cell shading keywords indexed by the shading pattern; entries 0 and 1 both give zero
     * shading, and the row, paragraph and character tables below follow the same index order with
     * their own prefixes.
     */
    private static final String[] cellShadingNames =
    {
        /*   0 */ "clshdng0",
        /*   1 */ "clshdng0",
        /*   2 */ "clshdng10000",
        /*   3 */ "clbgdkhor",
        /*   4 */ "clbgdkvert",
        /*   5 */ "clbgdkfdiag",
        /*   6 */ "clbgdkbdiag",
        /*   7 */ "clbgdkcross",
        /*   8 */ "clbgdkdcross",
        /*   9 */ "clbghoriz",
        /*  10 */ "clbgvert",
        /*  11 */ "clbgfdiag",
        /*  12 */ "clbgbdiag",
        /*  13 */ "clbgcross",
        /*  14 */ "clbgdcross",
        /*  15 */ "clshdng500",
        /*  16 */ "clshdng1000",
        /*  17 */ "clshdng1250",
        /*  18 */ "clshdng1500",
        /*  19 */ "clshdng2000",
        /*  20 */ "clshdng2500",
        /*  21 */ "clshdng3000",
        /*  22 */ "clshdng3500",
        /*  23 */ "clshdng3750",
        /*  24 */ "clshdng4000",
        /*  25 */ "clshdng4500",
        /*  26 */ "clshdng5000",
        /*  27 */ "clshdng5500",
        /*  28 */ "clshdng6000",
        /*  29 */ "clshdng6250",
        /*  30 */ "clshdng6500",
        /*  31 */ "clshdng7000",
        /*  32 */ "clshdng7500",
        /*  33 */ "clshdng8000",
        /*  34 */ "clshdng8500",
        /*  35 */ "clshdng8750",
        /*  36 */ "clshdng9000",
        /*  37 */ "clshdng9500",
        /*  38 */ "clshdng250",
        /*  39 */ "clshdng750",
        /*  40 */ "clshdng1750",
        /*  41 */ "clshdng2250",
        /*  42 */ "clshdng2750",
        /*  43 */ "clshdng3250",
        /*  44 */ "clshdng4250",
        /*  45 */ "clshdng4750",
        /*  46 */ "clshdng5250",
        /*  47 */ "clshdng5750",
        /*  48 */ "clshdng6750",
        /*  49 */ "clshdng7250",
        /*  50 */ "clshdng7750",
        /*  51 */ "clshdng8250",
        /*  52 */ "clshdng9250",
        /*  53 */ "clshdng9750",
    };

    /**
     * Row counterpart of cellShadingNames, indexed by RowApplier.shadingPattern.
     */
    private static final String[] rowShadingNames =
    {
        /*   0 */ "trshdng0",
        /*   1 */ "trshdng0",
        /*   2 */ "trshdng10000",
        /*   3 */ "trbgdkhor",
        /*   4 */ "trbgdkvert",
        /*   5 */ "trbgdkfdiag",
        /*   6 */ "trbgdkbdiag",
        /*   7 */ "trbgdkcross",
        /*   8 */ "trbgdkdcross",
        /*   9 */ "trbghoriz",
        /*  10 */ "trbgvert",
        /*  11 */ "trbgfdiag",
        /*  12 */ "trbgbdiag",
        /*  13 */ "trbgcross",
        /*  14 */ "trbgdcross",
        /*  15 */ "trshdng500",
        /*  16 */ "trshdng1000",
        /*  17 */ "trshdng1250",
        /*  18 */ "trshdng1500",
        /*  19 */ "trshdng2000",
        /*  20 */ "trshdng2500",
        /*  21 */ "trshdng3000",
        /*  22 */ "trshdng3500",
        /*  23 */ "trshdng3750",
        /*  24 */ "trshdng4000",
        /*  25 */ "trshdng4500",
        /*  26 */ "trshdng5000",
        /*  27 */ "trshdng5500",
        /*  28 */ "trshdng6000",
        /*  29 */ "trshdng6250",
        /*  30 */ "trshdng6500",
        /*  31 */ "trshdng7000",
        /*  32 */ "trshdng7500",
        /*  33 */ "trshdng8000",
        /*  34 */ "trshdng8500",
        /*  35 */ "trshdng8750",
        /*  36 */ "trshdng9000",
        /*  37 */ "trshdng9500",
        /*  38 */ "trshdng250",
        /*  39 */ "trshdng750",
        /*  40 */ "trshdng1750",
        /*  41 */ "trshdng2250",
        /*  42 */ "trshdng2750",
        /*  43 */ "trshdng3250",
        /*  44 */ "trshdng4250",
        /*  45 */ "trshdng4750",
        /*  46 */ "trshdng5250",
        /*  47 */ "trshdng5750",
        /*  48 */ "trshdng6750",
        /*  49 */ "trshdng7250",
        /*  50 */ "trshdng7750",
        /*  51 */ "trshdng8250",
        /*  52 */ "trshdng9250",
        /*  53 */ "trshdng9750",
    };

    /**
     * Paragraph counterpart, indexed by the value of ParagraphApplier.shadingIndex.
     */
    private static final String[] paragraphShadingNames =
    {
        /*   0 */ "shading0",
        /*   1 */ "shading0",
        /*   2 */ "shading10000",
        /*   3 */ "bgdkhoriz",
        /*   4 */ "bgdkvert",
        /*   5 */ "bgdkfdiag",
        /*   6 */ "bgdkbdiag",
        /*   7 */ "bgdkcross",
        /*   8 */ "bgdkdcross",
        /*   9 */ "bghoriz",
        /*  10 */ "bgvert",
        /*  11 */ "bgfdiag",
        /*  12 */ "bgbdiag",
        /*  13 */ "bgcross",
        /*  14 */ "bgdcross",
        /*  15 */ "shading500",
        /*  16 */ "shading1000",
        /*  17 */ "shading1250",
        /*  18 */ "shading1500",
        /*  19 */ "shading2000",
        /*  20 */ "shading2500",
        /*  21 */ "shading3000",
        /*  22 */ "shading3500",
        /*  23 */ "shading3750",
        /*  24 */ "shading4000",
        /*  25 */ "shading4500",
        /*  26 */ "shading5000",
        /*  27 */ "shading5500",
        /*  28 */ "shading6000",
        /*  29 */ "shading6250",
        /*  30 */ "shading6500",
        /*  31 */ "shading7000",
        /*  32 */ "shading7500",
        /*  33 */ "shading8000",
        /*  34 */ "shading8500",
        /*  35 */ "shading8750",
        /*  36 */ "shading9000",
        /*  37 */ "shading9500",
        /*  38 */ "shading250",
        /*  39 */ "shading750",
        /*  40 */ "shading1750",
        /*  41 */ "shading2250",
        /*  42 */ "shading2750",
        /*  43 */ "shading3250",
        /*  44 */ "shading4250",
        /*  45 */ "shading4750",
        /*  46 */ "shading5250",
        /*  47 */ "shading5750",
        /*  48 */ "shading6750",
        /*  49 */ "shading7250",
        /*  50 */ "shading7750",
        /*  51 */ "shading8250",
        /*  52 */ "shading9250",
        /*  53 */ "shading9750",
    };

    /**
     * Character counterpart, indexed by the value of SpanApplier.shadingIndex.
     */
    private static final String[] charShadingNames =
    {
        /*   0 */ "chshdng0",
        /*   1 */ "chshdng0",
        /*   2 */ "chshdng10000",
        /*   3 */ "chbgdkhoriz",
        /*   4 */ "chbgdkvert",
        /*   5 */ "chbgdkfdiag",
        /*   6 */ "chbgdkbdiag",
        /*   7 */ "chbgdkcross",
        /*   8 */ "chbgdkdcross",
        /*   9 */ "chbghoriz",
        /*  10 */ "chbgvert",
        /*  11 */ "chbgfdiag",
        /*  12 */ "chbgbdiag",
        /*  13 */ "chbgcross",
        /*  14 */ "chbgdcross",
        /*  15 */ "chshdng500",
        /*  16 */ "chshdng1000",
        /*  17 */ "chshdng1250",
        /*  18 */ "chshdng1500",
        /*  19 */ "chshdng2000",
        /*  20 */ "chshdng2500",
        /*  21 */ "chshdng3000",
        /*  22 */ "chshdng3500",
        /*  23 */ "chshdng3750",
        /*  24 */ "chshdng4000",
        /*  25 */ "chshdng4500",
        /*  26 */ "chshdng5000",
        /*  27 */ "chshdng5500",
        /*  28 */ "chshdng6000",
        /*  29 */ "chshdng6250",
        /*  30 */ "chshdng6500",
        /*  31 */ "chshdng7000",
        /*  32 */ "chshdng7500",
        /*  33 */ "chshdng8000",
        /*  34 */ "chshdng8500",
        /*  35 */ "chshdng8750",
        /*  36 */ "chshdng9000",
        /*  37 */ "chshdng9500",
        /*  38 */ "chshdng250",
        /*  39 */ "chshdng750",
        /*  40 */ "chshdng1750",
        /*  41 */ "chshdng2250",
        /*  42 */ "chshdng2750",
        /*  43 */ "chshdng3250",
        /*  44 */ "chshdng4250",
        /*  45 */ "chshdng4750",
        /*  46 */ "chshdng5250",
        /*  47 */ "chshdng5750",
        /*  48 */ "chshdng6750",
        /*  49 */ "chshdng7250",
        /*  50 */ "chshdng7750",
        /*  51 */ "chshdng8250",
        /*  52 */ "chshdng9250",
        /*  53 */ "chshdng9750",
    };

    /**
     * Indexed by the paragraph alignment value 0..4.
     */
    private static final String[] paragraphAlignNames =
    {
        /* 0 */ "ql",
        /* 1 */ "qc",
        /* 2 */ "qr",
        /* 3 */ "qj",
        /* 4 */ "qd",
    };

    /**
     * Indexed by the underline value 0..17; entry 0 turns underlining off explicitly.
     */
    private static final String[] underlineNames =
    {
        /*  0 */ "ulnone",
        /*  1 */ "ul",
        /*  2 */ "uldb",
        /*  3 */ "ulth",
        /*  4 */ "uld",
        /*  5 */ "uldash",
        /*  6 */ "uldashd",
        /*  7 */ "uldashdd",
        /*  8 */ "ulldash",
        /*  9 */ "ulwave",
        /* 10 */ "ululdbwave",
        /* 11 */ "ulhwave",
        /* 12 */ "ulthdashdd",
        /* 13 */ "ulthdashd",
        /* 14 */ "ulthdash",
        /* 15 */ "ulthldash",
        /* 16 */ "ulthd",
        /* 17 */ "ulw",
    };

    /**
     * Indexed by the section break type value 0..4.
     */
    private String[] sectionBreakNames =
        {
            "sbkpage", "sbkcol", "sbknone", "sbkeven", "sbkodd",
        };


    @Override
    public boolean startExport(Converter out)
    {
        return false;
    }


    @Override
    public void setFile(File file)
    {
    }


    @Override
    public Converter getOutputSink()
    {
        return null;
    }


    @Override
    protected void doExport()
    {
        try
        {
            // The body goes to this temporary file first, because the font and color tables that
            // precede it in the output are written only after every color has been registered.
            File bodyTmpFile = tempFiles.createTempFile("rtf_body.tmp");

            BufferedOutputStream bodyOut = null;
            FileOutputStream fileOut = null;
            FileInputStream bodyIn = null;

            try
            {
                // Scratch state and appliers are created per export and nulled again in the
                // finally block, so every helper below depends on being reached from here.
                intBuffer = new StringBuilder(11);
                levelTextBuffer = new StringBuilder(11);
                colorIndexMap = new SparseIntArray(64);
                colorList = new IntArrayList(64);

                rowProps = new RowApplier(_wordDocument);
                cellProps = new TableCellApplier(_wordDocument);
                paragraphProps = new ParagraphApplier(_wordDocument);
                charProps = new SpanApplier(_wordDocument);
                sectionProps = new SectionApplier(_wordDocument);

                listNumberFormat = new ListLevelReader(_wordDocument);
                listLevelCounter = new ListLevelReader(_wordDocument);

                rowNumbers = new IntArrayList();
                cellCounts = new IntArrayList();
                rowFlags = new IntArrayList();

                // One slot per list; each counter row is sized by the level id table, so a
                // paragraph's listLevel can index it directly.
                listIds = new int[_wordDocument.getListCount()];
                listCounters = new int[listIds.length][ListProperties.levelIds.length];
                // Must run after listIds is allocated and before writeBody, which reads listIds
                // through writeListText.
                computeListIds();

                fileOut = new FileOutputStream(bodyTmpFile);
                // A 100 KiB buffer over the temporary file.
                bodyOut = new BufferedOutputStream(fileOut, 102400);
                writer = new OutputStreamWriter(bodyOut, "US-ASCII");

                // Reserve the first color for autocolor.
                registerColor(-1);

                advanceProgress(50);
                // The style sheet and list table go into the temporary file ahead of the body, so
                // in the final file they follow the font and color tables written below.
                writeStyleSheet();

                advanceProgress(100);
                writeListTable();

                advanceProgress(800);
                // writeBody registers colors as it meets them, which is why the color table can
                // only be written afterwards.
                writeBody(_wordDocument.getTextDocument());

                // Closing the writer flushes and closes the temporary file's streams; the same
                // three variables are then reused for the final output.
                writer.close();
                fileOut = new FileOutputStream(outputFile);
                bodyOut = new BufferedOutputStream(fileOut, 102400);
                writer = new OutputStreamWriter(bodyOut, "US-ASCII");

                // Opens the document group; its closing brace is written only after the temporary
                // body has been copied.
                openGroup();
                writeKeyword("rtf1");
                writeKeyword("ansi");

                advanceProgress(850);
                // Font and color tables are written now that every color index used by the style
                // sheet, lists and body is known.
                writeFontTable();
                advanceProgress(900);
                writeColorTable();

                // Pushes the buffered header bytes through bodyOut into fileOut, since the copy
                // below writes to fileOut directly and would otherwise land ahead of them.
                writer.flush();
                byte[] buffer = new byte[102400];
                bodyIn = new FileInputStream(bodyTmpFile);
                advanceProgress(999);

                // The file length is the total for the copy's progress reports.
                long total = bodyTmpFile.length();
                long totalRead = 0;

                while (true)
                {
                    // read returns -1 at end of file, which ends the copy.
                    int count = bodyIn.read(buffer);

                    if (count == -1)
                        break;

                    // Written straight to fileOut, bypassing the writer and its buffer.
                    fileOut.write(buffer, 0, count);
                    totalRead += count;

                    updateProgress(totalRead, total);
                }

                // This brace is buffered in the writer and reaches the file when the writer is
                // closed in the finally block, after the copied body.
                closeGroup();
            }
            finally
            {
                // Each stream that was created is closed whether or not the export succeeded;
                // closing the writer also closes the streams beneath it.
                if (writer != null)
                    writer.close();
                if (bodyOut != null)
                    bodyOut.close();
                if (fileOut != null)
                    fileOut.close();
                if (bodyIn != null)
                    bodyIn.close();

                // The temporary body is deleted on success and on failure alike.
                bodyTmpFile.delete();

                // Dropping the scratch state frees it once the export ends; a helper called
                // outside doExport would find these fields null.
                listCounters = null;
                listIds = null;
                rowFlags = null;
                cellCounts = null;
                rowNumbers = null;
                listLevelCounter = null;
                listNumberFormat = null;
                sectionProps = null;
                charProps = null;
                paragraphProps = null;
                cellProps = null;
                rowProps = null;
                colorList = null;
                colorIndexMap = null;
                intBuffer = null;
                levelTextBuffer = null;
                writer = null;
            }

            // Reached only when no exception escaped the try block above.
            reportProgress(1000);
        }
        catch (Throwable ex)
        {
            // Rethrows any failure unchanged; sneakyThrow lets checked IOExceptions pass although
            // doExport declares none.
            throw sneakyThrow(ex);
        }
    }


    /**
     * Each group opened here needs a matching closeGroup; these braces are written raw, unlike
     * braces in text, which writeChar escapes.
     */
    private void openGroup()
    {
        try { writer.write('{'); } catch (Throwable ex) { throw sneakyThrow(ex); }
    }

    private void closeGroup()
    {
        try { writer.write('}'); } catch (Throwable ex) { throw sneakyThrow(ex); }
    }


    /**
     * Writes a backslash, the name, the number and a space delimiter: (fs, 24) gives \fs24 and
     * (trrh, -300) gives \trrh-300, each followed by a space.
     */
    private void writeControlWord(String name, int value)
    {
        try
        {
            char delimiter = '\\';
            writer.write(delimiter);
            writer.write(name);
            writeInt(value);
            writer.write(' ');
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Formats the value through intBuffer and writes it one char at a time, including the minus
     * sign of a negative value.
     */
    private void writeInt(int value)
        throws IOException
    {
        int length, i;

        intBuffer.setLength(0);
        intBuffer.append(value);

        for (i = 0, length = intBuffer.length(); i < length; ++i)
            writer.write(intBuffer.charAt(i));
    }

    /**
     * The trailing space ends the keyword; a reader consumes it as a delimiter, so it adds nothing
     * to the text.
     */
    private void writeKeyword(String name)
    {
        try
        {
            writer.write('\\');
            writer.write(name);
            writer.write(' ');
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Writes a control symbol, a backslash and one character with no delimiter; here it forms the
     * \* destination marker, the \' hex prefix and \-.
     */
    private void writeEscapedChar(char ch)
    {
        try
        {
            writer.write('\\');
            writer.write(ch);
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    private void writeChar(char ch)
    {
        try
        {
            // True only for 0..127; backslash and braces are escaped, and a line feed is dropped
            // without output.
            if ((ch & 0x7F) == ch)
            {
                switch (ch)
                {
                    case '\\':
                        writer.write('\\');
                        writer.write('\\');
                        break;
                    case '{':
                        writer.write('\\');
                        writer.write('{');
                        break;
                    case '}':
                        writer.write('\\');
                        writer.write('}');
                        break;
                    case '\n':
                        break;
                    default:
                        writer.write(ch);
                        break;
                }
            }
            else if (ch >= '\uF020' && ch <= '\uF0FF' || CharClassifier.isValidChar(ch))
            {
                writer.write("\\u");
                writeInt((short) ch);
                writer.write('?');
            }
            else
            {
                // Characters that are neither ASCII nor accepted above: four private-use code
                // points map to page, column, line or \-, and any others are dropped.
                switch (ch)
                {
                    case '\uE000':
                        writeKeyword("page");
                        break;
                    case '\uE001':
                        writeKeyword("column");
                        break;
                    case '\uE002':
                        writeKeyword("line");
                        break;
                    case '\uE00B':
                        writeEscapedChar('-');
                        break;
                }
            }
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Each character goes through writeChar, so the same escaping applies to font names, style
     * names, bookmark names and level text.
     */
    private void writeText(CharSequence text)
    {
        int i, length;
        char ch;

        for (i = 0, length = text.length(); i < length; ++i)
        {
            ch = text.charAt(i);
            writeChar(ch);
        }
    }


    /**
     * Writes each byte as two lower-case hex digits with no separators.
     */
    private void writeHexBytes(byte[] data)
        throws IOException
    {
        for (int i = 0; i < data.length; ++i)
            writeHexByte(data[i]);
    }

    private void writeHexByte(byte b)
        throws IOException
    {
        // Masking after the shift removes the sign extension of negative bytes: (byte) 0xA5 is
        // -91, -91 >> 4 is -6, and -6 & 0x0F is 10, so the output is a5.
        byte nibble = (byte) ((b >> 4) & 0x0F);

        writer.write(hexDigits[nibble]);

        nibble = (byte) (b & 0x0F);
        writer.write(hexDigits[nibble]);
    }


    private void writeSemicolon()
    {
        try { writer.write(';'); } catch (Throwable ex) { throw sneakyThrow(ex); }
    }


    /**
     * Writes one group per font, numbered by its position in the document's font list; a document
     * without fonts gets no font table at all.
     */
    private void writeFontTable()
        throws IOException
    {
        ElementProperties props;
        PanoseProperty panose;
        byte[] value;
        String str;
        int fontCount;
        int i, charset, pitch;

        fontCount = _wordDocument.getFontCount();

        if (fontCount > 0)
        {
            openGroup();
            writeKeyword("fonttbl");

            for (i = 0; i < fontCount; ++i)
            {
                updateProgress(i, fontCount);

                props = _wordDocument.getFontProperties(i);

                openGroup();
                writeControlWord("f", i);

                // Property 1702 chooses the family keyword: 1 to 5 give froman through fdecor, and
                // any other value, including the default 0, gives fnil.
                switch (props.getIntProperty(1702, 0))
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

                // The -1 defaults mean an unset charset or pitch writes nothing.
                charset = props.getIntProperty(1703, -1);

                if (charset != -1)
                    writeControlWord("fcharset", charset);

                pitch = props.getIntProperty(1707, -1);

                if (pitch != -1)
                    writeControlWord("fprq", pitch);

                // The panose bytes go into an ignorable \* destination as hex, and only when a
                // byte array is present.
                panose = (PanoseProperty) props.getPropertyIfSet(1704);

                if (panose != null)
                {
                    value = panose.getValue();

                    if (value != null)
                    {
                        openGroup();
                        writeEscapedChar('*');
                        writeKeyword("panose");
                        writeHexBytes(value);
                        closeGroup();
                    }
                }

                // The entry text comes from property 1700, empty when unset, and is escaped by
                // writeText.
                str = props.getStringProperty(1700, "");
                writeText(str);

                // An alternate name under 1706 is added as an ignorable falt destination; null
                // means there is none.
                str = props.getStringProperty(1706, null);

                if (str != null)
                {
                    openGroup();
                    writeEscapedChar('*');
                    writeKeyword("falt");
                    writeText(str);
                    closeGroup();
                }

                // The semicolon ends the font entry and has to come before the group closes.
                writeSemicolon();

                closeGroup();
            }

            closeGroup();
        }
    }


    /**
     * Writes the body text with its section, paragraph, table, list and character formatting; it
     * needs the appliers and list state that doExport sets up beforehand.
     */
    private void writeBody(DocumentModelCore docModel)
    {
        String bookmarkName;
        IndexedIterator bookmarks;
        ExtendedIterator bookmarkRun;
        ElementProperties props, tableProps, spanProps;
        boolean bookmarkEnd, bookmarkStart;

        int paraEnd, sectEnd, spanEnd;
        boolean endCell, endRow, endTable, closeParagraph;
        int i, j, textLength, tableDepth, end, rowEnd, tableEnd, styleId;

        IntArrayList tableEnds, rowEnds, cellEnds;

        textLength = docModel.getTextLength();
        // closeParagraph is true whenever the previous paragraph was already ended by something
        // else, such as the start of the text, a section break or a cell end, so no \par is
        // written for it.
        closeParagraph = true;
        sectEnd = 0; paraEnd = 0; spanEnd = 0;

        // Bookmark positions are visited in order alongside the property runs; the iterator
        // advances only when its position is reached.
        bookmarks = docModel.getBookmarks();

        tableEnds = new IntArrayList();
        rowEnds = new IntArrayList();
        cellEnds = new IntArrayList();
        // Index 0 of each stack is a -1 sentinel for the text outside any table; positions are
        // never negative, so it never matches, and the stack size minus one is the current table
        // depth.
        tableEnds.add(-1);
        rowEnds.add(-1);
        cellEnds.add(-1);

        // i jumps to the nearest boundary computed at the bottom of the loop, so each pass starts
        // where at least one run or bookmark begins.
        for (i = 0; i < textLength;)
        {
            updateProgress(i, textLength);

            // A section run starts here; sectEnd then moves to its end.
            if (i == sectEnd)
            {
                // Update section run length.
                sectEnd += docModel.getPropertyRunLength(i, ElementPropertiesType.sectionProperties);

                // \sect ends the current paragraph, so the next paragraph boundary writes no \par.
                closeParagraph = true;

                // Write section marker and set new properties, except for the first section.
                if (i > 0)
                {
                    writeKeyword("sect");
                    writeKeyword("sectd");
                }

                // Set the new section's properties.
                props = docModel.getPropertiesAt(i, ElementPropertiesType.sectionProperties);
                // Reset so no property of the previous section carries over.
                sectionProps.reset();
                sectionProps.applySectionProps(props);
                writeSectionProperties(sectionProps);
            }

            // Paragraph boundary: close what ends here, start new rows, cells and tables, then
            // write the paragraph and list formatting.
            if (i == paraEnd)
            {
                // Update paragraph run length.
                paraEnd += docModel.getPropertyRunLength(i, ElementPropertiesType.paragraphProperties);

                // Write tables and paragraph marker.
                while (true)
                {
                    // Recomputed on each pass, because closing a table lowers the depth and the
                    // loop then checks the next outer table.
                    tableDepth = tableEnds.size() - 1;

                    // No open end may lie before i; table, row and cell ends are expected to
                    // coincide with paragraph starts.
                    assert cellEnds.get(tableDepth) == -1 || cellEnds.get(tableDepth) >= i;
                    assert rowEnds.get(tableDepth) == -1 || rowEnds.get(tableDepth) >= i;
                    assert tableEnds.get(tableDepth) == -1 || tableEnds.get(tableDepth) >= i;

                    // Allow for multiple tables and rows to end where another one begins.
                    endCell = cellEnds.get(tableDepth) == i;
                    endRow = rowEnds.get(tableDepth) == i;
                    endTable = tableEnds.get(tableDepth) == i;

                    // The cell is popped and ended first; closeParagraph is set because \cell or
                    // \nestcell ends the paragraph.
                    if (endCell)
                    {
                        cellEnds.removeAt(tableDepth);
                        writeCellEnd(tableDepth);
                        closeParagraph = true;
                    }

                    // The row end follows the cell end, and the table-end flag goes along so a
                    // nested row definition can mark the last row.
                    if (endRow)
                    {
                        rowEnds.removeAt(tableDepth);
                        writeRowEnd(docModel, i, tableDepth, endTable);
                    }

                    // If the innermost table does not end here, no outer one can either, so the
                    // loop stops with endCell and endRow describing that depth.
                    if (!endTable)
                        break;

                    // A table can end only where its last row and cell end.
                    assert endCell && endRow;

                    // The table's end and row state are removed and the loop examines the next
                    // outer depth; at depth 0 the sentinel stops it.
                    tableEnds.removeAt(tableDepth);
                    popRowState();
                }

                // The innermost still-open table lost its row here, so its next row starts at i
                // and that row's first cell end and row end are pushed.
                if (endRow)
                {
                    assert endCell;

                    // Both run lengths are measured from i at the same depth, so rowEnd and end
                    // become absolute positions.
                    rowEnd = i + docModel.getRunLength(i, tableDepth, ElementPropertiesType.tableRowProperties);
                    end = i + docModel.getRunLength(i, tableDepth, ElementPropertiesType.cellProperties);

                    rowEnds.add(rowEnd);
                    cellEnds.add(end);

                    // The new row is its table's last one when it ends where the table ends;
                    // writeRow then sets bit 1.
                    writeRow(docModel, i, end, rowEnd, tableDepth, rowEnd == tableEnds.get(tableDepth));

                    // A one-cell row starts on its last cell, so bit 2 is set at once; for example
                    // end = rowEnd = 40 sets it.
                    setRowEndFlag(end == rowEnd);
                }
                else if (endCell)
                {
                    // Only the cell ended, so another cell of the same row starts here; it is the
                    // last one when its end equals the row's end.
                    end = i + docModel.getRunLength(i, tableDepth, ElementPropertiesType.cellProperties);
                    cellEnds.add(end);
                    setRowEndFlag(end == rowEnds.get(tableDepth));
                }

                // The first paragraph after a section break or cell end omits \par because the
                // preceding paragraph was already ended.
                if (closeParagraph)
                    closeParagraph = false;
                else
                    writeKeyword("par");

                // The three end stacks must stay the same size: one entry per open depth plus the
                // sentinel.
                assert tableEnds.size() == rowEnds.size();
                assert tableEnds.size() == cellEnds.size();

                // The model's depth at i may exceed the open depth; the loop below opens the
                // missing nested tables one depth at a time.
                tableDepth = docModel.getTableDepth(i);

                // Open the tables that begin at this paragraph.
                for (j = tableEnds.size(); j <= tableDepth; ++j)
                {
                    // For each newly entered depth j, the first cell, row and table ends are
                    // measured from i at that depth.
                    end = i + docModel.getRunLength(i, j, ElementPropertiesType.cellProperties);
                    rowEnd = i + docModel.getRunLength(i, j, ElementPropertiesType.tableRowProperties);
                    tableEnd = i + docModel.getRunLength(i, j, ElementPropertiesType.tableProperties);
                    cellEnds.add(end);
                    rowEnds.add(rowEnd);
                    tableEnds.add(tableEnd);

                    // Each new table gets a fresh row state on top of the stacks, so
                    // applyTablePosition sees its row 0 and column 0.
                    pushRowState();
                    // endsTable is true when the table has a single row.
                    writeRow(docModel, i, end, rowEnd, j, rowEnd == tableEnd);
                    setRowEndFlag(end == rowEnd);
                }

                // \pard resets paragraph formatting so each paragraph states its own properties;
                // intbl and itap mark table membership and any nesting deeper than 1.
                writeKeyword("pard");

                if (tableDepth > 0)
                {
                    writeKeyword("intbl");
                    if (tableDepth > 1)
                        writeControlWord("itap", tableDepth);
                }

                props = docModel.getPropertiesAt(i, ElementPropertiesType.paragraphProperties);

                // Property 0 holds the paragraph style index, written as \s when set.
                styleId = props.getIntProperty(0, -1);

                if (styleId != -1)
                    writeControlWord("s", styleId);

                // Write paragraph directly and indirect formatting, and the required direct list
                // formatting, if necessary.
                paragraphProps.reset();

                // The current cell's row and column in the innermost open table are handed to the
                // applier before any formatting is applied.
                if (tableDepth > 0)
                    applyTablePosition(paragraphProps);

                // Direct paragraph properties go in first, then the paragraph's style, the table
                // style when inside a table, and finally the defaults.
                paragraphProps.applyParagraphProps(props);
                paragraphProps.applyStyleFrom(props, true, _wordDocument.getStyles().getDefaultParagraphStyleId());

                if (tableDepth > 0)
                {
                    tableProps = docModel.getPropertiesAt(i, tableDepth, ElementPropertiesType.tableProperties);
                    paragraphProps.applyStyleFrom(tableProps, true, _wordDocument.getStyles().getDefaultTableStyleId());
                }

                paragraphProps.applyDefaultStyles();

                // Write output-specific list text.
                if (paragraphProps._listId != -1)
                {
                    // A list id implies a list level; the list number text is written before the
                    // paragraph properties.
                    assert paragraphProps.listLevel != -1;

                    charProps.reset();

                    if (tableDepth > 0)
                        applyTablePosition(charProps);

                    // listNumberFormat is positioned on the paragraph's list and level, and its
                    // run properties are applied before those of the paragraph's last span and the
                    // styles.
                    listNumberFormat.reset(paragraphProps._listId, paragraphProps.listLevel);
                    charProps.applySpanProps(listNumberFormat.getRunProperties());
                    // paraEnd already points past this paragraph, so paraEnd - 1 is its last
                    // position, whose span formatting is used for the number.
                    spanProps = docModel.getPropertiesAt(paraEnd - 1, ElementPropertiesType.spanProperties);
                    charProps.applySpanProps(spanProps);
                    charProps.applyStyleFrom(spanProps, true, _wordDocument.getStyles().getDefaultSpanStyleId());
                    charProps.applyStyleFrom(props, true, _wordDocument.getStyles().getDefaultParagraphStyleId());

                    if (tableDepth > 0)
                    {
                        tableProps = docModel.getPropertiesAt(i, tableDepth, ElementPropertiesType.tableProperties);
                        charProps.applyStyleFrom(tableProps, true, _wordDocument.getStyles().getDefaultTableStyleId());
                    }

                    charProps.applyDefaultStyles();

                    // writeListText also advances the list counters, so it runs exactly once per
                    // list paragraph, in text order.
                    writeListText(paragraphProps, charProps, listNumberFormat);
                }

                // Paragraph properties follow the list text group and so come after \ls and \ilvl.
                writeParagraphProperties(paragraphProps);
            }

            // Span boundary: \plain resets character formatting so the span's fully resolved
            // properties can be written from scratch.
            if (i == spanEnd)
            {
                // Update span run length.
                spanEnd += docModel.getPropertyRunLength(i, ElementPropertiesType.spanProperties);

                writeKeyword("plain");

                // Write new span properties.
                props = docModel.getPropertiesAt(i, ElementPropertiesType.spanProperties);

                // Property 0 holds the character style index, written as \cs when set.
                styleId = props.getIntProperty(0, -1);

                if (styleId != -1)
                    writeControlWord("cs", styleId);

                charProps.reset();

                // The open depth from the stacks is used here; at a paragraph start it already
                // includes the tables opened above.
                tableDepth = tableEnds.size() - 1;

                if (tableDepth > 0)
                    applyTablePosition(charProps);

                // Write character directly and indirect formatting.
                charProps.applySpanProps(props);
                // Character formatting is resolved from the span's properties, its character
                // style, the paragraph style at i, the table style when in a table and the
                // defaults, in that order.
                charProps.applyStyleFrom(props, true, _wordDocument.getStyles().getDefaultSpanStyleId());
                props = docModel.getPropertiesAt(i, ElementPropertiesType.paragraphProperties);
                charProps.applyStyleFrom(props, true, _wordDocument.getStyles().getDefaultParagraphStyleId());

                if (tableDepth > 0)
                {
                    props = docModel.getPropertiesAt(i, tableDepth, ElementPropertiesType.tableProperties);
                    charProps.applyStyleFrom(props, true, _wordDocument.getStyles().getDefaultTableStyleId());
                }

                charProps.applyDefaultStyles();

                writeCharProperties(charProps);
            }

            // Write bookmarks.
            if (bookmarks.hasNext() && i == bookmarks.getRelativePosition())
            {
                // One bookmark position may hold several entries; each is written as an ignorable
                // bkmkstart or bkmkend group, start before end when one entry is both.
                bookmarkRun = (ExtendedIterator) bookmarks.next();

                while (bookmarkRun.hasNext())
                {
                    bookmarkStart = bookmarkRun.isRangeStart();
                    bookmarkEnd = bookmarkRun.isRangeEnd();
                    props = (ElementProperties) bookmarkRun.next();

                    // Entries that neither start nor end a range here are skipped.
                    if (!bookmarkStart && !bookmarkEnd)
                        continue;

                    // The name comes from property 400; bookmarks without a name write nothing.
                    bookmarkName = props.getStringProperty(400, null);

                    if (bookmarkName != null)
                    {
                        if (bookmarkStart)
                        {
                            openGroup();
                            writeEscapedChar('*');
                            writeKeyword("bkmkstart");
                            writeText(bookmarkName);
                            closeGroup();
                        }

                        if (bookmarkEnd)
                        {
                            openGroup();
                            writeEscapedChar('*');
                            writeKeyword("bkmkend");
                            writeText(bookmarkName);
                            closeGroup();
                        }
                    }
                }
            }

            // Get next text position.
            end = Math.min(sectEnd, Math.min(paraEnd, spanEnd));

            // The next bookmark position also bounds the text chunk, so its markers are written
            // right before the character they belong to.
            if (bookmarks.hasNext())
                end = Math.min(end, bookmarks.getRelativePosition());

            // Example: with i = 0, spanEnd = 5, paraEnd = 12 and sectEnd = 100, characters 0 to 4
            // are written and the next pass starts at 5 with only a span boundary.
            writeText(docModel.getText(i, end - i));
            i = end;
        }

        // Write a final paragraph break.
        writeKeyword("par");

        // After the walk every table must be closed, leaving only the sentinel.
        assert tableEnds.size() == 1;
        assert tableEnds.get(0) == -1;
    }

    // Applies the row and column position within the innermost open table.
    private void applyTablePosition(StyleApplier target)
    {
        // Reads the innermost table's state; callers use it only when at least one table is open,
        // otherwise the index would be -1.
        int i = rowNumbers.size() - 1;

        assert i == cellCounts.size() - 1;
        assert i == rowFlags.size() - 1;

        int rowFlags = this.rowFlags.get(i);

        target.setRow(rowNumbers.get(i), (rowFlags & 1) != 0);
        target.setColumn(cellCounts.get(i), (rowFlags & 2) != 0);
    }

    /**
     * Starts a new table's state at row 0 and cell 0 with no flags.
     */
    private void pushRowState()
    {
        rowNumbers.add(0);
        cellCounts.add(0);
        rowFlags.add(0);
    }

    /**
     * Drops the innermost table's state when that table closes.
     */
    private void popRowState()
    {
        int i = rowNumbers.size() - 1;

        rowNumbers.removeAt(i);
        cellCounts.removeAt(i);
        rowFlags.removeAt(i);
    }

    private void writeRow(DocumentModelCore docModel, int start, int end, int rowEnd, int level, boolean endsTable)
    {
        // Replaces the whole flag word, clearing the previous row's last-cell bit; the caller sets
        // it again through setRowEndFlag when the first cell is also the last.
        rowFlags.set(rowFlags.size() - 1, endsTable ? 1 : 0);

        // Nested table rows are defined at their end.
        if (level == 1)
            writeRowDefinition(docModel, start, end, rowEnd, level, endsTable);
    }

    /**
     * Writes \trowd, the row properties, then one property block and a \cellx per cell, walking
     * cell runs from start until a cell end reaches rowEnd; end is the first cell's end.
     */
    private void writeRowDefinition(DocumentModelCore docModel, int start, int end, int rowEnd, int level, boolean endsTable)
    {
        ElementProperties tableElementProps, rowElementProps, cellElementProps;
        int rowNumber, styleId, defaultTableStyleId, cellRight, column, next;

        writeKeyword("trowd");

        tableElementProps = docModel.getPropertiesAt(start, level, ElementPropertiesType.tableProperties);
        rowElementProps = docModel.getPropertiesAt(start, level, ElementPropertiesType.tableRowProperties);

        // The row number is that of the innermost open table, which is the table being defined
        // when called from writeRow or writeRowEnd.
        rowNumber = rowNumbers.get(rowNumbers.size() - 1);
        writeControlWord("irow", rowNumber);

        styleId = tableElementProps.getIntProperty(0, -1);

        if (styleId != -1)
            writeControlWord("ts", styleId);

        // A fixed trgaph of 108 is written for every row.
        writeControlWord("trgaph", 108);

        defaultTableStyleId = _wordDocument.getStyles().getDefaultTableStyleId();

        // Row properties are applied in the order row, table, table style, defaults, after setRow
        // passes the row number and last-row flag.
        rowProps.reset();
        rowProps.setRow(rowNumber, endsTable);
        rowProps.applyRowProps(rowElementProps);
        rowProps.applyTableProps(tableElementProps);
        rowProps.applyStyleFrom(tableElementProps, true, defaultTableStyleId);
        rowProps.applyDefaultStyles();
        writeRowProperties(rowProps);

        // cellx values are cumulative right edges: widths 2000, unset and 3000 give cellx2000,
        // cellx3440 and cellx6440, an unset width counting 1440.
        cellRight = 0;
        column = 0;

        while (true)
        {
            cellElementProps = docModel.getPropertiesAt(start, level, ElementPropertiesType.cellProperties);

            cellProps.reset();
            cellProps.setRow(rowNumber, endsTable);
            // The cell is last in its row when its end equals rowEnd.
            cellProps.setColumn(column, end == rowEnd);
            cellProps.applyCellProps(cellElementProps);
            cellProps.applyTableProps(tableElementProps);
            cellProps.applyStyleFrom(tableElementProps, true, defaultTableStyleId);
            cellProps.applyDefaultStyles();
            cellRight += writeCellProperties(cellProps);
            writeControlWord("cellx", cellRight);

            // Stops at the cell that reaches the row end; >= also stops a cell run that passes it.
            if (end >= rowEnd)
                return;

            ++column;
            // The next cell starts where this one ends, with its length measured at the same
            // depth.
            next = docModel.getRunLength(end, level, ElementPropertiesType.cellProperties) + end;
            start = end;
            end = next;
        }
    }

    /**
     * Top-level rows need only \row, their definition having been written at their start; nested
     * rows are defined here inside an ignorable nesttableprops group that ends with \nestrow.
     */
    private void writeRowEnd(DocumentModelCore docModel, int end, int level, boolean endsTable)
    {
        if (level == 1)
            writeKeyword("row");
        else
        {
            openGroup();
            writeEscapedChar('*');
            writeKeyword("nesttableprops");
            // The row's start is found from its last position, end - 1, and its first cell end
            // from that start; end itself serves as the row end.
            int rowStart = docModel.getRunStart(end - 1, level, ElementPropertiesType.tableRowProperties);
            writeRowDefinition(docModel, rowStart, rowStart + docModel.getRunLength(rowStart, level, ElementPropertiesType.cellProperties), end, level, endsTable);
            writeKeyword("nestrow");
            closeGroup();
        }

        // The next row of this table gets the following number and counts its cells from 0.
        int i = rowNumbers.size() - 1;
        rowNumbers.set(i, rowNumbers.get(i) + 1);
        cellCounts.set(i, 0);
    }

    /**
     * Only sets bit 2; writeRow clears it when it rewrites the flags for the next row.
     */
    private void setRowEndFlag(boolean endsRow)
    {
        int i;

        if (endsRow)
        {
            i = rowFlags.size() - 1;
            rowFlags.set(i, rowFlags.get(i) | 2);
        }
    }

    /**
     * Top-level cells end with \cell, nested ones with \nestcell; the column count then moves on
     * to the next cell.
     */
    private void writeCellEnd(int level)
    {
        if (level == 1)
            writeKeyword("cell");
        else
            writeKeyword("nestcell");

        int i = cellCounts.size() - 1;
        cellCounts.set(i, cellCounts.get(i) + 1);
    }


    /**
     * Writes one stylesheet entry per style and uses each style's position as its number in \s,
     * \cs or \ts; an empty style list writes no stylesheet group.
     */
    private void writeStyleSheet()
    {
        Styles styles;
        Style style;
        int count, i;

        styles = _wordDocument.getStyles();

        if ((count = styles.getStyleCount()) > 0)
        {
            openGroup();
            writeKeyword("stylesheet");
            count = styles.getStyleCount();

            for (i = 0; i < count; ++i)
            {
                updateProgress(i, count);
                style = styles.getStyle(i);
                writeStyle(style, i);
            }

            closeGroup();
        }
    }


    /**
     * Opens the style's group, writes the kind-specific marker and formatting, then the shared
     * attributes, the name and the closing semicolon.
     */
    private void writeStyle(Style style, int styleId)
    {
        ParagraphStyle paragraphStyle;
        int type, basedOnId, nextId, linkId;

        type = style.getType();

        openGroup();

        switch (type)
        {
            // Type 0 is a paragraph style whose formatting comes from the style alone, collected
            // in the reused paragraph applier.
            case 0:
                writeControlWord("s", styleId);
                paragraphProps.reset();
                paragraphProps.applyStyle(styleId, false);
                writeParagraphProperties(paragraphProps);
                break;

            // Type 1 is a character style, marked ignorable with \*.
            case 1:
                writeEscapedChar('*');
                writeControlWord("cs", styleId);
                charProps.reset();
                charProps.applyStyle(styleId, false);
                writeCharProperties(charProps);
                break;

            // Type 2 becomes an ignorable table style with tsrowd and no further formatting here.
            case 2:
                writeEscapedChar('*');
                writeControlWord("ts", styleId);
                writeKeyword("tsrowd");
                break;

            // Type 3 gets only a style number.
            case 3:
                writeControlWord("s", styleId);
                break;

            default:
                assert false;
        }

        // A negative id means no base, next or linked style and writes nothing.
        basedOnId = style.getBaseID();

        if (basedOnId >= 0)
            writeControlWord("sbasedon", basedOnId);

        if (type == 0)
        {
            paragraphStyle = (ParagraphStyle) style;

            nextId = paragraphStyle.getNextStyleId();
            linkId = paragraphStyle.getLinkStyleID();

            if (nextId >= 0)
                writeControlWord("snext", nextId);
            if (linkId >= 0)
                writeControlWord("slink", linkId);
        }

        // The priority is written for every style, unlike the optional flags that follow.
        writeControlWord("spriority", style.getUiPriority());

        if (style.isUnhideWhenUsed())
            writeKeyword("sunhideused");
        if (style.isLocked())
            writeKeyword("slocked");
        if (style.isHidden())
            writeKeyword("shidden");
        if (style.isSemiHidden())
            writeKeyword("ssemihidden");

        // The name follows all control words and is escaped by writeText.
        writeText(style.getName());
        writeSemicolon();

        closeGroup();
    }


    /**
     * Writes the resolved row properties; -1 and null mean unset and write nothing, and boolean
     * flags write their keyword only when true.
     */
    private void writeRowProperties(RowApplier props)
    {
        // Keep together.
        if (props.keepTogether != null && props.keepTogether.getValue())
            writeKeyword("trkeep");

        // Height, height rule.
        switch (props.heightRule)
        {
            // Rule 0 writes trrh0; rule 1 writes the height negated and rule 2 writes it as is,
            // each only when a height is set. Example: height 400 gives trrh-400 under rule 1 and
            // trrh400 under rule 2.
            case 0:
                writeKeyword("trrh0");
                break;

            case 1:
                if (props._height != -1)
                    writeControlWord("trrh", -props._height);
                break;

            case 2:
                if (props._height != -1)
                    writeControlWord("trrh", props._height);
                break;
        }

        // Repeating header
        if (props.headerRow != null && props.headerRow.getValue())
            writeKeyword("trhdr");

        // Automatic fit
        switch (props.autoFit)
        {
            // autoFit 0 writes trautofit1 and 1 writes trautofit0; other values write nothing.
            case 0:
                writeKeyword("trautofit1");
                break;

            case 1:
                writeKeyword("trautofit0");
                break;
        }

        // Preferred row width
        if (props.preferredWidth != null)
        {
            // Width type 0 writes zero with unit 3, type 1 the value times 5 with unit 2 (500
            // becomes 2500), type 2 the value with unit 3, and type 3 only unit 1.
            switch (props.preferredWidth.getType())
            {
                case 0:
                    writeKeyword("trwWidth0");
                    writeKeyword("trftsWidth3");
                    break;

                case 1:
                    writeControlWord("trwWidth", props.preferredWidth.getValue() * 5);
                    writeKeyword("trftsWidth2");
                    break;

                case 2:
                    writeControlWord("trwWidth", props.preferredWidth.getValue());
                    writeKeyword("trftsWidth3");
                    break;

                case 3:
                    writeKeyword("trftsWidth1");
                    break;
            }
        }

        // Left offset
        if (props.leftOffset != -1)
            writeControlWord("trleft", props.leftOffset);

        // Default cell margins
        if (props.marginTop != -1)
        {
            // Each margin is written with its unit flag 3 before the value, side by side, and only
            // when set.
            writeKeyword("trpaddft3");
            writeControlWord("trpaddt", props.marginTop);
        }
        if (props.marginBottom != -1)
        {
            writeKeyword("trpaddfb3");
            writeControlWord("trpaddb", props.marginBottom);
        }
        if (props.marginLeft != -1)
        {
            writeKeyword("trpaddfl3");
            writeControlWord("trpaddl", props.marginLeft);
        }
        if (props.marginRight != -1)
        {
            writeKeyword("trpaddfr3");
            writeControlWord("trpaddr", props.marginRight);
        }

        // Top border
        if (props.topBorder != null)
        {
            writeKeyword("trbrdrt");
            writeBorder(props.topBorder);
        }

        // Bottom border
        if (props.bottomBorder != null)
        {
            writeKeyword("trbrdrb");
            writeBorder(props.bottomBorder);
        }

        // Left border
        if (props.leftBorder != null)
        {
            writeKeyword("trbrdrl");
            writeBorder(props.leftBorder);
        }

        // Right border
        if (props.rightBorder != null)
        {
            writeKeyword("trbrdrr");
            writeBorder(props.rightBorder);
        }

        // Horizontal border (inside cells)
        if (props.insideHBorder != null)
        {
            writeKeyword("trbrdrh");
            writeBorder(props.insideHBorder);
        }

        // Vertical border (inside cells)
        if (props.insideVBorder != null)
        {
            writeKeyword("trbrdrv");
            writeBorder(props.insideVBorder);
        }

        // Shading.
        if (props.shadingPattern != -1)
            writeKeyword(rowShadingNames[props.shadingPattern]);
        // Colors are written as color table indexes and new ones are registered as a side effect,
        // so this has to run before writeColorTable, as it does in the temporary body pass.
        if (props.foregroundColor != null)
            writeControlWord("trcfpat", colorIndexOf(props.foregroundColor));
        if (props.backgroundColor != null)
            writeControlWord("trcbpat", colorIndexOf(props.backgroundColor));

        // Bidirectional text
        if (props.rightToLeft != null && props.rightToLeft.getValue())
            writeKeyword("taprtl");

        // Row alignment.
        switch (props._alignment)
        {
            // Alignment 0 to 2 gives left, center and right; other values write nothing.
            case 0:
                writeKeyword("trql");
                break;
            case 1:
                writeKeyword("trqc");
                break;
            case 2:
                writeKeyword("trqr");
                break;
        }

        // Cell spacing.
        if (props.cellSpacing != -1)
        {
            // One spacing value is written for all four sides, each followed by its unit flag 3.
            writeControlWord("trspdt", props.cellSpacing);
            writeKeyword("trspdft3");
            writeControlWord("trspdb", props.cellSpacing);
            writeKeyword("trspdfb3");
            writeControlWord("trspdl", props.cellSpacing);
            writeKeyword("trspdfl3");
            writeControlWord("trspdr", props.cellSpacing);
            writeKeyword("trspdfr3");
        }
    }

    // Returns the width used to advance the cell's right boundary.
    private int writeCellProperties(TableCellApplier props)
    {
        int value;

        // 1440 is the width when no preferred width is set or its type is 1 or 3; type 0 uses 0
        // and type 2 its own value, so only a type 2 width moves the cellx edge by the stored
        // amount.
        value = 1440;

        // Preferred cell width
        if (props.preferredWidth != null)
        {
            switch (props.preferredWidth.getType())
            {
                case 0:
                    writeKeyword("clwWidth0");
                    writeKeyword("clftsWidth3");
                    value = 0;
                    break;

                case 1:
                    // The stored value is written times 5 with unit 2, so 1000 becomes
                    // clwWidth5000.
                    writeControlWord("clwWidth", props.preferredWidth.getValue() * 5);
                    writeKeyword("clftsWidth2");
                    break;

                case 2:
                    writeControlWord("clwWidth", props.preferredWidth.getValue());
                    writeKeyword("clftsWidth3");
                    value = props.preferredWidth.getValue();
                    break;

                case 3:
                    writeKeyword("clftsWidth1");
                    break;
            }
        }

        // Vertical merge
        switch (props.verticalMerge)
        {
            // verticalMerge 0 writes clvmgf and 1 writes clvmrg; other values write nothing.
            case 0:
                writeKeyword("clvmgf");
                break;
            case 1:
                writeKeyword("clvmrg");
                break;
        }

        // Fit text
        if (props.fitText != null && props.fitText.getValue())
            writeKeyword("clFitText");

        // Cell margins
        if (props.marginTop != -1)
        {
            writeKeyword("clpadft3");
            writeControlWord("clpadt", props.marginTop);
        }
        if (props.marginBottom != -1)
        {
            writeKeyword("clpadfb3");
            writeControlWord("clpadb", props.marginBottom);
        }
        if (props.marginLeft != -1)
        {
            writeKeyword("clpadfl3");
            writeControlWord("clpadl", props.marginLeft);
        }
        if (props.marginRight != -1)
        {
            writeKeyword("clpadfr3");
            writeControlWord("clpadr", props.marginRight);
        }

        // Cell borders
        if (props.topBorder != null)
        {
            writeKeyword("clbrdrt");
            writeBorder(props.topBorder);
        }

        if (props.bottomBorder != null)
        {
            writeKeyword("clbrdrb");
            writeBorder(props.bottomBorder);
        }

        if (props.leftBorder != null)
        {
            writeKeyword("clbrdrl");
            writeBorder(props.leftBorder);
        }

        if (props.rightBorder != null)
        {
            writeKeyword("clbrdrr");
            writeBorder(props.rightBorder);
        }

        // Diagonal borders
        if (props.diagonalDown != null)
        {
            // diagonalDown is written as cldgll and diagonalUp as cldglu.
            writeKeyword("cldgll");
            writeBorder(props.diagonalDown);
        }
        if (props.diagonalUp != null)
        {
            writeKeyword("cldglu");
            writeBorder(props.diagonalUp);
        }

        // Shading
        if (props.shadingPattern != -1)
            writeKeyword(cellShadingNames[props.shadingPattern]);
        // The pattern index must lie within cellShadingNames; both colors go through the color
        // table and may add entries.
        if (props.foregroundColor != null)
            writeControlWord("clcfpat", colorIndexOf(props.foregroundColor));
        if (props.backgroundColor != null)
            writeControlWord("clcbpat", colorIndexOf(props.backgroundColor));

        return value;
    }


    /**
     * Writes a border's style keyword, width and optional color; the style value indexes
     * borderStyleNames directly.
     */
    private void writeBorder(BorderProperty border)
    {
        ColorProperty color;

        writeKeyword(borderStyleNames[border.getBorderStyle()]);
        // The width is size * 20 / 8, rounded down by the shift: size 4 gives 10, size 6 gives 15
        // and size 12 gives 30.
        writeControlWord("brdrw", (border.getSize() * 20) >> 3);

        color = border.getColor();

        // A border without a color writes no brdrcf.
        if (color != null)
            writeControlWord("brdrcf", colorIndexOf(color));
    }


    /**
     * Returns the 0-based color table index, sending autocolor to the entry registered for -1.
     */
    private int colorIndexOf(ColorProperty color)
    {
        int index;

        if (color.isAutocolor())
            index = registerColor(-1);
        else
            index = registerColor(color.getRgbValue());

        return index;
    }

    // Returns the color table index of the color, adding it if necessary; -1 stands for autocolor.
    private int registerColor(int rgb)
    {
        // Only -1 or a value within 24 bits is accepted, so real colors cannot collide with the
        // autocolor key.
        assert rgb == -1 || (rgb & 0x00FFFFFF) == rgb;

        int index;

        // SparseIntArray.get returns 0 for a missing key, which is why stored positions are
        // 1-based; doExport's first call, with -1, therefore gets index 0 and keeps the color
        // table non-empty.
        index = colorIndexMap.get(rgb);

        if (index == 0)
        {
            // Example: after -1 is stored at 1, registering 0xFF0000 appends it, stores 2 and
            // returns 1; registering it again finds 2 and returns 1 without adding.
            colorList.add(rgb);
            index = colorList.size();
            colorIndexMap.put(rgb, index);
        }

        // Converts the 1-based stored position to the 0-based index used in the output.
        --index;

        return index;
    }

    /**
     * Writes colorList in registration order, so each entry's position equals the index that
     * registerColor handed out.
     */
    private void writeColorTable()
    {
        int i, count, color;

        if (!colorList.isEmpty())
        {
            openGroup();
            writeKeyword("colortbl");
            count = colorList.size();

            for (i = 0; i < count; ++i)
            {
                updateProgress(i, count);
                color = colorList.get(i);

                // Autocolor has an empty entry.
                if (color != -1)
                {
                    // Example: 0x3366CC gives red 51, green 102 and blue 204.
                    writeControlWord("red", (color >> 16) & 0xFF);
                    writeControlWord("green", (color >> 8) & 0xFF);
                    writeControlWord("blue", color & 0xFF);
                }

                writeSemicolon();
            }

            closeGroup();
        }
    }


    /**
     * Resumes a suspended (negative) list counter if the level continues its numbering, otherwise
     * sets it to the level's start value. Returns whether the counter was set to the start value.
     */
    private boolean advanceListCounter(int[] counters, int level, ListLevelReader reader)
    {
        boolean restarted;

        // Example: a suspended -3 with continued numbering becomes 3 and false is returned, so the
        // caller increments it to 4; without continuation it becomes the start value, true is
        // returned and the start is shown unchanged.
        if (counters[level] < 0 && reader.isNumberingContinued())
        {
            counters[level] = -counters[level];
            restarted = false;
        }
        else
        {
            counters[level] = reader.getStart();
            restarted = true;
        }

        return restarted;
    }

    /**
     * Writes the listtext group holding the paragraph's formatted number, then \ls and \ilvl; it
     * advances listCounters, so it must be called once per list paragraph in text order.
     */
    private void writeListText(ParagraphApplier paragraphProps, SpanApplier charProps, ListLevelReader levelNumberFormat)
    {
        try
        {
            assert paragraphProps._listId != -1;
            assert paragraphProps.listLevel != -1;

            // \pard and \plain inside the group clear formatting before the number's own character
            // properties are written.
            openGroup();
            writeKeyword("listtext");
            writeKeyword("pard");
            writeKeyword("plain");

            // Write list numbering character properties.
            writeCharProperties(charProps);

            // The counter row of the paragraph's list; each list keeps its own row.
            int[] counters = listCounters[paragraphProps._listId];

            // Update all list levels in the current list that are ancestors of listLevel.
            for (int i = 0; i < paragraphProps.listLevel; ++i)
            {
                // Ancestors with no running number, unused or suspended, are started or resumed
                // without incrementing, so a number such as 1.1 can appear even when level 0 has
                // not been used in this list.
                if (counters[i] <= 0)
                {
                    listLevelCounter.reset(paragraphProps._listId, i);
                    advanceListCounter(counters, i, listLevelCounter);
                }
            }

            // The level's counter is incremented when it was already running or has just been
            // resumed; when it was just set to its start value it is shown unchanged. Example: 0
            // with start 1 shows 1, and the next paragraph at that level shows 2.
            if (counters[paragraphProps.listLevel] > 0 || !advanceListCounter(counters, paragraphProps.listLevel, levelNumberFormat))
                counters[paragraphProps.listLevel]++;

            // Suspend the counters of all deeper list levels.
            for (int i = paragraphProps.listLevel + 1; i < ListProperties.levelIds.length; ++i)
                if (counters[i] > 0)
                    counters[i] = -counters[i];

            // The level text is expanded: %N with N from 1 to 9 inserts level N-1's counter when
            // that level is not deeper than the paragraph's, %% gives one %, and a % before any
            // other character is written together with it.
            String levelText = levelNumberFormat.getLevelText();
            int numberFormat, offset;
            char ch;
            boolean reference = false;

            for (int i = 0, length = levelText.length(); i < length; ++i)
            {
                ch = levelText.charAt(i);
                if (ch == '%')
                {
                    if (reference)
                        writer.write('%');
                    else
                        reference = true;
                }
                else if (reference)
                {
                    if (ch >= '1' && ch <= '9')
                    {
                        offset = ch - '1';
                        // References to deeper levels insert nothing.
                        if (offset <= paragraphProps.listLevel)
                        {
                            if (offset == paragraphProps.listLevel)
                                numberFormat = levelNumberFormat.getNumberFormat();
                            else
                            {
                                listLevelCounter.reset(paragraphProps._listId, offset);
                                // Legal numbering shows all levels in decimal format.
                                numberFormat = levelNumberFormat.isLegal() ? 0 : listLevelCounter.getNumberFormat();
                            }

                            // Example: level text %1.%2. at level 1 with counters 2 and 3, both
                            // with format 0, writes 2.3.
                            writeText(ListNumberFormatter.formatNumber(counters[offset], numberFormat));
                        }
                        reference = false;
                    }
                    else
                    {
                        writer.write('%');
                        writeChar(ch);
                        reference = false;
                    }
                }
                else
                    writeChar(ch);
            }

            // A % left open at the end of the text is written as is.
            if (reference)
                writer.write('%');

            // Suffix 0 adds a tab, 1 a space and other values nothing.
            switch (levelNumberFormat.getNumberSuffix())
            {
                case 0:
                    writeKeyword("tab");
                    break;
                case 1:
                    writer.write(' ');
                    break;
            }

            closeGroup();
            // listIds maps the list index to the override number computed by computeListIds.
            writeControlWord("ls", listIds[paragraphProps._listId]);
            writeControlWord("ilvl", paragraphProps.listLevel);
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }



    /**
     * Writes resolved paragraph formatting; null fields are unset and write nothing, so only what
     * the applier resolved appears.
     */
    private void writeParagraphProperties(ParagraphApplier paragraphProps)
    {
        // Paragraph borders
        if (paragraphProps.topBorder != null)
        {
            writeKeyword("brdrt");
            writeBorder(paragraphProps.topBorder);
        }

        if (paragraphProps.bottomBorder != null)
        {
            writeKeyword("brdrb");
            writeBorder(paragraphProps.bottomBorder);
        }

        if (paragraphProps.leftBorder != null)
        {
            writeKeyword("brdrl");
            writeBorder(paragraphProps.leftBorder);
        }

        if (paragraphProps.rightBorder != null)
        {
            writeKeyword("brdrr");
            writeBorder(paragraphProps.rightBorder);
        }

        if (paragraphProps.betweenBorder != null)
        {
            writeKeyword("brdrbtw");
            writeBorder(paragraphProps.betweenBorder);
        }

        if (paragraphProps.barBorder != null)
        {
            writeKeyword("brdrbar");
            writeBorder(paragraphProps.barBorder);
        }

        // Indentation
        if (paragraphProps.leftIndent != null)
        {
            // The same value is written both as li and lin, and below as ri and rin.
            writeControlWord("li", paragraphProps.leftIndent.getValue());
            writeControlWord("lin", paragraphProps.leftIndent.getValue());
        }

        if (paragraphProps.rightIndent != null)
        {
            writeControlWord("ri", paragraphProps.rightIndent.getValue());
            writeControlWord("rin", paragraphProps.rightIndent.getValue());
        }

        if (paragraphProps.firstLineIndent != null)
            writeControlWord("fi", paragraphProps.firstLineIndent.getValue());

        // Alignment.
        if (paragraphProps.alignment != null)
            writeKeyword(paragraphAlignNames[paragraphProps.alignment.getValue()]);

        // Spacing (before and after)
        if (paragraphProps.spaceBefore != null)
        {
            // A negative value writes sbauto1 in place of a number; space after follows the same
            // rule with saauto1.
            int value = paragraphProps.spaceBefore.getValue();
            if (value < 0)
                writeKeyword("sbauto1");
            else
                writeControlWord("sb", value);
        }

        if (paragraphProps.spaceAfter != null)
        {
            int value = paragraphProps.spaceAfter.getValue();
            if (value < 0)
                writeKeyword("saauto1");
            else
                writeControlWord("sa", value);
        }

        // Line spacing
        if (paragraphProps.lineSpacing != null)
        {
            int value, type;

            value = paragraphProps.lineSpacing.getValue();
            // An unset rule counts as 0. Rule 0 writes the value with slmult1, rule 1 with
            // slmult0, rule 2 negated with slmult0, and other rules write nothing; 240 under rule
            // 2 gives sl-240.
            type = paragraphProps.lineSpacingRule == null ? 0 : paragraphProps.lineSpacingRule.getValue();

            switch (type)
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
            }
        }

        // Contextual spacing
        if (paragraphProps.contextualSpacing != null && paragraphProps.contextualSpacing.getValue())
            writeKeyword("contextualspace");

        // Bidirectional text
        if (paragraphProps.rightToLeft != null)
        {
            // Direction is written either way, rtlpar or ltrpar, whenever it is set.
            if (paragraphProps.rightToLeft.getValue())
                writeKeyword("rtlpar");
            else
                writeKeyword("ltrpar");
        }

        // Keep with following paragraph
        if (paragraphProps.keepNext != null && paragraphProps.keepNext.getValue())
            writeKeyword("keepn");

        // Keep lines together
        if (paragraphProps.keepLines != null && paragraphProps.keepLines.getValue())
            writeKeyword("keep");

        // Page break before paragraph
        if (paragraphProps.pageBreakBefore != null && paragraphProps.pageBreakBefore.getValue())
            writeKeyword("pagebb");

        // Paragraph shading (pattern)
        if (paragraphProps.shadingIndex != null)
            writeKeyword(paragraphShadingNames[paragraphProps.shadingIndex.getValue()]);

        // Paragraph shading (colors)
        if (paragraphProps.foregroundColor != null)
            writeControlWord("cfpat", colorIndexOf(paragraphProps.foregroundColor));

        // Both shading colors go through the color table and may add entries.
        if (paragraphProps.backgroundColor != null)
            writeControlWord("cbpat", colorIndexOf(paragraphProps.backgroundColor));
    }


    /**
     * Writes resolved character formatting; a set boolean writes its on or off form, such as i or
     * i0, so an explicit false is written rather than omitted.
     */
    private void writeCharProperties(SpanApplier charProps)
    {
        if (charProps.fontIndex != null)
            writeControlWord("f", charProps.fontIndex.getValue());

        if (charProps.italic != null)
        {
            if (charProps.italic.getValue())
                writeKeyword("i");
            else
                writeKeyword("i0");
        }

        if (charProps.bold != null)
        {
            if (charProps.bold.getValue())
                writeKeyword("b");
            else
                writeKeyword("b0");
        }

        // The underline value indexes underlineNames directly.
        if (charProps.underlineIndex != null)
            writeKeyword(underlineNames[charProps.underlineIndex.getValue()]);

        if (charProps.fontSize != null)
            writeControlWord("fs", charProps.fontSize.getValue());

        if (charProps._color != null)
            writeControlWord("cf", colorIndexOf(charProps._color));

        // Values 0 to 2 give nosupersub, super and sub.
        if (charProps.superSubscript != null)
        {
            switch (charProps.superSubscript.getValue())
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
            }
        }

        if (charProps.underlineColor != null)
            writeControlWord("ulc", colorIndexOf(charProps.underlineColor));

        // Strike style 0 clears both single and double strike, 1 sets single and 2 sets double.
        if (charProps.strikeStyle != null)
        {
            switch (charProps.strikeStyle.getValue())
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
            }
        }

        // Effect 0 clears all four effects; 1 to 4 set one each and 5 sets shadow and outline
        // together.
        if (charProps.textEffect != null)
        {
            switch (charProps.textEffect.getValue())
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
            }
        }

        if (charProps.hidden != null)
        {
            if (charProps.hidden.getValue())
                writeKeyword("v");
            else
                writeKeyword("v0");
        }

        if (charProps.expansion != null)
        {
            // expnd gets the value divided by 5, truncated toward zero, and expndtw the value
            // itself: 30 gives expnd6 and expndtw30, and -7 gives expnd-1 and expndtw-7.
            int expansion = charProps.expansion.getValue();
            writeControlWord("expnd", expansion / 5);
            writeControlWord("expndtw", expansion);
        }

        // Highlight type 0 writes nothing; otherwise the highlight color, cut to 24 bits, is
        // registered and its table index written.
        if (charProps.highlight != null && charProps.highlight.getHighlightType() != 0)
            writeControlWord("highlight", registerColor(charProps.highlight.getHighlightColor() & 0x00FFFFFF));

        if (charProps.charBorder != null)
        {
            writeKeyword("chbrdr");
            writeBorder(charProps.charBorder);
        }

        if (charProps.rightToLeft != null)
        {
            if (charProps.rightToLeft.getValue())
                writeKeyword("rtlch");
            else
                writeKeyword("ltrch");
        }

        if (charProps.smallCaps != null)
        {
            if (charProps.smallCaps.getValue())
                writeKeyword("scaps");
            else
                writeKeyword("scaps0");
        }

        if (charProps.allCaps != null)
        {
            if (charProps.allCaps.getValue())
                writeKeyword("caps");
            else
                writeKeyword("caps0");
        }

        if (charProps.charScale != null)
            writeControlWord("charscalex", charProps.charScale.getValue());

        if (charProps.position != null)
        {
            // A negative position is written with dn and its absolute value, any other with up: -6
            // gives dn6.
            int position = charProps.position.getValue();
            if (position < 0)
                writeControlWord("dn", -position);
            else
                writeControlWord("up", position);
        }

        if (charProps.shadingIndex != null)
            writeKeyword(charShadingNames[charProps.shadingIndex.getValue()]);

        if (charProps.charShadingColor != null)
            writeControlWord("chcfpat", colorIndexOf(charProps.charShadingColor));

        if (charProps.charPatternColor != null)
            writeControlWord("chcbpat", colorIndexOf(charProps.charPatternColor));
    }

    /**
     * Writes resolved section formatting, after \sectd or at the start of the body; unset fields
     * write nothing.
     */
    private void writeSectionProperties(SectionApplier sectionProps)
    {
        if (sectionProps.sectionBreakType != null)
            writeKeyword(sectionBreakNames[sectionProps.sectionBreakType.getValue()]);

        // Only landscape value 1 writes lndscpsxn.
        if (sectionProps.landscape != null && sectionProps.landscape.getValue() == 1)
            writeKeyword("lndscpsxn");

        if (sectionProps.pageWidth != null)
            writeControlWord("pgwsxn", sectionProps.pageWidth.getValue());
        if (sectionProps.pageHeight != null)
            writeControlWord("pghsxn", sectionProps.pageHeight.getValue());

        if (sectionProps.topMargin != null)
            writeControlWord("margtsxn", sectionProps.topMargin.getValue());
        if (sectionProps.bottomMargin != null)
            writeControlWord("margbsxn", sectionProps.bottomMargin.getValue());
        if (sectionProps.leftMargin != null)
            writeControlWord("marglsxn", sectionProps.leftMargin.getValue());
        if (sectionProps.rightMargin != null)
            writeControlWord("margrsxn", sectionProps.rightMargin.getValue());

        if (sectionProps.gutter != null)
            writeControlWord("guttersxn", sectionProps.gutter.getValue());

        if (sectionProps.headerY != null)
            writeControlWord("headery", sectionProps.headerY.getValue());
        if (sectionProps.footerY != null)
            writeControlWord("footery", sectionProps.footerY.getValue());

        if (sectionProps.pageNumberStart != null)
            writeControlWord("pgnstarts", sectionProps.pageNumberStart.getValue());

        if (sectionProps.columnCount != null)
            writeControlWord("cols", sectionProps.columnCount.getValue());

        if (sectionProps.columnSpacing != null)
            writeControlWord("colsx", sectionProps.columnSpacing.getValue());

        if (sectionProps.lineBetweenColumns != null && sectionProps.lineBetweenColumns.getValue())
            writeKeyword("linebetcol");

        // Separate column widths are written only when equal width is explicitly false and a
        // column list exists; columns are numbered from 1 by position, and null entries are
        // skipped without renumbering the rest.
        if (sectionProps.equalWidth != null && !sectionProps.equalWidth.getValue() && sectionProps.columns != null)
        {
            ColumnElement ce;

            for (int i = 0, count = sectionProps.columns.size(); i < count; ++i)
            {
                ce = sectionProps.columns.get(i);

                if (ce != null)
                {
                    writeControlWord("colno", i + 1);
                    writeControlWord("colw", ce.getWidth());
                    writeControlWord("colsr", ce.getSpaceBeforeFollowingColumn());
                }
            }
        }
    }


    /**
     * Writes the list table and the list override table as two ignorable groups; a document
     * without lists writes neither.
     */
    private void writeListTable()
        throws IOException
    {
        ElementProperties props;
        int i, listId, type;

        if (_wordDocument.getListCount() == 0)
            return;

        openGroup();
        writeEscapedChar('*');
        writeKeyword("listtable");
        final int listCount = _wordDocument.getListCount();
        int written = 0;

        for (i = 0; i < listCount; ++i)
        {
            // Lists whose property 800 is -1 are written here as definitions with their list index
            // as listid; the others become overrides in the second group.
            props = _wordDocument.getElementProperties(i);

            if (props.getIntProperty(800, -1) == -1)
            {
                // written is shared by both loops, so the override loop continues the same
                // progress count.
                updateProgress(written, listCount);
                ++written;

                openGroup();
                writeKeyword("list");
                writeControlWord("listid", i);

                // Property 801 picks the layout: 0 writes listsimple1 and level 0 only, 2 writes
                // listhybrid, 1 writes listsimple0, and any value other than 0 writes all levels.
                if ((type = props.getIntProperty(801, -1)) == 0)
                {
                    writeKeyword("listsimple1");
                    writeListLevel(props, 0, false);
                }
                else
                {
                    if (type == 2)
                        writeKeyword("listhybrid");
                    else if (type == 1)
                        writeKeyword("listsimple0");

                    for (int j = 0; j < ListProperties.levelIds.length; ++j)
                        writeListLevel(props, j, false);
                }

                closeGroup();
            }
        }

        closeGroup();
        openGroup();
        writeEscapedChar('*');
        writeKeyword("listoverridetable");
        final int listOverrideCount = _wordDocument.getListCount();
        int listOverrideId = 1;

        for (i = 0; i < listOverrideCount; ++i)
        {
            props = _wordDocument.getElementProperties(i);

            // An override names its base list through property 800 and receives ls numbers from 1
            // in list order, the same sequence computeListIds stores in listIds for writeListText.
            if ((listId = props.getIntProperty(800, -1)) != -1)
            {
                updateProgress(written, listOverrideCount);
                ++written;

                openGroup();
                writeKeyword("listoverride");
                writeControlWord("listid", listId);
                writeControlWord("ls", listOverrideId);
                ++listOverrideId;

                // An override of type 0 carries one level; the others write a count of 9 and every
                // level.
                if (props.getIntProperty(801, -1) == 0)
                {
                    writeKeyword("listoverridecount1");
                    writeListOverrideLevel(props, 0);
                }
                else
                {
                    writeKeyword("listoverridecount9");

                    for (int j = 0; j < ListProperties.levelIds.length; ++j)
                        writeListOverrideLevel(props, j);
                }

                closeGroup();
            }
        }

        closeGroup();
    }


    /**
     * Writes a listlevel group; with override false, unset properties fall back to defaults so a
     * full level is written, while with override true their -1 or null defaults leave them out.
     */
    private void writeListLevel(ElementProperties props, int levelId, boolean override)
        throws IOException
    {
        ElementProperties levelProps, containerProps;
        ContainerProperty containerProp;
        LvlDefinitionProperty lvl;
        BooleanProperty legal;
        String text;
        int property, index, count, length;
        char ch;
        boolean reference;

        openGroup();
        writeKeyword("listlevel");

        lvl = (LvlDefinitionProperty) props.getPropertyIfSet(ListProperties.levelIds[levelId]);

        if (lvl != null)
        {
            levelProps = lvl.getProperties();

            property = levelProps.getIntProperty(902, override ? -1 : 0);
            if (property != -1)
            {
                // Format 60 is written as 255, and levelnfc and levelnfcn receive the same value.
                if (property == 60)
                    property = 255;

                writeControlWord("levelnfc", property);
                writeControlWord("levelnfcn", property);
            }

            property = levelProps.getIntProperty(908, override ? -1 : 0);
            // Alignment values 0 to 2 write leveljc and leveljcn; -1 and other values write
            // nothing.
            switch (property)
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
            }

            property = levelProps.getIntProperty(906, override ? -1 : 0);
            if (property != -1)
                writeControlWord("levelfollow", property);

            // The start value defaults to 1 for a full level.
            property = levelProps.getIntProperty(900, override ? -1 : 1);
            if (property != -1)
                writeControlWord("levelstartat", property);

            // Legal numbering style
            if ((legal = (BooleanProperty) levelProps.getPropertyIfSet(905)) != null)
            {
                if (legal.getValue())
                    writeKeyword("levellegal1");
                else
                    writeKeyword("levellegal0");
            }

            // The default is the level id, so an unset value writes levelnorestart1 for level 0
            // and levelnorestart0 for deeper levels; an explicit 0 writes levelnorestart1.
            property = levelProps.getIntProperty(903, override ? -1 : levelId);
            if (property != -1)
            {
                if (property == 0)
                    writeKeyword("levelnorestart1");
                else
                    writeKeyword("levelnorestart0");
            }

            if ((text = levelProps.getStringProperty(907, override ? null : "")) != null)
            {
                // Replace the level placeholders %1..%9 with the level indices 0..8.
                levelTextBuffer.setLength(0);
                reference = false;

                for (index = 0, length = text.length(); index < length; ++index)
                {
                    ch = text.charAt(index);

                    if (ch == '%')
                    {
                        if (reference)
                            levelTextBuffer.append('%');
                        else
                            reference = true;
                    }
                    else if (reference)
                    {
                        if (ch >= '1' && ch <= '9')
                        {
                            // The placeholder becomes the raw character 0..8, which the output
                            // loop recognises as below 9; %1.%2. becomes the characters 0, '.', 1,
                            // '.'.
                            levelTextBuffer.append((char) (ch - '1'));
                            reference = false;
                        }
                        else
                        {
                            levelTextBuffer.append('%');
                            levelTextBuffer.append(ch);
                            reference = false;
                        }
                    }
                    else
                        levelTextBuffer.append(ch);
                }

                // A trailing lone % is kept.
                if (reference)
                    levelTextBuffer.append('%');

                openGroup();
                writeKeyword("leveltext");
                // The leading length byte can hold at most 255, so longer text is cut to its first
                // 255 characters.
                count = Math.min(levelTextBuffer.length(), 255);

                // leveltext starts with the length as a quoted hex byte; placeholders are written
                // as quoted bytes and other characters through writeChar.
                writeQuotedHexByte((byte) count);

                for (index = 0; index < count; ++index)
                {
                    ch = levelTextBuffer.charAt(index);

                    if (ch < 9)
                        writeQuotedHexByte((byte) ch);
                    else
                        writeChar(ch);
                }

                writeSemicolon();
                closeGroup();

                openGroup();
                writeKeyword("levelnumbers");

                // levelnumbers lists the placeholders' positions within leveltext, where the
                // length byte is position 0, hence index + 1: the buffer 0 . 1 . gives positions 1
                // and 3.
                for (index = 0; index < count; ++index)
                    if (levelTextBuffer.charAt(index) < 9)
                        writeQuotedHexByte((byte) (index + 1));

                writeSemicolon();
                closeGroup();
            }

            // Write display text properties.
            if ((containerProp = (ContainerProperty) levelProps.getPropertyIfSet(910)) != null)
            {
                // Character and paragraph formatting reuse the shared appliers, reset first, with
                // only the level's own properties applied.
                containerProps = containerProp.getProperties();
                charProps.reset();
                charProps.applySpanProps(containerProps);
                writeCharProperties(charProps);
            }

            // Write display paragraph properties.
            if ((containerProp = (ContainerProperty) levelProps.getPropertyIfSet(909)) != null)
            {
                containerProps = containerProp.getProperties();
                paragraphProps.reset();
                paragraphProps.applyParagraphProps(containerProps);
                writeParagraphProperties(paragraphProps);
            }

            // Write the linked level style.
            index = levelProps.getIntProperty(904, -1);

            if (index != -1)
                writeControlWord("s", index);
        }

        closeGroup();
    }

    /**
     * Writes \' and two lower-case hex digits, such as \'04 for the byte 4.
     */
    private void writeQuotedHexByte(byte hex)
        throws IOException
    {
        writeEscapedChar('\'');
        writeHexByte(hex);
    }


    /**
     * Writes one lfolevel group; a level without a definition leaves the group empty.
     */
    private void writeListOverrideLevel(ElementProperties props, int levelId)
        throws IOException
    {
        LvlDefinitionProperty lvl;
        int property;

        openGroup();
        writeKeyword("lfolevel");
        lvl = (LvlDefinitionProperty) props.getPropertyIfSet(ListProperties.levelIds[levelId]);

        if (lvl != null)
        {
            // A start value under 901 writes only a start override; otherwise the full level is
            // written in override mode.
            property = lvl.getProperties().getIntProperty(901, -1);
            if (property != -1)
            {
                writeKeyword("listoverridestartat");
                writeControlWord("levelstartat", property);
            }
            else
            {
                writeKeyword("listoverrideformat");
                writeListLevel(props, levelId, true);
            }
        }

        closeGroup();
    }


    /**
     * Numbers the lists that have property 800 from 1 in index order, matching the ls values
     * written by writeListTable's override loop; other lists keep 0.
     */
    private void computeListIds()
    {
        int id = 1;
        final int count = _wordDocument.getListCount();

        for (int i = 0; i < count; ++i)
        {
            ElementProperties listProps = _wordDocument.getElementProperties(i);

            if (listProps.getIntProperty(800, -1) != -1)
                listIds[i] = id++;
        }
    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The cast to the type variable is unchecked and erased, so any Throwable leaves without a
        // throws clause; the method never returns, and its RuntimeException return type only lets
        // callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}

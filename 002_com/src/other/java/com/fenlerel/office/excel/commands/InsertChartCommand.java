/*
 * Inserts a chart into a workbook as an undoable command, and owns the binary chart format that
 * InsertChartInSheetCommand also uses. insertChart stores the workbook, chart and viewer, notes
 * bSy() before passing the chart to z, and refreshes the view; redo calls z again, and undo hands
 * the noted number to am with false. writeChart and readChart walk the chart in one fixed order:
 * header fields, series layout, categories, one flag, then per-series values and an optional
 * trailer of data points. The stream carries no tags, only the counts it writes, so every reader
 * step must match its writer step.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.hssf.usermodel.n;

public class InsertChartCommand extends ExcelUndoCommand
{
    /**
     * chart, currently inserted
     */
    l _chart;
    /**
     * Index of a new sheet
     */
    int _chartSheetIdx;
    /**
     * Excel Workbook
     */
    at _workBook;

    /**
     * Excel viewer
     */
    ExcelViewer _excelViewer = null;

    /**
     * Clears the inner class members
     */
    @Override
    public void clear()
    {
        _workBook = null;
        _chart = null;
        _excelViewer = null;
    }

    public void insertChart(ExcelViewer excelViewer, at workbook, l cm)
    {
        _workBook = workbook;
        _chart = cm;
        // This is read before z runs, so undo receives the bSy value from before this chart went
        // in; redo does not refresh it.
        _chartSheetIdx = workbook.bSy();
        _excelViewer = excelViewer;
        workbook.z(cm);
        if (_excelViewer != null)
        {
            _excelViewer.refreshView();
        }
    }

    /**
     * Performs the redo for this command.
     */
    @Override
    public void redo()
    {
        _workBook.z(_chart);
        if (_excelViewer != null)
        {
            _excelViewer.refreshView();
        }
    }

    /**
     * Performs the undo for this command.
     */
    @Override
    public void undo()
    {
        _workBook.am(_chartSheetIdx, false);
        if (_excelViewer != null)
        {
            _excelViewer.refreshView();
        }
    }

	@Override
	public int getTypeId() {

		return 14;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at book, RandomAccessFile raf)
	{
        _excelViewer = excelViewer;
        insertChart(excelViewer, book, readChart(raf, book));
	}

	@Override
	public void writeState(RandomAccessFile raf)
	{
        writeChart(_chart, raf,  _workBook);
	}

    /**
     * Reads a chart stored by writeChart
     */
    public static l readChart(RandomAccessFile raf, at book)
    {
        try
        {
            l chart = new l();
            // The display mode was written as an int widened from a short, so the cast back keeps
            // its value. The four ints after the strings go to ia, ik, Kl and Kk in the same order
            // in which writeChart took them from bPq, bPn, bPm and bPl.
            chart.dz((short)raf.readInt());
            chart.iK(raf.readBoolean());
            chart.iL(raf.readBoolean());
            chart.iN(raf.readBoolean());
            chart.gS(raf.readUTF());
            chart.gT(raf.readUTF());
            chart.gU(raf.readUTF());
            chart.ia(raf.readInt());
            chart.ik(raf.readInt());
            chart.Kl(raf.readInt());
            chart.Kk(raf.readInt());
            readSeries(chart, raf);
            readCategories(chart, raf);
            chart.iO(raf.readBoolean());
            readSeriesValues(chart, raf, book);
            return chart;
        }
        catch (Throwable thr)
        {
            throw rethrow(thr);
        }
    }

    private static void readSeries(l chart, RandomAccessFile raf) throws IOException
    {
        int len = raf.readInt();
        for(int i=0; i < len; i++)
        {
            chart.Ky(i);
            int count = raf.readInt();
            for(int j=0; j < count; j++)
                chart.gq(i, raf.readInt());
            chart.gn(i, raf.readInt());
            // Java evaluates arguments left to right, so the first boolean read becomes the first
            // argument, matching writeSeries writing Kv before Kw.
            chart.e(i, raf.readBoolean(), raf.readBoolean());
            chart.go(i, raf.readInt());
        }
    }

    private static void readCategories(l chart, RandomAccessFile raf) throws IOException
    {
        int len = raf.readInt();
        for(int i=0; i < len; i++)
            chart.KA(raf.readInt());
    }

    private static void readSeriesValues(l chart, RandomAccessFile raf, at book) throws IOException
    {
        // A single b instance is refilled by m for every range in the stream and is passed on each
        // time.
        b range = new b(0, 0, 0, 0);

        int count = raf.readInt();
        boolean hasDataPoints = false;
        for(int i=0; i < count; i++)
        {
            chart.bPh();
            n series = chart.Ko(i);
            // The name part is a flag for a range and, only when that flag is false, a second flag
            // for an optional UTF name, mirroring the writer's null check on aZC.
            if(raf.readBoolean())
            {
                range.m(raf);
                chart.a(range, book);
            }
            else if(raf.readBoolean())
                chart.rK(raf.readUTF());

            // Any series with this range sets hasDataPoints, which suppresses the data-point
            // trailer for the whole chart, matching the writer's rule.
            if(raf.readBoolean())
            {
                range.m(raf);
                chart.c(range, book);
                hasDataPoints = true;
            }

            // Values come either as a range or, when the flag is false, as a count followed by
            // that many doubles stored with h.
            if(raf.readBoolean())
            {
                range.m(raf);
                chart.b(range, book);
            }
            else
            {
                int len = raf.readInt();
                for(int j=0; j < len; j++)
                    series.h(j, raf.readDouble());
            }

            // The flag holds bQa; an int follows only when it was false, and that int is passed to
            // ag with true.
            if(!raf.readBoolean())
                chart.ag(raf.readInt(), true);

            int ccount = raf.readInt();
            for(int j=0; j < ccount; j++)
                series.eN(j, raf.readInt());
        }

        // The trailer exists only when there was at least one series and none had a data-point
        // range. Both sides decide this after the loop because hasDataPoints depends on every
        // series.
        if(count > 0 && !hasDataPoints)
            readDataPoints(chart, raf);
    }

    private static void readDataPoints(l chart, RandomAccessFile raf) throws IOException
    {
        int count = raf.readInt();
        for(int i=0; i < count; i++)
        {
            if(raf.readBoolean())
                chart.f(i, raf.readDouble());
            else
                chart.I(i, raf.readUTF());
        }
    }

    public static void writeChart(l chart, RandomAccessFile raf, at book)
    {
        try
        {
            short displayMode = chart.bPs();
            raf.writeInt(displayMode);
            raf.writeBoolean(chart.bPd());
            raf.writeBoolean(chart.bPe());
            // When the display mode is 7, false is stored in place of bPr, so readChart hands
            // false to iN for such charts.
            if(displayMode == 7)
                raf.writeBoolean(false);
            else
                raf.writeBoolean(chart.bPr());
            raf.writeUTF(chart.bPt());
            raf.writeUTF(chart.bPu());
            raf.writeUTF(chart.bPv());
            raf.writeInt(chart.bPq());
            raf.writeInt(chart.bPn());
            raf.writeInt(chart.bPm());
            raf.writeInt(chart.bPl());
            writeSeries(chart, raf);
            writeCategories(chart, raf);
            raf.writeBoolean(chart.bPR());
            writeSeriesValues(chart, raf, book);
        }
        catch (Throwable thr)
        {
            throw rethrow(thr);
        }
    }

    private static void writeSeries(l chart, RandomAccessFile raf) throws IOException
    {
        int len = chart.bPK();
        raf.writeInt(len);
        for(int i=0; i < len; i++)
        {
            int count = chart.Kx(i);
            raf.writeInt(count);
            for(int j=0; j < count; j++)
                raf.writeInt(chart.gm(i, j));
            raf.writeInt(chart.Kt(i));
            raf.writeBoolean(chart.Kv(i));
            raf.writeBoolean(chart.Kw(i));
            raf.writeInt(chart.Ku(i));
        }
    }

    private static void writeCategories(l chart, RandomAccessFile raf) throws IOException
    {
        int len = chart.bPN();
        raf.writeInt(len);
        for(int i=0; i < len; i++)
            raf.writeInt(chart.KB(i));
    }

    private static void writeSeriesValues(l chart, RandomAccessFile raf, at book) throws IOException
    {
        n resolved = null;
        raf.writeInt(chart.bPw());
        boolean hasDataPoints = false;
        for(int i=0; i < chart.bPw(); i++)
        {
            n series = chart.Ko(i);

            // The first series is kept as the source of the data-point trailer.
            if(i == 0)
                resolved = series;

            b r = series.p(book);
            raf.writeBoolean(r != null);
            if(r != null)
                r.n(raf);
            else
            {
                // writeUTF cannot write null, so this flag records whether a name follows.
                raf.writeBoolean(series.aZC() != null);
                if(series.aZC() != null)
                    raf.writeUTF(series.aZC());
            }

            r = series.q(book);
            raf.writeBoolean(r != null);
            if(r != null)
            {
                r.n(raf);
                hasDataPoints = true;
            }

            r = series.o(book);
            raf.writeBoolean(r != null);
            if(r != null)
                r.n(raf);
            else
            {
                int ncount = series.bQm();
                raf.writeInt(ncount);
                for(int j=0; j < ncount; j++)
                    raf.writeDouble(series.KK(j));
            }

            raf.writeBoolean(series.bQa());
            if(!series.bQa())
                raf.writeInt(series.bPX());

            int ccount = series.bPW();
            raf.writeInt(ccount);
            for(int j=0; j < ccount; j++)
                raf.writeInt(series.lP(j));
        }

        if(resolved != null && !hasDataPoints)
            writeDataPoints(chart, resolved, raf, book);
    }

    private static void writeDataPoints(l chart, n dataSeries, RandomAccessFile raf, at book) throws IOException
    {
        int len = dataSeries.bPV();
        // When bPV gives no count, the length is the larger of two index spans plus one. For
        // example, bQh 9, bQg 2, bQi 4 and bQf 4 give max(7, 0) + 1 = 8 points.
        if(len == 0)
            len = Math.max(dataSeries.bQh() - dataSeries.bQg(), dataSeries.bQi() - dataSeries.bQf()) + 1;
        raf.writeInt(len);
        for(int i=0; i < len; i++)
        {
            // Each point is a flag from Kf, followed either by the double from g, called with 0.0
            // as its second argument, or by the string from d; readDataPoints feeds them to f or
            // I.
            boolean hasNumericValue = chart.Kf(i);
            raf.writeBoolean(hasNumericValue);
            if(hasNumericValue)
                raf.writeDouble(chart.g(i, 0.0));
            else
                raf.writeUTF(chart.d(i, book));
        }
    }

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T, which callers infer as RuntimeException, lets a checked
        // exception pass without a throws clause. The RuntimeException return type lets callers
        // write throw rethrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }
}

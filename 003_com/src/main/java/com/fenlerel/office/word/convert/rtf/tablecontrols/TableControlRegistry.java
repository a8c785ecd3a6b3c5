/*
 * Fills a control-word map with one new handler per RTF table control word. Every handler writes
 * to the same TableSink, and the color handlers also share the converter as their color lookup.
 * Keys are matched exactly, so mixed-case names such as trwWidth and clFitText must be spelled as
 * shown. HashMap.put replaces any handler already stored under the same key, so entries made here
 * override earlier ones for these names.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;

import java.util.HashMap;

public class TableControlRegistry
{
    public final static void registerTableControls(HashMap<String, ControlWordHandler> controlHandlers, RtfDocumentConverter colorMap, TableSink sink)
    {
        AbstractControlHandler handler;
        // Structural controls: row definition start, row and cell ends (plain and nested),
        // in-table marking and nesting level. Of these, only itap reads its parameter.
        handler = new RowStartHandler(sink);
        controlHandlers.put("trowd", handler);

        handler = new RowEndHandler(sink);
        controlHandlers.put("row", handler);

        handler = new NestedRowHandler(sink);
        controlHandlers.put("nestrow", handler);

        handler = new CellEndHandler(sink);
        controlHandlers.put("cell", handler);

        handler = new NestedCellHandler(sink);
        controlHandlers.put("nestcell", handler);

        handler = new InTableHandler(sink);
        controlHandlers.put("intbl", handler);
        handler = new NestingLevelHandler(sink);
        controlHandlers.put("itap", handler);

        /* Row settings */
        handler = new RowAlignmentHandler(sink, 0);
        controlHandlers.put("trql", handler);
        // trql (above) passes 0, trqr passes 2 and trqc passes 1; the parameter of these words is
        // never read.
        handler = new RowAlignmentHandler(sink, 2);
        controlHandlers.put("trqr", handler);
        handler = new RowAlignmentHandler(sink, 1);
        controlHandlers.put("trqc", handler);
        handler = new RowHeightHandler(sink);
        controlHandlers.put("trrh", handler);
        // trkeep uses the literal id 1100 while trhdr uses the named constant; both go through
        // RowBooleanHandler, so a bare word sets true.
        handler = new RowBooleanHandler(sink, 1100);
        controlHandlers.put("trkeep", handler);
        handler = new RowBooleanHandler(sink, TableRowProperties.HEADER_ROW);
        controlHandlers.put("trhdr", handler);
        // Row pattern colors use ids 1014 and 1015 and are resolved through colorMap.
        handler = new RowColorHandler(sink, colorMap, 1014);
        controlHandlers.put("trcfpat", handler);
        handler = new RowColorHandler(sink, colorMap, 1015);
        controlHandlers.put("trcbpat", handler);
        // trshdng derives a pattern from a percentage, while the words below set one directly; all
        // of them write row property 1016.
        handler = new RowShadingHandler(sink);
        controlHandlers.put("trshdng", handler);

        // Fixed row patterns: trshdrawnil stores 0 and the next six words store 9 to 14, for
        // example trbgcross stores 13.
        handler = new FixedRowIntPropertyHandler(sink, 1016, 0);
        controlHandlers.put("trshdrawnil", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 9);
        controlHandlers.put("trbghoriz", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 10);
        controlHandlers.put("trbgvert", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 12);
        controlHandlers.put("trbgfdiag", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 11);
        controlHandlers.put("trbgbdiag", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 13);
        controlHandlers.put("trbgcross", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 14);
        controlHandlers.put("trbgdcross", handler);

        // The dk words store 3 to 8; for example trbgdkhoriz stores 3 and trbgdkdcross stores 8.
        handler = new FixedRowIntPropertyHandler(sink, 1016, 3);
        controlHandlers.put("trbgdkhoriz", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 4);
        controlHandlers.put("trbgdkvert", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 6);
        controlHandlers.put("trbgdkfdiag", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 5);
        controlHandlers.put("trbgdkbdiag", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 7);
        controlHandlers.put("trbgdkcross", handler);
        handler = new FixedRowIntPropertyHandler(sink, 1016, 8);
        controlHandlers.put("trbgdkdcross", handler);

        // Row width and its type go to dedicated sink setters rather than to property ids.
        handler = new RowWidthHandler(sink);
        controlHandlers.put("trwWidth", handler);
        handler = new RowWidthTypeHandler(sink);
        controlHandlers.put("trftsWidth", handler);
        // trspdl and the trpadd words all use RowSpacingHandler, so each becomes a type 2
        // WidthProperty table property: trspdl 1001, trpaddl 1005, trpaddr 1006, trpaddt 1003,
        // trpaddb 1004.
        handler = new RowSpacingHandler(sink, 1001);
        controlHandlers.put("trspdl", handler);
        // Table indent and its type sit among the row settings but go to their own sink setters.
        handler = new TableIndentHandler(sink);
        controlHandlers.put("tblind", handler);
        handler = new TableIndentTypeHandler(sink);
        controlHandlers.put("tblindtype", handler);
        handler = new RowSpacingHandler(sink, 1005);
        controlHandlers.put("trpaddl", handler);
        handler = new RowSpacingHandler(sink, 1006);
        controlHandlers.put("trpaddr", handler);

        handler = new RowSpacingHandler(sink, 1003);
        controlHandlers.put("trpaddt", handler);
        handler = new RowSpacingHandler(sink, 1004);
        controlHandlers.put("trpaddb", handler);

        handler = new RowAutofitHandler(sink);
        controlHandlers.put("trautofit", handler);

        /* Cell settings */
        handler = new CellWidthHandler(sink);
        // cellx sends a boundary, or 0 when it has no parameter, while clwWidth and clftsWidth
        // carry a width and its type; clFitText writes the boolean cell id 502.
        controlHandlers.put("clwWidth", handler);
        handler = new CellWidthTypeHandler(sink);
        controlHandlers.put("clftsWidth", handler);
        handler = new CellFitTextHandler(sink, 502);
        controlHandlers.put("clFitText", handler);
        handler = new CellBoundaryHandler(sink);
        controlHandlers.put("cellx", handler);

        /* vertical alignment of cell */
        handler = new FixedIntPropertyHandler(sink, 514, 0);
        controlHandlers.put("clvertalt", handler);
        // clvertalt stores 0, clvertalc 1 and clvertalb 3 in cell property 514, ignoring any
        // parameter.
        handler = new FixedIntPropertyHandler(sink, 514, 1);
        controlHandlers.put("clvertalc", handler);
        handler = new FixedIntPropertyHandler(sink, 514, 3);
        controlHandlers.put("clvertalb", handler);

        // Cell padding ids are clpadl 506, clpadr 507, clpadt 504 and clpadb 505, each stored as a
        // type 2 WidthProperty; a bare word sets nothing.
        handler = new CellPaddingHandler(sink, 506);
        controlHandlers.put("clpadl", handler);
        handler = new CellPaddingHandler(sink, 507);
        controlHandlers.put("clpadr", handler);
        handler = new CellPaddingHandler(sink, 504);
        controlHandlers.put("clpadt", handler);
        handler = new CellPaddingHandler(sink, 505);
        controlHandlers.put("clpadb", handler);
        // Cell pattern colors use ids 515 and 516 and are skipped when the index has no color.
        handler = new CellColorHandler(sink, colorMap, 515);
        controlHandlers.put("clcfpat", handler);
        handler = new CellColorHandler(sink, colorMap, 516);
        controlHandlers.put("clcbpat", handler);
        // clshdng and the fixed words below all write cell property 517, mirroring the row group
        // with the same constants, 0 and 3 to 14.
        handler = new CellShadingHandler(sink);
        controlHandlers.put("clshdng", handler);

        handler = new FixedIntPropertyHandler(sink, 517, 0);
        controlHandlers.put("clshdrawnil", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 9);
        controlHandlers.put("clbghoriz", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 10);
        controlHandlers.put("clbgvert", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 12);
        controlHandlers.put("clbgfdiag", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 11);
        controlHandlers.put("clbgbdiag", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 13);
        controlHandlers.put("clbgcross", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 14);
        controlHandlers.put("clbgdcross", handler);

        handler = new FixedIntPropertyHandler(sink, 517, 3);
        controlHandlers.put("clbgdkhoriz", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 4);
        controlHandlers.put("clbgdkvert", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 6);
        controlHandlers.put("clbgdkfdiag", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 5);
        controlHandlers.put("clbgdkbdiag", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 7);
        controlHandlers.put("clbgdkcross", handler);
        handler = new FixedIntPropertyHandler(sink, 517, 8);
        controlHandlers.put("clbgdkdcross", handler);
    }
}

/*
 * Draws a chart shape inside the sheet view through a ChartSeriesBuilder. Two flags order the
 * work. chartPrepared is set once the builder has been given its source data, and it gates drawing
 * on both the canvas and the PDF. needsLayout defers building the renderer until bounds are known,
 * so the renderer is built in onLayout or in the next setBounds after reload. paintAt refreshes
 * the data when a cell changes.
 */
package com.fenlerel.office.excel.shapes;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.fenlerel.office.excel.chart.ChartSeriesBuilder;
import com.fenlerel.office.excel.pdf.PdfCanvas;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.hssf.usermodel.n;

public class ChartDrawable extends CellShape {
    protected ChartSeriesBuilder chartRenderer = null;
    protected l chart = null;
    private boolean chartPrepared = false;
    private boolean needsLayout = true;

    public ChartDrawable(l chart) {
        this.chart = chart;
        this.chartRenderer = new ChartSeriesBuilder(false);
        // The shape starts hidden, and isVisible returns this flag as it stands.
        this.visible = false;
        this.extraFlags = 201;
    }

    @Override
    protected void paint(ShapeController sc, at wb, int sheetIdx) {
        if (this.chart != null) {
            this.chartRenderer.setSource(wb, this.chart, sheetIdx, false);
            this.chartPrepared = true;
        }
    }

    public void setChart(l chart) {
        this.chart = chart;
        // Clearing the flag stops drawSelf and drawSelfOn from drawing the new chart until paint
        // or paintAt has passed it to the builder.
        this.chartPrepared = false;
    }

    public l getChart() {
        return this.chart;
    }

    @Override
    public void reload() {
        this.needsLayout = true;
    }

    @Override
    protected void onLayout(TableView parent) {
        super.onLayout(parent);
        // onLayout rebuilds the renderer every time, whatever needsLayout says.
        this.chartRenderer.createRenderer(this.bounds);
        this.needsLayout = false;
    }

    @Override
    protected void setBounds(Rect bounds) {
        // Bounds are copied every time, but the renderer is rebuilt from them only when reload or
        // a deferred paintAt has set needsLayout.
        this.bounds.set(bounds);
        if (this.needsLayout) {
            this.chartRenderer.createRenderer(this.bounds);
            this.needsLayout = false;
        }
    }

    @Override
    protected void drawSelf(Canvas canvas, Rect bounds) {
        if (this.chartPrepared) {
            this.chartRenderer.setOffset(bounds.left, bounds.top);
            this.chartRenderer.draw(canvas, false);
        }
    }

    @Override
    protected void drawSelfOn(PdfCanvas canvas, Rect bounds) {
        if (this.chartPrepared) {
            this.chartRenderer.setOffset(bounds.left, bounds.top);
            this.chartRenderer.drawPdf(canvas, false);
        }
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void addTypeProperties() {
        addChartProperties();
    }

    @Override
    protected void paintAt(ShapeController sc, at wb, int sheetIdx, int row, int col) {
        // A row or column of -1 means no particular cell, so the chart is refreshed without
        // checking. Otherwise isProperly stays false unless some series' gr(row, col) returns
        // true, and if none does, nothing changes.
        boolean isProperly = true;
        if (this.chart != null && this.chartRenderer != null) {
            try {
                int nSeries = this.chart.bPw();
                // Only refresh when the changed cell belongs to one of the chart's series
                if (-1 != row && -1 != col) {
                    isProperly = false;
                    int i = 0;
                    while (true) {
                        if (i < nSeries) {
                            n data = this.chart.Ko(i);
                            if (data == null || !data.gr(row, col)) {
                                i++;
                            } else {
                                isProperly = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (isProperly) {
                    if (this.chartRenderer != null) {
                        this.chartRenderer.setSource(wb, this.chart, sheetIdx, false);
                        if (this.boundsValid) {
                            this.chartRenderer.createRenderer(this.bounds);
                        } else {
                            this.needsLayout = true;
                        }
                    }
                    this.chartPrepared = true;
                }
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public boolean isResizable() {
        return false;
    }
}

/*
 * Adds a picture file to a sheet as a selected image shape and keeps its cell anchor so the insert
 * can be redone, undone and saved. insertImage saves its inputs, fills in a default visible range
 * when none is given, and calls redo. redo registers the image with the workbook's drawing context
 * and derives a cell anchor from _visibleRange. When a viewer exists, redo also fits the shape in
 * pixels around the current scroll position and copies the resulting anchor back into the fields.
 * writeState stores those fields, and readState reads them back and calls placeImage, which
 * inserts again using the stored anchor.
 */
package com.fenlerel.office.excel.commands;

import android.graphics.Rect;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.ImageLoadQueue;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.tableView.CellBounds;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class InsertImageCommand extends ExcelUndoCommand {

    at _workBook = null;

    /**
     * Stays -1 until insertImage or readState sets the sheet index.
     */
    int _sheetIdx = -1;
    String _imgTmpFile = null;
    String _imageName = null;
    String _mime = null;
    ExcelViewer _excelViewer = null;
    /**
     * Set to true when the sheet had no shape controller and bxZ() was called before the shape was
     * added.
     */
    boolean _bCreateShapesManager = false;
    ImageShape _shape = null;

    /**
     * redo reads rightEdge and bottomEdge as the column span and leftEdge and topEdge as the row
     * span.
     */
    CellBounds _visibleRange = null;

    /**
     * Anchor fields used by placeImage and writeState; they keep these defaults until redo runs
     * with a viewer or readState overwrites them.
     */
    int _topCell = 0;
    int _bottomCell = 4;
    int _leftCell = 0;
    int _rightCell = 3;
    int _leftOffset = 0;
    int _topOffset = 0;
    int _rightOffset = 0;
    int _bottomOffset = 0;

    @Override
    public void clear() {
        _workBook = null;
        _excelViewer = null;
    }

    /**
     * Used when replaying from a stream: it registers the image the same way redo does, but the
     * anchor comes from the stored cell and offset fields, with no pixel fitting and no view
     * refresh. Any throwable reaches readState's caller unchanged.
     */
    private void placeImage(ExcelViewer excelViewer, at workbook) {
        try {
            _workBook = workbook;
            _excelViewer = excelViewer;
            ImageShape newImage = null;
            DrawingContext drawingContext = _workBook.bSY();
            // The 200 by 200 rectangle is only passed to addImage as a size hint.
            Rect sizeHint = new Rect(0, 0, 200, 200);
            FileInputStream is = null;
            int imageId;
            try {
                File f = new File(_imgTmpFile);
                is = new FileInputStream(f);

                imageId = drawingContext.addImage(is, _imageName, _mime, sizeHint);

            } finally {
                if (is != null) {
                    is.close();
                }

            }
            // A negative id skips the rest, so nothing is added to the sheet.
            if (imageId >= 0) {
                am sheetData = _workBook.LB(_sheetIdx);
                DrawingContext.ImageEntry imgEntry = drawingContext.getImage(imageId);
                if (null != imgEntry) {
                    newImage = new ImageShape(imgEntry);
                    // A null or empty record list leaves the shape in place; only a non-empty list
                    // that sheetData.b rejects drops it.
                    ArrayList<Record> recordsCollection = sheetData.bSg().b(newImage);
                    if (null != recordsCollection && recordsCollection.size() > 0) {
                        if (!sheetData.b(recordsCollection, sheetData.bSg().bxR())) {
                            newImage = null;
                        }
                    }

                    if (null != newImage) {
                        newImage.setTopCell(_topCell);
                        newImage.setBottomCell(_bottomCell);
                        newImage.setLeftCell(_leftCell);
                        newImage.setRightCell(_rightCell);
                        newImage.setLeftOffset(_leftOffset);
                        newImage.setTopOffset(_topOffset);
                        newImage.setRightOffset(_rightOffset);
                        newImage.setBottomOffset(_bottomOffset);

                        _shape = newImage;
                        _shape.setSelected(true);

                        ShapeController shapesManager = sheetData.Ub();
                        if (null == shapesManager) {
                            _bCreateShapesManager = true;
                            sheetData.bxZ();
                            shapesManager = sheetData.Ub();
                        }

                        // Taken before addShape, so it is the shape count without the new shape,
                        // and that number is what selectShape receives.
                        final int newShapeBackZOrder = shapesManager.getShapeCount();

                        shapesManager.addShape(newImage);

                        shapesManager.applyToElement(_shape, _workBook, _sheetIdx);
                        shapesManager.selectShape(newShapeBackZOrder);
                        drawingContext.markImageUsed(imageId);
                    }
                }
            }

        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }


    public void insertImage(ExcelViewer excelViewer, at workbook,
                            String imgTmpFile, String imageName, String mime, int sheetIdx, CellBounds visibleRange) {
        try {
            _workBook = workbook;
            _sheetIdx = sheetIdx;
            _excelViewer = excelViewer;
            _visibleRange = visibleRange;
            _imgTmpFile = imgTmpFile;
            _imageName = imageName;
            _shape = null;
            _mime = mime;
            if (_mime == null)
                _mime = "";

            // With no range given, these defaults give redo columns 1..10 and rows 7..28, since
            // (11 - 0) / 6 is 1 and (35 - 0) / 5 is 7.
            if(_visibleRange == null){
                _visibleRange = new CellBounds();
                _visibleRange.rightEdge = 0;
                _visibleRange.bottomEdge = 11;
                _visibleRange.leftEdge = 0;
                _visibleRange.topEdge = 35;
            }

            // redo does all the work and reports its own failures through ExceptionHandler when a
            // viewer exists.
            this.redo();

        } catch (Throwable e) {

        }
    }

    /**
     * Registers the image again on every run. The anchor fields are refreshed only on the viewer
     * branch, so without a viewer they keep their earlier values.
     */
    @Override
    public void redo() {
        try {

            DrawingContext drawingContext = _workBook.bSY();
            Rect sizeHint = new Rect(0, 0, 200, 200);
            FileInputStream is = null;
            int imageId;
            try {
                File f = new File(_imgTmpFile);
                is = new FileInputStream(f);

                imageId = drawingContext.addImage(is, _imageName, _mime, sizeHint);

            } finally {
                if (is != null) {
                    is.close();
                }

            }
            if (imageId >= 0) {
                am sheetData = _workBook.LB(_sheetIdx);
                DrawingContext.ImageEntry imgEntry = drawingContext.getImage(imageId);
                if (null != imgEntry) {
                    ImageShape newImage = new ImageShape(imgEntry);
                    ArrayList<Record> recordsCollection = sheetData.bSg().b(newImage);
                    if (null != recordsCollection && recordsCollection.size() > 0) {
                        if (!sheetData.b(recordsCollection, sheetData.bSg().bxR())) {
                            newImage = null;
                        }
                    }

                    if (null != newImage) {
                        // The file is opened a second time only to read the picture's pixel size
                        // for the placement below.
                        RandomAccessFile _imageFileReader = new RandomAccessFile(_imgTmpFile, "r");

                        Rect imgBounds;
                        try {
                            imgBounds = ImageLoadQueue.getImageSizeDecoding(_imageFileReader, _mime);
                        } finally {
                            _imageFileReader.close();
                        }
                        // set cell anchor
                        int col3Width = (_visibleRange.bottomEdge - _visibleRange.rightEdge) / 6;
                        // Trims a sixth of the span from each side: rightEdge 0 and bottomEdge 30
                        // give a trim of 5 and columns 5..25.
                        int imageLeft = _visibleRange.rightEdge + col3Width;
                        int imageRight = _visibleRange.bottomEdge - col3Width;

                        // Keeps the right edge past the left one when the span is tiny: rightEdge
                        // 4 and bottomEdge 4 give a trim of 0, so the right edge becomes 5.
                        if (imageRight <= imageLeft)
                            imageRight = imageLeft + 1;

                        // Rows are trimmed by a fifth from each side in the same way, with the
                        // same one-cell minimum below.
                        int row3Height = (_visibleRange.topEdge - _visibleRange.leftEdge) / 5;

                        int imageTop = _visibleRange.leftEdge + row3Height;
                        int imageBottom = _visibleRange.topEdge - row3Height;

                        if (imageBottom <= imageTop)
                            imageBottom = imageTop + 1;

                        newImage.setLeftCell(imageLeft);
                        newImage.setRightCell(imageRight);
                        newImage.setTopCell(imageTop);
                        newImage.setBottomCell(imageBottom);

                        _shape = newImage;
                        _shape.setSelected(true);

                        ShapeController shapesManager = sheetData.Ub();
                        if (null == shapesManager) {
                            _bCreateShapesManager = true;
                            sheetData.bxZ();
                            shapesManager = sheetData.Ub();
                        }

                        final int newShapeBackZOrder = shapesManager.getShapeCount();

                        shapesManager.addShape(newImage);

                        shapesManager.applyToElement(_shape, _workBook, _sheetIdx);
                        shapesManager.selectShape(newShapeBackZOrder);
                        drawingContext.markImageUsed(imageId);

                        // Without a viewer the shape keeps only the cell anchor set above.
                        if (_excelViewer != null) {
                            TableView tbView = _excelViewer.getTableView();
                            Rect viewRect = new Rect();
                            tbView.getDrawingRect(viewRect);
                            // A size of 5 pixels or less becomes a ninth of the view width, for
                            // the height as well as the width: a 900-pixel-wide view turns a 3 by
                            // 3 picture into 100 by 100.
                            if (imgBounds.width() <= 5)
                                imgBounds.right = imgBounds.left + viewRect.width() / 9;
                            if (imgBounds.height() <= 5)
                                imgBounds.bottom = imgBounds.top + viewRect.width() / 9;
                            int imageWidth = imgBounds.width();
                            int imageHeight = imgBounds.height();

                            // A picture wider than the view is scaled to four fifths of the view
                            // width, with the aspect ratio kept: a 900 view and an 1800 by 1200
                            // picture give 720 by 480.
                            if (imageWidth > viewRect.width()) {
                                int scaledWidth = (4 * viewRect.width()) / 5;
                                imgBounds.right = imgBounds.left + scaledWidth;
                                imgBounds.bottom = imgBounds.top + imageHeight * scaledWidth / imageWidth;
                                imageWidth = imgBounds.width();
                                imageHeight = imgBounds.height();
                            }

                            // The centred position is clamped so it never sits above or left of a
                            // sixth of the view from the scrolled edge. In a 900 by 600 view, a
                            // 720 by 480 picture centres at 90 and 60 from the scroll origin, and
                            // the clamps move it to 150 and 100.
                            int minTop = viewRect.top + tbView.getTableScrollY() + viewRect.height() / 6;
                            int minLeft = viewRect.left + tbView.getTableScrollX() + viewRect.width() / 6;

                            imgBounds.top = viewRect.top + (tbView.getTableScrollY() + (viewRect.height() - imageHeight) / 2);
                            if (imgBounds.top < minTop)
                                imgBounds.top = minTop;
                            imgBounds.left = viewRect.left + tbView.getTableScrollX() + (viewRect.width() - imageWidth) / 2;
                            if (imgBounds.left < minLeft)
                                imgBounds.left = minLeft;

                            // Right and bottom are rebuilt from the kept size because left and top
                            // may have moved.
                            imgBounds.right = imgBounds.left + imageWidth;
                            imgBounds.bottom = imgBounds.top + imageHeight;

                            shapesManager.updateShapeBounds(_shape, tbView, imgBounds);

                            // The anchor is read back from the shape after updateShapeBounds, so
                            // writeState stores the fitted placement rather than the one derived
                            // from _visibleRange.
                            _topCell = _shape.getTopCell();
                            _bottomCell = _shape.getBottomCell();
                            _leftCell = _shape.getLeftCell();
                            _rightCell = _shape.getRightCell();
                            _leftOffset = _shape.getLeftOffset();
                            _topOffset = _shape.getTopOffset();
                            _rightOffset = _shape.getRightOffset();
                            _bottomOffset = _shape.getBottomOffset();

                            if (shapesManager.getActiveShape() != null) {
                                _excelViewer.onShapeSelected();
                            }
                            _excelViewer.refreshTableView();
                        }
                    }
                }
            }
        } catch (Throwable err) {
            // Failures go to ExceptionHandler when a viewer exists and are otherwise dropped.
            if (_excelViewer != null) {
                ExceptionHandler.handle(_excelViewer, err);
            }
        }
    }


    @Override
    public void undo() {
        try {
            // Removes the last image in the drawing context, passes _shape to p() on bSg(), and
            // removes _shape from the shape controller; the controller step is skipped when the
            // sheet has none.
            final am sheetData = _workBook.LB(_sheetIdx);
            DrawingContext drawingContext = _workBook.bSY();
            drawingContext.removeImage(drawingContext.getImageCount() - 1);
            sheetData.bSg().p(_shape);

            ShapeController shapesManager = sheetData.Ub();
            if (shapesManager != null)
                shapesManager.removeShape(_shape);

        } catch (Throwable err) {
            if (_excelViewer != null) {
                ExceptionHandler.handle(_excelViewer, err);
            }
        }
    }

    @Override
    public int getTypeId() {
        return 31;
    }

    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile sbs) {
        // Reads in exactly the order writeState writes: eight anchor ints, four range edges, the
        // sheet index, then three UTF strings. placeImage then inserts the image using the stored
        // anchor.
        try {
            _topCell = sbs.readInt();
            _bottomCell = sbs.readInt();
            _leftCell = sbs.readInt();
            _rightCell = sbs.readInt();
            _leftOffset = sbs.readInt();
            _topOffset = sbs.readInt();
            _rightOffset = sbs.readInt();
            _bottomOffset = sbs.readInt();
            // A freshly built command has no range yet, so one is created to hold the stored
            // edges.
            if(_visibleRange == null)
                _visibleRange = new CellBounds();
            _visibleRange.rightEdge = sbs.readInt();
            _visibleRange.leftEdge = sbs.readInt();
            _visibleRange.bottomEdge = sbs.readInt();
            _visibleRange.topEdge = sbs.readInt();
            _sheetIdx = sbs.readInt();
            _imgTmpFile = sbs.readUTF();
            _imageName = sbs.readUTF();
            _mime = sbs.readUTF();

            placeImage(excelViewer, workbook);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void writeState(RandomAccessFile sbs) {
        // writeUTF needs non-null strings; insertImage replaces a null mime with an empty string,
        // but the file path and name are written as given.
        try {
            sbs.writeInt(_topCell);
            sbs.writeInt(_bottomCell);
            sbs.writeInt(_leftCell);
            sbs.writeInt(_rightCell);
            sbs.writeInt(_leftOffset);
            sbs.writeInt(_topOffset);
            sbs.writeInt(_rightOffset);
            sbs.writeInt(_bottomOffset);

            sbs.writeInt(_visibleRange.rightEdge);
            sbs.writeInt(_visibleRange.leftEdge);
            sbs.writeInt(_visibleRange.bottomEdge);
            sbs.writeInt(_visibleRange.topEdge);
            sbs.writeInt(_sheetIdx);
            sbs.writeUTF(_imgTmpFile);
            sbs.writeUTF(_imageName);
            sbs.writeUTF(_mime);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check runs, and the return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }
}

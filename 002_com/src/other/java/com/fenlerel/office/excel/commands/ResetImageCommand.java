/*
 * Fits an image shape to the visible table area and records the shape's anchor before and after,
 * so the change can be undone, redone and saved. setShape stores the viewer, workbook, sheet index
 * and shape, then calls fitShapeToView. That method reads the image's pixel size from its file and
 * copies the current cell anchor into the _old fields. It then computes a centred rectangle,
 * passes it to ShapeController.updateShapeBounds and copies the resulting anchor into the new
 * fields. undo and redo copy one of the two anchors back onto the shape; readState finds the shape
 * again by index and re-applies the fitted anchor.
 */
package com.fenlerel.office.excel.commands;

import android.graphics.Rect;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.ImageLoadQueue;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class ResetImageCommand extends ExcelUndoCommand {
	at _workBook = null;
	int _sheetIdx = -1;
	ExcelViewer _excelViewer = null;
	ImageShape _shape = null;
	/**
	 * Position of the shape in its ShapeController, -1 until fitShapeToView finds it; it is
	 * persisted so restoreShape can look the shape up again after loading.
	 */
	int _shapeIndex = -1;

	/**
	 * Anchor after fitting (cells plus fractions), applied by redo; these initial values hold only
	 * until fitShapeToView or readState overwrites them.
	 */
	int _topCell = 0;
	int _bottomCell = 4;
	int _leftCell = 0;
	int _rightCell = 3;
	int _leftOffset = 0;
	int _topOffset = 0;
	int _rightOffset = 0;
	int _bottomOffset = 0;

	/**
	 * Anchor before fitting, applied by undo.
	 */
	int _oldtopCell = 0;
	int _oldbottomCell = 4;
	int _oldleftCell = 0;
	int _oldrightCell = 3;
	int _oldleftOffset = 0;
	int _oldtopOffset = 0;
	int _oldrightOffset = 0;
	int _oldbottomOffset = 0;

	/**
	 * Drops the object references but keeps the numeric anchors; once _shape is null, undo and
	 * redo do nothing.
	 */
	@Override
	public void clear () {
		_workBook = null;
		_excelViewer = null;
		_shape = null;

	}

	/**
	 * A null shape only stores the context, with no fitting. Exceptions are passed to
	 * ExceptionReporter when a viewer is present and are otherwise ignored.
	 */
	public void setShape (ExcelViewer excelViewer, at workbook,
			int sheetIdx, ImageShape shape) {
		try {
			_workBook = workbook;
			_sheetIdx = sheetIdx;
			_excelViewer = excelViewer;
			_shape = shape;
			if (_shape != null) {
				fitShapeToView();
			}
		} catch (Throwable throwable) {
			if (excelViewer != null) {
				ExceptionReporter.handleException (excelViewer, throwable);
			}
		}
	}

	private void fitShapeToView () {
		try {
			if (_shape != null) {
				am sData = _workBook.LB (_sheetIdx);
				if (sData != null) {
					ShapeController shapeController = sData.Ub();
					if (shapeController != null) {
						// A negative index means the shape is not in this sheet's controller, so
						// nothing is changed or recorded.
						_shapeIndex = shapeController.indexOfShape (_shape);
						if (_shapeIndex >= 0) {
							DrawingContext.ImageEntry ient = _shape.getImageEntry();
							if (ient != null) {
								DrawingContext drCont = _workBook.bSY();
								Rect origImageSize;
								RandomAccessFile raf = null;
								// The file is closed in the finally block even when decoding the
								// size throws.
								try {
									raf = drCont.openImageFile (ient);
									origImageSize = ImageLoadQueue.getImageSizeDecoding (raf, ient.getImageType());
								} finally {
									if (raf != null) {
										raf.close();
									}
								}

								// The old anchor must be read before updateShapeBounds below
								// changes the shape.
								_oldtopCell = _shape.getTopCell();
								_oldbottomCell = _shape.getBottomCell();
								_oldleftCell = _shape.getLeftCell();
								_oldrightCell = _shape.getRightCell();
								_oldleftOffset = _shape.getLeftFraction();
								_oldtopOffset = _shape.getTopFraction();
								_oldrightOffset = _shape.getRightFraction();
								_oldbottomOffset = _shape.getBottomFraction();

								if (_excelViewer != null) {
									TableView tableView = _excelViewer.getTableView();
									Rect drawingRect = new Rect();
									tableView.getDrawingRect (drawingRect);

									// A dimension of 5 pixels or less falls back to one ninth of
									// the view width, e.g. 100 for a 900-wide view; both checks
									// use the width, so such an image becomes square.
									if (origImageSize.width() <= 5) {
										origImageSize.right = origImageSize.left + (drawingRect.width() / 9);
									}
									if (origImageSize.height() <= 5) {
										origImageSize.bottom = origImageSize.top + (drawingRect.width() / 9);
									}
									int newWidth = origImageSize.width();
									int newHeight = origImageSize.height();
									// Only the width is checked. An image wider than the view gets
									// 4/5 of the view width and a proportional height: 1200x800 in
									// a 900x600 view becomes 720 wide and 800*720/1200 = 480 high.
									if (newWidth > drawingRect.width()) {
										// Shrink to 4/5 of the visible width, keeping the aspect ratio
										int scaledWidth = drawingRect.width() * 4 / 5;
										origImageSize.right = origImageSize.left + scaledWidth;
										origImageSize.bottom = origImageSize.top + (newHeight * scaledWidth / newWidth);
										newWidth = origImageSize.width();
										newHeight = origImageSize.height();
									}

									// The minimum top and left lie one sixth of the way into the
									// view, in scrolled table coordinates, so the image never
									// starts nearer the top-left corner than that.
									int minTop = drawingRect.top + tableView.getTableScrollY() + (drawingRect.height() / 6);
									int minLeft = drawingRect.left + tableView.getTableScrollX() + (drawingRect.width() / 6);

									// Centre, then clamp. Continuing the example with no
									// scrolling: top = (600-480)/2 = 60 is raised to 100, and left
									// = (900-720)/2 = 90 is raised to 150. The result is the
									// rectangle from 150,100 to 870,580.
									origImageSize.top = (drawingRect.top + tableView.getTableScrollY()) + ((drawingRect.height() - newHeight) / 2);
									if (origImageSize.top < minTop) {
										origImageSize.top = minTop;
									}

									origImageSize.left = (drawingRect.left + tableView.getTableScrollX()) + ((drawingRect.width() - newWidth) / 2);
									if (origImageSize.left < minLeft) {
										origImageSize.left = minLeft;
									}

									// Right and bottom are recomputed from the kept width and
									// height because top and left may have moved.
									origImageSize.right = origImageSize.left + newWidth;
									origImageSize.bottom = origImageSize.top + newHeight;

									shapeController.updateShapeBounds (_shape, tableView, origImageSize);
									shapeController.selectShape (_shapeIndex);

									// Read after updateShapeBounds, so redo reapplies exactly the
									// anchor it produced.
									_topCell = _shape.getTopCell();
									_bottomCell = _shape.getBottomCell();
									_leftCell = _shape.getLeftCell();
									_rightCell = _shape.getRightCell();
									_leftOffset = _shape.getLeftFraction();
									_topOffset = _shape.getTopFraction();
									_rightOffset = _shape.getRightFraction();
									_bottomOffset = _shape.getBottomFraction();

									if (_excelViewer != null) {
										_excelViewer.refreshTableView();
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable throwable) {
			if (_excelViewer != null) {
				ExceptionReporter.handleException (_excelViewer, throwable);
			}
		}
	}

	/**
	 * Copies the fitted anchor onto the shape, then calls resetOffsets and refreshes; any
	 * exception is ignored.
	 */
	@Override
	public void redo () {
		try {
			if (_shape != null) {
				_shape.setTopCell (_topCell);
				_shape.setBottomCell (_bottomCell);
				_shape.setLeftCell (_leftCell);
				_shape.setRightCell (_rightCell);
				_shape.setLeftFraction (_leftOffset);
				_shape.setTopFraction (_topOffset);
				_shape.setRightFraction (_rightOffset);
				_shape.setBottomFraction (_bottomOffset);
				_shape.resetOffsets();

				if (_excelViewer != null) {
					_excelViewer.refreshTableView();
				}
			}
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Mirror of redo, using the anchor captured before fitting.
	 */
	@Override
	public void undo () {
		try {
			if (_shape != null) {
				_shape.setTopCell (_oldtopCell);
				_shape.setBottomCell (_oldbottomCell);
				_shape.setLeftCell (_oldleftCell);
				_shape.setRightCell (_oldrightCell);
				_shape.setLeftFraction (_oldleftOffset);
				_shape.setTopFraction (_oldtopOffset);
				_shape.setRightFraction (_oldrightOffset);
				_shape.setBottomFraction (_oldbottomOffset);
				_shape.resetOffsets();

				if (_excelViewer != null) {
					_excelViewer.refreshTableView();
				}
			}
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Type id 34 identifies this command class, as used when CommandFactory.create rebuilds a
	 * command from a stored id.
	 */
	@Override
	public int getTypeId () {
		return 34;
	}

	/**
	 * Re-binds the shape after loading. The stored index picks the shape, which must be an
	 * ImageShape, and redo then applies the fitted anchor that was read in. Any other shape, or no
	 * shape at that index, leaves _shape unchanged and applies nothing; exceptions are ignored.
	 */
	private void restoreShape (ExcelViewer excelViewer, at workbook) {
		try {
			_workBook = workbook;
			am sData = _workBook.LB (_sheetIdx);
			if (sData != null) {
				ShapeController shapeController = sData.Ub();
				if (shapeController != null) {
					// Must come before _shapeIndex is reassigned from the found shape, because it
					// uses the deserialized index.
					CellShape cellShape = shapeController.getShape (_shapeIndex);

					if (cellShape != null && cellShape instanceof ImageShape) {
						_shape = (ImageShape)cellShape;
						_shapeIndex = shapeController.indexOfShape (_shape);
						redo();
					}
				}
			}
		} catch (Throwable throwable) {
		}
	}

	@Override
	public void readState (ExcelViewer excelViewer, at workbook,
			RandomAccessFile inputStream) {
		try {
			// Reads 18 ints in exactly the order writeState wrote them: sheet index, shape index,
			// the eight fitted values, then the eight old ones.
			_sheetIdx = inputStream.readInt();

			_shapeIndex = inputStream.readInt();
			_topCell = inputStream.readInt();
			_bottomCell = inputStream.readInt();
			_leftCell = inputStream.readInt();
			_rightCell = inputStream.readInt();
			_leftOffset = inputStream.readInt();
			_topOffset = inputStream.readInt();
			_rightOffset = inputStream.readInt();
			_bottomOffset = inputStream.readInt();
			_oldtopCell = inputStream.readInt();
			_oldbottomCell = inputStream.readInt();
			_oldleftCell = inputStream.readInt();
			_oldrightCell = inputStream.readInt();
			_oldleftOffset = inputStream.readInt();
			_oldtopOffset = inputStream.readInt();
			_oldrightOffset = inputStream.readInt();
			_oldbottomOffset = inputStream.readInt();

			// Needs _sheetIdx and _shapeIndex already read in order to locate the shape.
			restoreShape (excelViewer, workbook);
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void writeState (RandomAccessFile outputStream) {
		try {
			// Fixed layout of 18 four-byte ints (72 bytes); readState depends on this order.
			outputStream.writeInt (_sheetIdx);

			outputStream.writeInt (_shapeIndex);
			outputStream.writeInt (_topCell);
			outputStream.writeInt (_bottomCell);
			outputStream.writeInt (_leftCell);
			outputStream.writeInt (_rightCell);
			outputStream.writeInt (_leftOffset);
			outputStream.writeInt (_topOffset);
			outputStream.writeInt (_rightOffset);
			outputStream.writeInt (_bottomOffset);
			outputStream.writeInt (_oldtopCell);
			outputStream.writeInt (_oldbottomCell);
			outputStream.writeInt (_oldleftCell);
			outputStream.writeInt (_oldrightCell);
			outputStream.writeInt (_oldleftOffset);
			outputStream.writeInt (_oldtopOffset);
			outputStream.writeInt (_oldrightOffset);
			outputStream.writeInt (_oldbottomOffset);
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}

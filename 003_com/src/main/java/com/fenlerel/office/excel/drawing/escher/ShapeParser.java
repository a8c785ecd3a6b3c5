/*
 * Turns the raw bytes of drawing records into a tree of DrawingObject shapes and into image
 * entries in an ImageCache. Each public parse call stores the byte array, the cache and, for the
 * chart variant, a chart object in fields. The private readers then walk the bytes through the
 * shared offset cursor: each calls readRecordHeader to fill recVersion, recInstance, recType and
 * recLength, consumes the body it expects, and throws a RuntimeException on a record it does not
 * accept. Shapes found are attached to their parent shape or, at the top, to the ShapeSelector,
 * and listed in shapes so that a failed parse can remove them again. currentShape and
 * pendingShapes survive between parse calls, so a container whose declared length runs past one
 * record's bytes keeps collecting shapes and details from the records parsed after it.
 */
package com.fenlerel.office.excel.drawing.escher;

import android.graphics.Rect;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.util.UnitConverter;

import java.util.ArrayList;

import org.apache.poi.hssf.record.DrawingGroupRecord;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.util.LittleEndian;

public class ShapeParser {
	/**
	 * One container whose declared length ran past the bytes of its record. Later top-level shape
	 * records become children of shape, and each such record's length plus header size is taken
	 * from remainingBytes until it reaches zero or less and the entry is dropped. depth is the
	 * nesting level of that container, so its children are read one level deeper. shape is null
	 * when the container was the outermost one, and then those children go to the ShapeSelector.
	 */
	private static class PendingShape {
		DrawingObject shape;
		long remainingBytes;
		int depth;

		public PendingShape(DrawingObject picture, long childSize, int depth) {
			this.shape = picture;
			this.remainingBytes = childSize;
			this.depth = depth;
		}
	}

	/**
	 * Cache for the current call; property 260 refers to its entries by a 1-based index, and
	 * getCount supplies the name of each new image.
	 */
	private ImageCache imageSink;
	private ShapeSelector shapesManager;
	/**
	 * Every shape created in the current parseShapes call, used to build the result and to undo
	 * registration on failure; null between calls.
	 */
	private ArrayList<DrawingObject> shapes;
	private byte[] data;
	/**
	 * Cursor into data shared by all readers; each reader leaves it just past what it consumed,
	 * and its caller reads the next header from there.
	 */
	private int offset;
	/**
	 * Filled by readRecordHeader from the last header read; readers use them as that record's
	 * parameters, so reading another header overwrites them.
	 */
	private byte recVersion;
	private short recInstance;
	private int recType;
	private long recLength;
	/**
	 * Set once any shape is read; parseDrawing returns null while it stays false.
	 */
	private boolean foundShapes = false;
	/**
	 * Size from the last client anchor, handed to the next metafile image and then cleared.
	 */
	private Rect bounds;
	/**
	 * Flag byte from the client anchor; zero makes the metafile image count as inside.
	 */
	private int shapeFlags;
	/**
	 * Stack of open containers; only the last entry receives new shapes.
	 */
	private ArrayList<PendingShape> pendingShapes;
	/**
	 * The first plain shape read takes this and clears it, so at most one shape per call becomes a
	 * SheetObjectView.
	 */
	private h chart;

	/**
	 * Read position of complex property data, which follows the fixed 6-byte property entries;
	 * kept apart from offset while the entries are read.
	 */
	private int childOffset;
	/**
	 * Shape being filled; null once a record drops the shape, after which setters for it are
	 * skipped. Not cleared after a successful parse, so top-level detail records of the next call
	 * still reach it.
	 */
	private DrawingObject currentShape;

	/**
	 * shapesManager may be null here; parseDrawing then creates one.
	 */
	public ShapeParser(ShapeSelector shapesManager) {
		this.shapesManager = shapesManager;
	}

	/**
	 * Undo for a failed parse: each shape listed in this call is removed from the manager and the
	 * per-call state is dropped. Nothing is cleared when shapes or shapesManager is null.
	 */
	private void releaseShapes() {
		if ((shapes != null) && (shapesManager != null)) {
			int num = shapes.size();
			for (int i = 0; i < num; i++) {
				DrawingObject shape = shapes.get(i);
				if (shape != null) {
					shapesManager.removeObject(shape);
				}
			}
			imageSink = null;
			shapes = null;
			data = null;
			chart = null;
			currentShape = null;
		}
	}

	/**
	 * Consumes 8 bytes as two 4-byte values, converts each with UnitConverter.convert using 160,
	 * and keeps them as the right and bottom of a rect at the origin, so only a size is stored.
	 */
	private void readBounds() {
		int left = LittleEndian.Q(data, offset);
		offset += 4;
		int top = LittleEndian.Q(data, offset);
		offset += 4;
		left = UnitConverter.convert(left, 160);
		top = UnitConverter.convert(top, 160);
		bounds = new Rect(0, 0, left, top);
	}

	/**
	 * Consumes 34 bytes in all: 20 skipped, the 8 of readBounds, 4 skipped, one flag byte and one
	 * more skipped byte. This is the 8 + 26 that the metafile readers check before calling it.
	 */
	private void readClientAnchor() {
		offset += 4;
		offset += 16;
		readBounds();
		offset += 4;
		shapeFlags = LittleEndian.W(data, offset);
		offset += 1;
		offset += 1;
	}

	/**
	 * Reads a picture record whose header was just read. endOfRecord is clamped to the data
	 * length: for offset 100, recLength 80 and 150 bytes of data it is 150, not 180. A 16-byte
	 * block is always skipped and a second one only for the instance tested below; then come the
	 * client anchor and the image bytes.
	 */
	private void readEmfPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			// Only this instance carries a second block; if the record ends right after the first
			// block, no image is added at all.
			if (recInstance == 0x3D5) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				if (offset + 8 + 26 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				readClientAnchor();

				if (offset < endOfRecord) {
					// Named from the cache count, so a count of 3 gives 3.emf.
					String imgName = String.valueOf(imageSink.getCount()) + ".emf";
					boolean inside = shapeFlags == 0;
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimeEmf, inside, bounds);
					offset = endOfRecord;
				} else {
					// No bytes left after the anchor: an empty stream is still registered with the
					// bounds.
					imageSink.addStream(null, null, null, bounds);
				}
				// bounds belongs to this one image only.
				bounds = null;
			}
		}
	}

	/**
	 * Same steps as readEmfPicture, with its own instance for the second block and the wmf name
	 * and type.
	 */
	private void readWmfPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			if (recInstance == 0x217) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				if (offset + 8 + 26 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				readClientAnchor();

				if (offset < endOfRecord) {
					String imgName = String.valueOf(imageSink.getCount()) + ".wmf";
					boolean inside = shapeFlags == 0;
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimeWmf, inside, bounds);
					offset = endOfRecord;
				} else {
					imageSink.addStream(null, null, null, bounds);
				}
				bounds = null;
			}
		}
	}

	/**
	 * Same steps as readEmfPicture, with its own instance for the second block and the pct name
	 * and PICT type.
	 */
	private void readPctPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			if (recInstance == 0x543) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				if (offset + 8 + 26 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				readClientAnchor();

				if (offset < endOfRecord) {
					String imgName = String.valueOf(imageSink.getCount()) + ".pct";
					boolean inside = shapeFlags == 0;
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimePict, inside, bounds);
					offset = endOfRecord;
				} else {
					imageSink.addStream(null, null, null, bounds);
				}
				bounds = null;
			}
		}
	}

	/**
	 * Bitmap variant: after one or two 16-byte blocks (two for either instance tested below) a
	 * single byte is skipped instead of a client anchor, and the image is added with no bounds and
	 * inside false.
	 */
	private void readJpegPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			if ((recInstance == 0x46b) || (recInstance == 0x6E3)) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				offset += 1;

				if (offset < endOfRecord) {
					String imgName = String.valueOf(imageSink.getCount()) + ".jpg";
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimeJpeg, false, null);
					offset = endOfRecord;
				} else {
					imageSink.addStream(null, null, null, null);
				}
			}
		}
	}

	/**
	 * Same steps as readJpegPicture, with its own instance for the second block and the png name
	 * and type.
	 */
	private void readPngPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			if (recInstance == 0x6E1) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				offset += 1;

				if (offset < endOfRecord) {
					String imgName = String.valueOf(imageSink.getCount()) + ".png";
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimePng, false, null);
					offset = endOfRecord;
				} else {
					imageSink.addStream(null, null, null, null);
				}
			}
		}
	}

	/**
	 * Same steps as readJpegPicture, with its own instance for the second block and the bmp name
	 * and DIB type.
	 */
	private void readBmpPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			if (recInstance == 0x7A9) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				offset += 1;

				if (offset < endOfRecord) {
					String imgName = String.valueOf(imageSink.getCount()) + ".bmp";
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimeDib, false, null);
					offset = endOfRecord;
				} else {
					imageSink.addStream(null, null, null, null);
				}
			}
		}
	}

	/**
	 * Same steps as readJpegPicture, with its own instance for the second block and the tif name
	 * and type.
	 */
	private void readTifPicture() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 8 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 16;

			if (recInstance == 0x6E5) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + 8 + 8 > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += 16;
			}

			if (offset < endOfRecord) {
				offset += 1;

				if (offset < endOfRecord) {
					String imgName = String.valueOf(imageSink.getCount()) + ".tif";
					imageSink.addBytes(data, offset, endOfRecord - offset, imgName, ImageCache.mimeTiff, false, null);
					offset = endOfRecord;
				} else {
					imageSink.addStream(null, null, null, null);
				}
			}
		}
	}

	/**
	 * Routes the current header to the reader for its picture type: 0xF01A to 0xF020 map in turn
	 * to EMF, WMF, PICT, JPEG, PNG, DIB and TIFF. Any other type throws, which the public callers
	 * catch.
	 */
	private void dispatchPicture() {
		switch (recType) {
		case 0xF01A:
			readEmfPicture();
			break;
		case 0xF01B:
			readWmfPicture();
			break;
		case 0xF01C:
			readPctPicture();
			break;
		case 0xF01D:
			readJpegPicture();
			break;
		case 0xF01E:
			readPngPicture();
			break;
		case 0xF01F:
			readBmpPicture();
			break;
		case 0xF020:
			readTifPicture();
			break;
		default:
			throw new RuntimeException("_offset = " + offset);
		}
	}

	/**
	 * Reads a container that wraps one picture record. It needs 36 fixed bytes: 33 skipped, one
	 * byte giving the size of a following variable block, and 3 more skipped. That block is jumped
	 * over, then the nested header is read and dispatched.
	 */
	private void readShapeContainer() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			if (offset + 8 + 28 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			offset += 1;
			offset += 1;
			offset += 16;
			offset += 2;
			offset += 4;
			offset += 4;
			offset += 4;
			offset += 1;
			// A value of 20 here moves offset 20 bytes past the fixed part below.
			int spControlSize = LittleEndian.W(data, offset);
			offset += 1;
			offset += 1;
			offset += 1;
			if (spControlSize != 0) {
				if (offset >= endOfRecord) {
					return;
				}
				if (offset + spControlSize > endOfRecord) {
					throw new RuntimeException("_offset = " + offset);
				}
				offset += spControlSize;
			}

			if (offset < endOfRecord) {
				readRecordHeader(endOfRecord);
				dispatchPicture();
			} else {
				// No nested picture fits, so an empty stream is registered instead.
				imageSink.addStream(null, null, null, null);
			}
		}
	}

	/**
	 * The header's instance is the child count. endOfRecord and the count are taken before the
	 * loop because each readRecordHeader call replaces recLength and recInstance. Each child is a
	 * 0xF007 container or a bare picture record, and reaching the parent's end stops the loop
	 * before the count runs out.
	 */
	private void readChildRecords() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		int length = recInstance;
		for (short i = 0; (i < length) && (offset < endOfRecord); i++) {
			readRecordHeader(endOfRecord);
			switch (recType) {
			case 0xF007:
				readShapeContainer();
				break;
			default:
				dispatchPicture();
				break;
			}
		}
	}

	/**
	 * Walks a group container's children in one fixed order: 0xF006 skipped, 0xF007 or 0xF001 read
	 * as a list of child records, then 0xF00B, 0xF122, 0xF11A and 0xF11E skipped. Each step tests
	 * the header left by the step before, so a child out of this order ends the walk with its
	 * header already consumed.
	 */
	private void readGroupContainer() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			readRecordHeader(endOfRecord);
			if (recType == 0xF006) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if ((recType == 0xF007) || (recType == 0xF001)) {
				readChildRecords();
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF00B) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF122) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF11A) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF11E) {
				offset += recLength;
			}
		}
	}

	private void readGroupData() {
		readRecordHeader(data.length);
		switch (recType) {
		case 0xF000:
			readGroupContainer();
			break;
		case 0xF001:
			readChildRecords();
			break;
		case 0xF006:
		case 0xF00B:
		case 0xF11A:
		case 0xF11E:
		case 0xF122:
			offset += recLength;
			break;
		case 0xF007:
			// The header version chooses the form: 2 reads a single container, 15 a list of child
			// records.
			switch (recVersion) {
			case 2:
				readShapeContainer();
				break;
			case 15:
				readChildRecords();
				break;
			default:
				throw new RuntimeException("_offset = " + offset);
			}
			break;
		default:
			throw new RuntimeException("_offset = " + offset);
		}
	}

	/**
	 * The body must be exactly 16 bytes; four 4-byte values, read as top, left, right and bottom,
	 * become the shape's margins. Without a current shape they are consumed and dropped.
	 */
	private void readChildBounds() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset + 16 != endOfRecord) {
			throw new RuntimeException("_offset = " + offset);
		}
		int top = LittleEndian.Q(data, offset);
		offset += 4;
		int left = LittleEndian.Q(data, offset);
		offset += 4;
		int right = LittleEndian.Q(data, offset);
		offset += 4;
		int bottom = LittleEndian.Q(data, offset);
		offset += 4;

		if (currentShape != null) {
			currentShape.setMargins(top, left, right, bottom);
		}
	}

	/**
	 * The body must be exactly 8 bytes: 4 skipped, then 4 flag bytes.
	 */
	private void readShapeOptions() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset + 8 != endOfRecord) {
			throw new RuntimeException("_offset = " + offset);
		}
		offset += 4;
		// bit 3 of the flags drops the shape
		boolean isChart = (((LittleEndian.R( data, offset)>>1>>1>>1) & 1) == 1);
		offset += 4;

		if (isChart) {
			currentShape = null;
		}

		if (currentShape != null) {
			// The header's instance bits, not the flag bytes read above, are stored as the shape's
			// flags.
			currentShape.setFlags(recInstance);
		}
	}

	/**
	 * Same 16-byte layout as readChildBounds, but the four values become the shape's bounds.
	 */
	private void readGroupBounds() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset + 16 != endOfRecord) {
			throw new RuntimeException("_offset = " + offset);
		}
		int top = LittleEndian.Q(data, offset);
		offset += 4;
		int left = LittleEndian.Q(data, offset);
		offset += 4;
		int right = LittleEndian.Q(data, offset);
		offset += 4;
		int bottom = LittleEndian.Q(data, offset);
		offset += 4;

		if (currentShape != null) {
			currentShape.setBounds(top, left, right, bottom);
		}
	}

	private void readShapeGeometry() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		// Layout: 2 skipped bytes, then four pairs of cell (2 bytes) and offset (2 bytes), 18
		// bytes in all: left column, top row, right column, bottom row, as the drawing writer
		// puts them. This matches the length 18 that the callers test.
		if (offset + 18 != endOfRecord) {
			throw new RuntimeException("_offset = " + offset);
		}
		offset += 2;
		int leftCell = LittleEndian.P(data, offset);
		offset += 2;
		short leftOffset = LittleEndian.O(data, offset);
		offset += 2;
		int topCell = LittleEndian.P(data, offset);
		offset += 2;
		short topOffset = LittleEndian.O(data, offset);
		offset += 2;
		int rightCell = LittleEndian.P(data, offset);
		offset += 2;
		short rightOffset = LittleEndian.O(data, offset);
		offset += 2;
		int bottomCell = LittleEndian.P(data, offset);
		offset += 2;
		short bottomOffset = LittleEndian.O(data, offset);
		offset += 2;

		if (currentShape != null) {
			currentShape.setTopCell(topCell);
			currentShape.setTopScale(topOffset);
			currentShape.setLeftCell(leftCell);
			currentShape.setLeftScale(leftOffset);
			currentShape.setBottomCell(bottomCell);
			currentShape.setBottomScale(bottomOffset);
			currentShape.setRightCell(rightCell);
			currentShape.setRightScale(rightOffset);

			// Every shape keeps the cell and offset pairs, but only a CellShape is marked
			// anchored.
			if (currentShape instanceof CellShape) {
				((CellShape) currentShape).setAnchored(true);
			}
		}
	}

	/**
	 * The body must be empty; the record's presence alone turns the flip on.
	 */
	private void readFlipHorizontal() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset + 0 != endOfRecord) {
			throw new RuntimeException("_offset = " + offset);
		}

		if (currentShape != null) {
			currentShape.setFlipHorizontal(true);
		}
	}

	/**
	 * The body must be empty; the record's presence alone turns the flip on.
	 */
	private void readFlipVertical() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset + 0 != endOfRecord) {
			throw new RuntimeException("_offset = " + offset);
		}

		if (currentShape != null) {
			currentShape.setFlipVertical(true);
		}
	}

	/**
	 * Handles a top-level 0xF004 shape record. When pendingShapes has an open container, the new
	 * shape becomes a child of its last entry one level deeper, and this record's length plus
	 * header size is charged against it: remaining 30 and a charge of 30 leaves 0, so the entry is
	 * popped. With no open container the shape is read at depth 0 and goes to the ShapeSelector.
	 */
	private void attachPendingShape() {
		DrawingObject sub;
		DrawingObject pictureToAppend = null;
		int depth = 0;

		// check to see if there is a shape pending
		if (pendingShapes != null) {
			int numPendingShapes = pendingShapes.size();
			int index = numPendingShapes - 1;
			if (index >= 0) { // check for record in list
				PendingShape pendingShape = pendingShapes.get(index);
				pictureToAppend = pendingShape.shape;
				pendingShape.remainingBytes -= (recLength + DrawingSizer.recordHeaderSize);
				if (pendingShape.remainingBytes <= 0L) {
					pendingShapes.remove(index);
				}
				depth = pendingShape.depth + 1;
			}
		}

		// asImage false: the shape is a plain DrawingObject or, after parseShapesWithChart, a
		// SheetObjectView.
		readShape(depth, false);
		sub = currentShape;
		if (sub != null) {
			attachShape(pictureToAppend, sub);
			if (shapes != null) {
				shapes.add(sub);
			}
			foundShapes = true;
		}
	}

	/**
	 * Charges the open container as attachPendingShape does, but the record is a whole group read
	 * by readShapeTree, which lists its own shapes and sets foundShapes itself.
	 */
	private void readSecondaryShape() {
		DrawingObject shapeToAppend = null;
		int depth = 0;

		// check to see if there is a shape pending
		if (pendingShapes != null) {
			int index = pendingShapes.size() - 1;
			if (index >= 0) {
				PendingShape pendingShape = pendingShapes.get(index);
				shapeToAppend = pendingShape.shape;
				pendingShape.remainingBytes -= (recLength + DrawingSizer.recordHeaderSize);
				if (pendingShape.remainingBytes <= 0L) {
					pendingShapes.remove(index);
				}
				depth = pendingShape.depth + 1;
			}
		}

		DrawingObject sub = readShapeTree(depth);
		if (sub != null) {
			attachShape(shapeToAppend, sub);
		}
	}

	/**
	 * Reads a top-level 0xF002 record. Its children come in a fixed order: 0xF008 and 0xF118
	 * skipped, the first 0xF003 group parsed, a 0xF004 skipped, then further 0xF003 or 0xF004
	 * records until 0xF005, whose body is skipped last.
	 */
	private void readGroupShapeChildren() {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			readRecordHeader(endOfRecord);
			if (recType == 0xF008) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF118) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF003) {
				readSecondaryShape();
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType == 0xF004) {
				offset += recLength;
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			// Groups after the first are skipped unread; any type other than these two throws.
			while (recType != 0xF005) {
				switch (recType) {
				case 0xF003:
					offset += recLength;
					break;
				case 0xF004:
					offset += recLength;
					break;
				default:
					throw new RuntimeException("_offset = " + offset);
				}
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			offset += recLength;
		}
	}

	/**
	 * Reads exactly one top-level record from offset 0 and dispatches it by type. Most types are
	 * skipped; 0xF009, 0xF00D, 0xF00F, 0xF010 and 0xF011 apply to currentShape, the shape left
	 * from an earlier call, so one shape's records can be split over several drawing records. A
	 * result is built only when a shape was found.
	 */
	private MSODrawingRecord parseDrawing() {
		foundShapes = false;
		if (shapesManager == null) {
			shapesManager = new ShapeSelector();
		}
		shapes = new ArrayList<DrawingObject>();
		int maxBytes = data.length;
		offset = 0;
		readRecordHeader(maxBytes);
		switch (recType) {
		case 0xF002:
			readGroupShapeChildren();
			break;
		case 0xF003:
			readSecondaryShape();
			break;
		case 0xF004:
			attachPendingShape();
			break;
		case 0xF005:
			offset += recLength;
			break;
		case 0xF008:
			offset += recLength;
			break;
		case 0xF009:
			readChildBounds();
			break;
		case 0xF00A:
			offset += recLength;
			break;
		case 0xF00B:
			offset += recLength;
			break;
		case 0xF00D:
			readFlipVertical();
			break;
		case 0xF00F:
			readGroupBounds();
			break;
		case 0xF010:
			// Bodies of 8 bytes are skipped, 18 bytes hold the cell geometry, and any other length
			// throws.
			switch ((int) recLength) {
			case 8:
				offset += recLength;
				break;
			case 18:
				readShapeGeometry();
				break;
			default:
				throw new RuntimeException("_offset = " + offset);
			}
			break;
		case 0xF011:
			readFlipHorizontal();
			break;
		case 0xF118:
			offset += recLength;
			break;
		case 0xF11D:
			offset += recLength;
			break;
		case 0xF121:
			offset += recLength;
			break;
		case 0xF122:
			offset += recLength;
			break;
		default:
			throw new RuntimeException("_offset = " + offset);
		}
		return foundShapes ? new MSODrawingRecord(shapes, imageSink) : null;
	}

	/**
	 * Applies one property entry to currentShape. For a complex entry value is the byte length of
	 * its data at childOffset, which is checked against endOfRecord and then passed; otherwise
	 * value is the property's own value.
	 */
	private void applyProperty(int endOfRecord, int id, boolean identifier, boolean hasComplexData, int value, byte table) {
		// without a shape the complex data is only skipped
		if (currentShape == null) {
			if (hasComplexData) {
				if (childOffset + value > endOfRecord) {
					throw new RuntimeException("_offset = " + childOffset);
				}
				childOffset += value;
			}
		} else {
			switch (id) {
			// Property 260 turns the shape into an ImageCell. Complex data holds a picture record,
			// parsed into the cache with the cursor borrowed from childOffset; value is first set
			// to count plus one, the 1-based index of the entry that record adds, so count 4 gives
			// 5 and entry 4. A simple value is already such an index; 0, or an index with no
			// entry, drops the shape.
			case 260:
				if (hasComplexData) {
					// offset is saved because the entry loop in readPropertyTable still needs it.
					int savedOffset = offset;
					offset = childOffset;
					readRecordHeader(childOffset + value);
					value = imageSink.getCount() + 1;
					dispatchPicture();
					childOffset = offset;
					offset = savedOffset;
				}

				if (value == 0) {
					currentShape = null;
				} else {
					int cnt = value - 1; // cnt is zero based
					ImageCache.ImageEntry imgEntry = imageSink.getEntry(cnt);
					if (imgEntry == null) {
						currentShape = null;
					} else {
						ImageCell imageCell = new ImageCell(imgEntry);
						// copyFrom carries the settings read so far onto the ImageCell that
						// replaces the shape, and retain is called for the entry it uses.
						imageCell.copyFrom(currentShape, true);
						currentShape = imageCell;
						imageSink.retain(cnt);
					}
				}
				break;

			case 4:
				// Rotation is 16.16 fixed point: 0x002D8000 gives 45 plus 32768/65536, so 45.5
				// degrees, which rounds to 46.
				int integral = (value >> 16);
				int fractional = (value & 0x0000FFFF);
				float fraction = fractional / 65536.0F;
				float degrees = integral + fraction;
				int rotation = Math.round(degrees);
				currentShape.setRotation(rotation);
				break;

			default:
				// Other ids are stored as generic properties; complex ones take their data from
				// childOffset.
				DrawingObject.Property2 dp = DrawingObject.Property2.create(id, value, identifier, hasComplexData, table);
				if (hasComplexData) {
					if (childOffset + value > endOfRecord) {
						throw new RuntimeException("_offset = " + childOffset);
					}
					DrawingObject.ComplexProperty cp = (DrawingObject.ComplexProperty) dp;
					cp.setData(data, childOffset, value);
					childOffset += value;
				}
				currentShape.addProperty(dp);
				break;
			}
		}
	}

	/**
	 * Reads recInstance fixed 6-byte entries, whose complex data follows the whole table in entry
	 * order. table tells which record the properties came from: 1 for 0xF00B, 2 for 0xF121, 3 for
	 * 0xF122.
	 */
	private void readPropertyTable(byte table) {
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		// For 3 entries at offset 100, complex data starts at 118.
		childOffset = offset + (recInstance * 6); // base offset for complex
													// data
		int count = recInstance;

		for (short i = 0; i < count; i++) {
			if (offset >= endOfRecord) {
				return;
			}
			if (offset + 6 > endOfRecord) {
				throw new RuntimeException("_offset = " + offset);
			}
			int id = LittleEndian.P(data, offset);
			offset += 2;
			// Bit 14 is the identifier flag, bit 15 the complex flag, and the low 14 bits the id.
			boolean identifier = ((id >> 14) & 0x01) == 1;
			boolean hasComplexData = (id >> 15) == 1;
			id = id & 0x3FFF;
			int value = LittleEndian.Q(data, offset);
			offset += 4;
			applyProperty(endOfRecord, id, identifier, hasComplexData, value, table);
		}
		// The cursor ends past the complex data, where the next record begins.
		offset = childOffset;
	}

	/**
	 * A parent shape gets the child; with no parent, a CellShape is added to the ShapeSelector as
	 * a shape and anything else as a drawing object. With neither a parent nor a manager the shape
	 * is not attached.
	 */
	private void attachShape(DrawingObject main, DrawingObject sub) {
		if (main != null) {
			main.addChild(sub);
		} else if (shapesManager != null)
		{
			if (sub instanceof CellShape) {
				shapesManager.addShape((CellShape) sub);
			} else {
				shapesManager.addDrawingObject(sub);
			}
		}
	}

	/**
	 * Each record starts with 8 header bytes: 2 holding version and instance, 2 for the type and 4
	 * for the body length. endOfData is the end of the enclosing record, so a header that would
	 * cross it throws.
	 */
	private void readRecordHeader(int endOfData) {
		if (offset + 8 > endOfData) {
			throw new RuntimeException("_offset = " + offset);
		}
		int i = LittleEndian.P(data, offset);
		offset += 2; // Get the 16 bit value at that position

		recVersion = (byte) (i & 0x000F); // Bits 3-0

		recInstance = (short) (i >> 4); // Bits 15-4
		recType = LittleEndian.P(data, offset);
		offset += 2;
		recLength = LittleEndian.R(data, offset);
		offset += 4;
	}

	/**
	 * Reads a group record whose header was just read. Its first child must be a 0xF004 record;
	 * above depth 0 it is read as a CellShape that parents the later children, and if that shape
	 * is dropped the whole group is skipped and null returned. Remaining children are nested
	 * groups, read recursively one level deeper, or single shapes.
	 */
	private DrawingObject readShapeTree(int depth) {
		DrawingObject main = null;
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		// How far the declared length runs past the data: offset 40, recLength 80 and 100 bytes of
		// data give endOfRecord 100 and childSize 20.
		long childSize = (recLength - endOfRecord) + offset;
		if (offset < endOfRecord) {
			readRecordHeader(endOfRecord);
			if (recType != 0xF004) {
				throw new RuntimeException("_offset = " + offset);
			}

			// the very first primary shape is ignored
			if (depth > 0) {
				readShape(depth, true);
				if (currentShape == null) {
					offset = endOfRecord;
					return main;
				}
				main = currentShape;
				if (shapes != null) {
					shapes.add(currentShape);
				}
			} else {
				offset += recLength;
			}
			foundShapes = true;

			// records past the end of the data belong to this shape
			if (childSize > 0L) {
				if (pendingShapes == null) {
					pendingShapes = new ArrayList<PendingShape>();
				}
				// main is null at depth 0, so shapes charged to this entry go straight to the
				// ShapeSelector.
				PendingShape pictureToAppend = new PendingShape(main, childSize, depth);
				pendingShapes.add(pictureToAppend);
			}

			DrawingObject sub;
			while (offset < endOfRecord) {
				readRecordHeader(endOfRecord);
				switch (recType) {
				case 0xF003:
					sub = readShapeTree(depth + 1);
					if (sub != null) {
						attachShape(main, sub);
					}
					break;
				case 0xF004:
					readShape(depth + 1, false);
					if (currentShape != null) {
						attachShape(main, currentShape);
						if (shapes != null) {
							shapes.add(currentShape);
						}
					}
					break;
				default:
					throw new RuntimeException("_offset = " + offset);
				}
			}
		}
		return main;
	}

	/**
	 * Builds a new shape, a CellShape when asImage, else a SheetObjectView for a pending chart,
	 * else a DrawingObject, and reads its records in a fixed order: optional 0xF009, a required
	 * 0xF00A, then optional 0xF11D, 0xF00B, 0xF121, 0xF122, 0xF00F, 0xF010, 0xF011, 0xF00D and a
	 * second 0xF121 and 0xF122. A record out of this order ends reading.
	 */
	private void readShape(int depth, boolean asImage) {
		if (asImage) {
			currentShape = new CellShape();
		} else if (chart != null) {
			currentShape = new SheetObjectView(chart);
			chart = null;
		} else {
			currentShape = new DrawingObject();
		}
		int endOfRecord = (int) Math.min((long) data.length, offset + recLength);
		if (offset < endOfRecord) {
			readRecordHeader(endOfRecord);
			if (recType == 0xF009) {
				readChildBounds();
				if (offset >= endOfRecord) {
					return;
				}
				readRecordHeader(endOfRecord);
			}
			if (recType != 0xF00A) {
				throw new RuntimeException("_offset = " + offset);
			}

			readShapeOptions();

			if (offset < endOfRecord) {
				readRecordHeader(endOfRecord);
				if (recType == 0xF11D) {
					// 0xF11D drops the shape; the records after it are still consumed but applied
					// to nothing.
					currentShape = null;
					offset += recLength;
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF00B) {
					readPropertyTable((byte) 1);
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF121) {
					readPropertyTable((byte) 2);
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF122) {
					readPropertyTable((byte) 3);
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF00F) {
					readGroupBounds();
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF010) {
					switch ((int) recLength) {
					case 8:
						offset += recLength;
						break;
					case 18:
						// Cell geometry is applied only to shapes at depth 1; deeper ones skip it.
						if (depth == 1) {
							readShapeGeometry();
						} else {
							offset += recLength;
						}
						break;
					default:
						throw new RuntimeException("_offset = " + offset);
					}
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF011) {
					readFlipHorizontal();
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF00D) {
					readFlipVertical();
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF121) {
					readPropertyTable((byte) 2);
					if (offset >= endOfRecord) {
						return;
					}
					readRecordHeader(endOfRecord);
				}
				if (recType == 0xF122) {
					readPropertyTable((byte) 3);
				}
			}
		}
	}

	public ShapeSelector getShapesManager() {
		return shapesManager;
	}

	/**
	 * Parses one drawing record and returns the shapes found, or null when none were found, an
	 * argument or the data is null, or parsing failed; on failure the shapes this call registered
	 * are removed again.
	 */
	public MSODrawingRecord parseShapes(DrawingRecord rec, ImageCache imageSink) {
		MSODrawingRecord retval = null;
		if ((rec != null) && (imageSink != null)) {
			try {
				data = rec.getData();
				if (data != null) {
					this.imageSink = imageSink;
					retval = parseDrawing();
					// Per-call state is cleared on success; currentShape and pendingShapes are
					// kept for the next call.
					this.imageSink = null;
					this.shapes = null;
					data = null;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				releaseShapes();
			}
		}
		return retval;
	}

	/**
	 * As parseShapes, but the first plain shape read becomes a SheetObjectView of chart; the field
	 * is cleared afterwards so a later call does not use it.
	 */
	public MSODrawingRecord parseShapesWithChart(DrawingRecord rec, ImageCache imageSink, h chart) {
		MSODrawingRecord retval = null;
		if ((rec != null) && (imageSink != null) && (chart != null)) {
			try {
				data = rec.getData();
				if (data != null) {
					this.imageSink = imageSink;
					this.chart = chart;
					retval = parseDrawing();
					this.imageSink = null;
					this.shapes = null;
					data = null;
					this.chart = null;
				}
			} catch (Throwable e) {
				releaseShapes();
			}
		}
		return retval;
	}

	/**
	 * Reads a group-level record whose pictures go into imageSink, where property 260 looks them
	 * up by index. Errors are printed and swallowed, and the finally block drops the data and
	 * cache either way.
	 */
	public void parseDrawingGroup(DrawingGroupRecord rec, ImageCache imageSink) {
		if ((rec != null) && (imageSink != null)) {
			try {
				data = rec.aUq();
				if (data == null) {
					return;
				}

				this.imageSink = imageSink;
				readGroupData();
			} catch (Throwable th) {
				th.printStackTrace();
			} finally {
				this.imageSink = null;
				data = null;
				System.gc();
			}
		}
	}
}

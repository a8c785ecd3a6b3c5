/*
 * Serializes spreadsheet drawing records. writeDrawingRecords emits the workbook-level container:
 * a group record with one ID cluster per ShapeSelector, a store entry for every image in the
 * book's ImageCache, a fixed option table and a fixed trailing record. writeDrawing emits one
 * sheet's drawing from the DrawingSizer tree that addShapeAnchor builds, so addShapeAnchor has to
 * run first. Every record starts with the 8-byte RecordHeader, and container lengths are sizes
 * computed before their children are written, so the compute methods and the writers must agree
 * byte for byte. All writers share one RecordHeader and one 100-byte scratch buffer, and computed
 * sizes are cached in fields.
 */
package com.fenlerel.office.excel.drawing.escher;

import android.graphics.Rect;

import com.fenlerel.office.excel.drawing.BitmapLoader;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.DrawingObject.ComplexProperty;
import com.fenlerel.office.excel.drawing.DrawingObject.Property2;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.util.LittleEndian;

public class DrawingWriter {

	/**
	 * Tree of shape nodes built by addShapeAnchor and searched by writePatriarch and writeShapes;
	 * it stays null until addShapeAnchor has run.
	 */
	private DrawingSizer shapeTable;

	/**
	 * These cached byte sizes hold -1 until computed. The compute methods fill them on first use
	 * and nothing in this class resets them, so an instance keeps the sizes of the first book it
	 * measures.
	 */
	private int cachedSpgrSize;
	private int cachedDggSize;
	private int cachedIdClustersSize;
	private int cachedShapesSize;
	/**
	 * Full record size of each image-store entry, indexed by its ImageCache position; filled by
	 * cacheShapeOffset and read back by getCachedShapeOffset.
	 */
	private ArrayList<Integer> shapeOffsets;

    /**
     * A single header object is reused for every record, and fields left from the previous record
     * remain unless overwritten, so each writer sets version, instance, type and length before
     * calling write.
     */
    private RecordHeader recordHeader;
    /**
     * Record bodies are assembled here and written out before the next writer reuses the array;
     * property tables are written in pieces whenever the next 6-byte entry would pass the end.
     */
    private byte[] buffer;

    /**
	 * Constructor.
	 */
	public DrawingWriter () {
		// -1 marks a size as not yet computed, because 0 is a valid computed size (no images, or
		// no selectors).
		cachedSpgrSize = -1;
		cachedDggSize = -1;
		cachedIdClustersSize = -1;
		cachedShapesSize = -1;
		shapeOffsets = null;

        recordHeader = new RecordHeader();
        buffer = new byte[100];
	}

	/**
	 * Builds the 8-byte header that starts every record: a 16-bit options word with the version in
	 * its low 4 bits and the instance in the upper 12, then a 16-bit type and a 32-bit length.
	 */
	protected static class RecordHeader {
        protected short options;
        protected short type;
        protected int length;

        private byte[] headerBuffer;

        protected RecordHeader() {
            options = 0;
            type = 0;
            length = 0;

            headerBuffer = new byte[8];
        }

        protected void setLength(int length) {
            this.length = length;
        }

        /**
         * Replaces only the low 4 bits and leaves the instance in place; e.g. options 0x0035 with
         * version 2 becomes 0x0032.
         */
        protected void setVersion(short version) {
            options &= 0xfff0;
            options |= (version & 0x000f);
        }

        /**
         * Keeps the version nibble and places the instance above it; e.g. version 2 with instance
         * 0x3 gives 0x0032, and version 0 with instance 0x3D4 gives 0x3D40. Instance bits above 12
         * are lost when the shifted value is narrowed back to a short.
         */
        protected void setInstance(short instance) {
            options &= 0x000f;
            options |= (instance << 4);
        }

        protected void setType(short type) {
            this.type = type;
        }

        /**
         * Options, type and length go to offsets 0, 2 and 4 of the private 8-byte array, and all 8
         * bytes are written; every computed record size in this class counts these 8 bytes.
         */
        protected void write(OutputStream stream) throws IOException {
            LittleEndian.a(headerBuffer, 0, options);
            LittleEndian.a(headerBuffer, 2, type);
            LittleEndian.r(headerBuffer, 4, length);

            stream.write(headerBuffer, 0, 8);
        }

    }

    /**
     * Resets the stream's byte counter before writing and reads it only after flushRecord, so the
     * returned count covers the whole container.
     */
    private int writeContainer(RecordOutputStream output,
							   an book, ArrayList<ShapeSelector> pShapes) throws IOException {
		output.resetBytesWritten();

		// write
		writeDrawingContainer(output, book, pShapes);

		// flush
		output.flushRecord();

		return output.getBytesWritten();
	}

	/**
	 * Size of the image-store container: an 8-byte header plus each entry's size from
	 * computeShapeSize, or 0 when the cache has no entries, in which case writeSheetShapes writes
	 * nothing. E.g. two entries of 44 and 1000 bytes give 1052.
	 */
	private int computeShapesSize(ImageCache chartManager) {
		int result = 0;
		if (cachedShapesSize >= 0) {
			result = cachedShapesSize;
		} else {
			int shapeCount = chartManager.getCount();
			if (shapeCount > 0) {
				result = 8;
				for (int i = 0; i < shapeCount; ++i) {
					result = result + computeShapeSize(chartManager, i);
				}
			}
			cachedShapesSize = result;
			result = cachedShapesSize;
        }
        return result;
    }

    /**
     * An entry's full size is 44 bytes (the 8-byte header plus the 36 fixed bytes writeOptRecord
     * writes), plus getPropertiesSize, plus the embedded picture record when the entry is not
     * fileless. The result is cached per index.
     */
    private int computeShapeSize(ImageCache chartManager, int shapeIndex) {
        int result = getCachedShapeOffset(shapeIndex);
        if (result < 0) {
            ImageCache.ImageEntry shape = chartManager.getEntry(shapeIndex);
            result = 44 + getPropertiesSize(shape);
            if (!shape.isFileless()) {
                result = result + computeShapeRecordSize(chartManager, shape);
            }
            cacheShapeOffset(shapeIndex, result);
        }
        return result;
    }

    /**
     * Size of the embedded picture record: an 8-byte header, then 50 bytes of header data for the
     * three metafile codes or 17 for the others, then the data size the cache reports for that
     * type and entry.
     */
    private int computeShapeRecordSize(ImageCache chartManager, ImageCache.ImageEntry shape) {
        int spType = getShapeTypeCode(shape.getMimeType());
        return 8 + (getShapeHeaderSize(spType) + chartManager.getEntrySize(spType, shape));
    }

    /**
     * Fills 34 bytes at offset: the length of the rotatePdfAroundCenter file; the bounds as left,
     * top, right and bottom; width and height passed through UnitConverter.pixelsToEmu with 160;
     * the length of the streamed file; then the bytes 0x00 and 0xFE. Returns 34. Together with the
     * 16 bytes from writeBlipUid, this makes the 50 bytes that getShapeHeaderSize gives for
     * metafiles.
     */
    private int writeShapeAnchor(RandomAccessFile inputFile, int metafileSize, int rotatedPdfFileSize, byte[] buffer, int offset,
								  ImageCache.ImageEntry entity) {
		int pos = offset;

		LittleEndian.r(buffer, pos, rotatedPdfFileSize);
		pos = pos + 4;

		Rect region = entity.getBounds();
		// Entries without stored bounds are measured with BitmapLoader.readVectorSize from
		// inputFile and the entry's MIME type.
		if (region == null) {
			region = BitmapLoader.readVectorSize(inputFile, entity.getMimeType());
		}
		LittleEndian.r(buffer, pos, region.left);
		pos = pos + 4;
		LittleEndian.r(buffer, pos, region.top);
		pos = pos + 4;
		LittleEndian.r(buffer, pos, region.right);
		pos = pos + 4;
		LittleEndian.r(buffer, pos, region.bottom);
		pos = pos + 4;
		int unitsW = UnitConverter.pixelsToEmu(region.width(), 160);
		int unitsH = UnitConverter.pixelsToEmu(region.height(), 160);
		LittleEndian.r(buffer, pos, unitsW);
		pos = pos + 4;
		LittleEndian.r(buffer, pos, unitsH);
		pos = pos + 4;
		LittleEndian.r(buffer, pos, metafileSize);
		pos = pos + 4;

		buffer[pos] = 0x00;
		pos++;

		buffer[pos] = (byte)0xfe;
		pos++;

        return pos - offset;
    }

    /**
     * Total size of the workbook-level container, including its own header: 8, plus the image
     * store, plus 26 for writeShapeRules, plus the group record from computeDggSize, plus 24 for
     * writeSolverContainer. E.g. with no images and two selectors: 8 + 0 + 26 + 40 + 24 = 98.
     */
    private int computeDgSize(an book, final ArrayList<ShapeSelector> pShapes) {
        int result = 0;
        if (cachedSpgrSize >= 0) {
            result = cachedSpgrSize;
        } else {
            int patriarchSize = 8 + computeShapesSize(book.bmE()) + getPatriarchHeaderSize();
            cachedSpgrSize = patriarchSize + computeDggSize(pShapes) + getDgHeaderSize();
            result = cachedSpgrSize;
        }
        return result;
    }

    /**
     * 26 is the 8-byte header plus the three 6-byte entries that writeShapeRules writes.
     */
    private int getPatriarchHeaderSize() {
        return 26;
    }

    /**
     * Copies the first 16 bytes of the entry's data to position and returns the count 16, not the
     * new position. Callers start at 0, so the count also serves as the next offset. The data must
     * hold at least 16 bytes or the copy runs out of bounds.
     */
    private int writeBlipUid(byte[] buffer, int position, ImageCache.ImageEntry entity,
							 TempFileManager tempFiles) {
        int pos = position;
        byte[] data = entity.getBytes(tempFiles);
        for (int i = 0; i < 0x10; ++i) {
            buffer[pos + i] = data[i];
        }
        return 0x10;
    }

    /**
     * Writes the 16-byte shape record. The header carries version 2, the shape's flags as instance
     * (0 when the node has no shape) and length 8; the body holds the shape id and a flag word.
     */
    private void writeSpRecord(OutputStream output, DrawingSizer.Node2 node, short shapesEx) throws IOException {
		short options = (node.shape == null) ? 0 : node.shape.getFlags();
		recordHeader.setVersion((short)0x2);
		recordHeader.setInstance(options);
		recordHeader.setType((short)0xF00A);
		recordHeader.setLength(8);
		recordHeader.write(output);

        // shape instance
		int instance = buildShapeInstance(shapesEx, node._shapeIndex);
		// flags
		int flags = node.hasChildren() ? 0x1 : 0x0;
        // Flag bits come from the node's place in the tree: 0x1 when it has children, 0x2 below
        // level 1, 0x4 for shape index 0, 0x20 when a property has id 0x0301, and both 0x200 and
        // 0x800 above level 0. E.g. a level-2 leaf with that property gives 0x2 | 0x20 | 0x200 |
        // 0x800 = 0xA22.
        flags |= (node.level > 1) ? 0x2 : 0x0;
		flags |= (node._shapeIndex == 0) ? 0x4 : 0x0;
		flags |= hasFillBlipProperty(node.shape) ? 0x20 : 0x0;
		flags |= (node.level > 0) ? 0x200 : 0x0;
		flags |= (node.level > 0) ? 0x800 : 0x0;
        // The id is (shapesEx << 10) + _shapeIndex; e.g. shapesEx 2 with index 3 gives 2051. It
        // goes at offset 0 and the flags at offset 4.
        LittleEndian.V(buffer, instance);
        LittleEndian.r(buffer, 4, flags);
		output.write(buffer, 0, 8);
	}
    
    /**
     * Writes one image-store entry: a header whose instance names the picture type, a 36-byte
     * fixed part and, for entries with a file, an embedded picture record followed by the raw file
     * contents. The length in the first header comes from computeShapeSize, so the bytes written
     * afterwards must add up to that total.
     */
    private void writeOptRecord(OutputStream output, ImageCache chartManager,
								int shapeIndex) throws IOException {
        recordHeader.setVersion((short)0x2);
        recordHeader.setType((short)0xF007);

        int propSize = computeShapeSize(chartManager, shapeIndex) - DrawingSizer.recordHeaderSize;
        recordHeader.setLength(propSize);

        ImageCache.ImageEntry shape = chartManager.getEntry(shapeIndex);

        int dataType = getShapeTypeCode(shape.getMimeType());
        boolean fileLess = shape.isFileless();

        // The two leading bytes and the header instance take the same per-type code; fileless
        // entries and the default case use 1.
        if (!fileLess) {
            switch (dataType) {
                case 0xF01A: // EMF
                    buffer[0] = 0x02;
                    buffer[1] = 0x04;
                    recordHeader.setInstance((short)0x2);
                    break;
                case 0xF01B: // WMF
                    buffer[0] = 0x03;
                    buffer[1] = 0x04;
                    recordHeader.setInstance((short)0x3);
                    break;
                case 0xF01C: // PICT
                    buffer[0] = 0x04;
                    buffer[1] = 0x04;
                    recordHeader.setInstance((short)0x4);
                    break;
                case 0xF01D: // JPEG
                    buffer[0] = 0x05;
                    buffer[1] = 0x05;
                    recordHeader.setInstance((short)0x5);
                    break;
				case 0xF01E: // PNG
					buffer[0] = 0x06;
					buffer[1] = 0x06;
					recordHeader.setInstance((short)0x6);
					break;
                case 0xF01F: // DIB
                    buffer[0] = 0x07;
                    buffer[1] = 0x07;
                    recordHeader.setInstance((short)0x7);
                    break;
				case 0xF020: // TIFF
					buffer[0] = 0x11;
					buffer[1] = 0x11;
					recordHeader.setInstance((short)0x11);
					break;
                default:
                    buffer[0] = 0x01;
                    buffer[1] = 0x01;
                    recordHeader.setInstance((short)0x1);
                    break;
            }
        } else {
            buffer[0] = 0x01;
            buffer[1] = 0x01;
            recordHeader.setInstance((short)0x1);
        }
        recordHeader.write(output);

        // The entry's bytes go in from offset 2; offsets 18 to 35 are filled after this copy.
        byte[] data = shape.getBytes(chartManager.getTempFiles());

        // write 2 bytes for tags and then content
        System.arraycopy(data, 0, buffer, 2, data.length);

        LittleEndian.a(buffer, 18, (short)0x00ff);

        int metafileSize = 0;
        int rotatedPdfFileSize = 0;

        RandomAccessFile rotatedMetaFile = null;
        // For the three metafile codes, the streamed file comes from getCompressedFile, and the
        // rotatePdfAroundCenter file is opened only to read its length and is then closed. For the
        // other codes, the rotatePdfAroundCenter file itself is streamed and that first length
        // stays 0.
        switch (dataType) {
            case 0xF01A:
            case 0xF01B:
            case 0xF01C:
                rotatedMetaFile = chartManager.getCompressedFile(shape);
                RandomAccessFile rotatedPdf = chartManager.rotatePdfAroundCenter(shape);
                if (rotatedPdf != null) {
					rotatedPdfFileSize = (int)rotatedPdf.length();
					rotatedPdf.close();
                }
                break;
            default:
                rotatedMetaFile = chartManager.rotatePdfAroundCenter(shape);
                break;
        }

        try {
            // If this fails, the error is printed and rethrown, so no blip of a wrong size is written.
            metafileSize = (rotatedMetaFile != null) ? (int)rotatedMetaFile.length() : 0;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            rotatedMetaFile.close();
            throw new IOException(throwable);
        }

        // size of the blip record
        int spanSize = 0;
        // The size stored at offset 20 is the embedded picture record including its header, or 0
        // for fileless entries.
        if (!shape.isFileless()) {
            spanSize = computeShapeRecordSize(chartManager, shape);
        }
        LittleEndian.r(buffer, 20, spanSize);
        // ref count
        LittleEndian.r(buffer, 24, shape.getRefCount());
        // offset in file
        LittleEndian.r(buffer, 28, 0x00);
        // usage
        buffer[32] = 0x00;
        // name size
        buffer[33] = 0x00;
        // unused0
        buffer[34] = 0x00;
        // unused1
        buffer[35] = 0x00;

        output.write(buffer, 0, 36);

        // The second header gets a fixed per-type instance. Its body is the 16 UID bytes, followed
        // by the 34 bytes of writeShapeAnchor for metafiles or by a single 0xFF byte for the other
        // types, so rh_len ends at 50 or 17.
        if (!fileLess) {
            recordHeader.setVersion((short) 0x0);
            recordHeader.setType((short) dataType);

            int rh_len = 0;
            switch (dataType) {
                case 0xF01A:
                    recordHeader.setInstance((short)0x3D4);

                    rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());
                    rh_len = rh_len + writeShapeAnchor(rotatedMetaFile, metafileSize, rotatedPdfFileSize, buffer, rh_len, shape);

                    break;
                case 0xF01B:
                    recordHeader.setInstance((short)0x216);

                    rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());
                    rh_len = rh_len + writeShapeAnchor(rotatedMetaFile, metafileSize, rotatedPdfFileSize, buffer, rh_len, shape);

                    break;
                case 0xF01C:
                    recordHeader.setInstance((short)0x542);

                    rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());
                    rh_len = rh_len + writeShapeAnchor(rotatedMetaFile, metafileSize, rotatedPdfFileSize, buffer, rh_len, shape);

                    break;
                case 0xF01F:
                    recordHeader.setInstance((short)0x7A8);

                    rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());

                    buffer[rh_len] = -1;
                    rh_len++;

                    break;
				case 0xF01E:
					recordHeader.setInstance((short)0x6E0);

					rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());

					buffer[rh_len] = -1;
					rh_len++;
					break;
                case 0xF01D:
                    recordHeader.setInstance((short)0x46A);

                    rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());

                    buffer[rh_len] = -1;
                    rh_len++;

                    break;
				case 0xF020:
					recordHeader.setInstance((short)0x6E4);

					rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());

					buffer[rh_len] = -1;
					rh_len++;

					break;

                default:
                    dataType = 0xF01D;
                    recordHeader.setType((short)dataType);
                    recordHeader.setInstance((short)0x46A);

                    rh_len = writeBlipUid(buffer, rh_len, shape, chartManager.getTempFiles());

                    buffer[rh_len] = -1;
                    rh_len++;

                    break;
            }

            // Record length is the header data that getShapeHeaderSize counts plus the file length
            // measured above; rh_len bytes of it come from the buffer and the rest comes from the
            // file.
            int rh_size = metafileSize + getShapeHeaderSize(dataType);

            recordHeader.setLength(rh_size);
            recordHeader.write(output);

            output.write(buffer, 0, rh_len);

            byte[] auxBuffer = new byte[8000];
            try {
                // Copies the file in chunks of up to 8000 bytes. A read of 0 bytes just loops
                // again and -1 ends the copy; the finally block closes the file even when a write
                // fails.
                while (true) {
                    int ptr = rotatedMetaFile.read(auxBuffer);
                    if (ptr > 0) {
                        output.write(auxBuffer, 0, ptr);
                    }
                    if (ptr < 0) {
                        break;
                    }
                }
            } finally {
                rotatedMetaFile.close();
            }

            System.gc();
        } else if (rotatedMetaFile != null) {
            rotatedMetaFile.close();
        }
	}
    
    /**
     * Writes a leaf node's container: a header with the node's precomputed total size minus one
     * header, the shape record, the property tables, an anchor chosen by level, and an empty
     * 0xF011 record for a selected shape. Level 0 gets no anchor, level 1 gets the cell anchor
     * from writeShapeGeometry, and deeper levels get the bounds from writeChildAnchor.
     */
    private void writeShapeContainer(OutputStream output, ImageCache chartManager,
									 DrawingSizer.Node2 node, short shapesEx) throws IOException {
        // header
        int shSize = node.computeTotalSize()
        - DrawingSizer.recordHeaderSize;
        recordHeader.setVersion((short)0x000f);
        recordHeader.setInstance((short)0x0000);
        recordHeader.setType((short)0xF004);
        recordHeader.setLength(shSize);
        recordHeader.write(output);

        // spRecord
        writeSpRecord(output, node, shapesEx);

        // get shape properties
        DrawingObject shape = node.shape;
        writeShapeProperties(output, chartManager, shape);

        switch (node.level) {
            case 0:
                break;
            case 1:
                writeShapeGeometry(output, node.shape);
                break;
            default:
                writeChildAnchor(output, node.shape);
                break;
        }
        if (node.shape.isSelected()) {
            writeBlankRecord(output);
        }
    }
    
    /**
     * Counts each property table first so its header can carry an entry count and byte length. A
     * type-1, 2 or 3 property adds 6 bytes to its table, plus _value bytes when complex; a set
     * rotation and an ImageCell each add one more type-1 entry. E.g. rotation, an ImageCell, two
     * simple type-1 properties and one complex type-1 property with _value 20 give 5 entries and
     * 50 bytes. Empty tables are not written.
     */
    private void writeShapeProperties(OutputStream output, ImageCache chartManager,
									  DrawingObject shape) throws IOException {
        if (shape != null) {
            int optSize = 0;
            short opt = 0;
            int cplxSize = 0;
            short cplx = 0;
            int strSize = 0;
            short str = 0;
            if (shape.hasRotationSet()) {
                ++opt;
                optSize = optSize + 6;
            }
            boolean isImageCell = (shape instanceof ImageCell) ? true : false;
            if (isImageCell) {
                ++opt;
                optSize = optSize + 6;
            }
            int propCount = shape.getPropertyCount();
            for (int i = 0; i < propCount; i++) {
                Property2 prop = shape.getPropertyAt(i);
                if (prop == null) {
                    continue;
                }
                if (prop.optionType == 1) {
                    ++opt;
                    optSize = optSize + 6;
                    if (prop.isComplex()) {
                        optSize = optSize + prop._value;
                    }
                } else if (prop.optionType == 2) {
                    ++cplx;
                    cplxSize = cplxSize + 6;
                    if (prop.isComplex()) {
                        cplxSize = cplxSize + prop._value;
                    }
                } else if (prop.optionType == 3) {
                    ++str;
                    strSize = strSize + 6;
                    if (prop.isComplex()) {
                        strSize = strSize + prop._value;
                    }
                }
            }
            if (optSize > 0) {
                writeShapeOptions(output, chartManager, shape, opt, optSize);
            }
            if (cplxSize > 0) {
                writeComplexOptions(output, shape, cplx, cplxSize);
            }
            if (strSize > 0) {
                writeStringOptions(output, shape, str, strSize);
            }
        }
    }
    
    /**
     * Writes the main property table (type 0xF00B, version 3, propCount as instance). The rotation
     * entry (0x0004) and the blip entry (0x4104) are inserted before the first type-1 property
     * whose id after Property2.stripFlags is larger, so an ascending list stays ascending. The
     * complex data of type-1 properties follows all the 6-byte entries, in the same order.
     */
    private void writeShapeOptions(OutputStream output, ImageCache chartManager, DrawingObject shape,
								   short propCount, int recSize) throws IOException {

		int pos = 0;
		recordHeader.setVersion((short)0x0003);
		recordHeader.setInstance(propCount);
		recordHeader.setType((short)0xF00B);
		recordHeader.setLength(recSize);
		recordHeader.write(output);

		int count = shape.getPropertyCount();
		int rotId = DrawingObject.Property2.stripFlags(0x0004);
		int blipId = DrawingObject.Property2.stripFlags(0x4104);
		boolean setRotation = shape.hasRotationSet();
		boolean setBlip = (shape instanceof ImageCell) ? true : false;
		for (int i = 0; i < count; i++) {
			Property2 prop = shape.getPropertyAt(i);
			if (prop == null) {
				continue;
			}
			if (prop.optionType == 1) {
				int propId = DrawingObject.Property2.stripFlags(prop._id);
				if (setRotation && (propId > rotId)) {
					int rotationValue = shape.getRotation();
					// Rotation goes in the upper 16 bits of the value; e.g. 90 becomes 0x005A0000.
					rotationValue = rotationValue << 16;
					// The 100-byte buffer holds 16 entries (96 bytes); the 17th causes those 96
					// bytes to be written out, and filling starts again at 0.
					if (pos + 6 > buffer.length) {
						output.write(buffer, 0, pos);
						pos = 0;
					}
					LittleEndian.r(buffer, pos, 0x0004);
					LittleEndian.r(buffer, pos + 2, rotationValue);
					pos = pos + 6;
					setRotation = false;
				}
				if (setBlip && (propId > blipId)) {
					// The blip value is the 1-based position of the cell's entry in the image
					// cache, or 0 when the entry is absent; this matches the order in which
					// writeSheetShapes writes the store.
					int blipIndex = indexOfShape(chartManager, ((ImageCell)shape).getEntry());
					if (pos + 6 > buffer.length) {
						output.write(buffer, 0, pos);
						pos = 0;
					}
					LittleEndian.r(buffer, pos, 0x4104);
					LittleEndian.r(buffer, pos + 2, blipIndex);
					pos = pos + 6;
					setBlip = false;
				}
				if (pos + 6 > buffer.length) {
					output.write(buffer, 0, pos);
					pos = 0;
				}
				LittleEndian.a(buffer, pos, (short)prop._id);
				LittleEndian.r(buffer, pos + 2, prop._value);
				pos = pos + 6;
			}
		}
		// Entries with no larger property id after them go last, rotation before blip.
		if (setRotation) {
			if (pos + 6 > buffer.length) {
				output.write(buffer, 0, pos);
				pos = 0;
			}
			LittleEndian.r(buffer, pos, 0x0004);
			LittleEndian.r(buffer, pos + 2, shape.getRotation() << 16);
			pos = pos + 6;
		}
		if (setBlip) {
			if (pos + 6 > buffer.length) {
				output.write(buffer, 0, pos);
				pos = 0;
			}
			LittleEndian.r(buffer, pos, 0x4104);
			LittleEndian.r(buffer, pos + 2, indexOfShape(chartManager, ((ImageCell)shape).getEntry()));
			pos = pos + 6;
		}
		if (pos > 0) {
			output.write(buffer, 0, pos);
		}
		for (int i = 0; i < count; i++) {
			Property2 prop = shape.getPropertyAt(i);
			if (prop == null) {
				continue;
			}
			if (prop.optionType == 1) {
				if (prop.isComplex()) {
					ComplexProperty cp = (ComplexProperty)prop;
					output.write(cp.data);
				}
			}
		}
	}

    /**
     * Writes a sheet's drawing from the root node found with findNode(null): an 0xF002 container,
     * the 16-byte Dg record, an 0xF003 group container, and a small 0xF004 container holding only
     * the root's anchor and shape record, followed by each shape's container. Nothing is written
     * when the tree has no root.
     */
    private void writePatriarch(OutputStream output, ImageCache chartManager,
								ShapeSelector shapes, ArrayList<DrawingObject> metaInfos, short shapesTotal) throws IOException {
        // patriarch
        DrawingSizer.Node2 patriarch = shapeTable.findNode(null);
        if (patriarch != null) {
            // DgContainer
            int shSize = patriarch.computeTotalSize() + 16;
            recordHeader.setVersion((short) 0x000f);
            recordHeader.setInstance((short) 0x0000);
            recordHeader.setType((short) 0xF002);
            recordHeader.setLength(shSize);
            recordHeader.write(output);

            // Dg
            writeDgContainerHeader(output, shapes, shapesTotal);

            // SpgrContainer
            shSize = shSize - (DrawingSizer.recordHeaderSize + 16);
            recordHeader.setVersion((short) 0x000f);
            recordHeader.setInstance((short) 0x0000);
            recordHeader.setType((short) 0xF003);
            recordHeader.setLength(shSize);
            recordHeader.write(output);

            // ShapeContainer
            recordHeader.setVersion((short) 0x000f);
            recordHeader.setInstance((short) 0x0000);
            recordHeader.setType((short) 0xF004);
            // 40 is the 24-byte 0xF009 record from writeClientAnchor plus the root's 16-byte shape
            // record.
            recordHeader.setLength(8 + 32);
            recordHeader.write(output);

            writeClientAnchor(output, patriarch.shape);

            // SpRecord
            writeSpRecord(output, patriarch, shapesTotal);
            writeShapes(output, chartManager, metaInfos, shapesTotal);
        }
    }

    /**
     * Writes each listed DrawingObject in list order by looking up its node. Nodes with children
     * get a group container, which recurses into their children; other nodes get a leaf container;
     * nulls and objects with no node are skipped.
     */
    private void writeShapes(OutputStream output, ImageCache chartManager,
							 ArrayList<DrawingObject> metaInfos,
							 short shapesTotal) throws IOException {
        if (metaInfos != null) {
            int count = metaInfos.size();
            for (int i = 0; i < count; ++i) {
                DrawingObject node = metaInfos.get(i);
                if (node != null) {
                    DrawingSizer.Node2 shNode = shapeTable.findNode(node);
                    if (shNode != null) {
                        if (shNode.hasChildren()) {
                            writeGroupShapeContainer(output, chartManager, shNode, shapesTotal);
                        } else {
                            writeShapeContainer(output, chartManager, shNode, shapesTotal);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a 0xF009 record (version 1) with 16 bytes of margins. The local names do not match
     * the getters, but the bytes go out as margin left, top, right, bottom. A null shape writes
     * zeros.
     */
    private void writeClientAnchor(OutputStream output, DrawingObject shape) throws IOException {
        recordHeader.setVersion((short) 0x0001);
        recordHeader.setInstance((short) 0x0000);
        recordHeader.setType((short) 0xF009);
        recordHeader.setLength(16);
        recordHeader.write(output);

        int top = 0;
        int left = 0;
        int bottom = 0;
        int right = 0;
        if (shape != null) {
            top = shape.getMarginLeft();
            left = shape.getMarginTop();
            bottom = shape.getMarginRight();
            right = shape.getMarginBottom();
        }
        LittleEndian.V(buffer, top);
        LittleEndian.r(buffer, 4, left);
        LittleEndian.r(buffer, 8, bottom);
        LittleEndian.r(buffer, 12, right);

        output.write(buffer, 0, 16);
    }
    
    /**
     * Writes the body of the type-2 and type-3 tables: a 6-byte id/value entry for each property
     * of the given type, written in buffer-sized pieces, then the data of the complex ones in the
     * same order. It must visit the same properties that writeShapeProperties counted, or the
     * header length would not match.
     */
    private void writeOptionsOfType(OutputStream output, DrawingObject shape, byte optionType) throws IOException {
		int pos = 0;
		int count = shape.getPropertyCount();
		for (int i = 0; i < count; i++) {
			Property2 prop = shape.getPropertyAt(i);
			if (prop == null) {
				continue;
			}
			if (prop.optionType == optionType) {
				if (pos + 6 > buffer.length) {
					output.write(buffer, 0, pos);
					pos = 0;
				}
				LittleEndian.a(buffer, pos, (short)prop._id);
				LittleEndian.r(buffer, pos + 2, prop._value);
				pos = pos + 6;
			}
		}
		if (pos > 0) {
			output.write(buffer, 0, pos);
		}
		for (int i = 0; i < count; i++) {
			Property2 prop = shape.getPropertyAt(i);
			if (prop == null) {
				continue;
			}
			if (prop.optionType == optionType) {
				if (prop.isComplex()) {
					ComplexProperty cp = (ComplexProperty)prop;
					output.write(cp.data);
				}
			}
		}
	}
	
	/**
	 * Header type 0xF121, version 3, with the type-2 count and byte length from
	 * writeShapeProperties.
	 */
	private void writeComplexOptions(OutputStream output, DrawingObject shape, short propCount, int recLen) throws IOException {

        recordHeader.setVersion((short)0x0003);
        recordHeader.setInstance(propCount);
        recordHeader.setType((short)0xF121);
        recordHeader.setLength(recLen);
        recordHeader.write(output);

		writeOptionsOfType(output, shape, (byte) 2);
	}
	
	/**
	 * Writes one 8-byte cluster entry: the 1-based cluster number, then the selector's record
	 * count plus one.
	 */
	private void writeIdClusterEntry(OutputStream output, ShapeSelector shapes, int clusterIndex) throws IOException {
		if (shapes != null) {
			LittleEndian.r(buffer, 0, clusterIndex + 1);
			int count = shapes.countRecords() + 1;
			LittleEndian.r(buffer, 0x04, count);
			output.write(buffer, 0, 0x08);
		}
	}
	
    /**
     * Writes the 16-byte Dg record, with shapesTotal as instance. The body holds the shape count
     * plus one for the root, then the last shape id (shapesTotal << 10) + count; e.g. 4 records
     * with shapesTotal 1 give 5 and 1028.
     */
    private void writeDgContainerHeader(OutputStream output, ShapeSelector shapes,
										short shapesTotal) throws IOException {
        recordHeader.setVersion((short)0x0000);
        recordHeader.setInstance(shapesTotal);
        recordHeader.setType((short)0xF008);
        recordHeader.setLength(8);

        recordHeader.write(output);

        int patriarchId = 0x01;
        int shapeCount = (shapes == null) ? 0 : shapes.countRecords();
        int optID = shapeCount + patriarchId;
        int spId = buildShapeInstance(shapesTotal, shapeCount);
        LittleEndian.V(buffer, optID);
        LittleEndian.r(buffer, 4, spId);

        output.write(buffer, 0, 8);
	}
    
    /**
     * Writes the 16-byte group summary: the highest shape id, the cluster count plus one, the sum
     * over selectors of each record count plus one, and the cluster count. E.g. two selectors with
     * 3 and 5 records give (2 << 10) + 6 = 2054, then 3, 10 and 2. A non-null list must not be
     * empty, since its last element is read.
     */
    private void writeIdClusters(OutputStream output, ArrayList<ShapeSelector> pShapes) throws IOException {
		int maxSpId = 1;
		int clusters = 0;
		int clusterSize = 0;
		if (pShapes != null) {
			clusters = pShapes.size();
			maxSpId = buildDgInstance(clusters, pShapes.get(clusters - 1).countRecords() + 1);
			clusterSize = 0;
			for (int i = 0; i < clusters; i++) {
				ShapeSelector shapes = pShapes.get(i);
				clusterSize = (shapes != null) ? clusterSize + (shapes.countRecords() + 1) : clusterSize;
			}
		}
		LittleEndian.r(buffer, 0x00, maxSpId);
		LittleEndian.r(buffer, 0x04, clusters + 1);
		LittleEndian.r(buffer, 0x08, clusterSize);
		LittleEndian.r(buffer, 0x0c, clusters);

		output.write(buffer, 0, 0x10);
	}

    /**
     * Writes the workbook container in the same order computeDgSize sums its parts: the header,
     * the group record with its clusters, the image store, the fixed option table and the fixed
     * 0xF11E record. computeDgSize also fills the size caches that the later writers read.
     */
    private void writeDrawingContainer(OutputStream output, an book,
									   ArrayList<ShapeSelector> pShapes) throws IOException {
        recordHeader.setVersion((short) 0x000f);
        recordHeader.setInstance((short) 0x0000);
        recordHeader.setType((short)0xF000);

        int shSize = computeDgSize(book, pShapes) - DrawingSizer.recordHeaderSize;
        recordHeader.setLength(shSize);

        recordHeader.write(output);

        writeDggContainer(output, book, pShapes);
        writeSheetShapes(output, book, pShapes);
        writeShapeRules(output);
		writeSolverContainer(output);
    }

    /**
     * Stores size under index puid. Missing lower indexes are padded with 0 and an existing index
     * is overwritten; negative indexes are ignored. E.g. with two stored values, puid 4 adds 0 at
     * 2 and 3 and then appends at 4.
     */
    private void cacheShapeOffset(int puid, int offset) {
		if (puid >= 0) {
			if (shapeOffsets == null) {
				shapeOffsets = new ArrayList<Integer>();
			}
			int count = shapeOffsets.size();
			while (count < puid) {
				shapeOffsets.add(0);
				++count;
			}
			if (count == puid) {
				shapeOffsets.add(offset);
			} else {
				shapeOffsets.set(puid, offset);
			}
		}
	}

    /**
     * Puts id in bits 10 and up and shapeID below; e.g. 3 and 5 give 3077. A shapeID of 1024 or
     * more carries into the id bits.
     */
    private int buildDgInstance(int id, int shapeID) {
        return ((id << 10) + shapeID);
    }

    /**
     * Same packing as buildDgInstance, used for shape ids.
     */
    private int buildShapeInstance(int id, int index) {
        return ((id << 10) + index);
    }

	/**
	 * Returns the 1-based position of ent, matched by reference, or 0 if it is absent; e.g. the
	 * third entry gives 3.
	 */
	private int indexOfShape(ImageCache chartManager, ImageCache.ImageEntry ent) {
        int shShapeIndex = 0;
        int shapeCount = chartManager.getCount();
        for (int i = 0; i < shapeCount; ++i) {
            ImageCache.ImageEntry fileRecord = chartManager.getEntry(i);
            if (fileRecord == ent) {
                shShapeIndex = i + 1;
                break;
            }
        }
        return shShapeIndex;
    }

    /**
     * Writes the group record (type 0xF006) with length computeDggSize minus a header, then the
     * 16-byte summary and one 8-byte entry per selector, matching 24 + 8 per selector.
     */
    private void writeDggContainer(OutputStream output, an book,
								   ArrayList<ShapeSelector> pShapes) throws IOException {

        recordHeader.setVersion((short) 0x0000);
        recordHeader.setInstance((short) 0x0000);
        recordHeader.setType((short)0xF006);

        int shSize = computeDggSize(pShapes) - DrawingSizer.recordHeaderSize;
        recordHeader.setLength(shSize);

        recordHeader.write(output);

        writeIdClusters(output, pShapes);
		int count = (pShapes != null) ? pShapes.size() : 0;
        for (int i = 0; i < count; i++) {
			writeIdClusterEntry(output, pShapes.get(i), i);
        }
    }

    /**
     * Writes a group node: an 0xF003 container sized by the whole subtree, then an 0xF004
     * container sized by ownSize minus two headers that holds the node's own records, then each
     * child. A selected group gets an empty 0xF011 record and its children are skipped. Selection
     * is checked again after each child, and the loop stops as soon as it reports true.
     */
    private void writeGroupShapeContainer(OutputStream output, ImageCache chartManager,
										  DrawingSizer.Node2 node, short shapesTotal) throws IOException {

		// header
		int shSize = node.computeTotalSize()
				- DrawingSizer.recordHeaderSize;
		recordHeader.setVersion((short)0x000f);
		recordHeader.setInstance((short)0x0000);
		recordHeader.setType((short)0xF003);
		recordHeader.setLength(shSize);
        recordHeader.write(output);

		shSize = node.ownSize;
		shSize = shSize - (DrawingSizer.recordHeaderSize << 0x01);
		recordHeader.setVersion((short)0x000f);
		recordHeader.setInstance((short)0x0000);
		recordHeader.setType((short)0xF004);
		recordHeader.setLength(shSize);
		recordHeader.write(output);

		writeClientAnchor(output, node.shape);

		// spGroupRecord
		writeSpRecord(output, node, shapesTotal);

		// shape properties
		DrawingObject shape = node.shape;
		writeShapeProperties(output, chartManager, shape);

		switch (node.level) {
			case 0:
				break;
			case 1:
				writeShapeGeometry(output, node.shape);
				break;
			default:
				writeChildAnchor(output, node.shape);
				break;
		}
		if (node.shape.isSelected()) {
			writeBlankRecord(output);
			return;
		}
		int shapesCount = node.getChildCount();
		for (int i = 0; i < shapesCount; i++) {
			DrawingSizer.Node2 childNode = node.getChild(i);
			if (childNode == null) {
				continue;
			}
			if (childNode.hasChildren()) {
				writeGroupShapeContainer(output, chartManager, childNode, shapesTotal);
			} else {
				writeShapeContainer(output, chartManager, childNode, shapesTotal);
			}
			if (node.shape.isSelected()) {
				return;
			}
		}
	}
    
    /**
     * Writes a 0xF00F record with the shape's bounds as left, top, right and bottom, or zeros when
     * the shape or its bounds are null; only nodes below level 1 get this record.
     */
    private void writeChildAnchor(OutputStream output, DrawingObject shape) throws IOException {
		recordHeader.setVersion((short)0x0000);
		recordHeader.setInstance((short)0x0000);
		recordHeader.setType((short)0xF00F);
		recordHeader.setLength(16);
		recordHeader.write(output);
		
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		if (shape != null) {
			Rect bounds = shape.getBounds();
			if (bounds != null) {
				left = bounds.left;
				top = bounds.top;
				right = bounds.right;
				bottom = bounds.bottom;
			}
		}
		LittleEndian.V(buffer, left);
		LittleEndian.r(buffer, 4, top);
		LittleEndian.r(buffer, 8, right);
		LittleEndian.r(buffer, 12, bottom);
		
		output.write(buffer, 0, 16);
	}
	
	/**
	 * Header type 0xF122, version 3, with the type-3 count and byte length from
	 * writeShapeProperties.
	 */
	private void writeStringOptions(OutputStream output, DrawingObject shape, short propCount, int recLen) throws IOException {

        recordHeader.setVersion((short)0x0003);
        recordHeader.setInstance(propCount);
        recordHeader.setType((short)0xF122);
        recordHeader.setLength(recLen);
        recordHeader.write(output);

		writeOptionsOfType(output, shape, (byte) 3);
	}
    
    /**
     * Writes the image store: the instance is the entry count and the length is computeShapesSize
     * minus a header, followed by one entry per cache index in order. This order is what gives the
     * 1-based blip indexes that indexOfShape returns.
     */
    private void writeSheetShapes(OutputStream output, an work, ArrayList<ShapeSelector> pShapes) throws IOException {

        ImageCache chartManager = work.bmE();
        int shapeCount = chartManager.getCount();
        if (shapeCount > 0) {
            int shShapeCount = shapeCount;

            recordHeader.setVersion((short) 0x000f);
            recordHeader.setInstance((short) shShapeCount);
            recordHeader.setType((short)0xF001);

            int shSize = computeShapesSize(chartManager) - DrawingSizer.recordHeaderSize;
            recordHeader.setLength(shSize);

            recordHeader.write(output);

            for (int i = 0; i < shapeCount; i++) {
                writeOptRecord(output, chartManager, i);
            }
        }
    }
	
	/**
	 * Writes an 18-byte 0xF010 record: a zero word, then four cell and scale pairs (left, top,
	 * right, bottom), each narrowed to 16 bits. E.g. a cell number of 70000 is stored as 4464.
	 * Only level-1 nodes get this record.
	 */
	private void writeShapeGeometry(OutputStream output, DrawingObject shape) throws IOException {
		recordHeader.setVersion((short)0x0000);
		recordHeader.setInstance((short)0x0000);
		recordHeader.setType((short)0xF010);
		recordHeader.setLength(18);
		recordHeader.write(output);
		
		LittleEndian.a(buffer, (short)0x0000);
		
		short leftScale = 0;
		short topScale = 0;
		short rightScale = 0;
		short bottomScale = 0;
		int leftCell = 0;
		int topCell = 0;
		int rightCell = 0;
		int bottomCell = 0;
		if (shape != null) {
			leftCell = shape.getLeftCell();
			leftScale = (short)shape.getLeftScale();
			topCell = shape.getTopCell();
			topScale = (short)shape.getTopScale();
			rightCell = shape.getRightCell();
			rightScale = (short)shape.getRightScale();
			bottomCell = shape.getBottomCell();
			bottomScale = (short)shape.getBottomScale();
		}
		LittleEndian.a(buffer, 0x02, (short)leftCell);
		LittleEndian.a(buffer, 0x04, leftScale);
		LittleEndian.a(buffer, 0x06, (short)topCell);
		LittleEndian.a(buffer, 0x08, topScale);
		LittleEndian.a(buffer, 0x0a, (short)rightCell);
		LittleEndian.a(buffer, 0x0c, rightScale);
		LittleEndian.a(buffer, 0x0e, (short)bottomCell);
		LittleEndian.a(buffer, 0x10, bottomScale);
		output.write(buffer, 0, 18);
	}
    
    /**
     * Writes the fixed option table: type 0xF00B, version 3, and instance 3 for the three fixed
     * 6-byte entries below, with length 26 minus a header.
     */
    private void writeShapeRules(OutputStream output) throws IOException {

        recordHeader.setVersion((short)0x0003);
        recordHeader.setInstance((short)0x0003);
        recordHeader.setType((short)0xF00B);
        int shSize = getPatriarchHeaderSize() - DrawingSizer.recordHeaderSize;
        recordHeader.setLength(shSize);
        recordHeader.write(output);

        int inst = 0x00bf;
        int val = 0x00080008;

        LittleEndian.a(buffer, 0, (short)inst);
        LittleEndian.r(buffer, 2, val);

        output.write(buffer, 0, 6);

        inst = 0x0181;
        val = 0x08000041;

        LittleEndian.a(buffer, 0, (short)inst);
        LittleEndian.r(buffer, 2, val);

        output.write(buffer, 0, 6);

        inst = 0x01c0;
        val = 0x08000040;

        LittleEndian.a(buffer, 0, (short)inst);
        LittleEndian.r(buffer, 2, val);

        output.write(buffer, 0, 6);
    }

    /**
     * An 8-byte header with no body; any container size that includes it must count those 8 bytes.
     */
    private void writeBlankRecord(OutputStream output) throws IOException {

        recordHeader.setVersion((short)0x0000);
        recordHeader.setInstance((short)0x0000);
        recordHeader.setType((short)0xF011);
        recordHeader.setLength(0);
        recordHeader.write(output);
	}
    
    /**
     * Writes the fixed 0xF11E record, with instance 4 for the four 4-byte values below; 8 + 16
     * gives the 24 bytes that getDgHeaderSize returns.
     */
    private void writeSolverContainer(OutputStream output) throws IOException {

		recordHeader.setVersion((short)0x0000);
		recordHeader.setInstance((short)0x0004);
		recordHeader.setType((short)0xF11E);
		int shSize = getDgHeaderSize() - DrawingSizer.recordHeaderSize;
		recordHeader.setLength(shSize);
		recordHeader.write(output);

		buffer[0] = 0x0d;
		buffer[1] = 0x00;
		buffer[2] = 0x00;
		buffer[3] = 0x08;
		output.write(buffer, 0, 4);
		buffer[0] = 0x0c;
		buffer[1] = 0x00;
		buffer[2] = 0x00;
		buffer[3] = 0x08;
		output.write(buffer, 0, 4);
		buffer[0] = 0x17;
		buffer[1] = 0x00;
		buffer[2] = 0x00;
		buffer[3] = 0x08;
		output.write(buffer, 0, 4);
		buffer[0] = (byte)0xf7;
		buffer[1] = 0x00;
		buffer[2] = 0x00;
		buffer[3] = 0x10;
		output.write(buffer, 0, 4);
	}

    /**
     * Maps a MIME type to a picture record type by comparing it with ImageCache's constants; null
     * or unmatched types fall back to 0xF01D, the same code as JPEG.
     */
    private int getShapeTypeCode(String mime) {
        int result = 0xF01D;
        if (mime != null) {
            if (mime.compareTo(ImageCache.mimeEmf) == 0) {
                result = 0xF01A;
            } else if (mime.compareTo(ImageCache.mimeWmf) == 0) {
                result = 0xF01B;
            } else if (mime.compareTo(ImageCache.mimePict) == 0) {
                result = 0xF01C;
            } else if (mime.compareTo(ImageCache.mimeJpeg) == 0) {
                result = 0xF01D;
			} else if (mime.compareTo(ImageCache.mimePng) == 0) {
				result = 0xF01E;
			} else if (mime.compareTo(ImageCache.mimeDib) == 0) {
                result = 0xF01F;
            } else if (mime.compareTo(ImageCache.mimeTiff) == 0) {
                result = 0xF020;
            }
        }
        return result;
    }

    /**
     * Returns the cached size, or -1 when the list is missing or too short, which tells the caller
     * to compute it.
     */
    private int getCachedShapeOffset(int index) {
        int result = -1;
        if ((shapeOffsets != null) && shapeOffsets.size() > index) {
            result = shapeOffsets.get(index);
        }
        return result;
    }

    /**
     * 50 for the three metafile codes (16 UID bytes plus the 34 from writeShapeAnchor) and 17 for
     * the others (16 UID bytes plus one 0xFF byte).
     */
    private int getShapeHeaderSize(int spType) {
        int result = 17;
        switch (spType) {
            case 0xF01D:
                result = 17;
                break;
			case 0xF01E:
				result = 17;
				break;
            case 0xF01F:
                result = 17;
                break;
			case 0xF020:
				result = 17;
				break;
            case 0xF01A:
            case 0xF01B:
            case 0xF01C:
                result = 50;
                break;
            default:
                result = 17;
                break;
        }
        return result;
    }
    
    /**
     * Group record size including its header: 24 (an 8-byte header plus the 16-byte summary) plus
     * 8 per selector; e.g. three selectors give 48. A null list caches 0.
     */
    private int computeDggSize(ArrayList<ShapeSelector> pShapes) {
        int result = 0;
        if (cachedDggSize >= 0) {
            result = cachedDggSize;
        } else if (pShapes == null) {
            cachedDggSize = 0;
            result = cachedDggSize;
        } else {
            cachedDggSize = getDgHeaderSize() + computeIdClustersSize(pShapes);
            result = cachedDggSize;
        }
        return result;
    }
    
    /**
     * Eight bytes per selector, one cluster entry each, summed in a short.
     */
    private int computeIdClustersSize(ArrayList<ShapeSelector> pShapes) {
        int result = 0;
        if (cachedIdClustersSize >= 0) {
            result = cachedIdClustersSize;
        } else {
            short shapesCount = 0;
            shapesCount = (pShapes == null) ? shapesCount : (short)(shapesCount + pShapes.size() * 8);
            cachedIdClustersSize = shapesCount;
            result = cachedIdClustersSize;
        }
        return result;
    }

    /**
     * 24 serves as two sizes: the group record without clusters and the fixed 0xF11E record, each
     * made of an 8-byte header and 16 bytes.
     */
    private int getDgHeaderSize() {
        return 24;
    }
    
    /**
     * Returns 0, so computeShapeSize counts no per-entry property bytes.
     */
    private int getPropertiesSize(ImageCache.ImageEntry shape) {
		return 0;
	}

    /**
     * True when any property has a raw _id of 0x0301; flags are not stripped for this test, unlike
     * in writeShapeOptions.
     */
    private boolean hasFillBlipProperty(DrawingObject shape) {
        boolean result = false;
        if (shape != null) {
            int propCount = shape.getPropertyCount();
            for (int i = 0 ; i != propCount ; ++i) {
                Property2 prop = shape.getPropertyAt(i);
                if (prop != null && prop._id == 0x0301) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Writes one sheet's drawing through a RecordOutputStream built with 0x00EC and 0x003C and
     * returns its byte count; returns 0 and writes nothing when output or chartManager is null.
     * shapesTotal is lastShapeIndex + 1 and becomes the high part of every shape id. With record
     * set, the full container is written; otherwise only the shape containers are. addShapeAnchor
     * must have built the tree first.
     */
    public int writeDrawing(OutputStream output, ImageCache chartManager, ShapeSelector shapes,
							ArrayList<DrawingObject> settings, short lastShapeIndex, boolean record) throws IOException {
        int bytesWritten = 0;
        if ((output != null) && (chartManager != null)) {
            short shapesTotal = lastShapeIndex;
            shapesTotal++;
            RecordOutputStream ros = new RecordOutputStream(output, (short) 0x00EC, (short) 0x003C);
            ros.resetBytesWritten();

            if (record) {
                writePatriarch(ros, chartManager, shapes, settings, shapesTotal);
            } else {
                writeShapes(ros, chartManager, settings, shapesTotal);
            }
            ros.flushRecord();
            bytesWritten = ros.getBytesWritten();
        }
        return bytesWritten;
    }

    /**
     * Returns 0 and writes nothing when the book is null or yields no selectors; otherwise writes
     * the workbook container through a RecordOutputStream that uses 0x00EB for both codes.
     */
    public int writeDrawingRecords(OutputStream output, an book) throws IOException {
        ArrayList<ShapeSelector> pShapes = collectShapes(book);
    	return (pShapes != null && pShapes.size() > 0) ? writeContainer(new RecordOutputStream(output, (short) 0x00EB, (short) 0x00EB), book, pShapes) : 0;
    }

    /**
     * Refreshes the selector against the sheet, creates the tree on first use and rebuilds it from
     * shapes. It must run before writeDrawing for that sheet, because the writers look up nodes in
     * this tree. buildTree is called even when shapes is null.
     */
    public void addShapeAnchor(ShapeSelector shapes, m sheet) {
        if (shapes != null) {
            shapes.refreshObjects(sheet);
        }
        if (shapeTable == null) {
            shapeTable = new DrawingSizer();
        }
        shapeTable.buildTree(shapes);
    }

    /**
     * Writes 12 bytes straight to output, without a RecordOutputStream: a 4-byte prefix with
     * 0x00EC and 8, then an empty 0xF00D header. Returns 12, or 0 for a null stream.
     */
    public int writeDggHeader(OutputStream output) throws IOException {
		int written = 0;
		if (output != null) {
			LittleEndian.a(buffer, 0, (short)0x00EC);
			LittleEndian.a(buffer, 2, (short)8);
			output.write(buffer, 0, 4);
			
			// Header
			recordHeader.setVersion((short)0x0000);
			recordHeader.setInstance((short)0x0000);
			recordHeader.setType((short)0xF00D);
			recordHeader.setLength(0);
			recordHeader.write(output);
			
			written = 12;
		}
        return written;
    }

    /**
     * Gathers the selector of each sheet, followed by those of its charts, in sheet order and
     * skipping nulls; this order fixes the cluster numbers that writeDggContainer assigns. Returns
     * null only for a null book, so a book with no selectors gives an empty list.
     */
    private ArrayList<ShapeSelector> collectShapes(an book) {
        ArrayList<ShapeSelector> shapes = null;
        if (book != null) {
            shapes = new ArrayList<ShapeSelector>();
            int sheetCount = book.bmh();
            for (int i = 0; i < sheetCount; ++i) {
                aj sheet = book.FP(i);
                if (sheet != null) {
                    ShapeSelector selection = sheet.AN();
                    if (selection != null) {
                        shapes.add(selection);
                    }
                    // Charts
                    int chartCount = sheet.getChartCount();
                    for (int j = 0; j < chartCount; ++j) {
                        h chart = sheet.Bu(j);
                        if (chart != null) {
                            ShapeSelector chartSelection = chart.AN();
                            if (chartSelection != null) {
                                shapes.add(chartSelection);
                            }
                        }
                    }
                }
            }
        }
        return shapes;
    }

}

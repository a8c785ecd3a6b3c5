/*
 * Serializes drawing data into a stream of binary records, each led by an 8-byte header whose
 * length field must be known before its content is written. writeDrawing emits the workbook-wide
 * group: an id-cluster block built from every sheet's shape controllers, a table of images whose
 * file contents are streamed after fixed prefixes, and two fixed-content records. Per-sheet output
 * goes through addShape, which builds the ShapeTreeBuilder tree, and then writeDrawingContainer,
 * which walks that tree recursively and writes a container per node. Sizes are computed before
 * writing and cached in fields, and the write methods share one header object and one scratch
 * buffer.
 */
package com.fenlerel.office.excel.drawing;

import android.graphics.Rect;

import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageLoadQueue;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.util.LittleEndian;

/**
 * Holds cached sizes, a shared header and a shared scratch buffer, so calls on one instance must
 * not overlap. Nothing here resets the cached workbook sizes, so each instance computes them once.
 */
public class DrawingWriter
{
    /**
     * Null until addShape runs; writeSheetGroup and writeShapesFor call findNode on it without a
     * null check, so addShape must come before writeDrawingContainer.
     */
    private ShapeTreeBuilder shapeAnchors;
    /**
     * A value of -1 in this and the next three size fields means not computed yet; once set, the
     * compute methods return the stored value unchanged.
     */
    private int m_drawingSize		= -1;
    private int m_drawingGroupSize 	= -1;
    private int m_idClusterSize 	= -1;
    private int m_shapeTableSize 	= -1;
    /**
     * Cached byte size of each image's table entry, indexed by image position; getShapeOffset
     * reports a missing index as -1.
     */
    private ArrayList<Integer>	m_shapeOffsets = null;

    /**
     * Reused for every record header; each writer here sets version, instance, record type and
     * length before calling write, so no field carries over from the previous record.
     */
    private RecordHeader 		header                  = new RecordHeader();
    /**
     * Scratch space for record bodies; the largest fixed use is the 50-byte blip prefix in
     * writeShape, and the property writers flush it before an entry would pass its 100 bytes.
     */
    private byte[] 				buffer                  = new byte[100];



    /**
     * Returns 0 and writes nothing when the workbook is null or has no shape controllers;
     * otherwise returns the byte count RecordWriter reports for the whole group.
     */
    public int writeDrawing(OutputStream os, at wb) throws IOException
    {
        ArrayList<ShapeController> shapes = collectShapes(wb);
        if ((shapes != null) && (shapes.size() > 0))
        {
            RecordWriter rw = new RecordWriter(os, (short) 235, (short) 235);
            return writeContainer(rw, wb, shapes);
        }
        return 0;
    }

    /**
     * For each non-null LB(i) below bSy(), adds its Ub() result and then the Ub() result of each
     * non-null GK(j) for j below bSa(), skipping null controllers. This order fixes the cluster
     * numbering written later, and since no null is added, every entry yields one 8-byte cluster.
     * A null workbook gives null, which writeDrawing treats as empty.
     */
    private ArrayList<ShapeController> collectShapes(at wb)
    {
        if (wb == null) return null;

        ArrayList<ShapeController> shapes = new ArrayList<ShapeController>();

        int count = wb.bSy();
        for (int i = 0; i < count; ++i)
        {
            am sheet = wb.LB(i);
            if (sheet != null)
            {
                ShapeController ctrl = sheet.Ub();
                if (ctrl != null) shapes.add(ctrl);

                int max = sheet.bSa();
                for (int j = 0; j < max; ++j)
                {
                    l rec = sheet.GK(j);
                    if (rec != null)
                    {
                        ctrl = rec.Ub();
                        if (ctrl != null) shapes.add(ctrl);
                    }
                }
            }
        }

        return shapes;
    }

   /**
    * The byte count is reset first so the returned total covers only this group, and the record is
    * flushed after the group before the count is read.
    */
   private int writeContainer(RecordWriter rw, at wb, ArrayList<ShapeController> shapes) throws IOException
    {
        rw.resetBytesWritten();

        writeDrawingGroup(rw, wb, shapes);

        rw.flushRecord();

        return rw.getBytesWritten();
    }

    /**
     * Total byte size of the group: the id-cluster record, 8 more bytes, the image table and the
     * two fixed records. Example: two controllers and no images give 40 + 8 + 0 + 26 + 24 = 98,
     * and writeDrawingGroup puts 98 minus ShapeTreeBuilder.headerSize in its header. wb is read
     * only on the first call because of the cache.
     */
    private int computeDrawingSize(at wb, ArrayList<ShapeController> shapes)
    {
        if (m_drawingSize >= 0) return m_drawingSize;

        int size = computeDrawingGroupSize(shapes) + 8;
        DrawingContext dc = wb.bSY();
        size += computeShapeTableSize(dc) + getShapeFixedSize();
        size += getTrailerFixedSize();
        m_drawingSize = size;
        return size;
    }

    private int computeDrawingGroupSize(ArrayList<ShapeController> shapes)
    {
        if (m_drawingGroupSize >= 0) return m_drawingGroupSize;
        if (shapes == null)
        {
            m_drawingGroupSize = 0;
            return m_drawingGroupSize;
        }
        // 24 covers the 8-byte header plus the 16 bytes of writeIdClusters; each controller then
        // adds an 8-byte cluster entry.
        m_drawingGroupSize = 24 + computeIdClusterSize(shapes);
        return m_drawingGroupSize;
    }

    private int computeIdClusterSize(ArrayList<ShapeController> shapes)
    {
        if (m_idClusterSize >= 0) return m_idClusterSize;
        m_idClusterSize = 0;
        if (shapes != null)
        {
            int count = shapes.size();
            // Eight bytes per controller, matching writeIdCluster: three controllers give 24. The
            // cast to short wraps from 4096 controllers upward.
            m_idClusterSize = (short)(count << 3);
        }
        return m_idClusterSize;
    }

    // Size of the default property table record, header included.
    private int getShapeFixedSize()
    {
        // That is the 8-byte header plus the three 6-byte entries writeStandardProperties emits.
        return 26;
    }

    // Size of the default colors record, header included.
    private int getTrailerFixedSize()
    {
        // That is the 8-byte header plus the four 4-byte values writeDefaultFormats emits.
        return 24;
    }

    /**
     * With no images the table takes 0 bytes and writeShapeTable writes nothing; otherwise it is 8
     * header bytes plus every entry's computeShapeSize, filled in index order so setShapeOffset
     * never has to pad.
     */
    private int computeShapeTableSize(DrawingContext dc)
    {
        if (m_shapeTableSize >= 0) return m_shapeTableSize;
        m_shapeTableSize = 0;

        int count = dc.getImageCount();

        if (count > 0)
        {
            m_shapeTableSize = 8;
            for (int i = 0; i < count; ++i)
            {
                m_shapeTableSize += computeShapeSize(dc, i);
            }
        }

        return m_shapeTableSize;
    }

    private int getShapeOffset(int i)
    {
        // An index not cached yet gives -1, which computeShapeSize takes as the cue to compute it.
        if ((m_shapeOffsets != null) && (m_shapeOffsets.size() > i))
        {
            return m_shapeOffsets.get(i).intValue();
        }
        return -1;
    }

    /**
     * Grows the list with zeros until index i exists, then stores value there; a negative index is
     * ignored. A padded zero reads back as a cached size of 0, so indices should be filled in
     * ascending order, as computeShapeTableSize does.
     */
    private void setShapeOffset(int i, int value)
    {
        int count = 0;
        if (i < 0) return;
        if (m_shapeOffsets == null) m_shapeOffsets = new ArrayList<Integer>();
        count = m_shapeOffsets.size();
        while (count < i)
        {
            m_shapeOffsets.add(Integer.valueOf(0));
            ++count;
        }
        if (count == i)
        {
            m_shapeOffsets.add(Integer.valueOf(value));
        }
        else
        {
            m_shapeOffsets.set(i, Integer.valueOf(value));
        }
    }

    /**
     * 44 is the 8-byte header plus the 36 bytes writeShape writes for every entry; a placeholder
     * stops there, others add the whole blip record. Caching per index lets writeShape's header
     * reuse exactly the size counted into the table header.
     */
    private int computeShapeSize(DrawingContext dc, int i)
    {
        int size = getShapeOffset(i);
        if (size >= 0) return size;

        DrawingContext.ImageEntry image = dc.getImage(i);
        size = 44 + getExtraSize(image);

        if (!image.isPlaceholder())
        {
            size += computeShapeRecordSize(dc, image);
        }

        setShapeOffset(i, size);
        return size;
    }

    private int getExtraSize(DrawingContext.ImageEntry image)
    {
        return 0;
    }

    /**
     * Covers the blip record with its 8-byte header: the per-type prefix plus dc.computeBlipSize.
     * A PNG entry gives 17 + 8 + computeBlipSize, an EMF entry 50 + 8 + computeBlipSize.
     * writeShape streams fileSize bytes after the prefix, so the two agree only when
     * computeBlipSize equals the file length.
     */
    private int computeShapeRecordSize(DrawingContext dc, DrawingContext.ImageEntry image)
    {
        int shapeType = getShapeType(image.getName());
        int size = getShapeTypeSize(shapeType);
        size += 8 + dc.computeBlipSize(shapeType, image);
        return size;
    }


    // Maps the image type to the record type of its blip.
    private int getShapeType(String name)
    {
        // Null or unmatched names fall back to the value TYPE_JPEG maps to; compareTo returning 0
        // means the strings are equal.
        int shapeType = 0xf01d;
        if (name != null)
        {
            if (name.compareTo(DrawingContext.TYPE_EMF) == 0)
                shapeType = 0xf01a;
            else
            if (name.compareTo(DrawingContext.TYPE_WMF) == 0)
                shapeType = 0xf01b;
            else
            if (name.compareTo(DrawingContext.TYPE_PICT) == 0)
                shapeType = 0xf01c;
            else
            if (name.compareTo(DrawingContext.TYPE_JPEG) == 0)
                shapeType = 0xf01d;
            else
            if (name.compareTo(DrawingContext.TYPE_PNG) == 0)
                shapeType = 0xf01e;
            else
            if (name.compareTo(DrawingContext.TYPE_DIB) == 0)
                shapeType = 0xf01f;
            else
            if (name.compareTo(DrawingContext.TYPE_TIFF) == 0)
                shapeType = 0xf020;
        }

        return shapeType;
    }

    private int getShapeTypeSize(int shapeType)
    {
        int size = 0;
        // 17 is the 16 bytes from copyShapeBlob plus one 0xff byte; 50 is those 16 plus the 34
        // bytes writeBlipRecord fills. Unknown types take the 17 branch, matching writeShape's
        // default case.
        switch (shapeType)
        {
            default:
            case 0xf01d:
            case 0xf01e:
            case 0xf01f:
            case 0xf020:
                size = 17;
                break;
            case 0xf01a:
            case 0xf01b:
            case 0xf01c:
                size = 50;
                break;
        }
        return size;
    }

    /**
     * The outer length comes from computeDrawingSize, so the four parts that follow must write
     * exactly the bytes that method counts, in this order.
     */
    private void writeDrawingGroup(OutputStream os, at wb, ArrayList<ShapeController> shapes) throws IOException
    {
        header.setVersion((short) 0xf);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xf000);
        int length = computeDrawingSize(wb, shapes) - ShapeTreeBuilder.headerSize;
        header.setLength(length);
        header.write(os);

        writeShapeGroup(os, wb, shapes);
        writeShapeTable(os, wb, shapes);
        writeStandardProperties(os);
        writeDefaultFormats(os);
    }

    /**
     * Writes the header, the 16-byte summary, then one 8-byte cluster per controller, with cluster
     * index i written as i + 1.
     */
    private void writeShapeGroup(OutputStream os, at wb, ArrayList<ShapeController> shapes)
    {
        header.setVersion((short) 0x0);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xf006);
        int length = computeDrawingGroupSize(shapes) - ShapeTreeBuilder.headerSize;
        header.setLength(length);
        header.write(os);

        writeIdClusters(os, shapes);

        int clusterIdx = 0;
        int count = (shapes != null) ? shapes.size() : 0;
        while (clusterIdx < count)
        {
            writeIdCluster(os, shapes.get(clusterIdx), clusterIdx);
            ++clusterIdx;
        }
    }

    @SneakyThrows
    private void writeIdClusters(OutputStream os, ArrayList<ShapeController> shapes)
    {
        int cluster_count = 0;
        int shape_count = 0;
        int last_cluster_id = 1;
        int save_index = 0;

        if (shapes != null)
        {
            save_index = shapes.size();
            last_cluster_id = shapes.get(save_index-1).getItemCount();
            last_cluster_id = computeClusterSize(save_index, last_cluster_id + 1);
            for (int i = 0; i < save_index; ++i)
            {
                ShapeController shape = shapes.get(i);
                if (shape != null)
                {
                    shape_count += (shape.getItemCount() + 1);
                }
            }
            cluster_count = save_index;
        }
        LittleEndian.putInt(buffer, 0, last_cluster_id);
        LittleEndian.putInt(buffer, 4, cluster_count + 1);
        LittleEndian.putInt(buffer, 8, shape_count);
        LittleEndian.putInt(buffer, 12, save_index);
        os.write(buffer, 0, 16);
    }



    /**
     * Writes the 1-based cluster index and the item count plus one; collectShapes adds no nulls,
     * so every counted cluster is written.
     */
    @SneakyThrows
    private void writeIdCluster(OutputStream os, ShapeController shape, int clusterIndex)
    {
        if (shape == null) return;

        LittleEndian.putInt(buffer, 0, clusterIndex + 1);
        int size = shape.getItemCount();
        LittleEndian.putInt(buffer, 4, size + 1);
        os.write(buffer, 0, 8);
    }

    /**
     * The instance of 4 equals the number of 4-byte values below, and 8 + 16 gives
     * getTrailerFixedSize's 24.
     */
    private void writeDefaultFormats(OutputStream os) throws IOException
    {
        header.setVersion((short) 0x0);
        header.setInstance((short) 0x4);
        header.setRecordType((short) 0xf11e);
        int length = getTrailerFixedSize() - ShapeTreeBuilder.headerSize;
        header.setLength(length);
        header.write(os);
        buffer[0] = 0x0d;
        buffer[1] = 0x0;
        buffer[2] = 0x0;
        buffer[3] = 0x8;
        os.write(buffer, 0, 4);
        buffer[0] = 0xc;
        buffer[1] = 0x0;
        buffer[2] = 0x0;
        buffer[3] = 0x8;
        os.write(buffer, 0, 4);
        buffer[0] = 0x17;
        buffer[1] = 0x0;
        buffer[2] = 0x0;
        buffer[3] = 0x8;
        os.write(buffer, 0, 4);
        buffer[0] = (byte)0xf7;
        buffer[1] = 0x0;
        buffer[2] = 0x0;
        buffer[3] = 0x10;
        os.write(buffer, 0, 4);
    }

    /**
     * Each entry is a 2-byte id then a 4-byte value; the instance of 3 equals the entry count, and
     * 8 + 18 gives getShapeFixedSize's 26.
     */
    @SneakyThrows
    private void writeStandardProperties(OutputStream os)
    {
        header.setVersion((short) 3);
        header.setInstance((short) 0x3);
        header.setRecordType((short) 0xf00b);
        int length = getShapeFixedSize() - ShapeTreeBuilder.headerSize;
        header.setLength(length);
        header.write(os);

        LittleEndian.putShort(buffer, 0, (short) 0xbf);
        LittleEndian.putInt(buffer, 2, 0x00080008);
        os.write(buffer, 0, 6);

        LittleEndian.putShort(buffer, 0, (short) 0x181);
        LittleEndian.putInt(buffer, 2, 0x08000041);
        os.write(buffer, 0, 6);

        LittleEndian.putShort(buffer, 0, (short) 0x1c0);
        LittleEndian.putInt(buffer, 2, 0x08000040);
        os.write(buffer, 0, 6);
    }

    /**
     * The instance carries the image count, and entries are written in the same index order their
     * sizes were cached in.
     */
    private void writeShapeTable(OutputStream os, at wb, ArrayList<ShapeController> shapes)
    {
        DrawingContext dc = wb.bSY();
        int count = dc.getImageCount();
        if (count > 0)
        {
            header.setVersion((short) 0xf);
            header.setInstance((short) count);
            header.setRecordType((short) 0xf001);
            int length = computeShapeTableSize(dc) - ShapeTreeBuilder.headerSize;
            header.setLength(length);
            header.write(os);

            for (int i = 0; i < count; ++i)
            {
                writeShape(os, dc, i);
            }
        }
    }

    /**
     * Copies the first 16 bytes of the image's getBytes result into buffer at offset and returns
     * 16; that result must hold at least 16 bytes.
     */
    private int copyShapeBlob(byte[] buffer, int offset, DrawingContext.ImageEntry image, TempFileManager2 tfm)
    {
        byte[] blob = image.getBytes(tfm);
        int i = 0;
        while (i < 16)
        {
            buffer[offset + i] = blob[i];
            ++i;
        }
        return 16;
    }

    /**
     * Fills 34 bytes from start: blipType, the four rect edges, width and height passed through
     * UnitConverter.convertUnits with 160, blipSize, then 0x00 and 0xfe. writeShape passes the
     * alternate file's length as blipType and the primary file's length as blipSize. With no rect
     * on the entry, ImageLoadQueue.getImageSize reads the size from the file.
     */
    private int writeBlipRecord(RandomAccessFile file, int blipSize, int blipType, byte[] buffer, int start, DrawingContext.ImageEntry image)
    {
        int i = start;
        Rect rect = image.getRect();
        if (rect == null)
        {
            rect = ImageLoadQueue.getImageSize(file, image.getName());
        }
        LittleEndian.putInt(buffer, i, blipType);
        i += 4;
        LittleEndian.putInt(buffer, i, rect.left);
        i += 4;
        LittleEndian.putInt(buffer, i, rect.top);
        i += 4;
        LittleEndian.putInt(buffer, i, rect.right);
        i += 4;
        LittleEndian.putInt(buffer, i, rect.bottom);
        i += 4;
        int cx = UnitConverter.convertUnits(rect.width(), 160);
        int cy = UnitConverter.convertUnits(rect.height(), 160);
        LittleEndian.putInt(buffer, i, cx);
        i += 4;
        LittleEndian.putInt(buffer, i, cy);
        i += 4;
        LittleEndian.putInt(buffer, i, blipSize);
        i += 4;
        buffer[i++] = 0x0;
        buffer[i++] = (byte)0xfe;
        return i - start;
    }

    @SneakyThrows
    private void writeShape(OutputStream os, DrawingContext dc, int i)
    {
        // Reuses the size cached by computeShapeSize, so this length matches what the table header
        // counted.
        int length = computeShapeSize(dc, i) - ShapeTreeBuilder.headerSize;
        header.setVersion((short) 2);
        header.setRecordType((short) 0xf007);

        header.setLength(length);
        DrawingContext.ImageEntry image = dc.getImage(i);
        int shapeType = getShapeType(image.getName());
        boolean hasBlip = !image.isPlaceholder();

        // In every branch the header instance equals buffer[0]; buffer[1] is 4 for the first three
        // cases and equals buffer[0] otherwise, and placeholders use 1 for all three.
        if (hasBlip)
        {
            switch (shapeType)
            {
                case 0xf01a:
                    buffer[0] = 2;
                    buffer[1] = 4;
                    header.setInstance((short) 0x2);
                    break;
                case 0xf01b:
                    buffer[0] = 3;
                    buffer[1] = 4;
                    header.setInstance((short) 0x3);
                    break;
                case 0xf01c:
                    buffer[0] = 4;
                    buffer[1] = 4;
                    header.setInstance((short) 0x4);
                    break;
                case 0xf01d:
                    buffer[0] = 5;
                    buffer[1] = 5;
                    header.setInstance((short) 0x5);
                    break;
                case 0xf01e:
                    buffer[0] = 6;
                    buffer[1] = 6;
                    header.setInstance((short) 0x6);
                    break;
                case 0xf01f:
                    buffer[0] = 7;
                    buffer[1] = 7;
                    header.setInstance((short) 0x7);
                    break;
                case 0xf020:
                    buffer[0] = 17;
                    buffer[1] = 17;
                    header.setInstance((short) 0x11);
                    break;
                default:
                    buffer[0] = 0x1;
                    buffer[1] = 0x1;
                    header.setInstance((short) 0x1);
                    break;
            }
        }
        else
        {
            buffer[0] = 0x1;
            buffer[1] = 0x1;
            header.setInstance((short) 0x1);
        }
        header.write(os);

        // Places the same bytes copyShapeBlob uses at offset 2; the layout expects 16 of them,
        // since offset 18 is written next.
        byte[] imgName = image.getBytes(dc.getTempFileManager());
        System.arraycopy(imgName, 0, buffer, 2, imgName.length);

        LittleEndian.putShort(buffer, 18, (short) 0xff);

        RandomAccessFile file = null;
        int blipDataSize = 0;
        // For the three types sized at 50 bytes, the primary file supplies the streamed data and
        // the alternate file only its length, and is closed at once; other types stream dc.getFile
        // directly.
        switch (shapeType)
        {
            case 0xf01a:
            case 0xf01b:
            case 0xf01c:
            {
                file = dc.getPrimaryFile(image);
                RandomAccessFile altFile = dc.getFile(image);
                if (altFile != null)
                {
                    blipDataSize = (int)altFile.length();
                    altFile.close();
                }
                break;
            }
            default:
                file = dc.getFile(image);
                break;
        }

        // A failure while reading the length is printed and leaves fileSize at 0.
        int fileSize = 0;
        if (file != null)
        {
            try
            {
                fileSize = (int)file.length();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        // Placeholders store 0 here; others store the whole blip record size, header included, as
        // computeShapeRecordSize counts it.
        int blipSize = 0;
        if (hasBlip)
        {
            blipSize = computeShapeRecordSize(dc, image);
        }
        LittleEndian.putInt(buffer, 20, blipSize);
        int flags = image.getFlagBits();
        LittleEndian.putInt(buffer, 24, flags);
        LittleEndian.putInt(buffer, 28, 0);

        buffer[32] = 0x0;
        buffer[33] = 0x0;
        buffer[34] = 0x0;
        buffer[35] = 0x0;
        // Always 36 bytes, which with the 8-byte header gives the 44 that computeShapeSize starts
        // from.
        os.write(buffer, 0, 36);

        // Placeholders end after the fixed entry, closing any file that was opened.
        if (!hasBlip)
        {
            if (file != null) file.close();
            return;
        }

        header.setVersion((short) 0);
        header.setRecordType((short) shapeType);
        // start counts the prefix built in buffer: 16 + 34 = 50 for the first three cases and 16 +
        // 1 = 17 for the rest, matching getShapeTypeSize.
        int start = 0;
        switch (shapeType)
        {
            case 0xf01a:
                header.setInstance((short) 0x3d4);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                start += writeBlipRecord(file, fileSize, blipDataSize, buffer, start, image);
                break;
            case 0xf01b:
                header.setInstance((short) 0x216);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                start += writeBlipRecord(file, fileSize, blipDataSize, buffer, start, image);
                break;
            case 0xf01c:
                header.setInstance((short) 0x542);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                start += writeBlipRecord(file, fileSize, blipDataSize, buffer, start, image);
                break;
            case 0xf01d:
                header.setInstance((short) 0x46a);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                buffer[start++] =(byte) 0xff;
                break;
            case 0xf01e:
                header.setInstance((short) 0x6e0);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                buffer[start++] = (byte)0xff;
                break;
            case 0xf01f:
                header.setInstance((short) 0x7a8);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                buffer[start++] = (byte)0xff;
                break;
            case 0xf020:
                header.setInstance((short) 0x6e4);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                buffer[start++] = (byte)0xff;
                break;
            default:
                shapeType = 0xf01d;
                header.setRecordType((short) shapeType);
                header.setInstance((short) 0x46a);
                start += copyShapeBlob(buffer, start, image, dc.getTempFileManager());
                buffer[start++] = (byte)0xff;
                break;
        }

        // Example: a 1000-byte PNG file gives 1017, the prefix plus the streamed file.
        length = fileSize + getShapeTypeSize(shapeType);

        header.setLength(length);
        header.write(os);
        os.write(buffer, 0, start);

        // Streams the file in 8000-byte chunks until read returns -1, and the finally block closes
        // it even when a write fails.
        byte[] data = new byte[8000];
        int cb;
        try
        {
            do
            {
                cb = file.read(data);
                if (cb > 0) os.write(data, 0, cb);
            }
            while (cb >= 0);
        }
        finally
        {
            file.close();
        }
        System.gc();
    }

    /**
     * Refreshes a non-null controller against the sheet, creates the tree builder on first use,
     * then adds the controller to it; buildTree is called even when ctrl is null.
     */
    public void addShape(ShapeController ctrl, n sheet)
    {
        if (ctrl != null)
        {
            ctrl.refresh(sheet);
        }
        if (shapeAnchors == null)
        {
            shapeAnchors = new ShapeTreeBuilder();
        }
        shapeAnchors.buildTree(ctrl);
    }

    /**
     * Packs two numbers as max * 1024 + size: max 2 and size 2 give 2050; computeShapeId below
     * uses the same formula, so section 1 and index 5 give 1029.
     */
    private int computeClusterSize(int max, int size)
    {
        return (int)((max << 10) + size);
    }

    private int computeShapeId(int clusterId, int index)
    {
        return (int)((clusterId << 10) + index);
    }


    /**
     * Writes an 8-byte body: the item count plus one, then computeShapeId(section, itemCount); a
     * null controller counts as 0 items. Example: section 1 with 5 items writes 6 and 1029. The
     * two-argument putInt writes at offset 0.
     */
    @SneakyThrows
    private void writeGroupShape(OutputStream os, ShapeController shape, short section)
    {
        header.setVersion((short) 0x0);
        header.setInstance((short) section);
        header.setRecordType((short) 0xf008);

        header.setLength(8);
        header.write(os);

        int shapeIdx = (shape == null) ? 0 : shape.getItemCount();
        ++shapeIdx;
        int id = computeShapeId(section, shapeIdx - 1);
        LittleEndian.putInt(buffer, shapeIdx);
        LittleEndian.putInt(buffer, 4, id);
        os.write(buffer, 0, 8);
    }

    /**
     * Writes the shape's four insets as a 16-byte body, or zeros for a null shape.
     */
    @SneakyThrows
    private void writeChildAnchor(OutputStream os, DrawingShape shape)
    {
        header.setVersion((short) 0x1);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xf009);

        header.setLength(16);
        header.write(os);

        int left = 0, top = 0, right = 0, bottom = 0;
        if (shape != null)
        {
            left = shape.getInsetLeft();
            top = shape.getInsetTop();
            right = shape.getInsetRight();
            bottom = shape.getInsetBottom();
        }

        LittleEndian.putInt(buffer, left);
        LittleEndian.putInt(buffer, 4, top);
        LittleEndian.putInt(buffer, 8, right);
        LittleEndian.putInt(buffer, 12, bottom);
        os.write(buffer, 0, 16);
    }

    /**
     * writeShapeFlags sets bit 0x20 from this; a null shape reports false.
     */
    private boolean hasBlipProperty(DrawingShape shape)
    {
        if (shape == null) return false;
        int count = shape.getPropertyCount();
        for (int i = 0; i != count; ++i)
        {
            DrawingShape.Property2 property = shape.getProperty(i);
            if (property._id == 0x301)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The instance carries the shape's extra flags, and the body is the node's id within its
     * section followed by a flag word built from its place in the tree. Example: a leaf at depth 1
     * with index 3, a 0x301 property and section 1 writes id 1027 and flags 0x20 | 0x200 | 0x800 =
     * 0xa20.
     */
    @SneakyThrows
    private void writeShapeFlags(OutputStream os, ShapeTreeBuilder.TreeNode node, short section)
    {
        short extraFlags = (short)(((node.shape == null) ? 0 : node.shape.getExtraFlags()));
        header.setVersion((short) 0x2);
        header.setInstance(extraFlags);
        header.setRecordType((short) 0xf00a);

        header.setLength(8);
        header.write(os);

        // bTopLevel holds for every depth above 0, so only depth-0 nodes lack bits 0x200 and
        // 0x800.
        boolean bTopLevel = (node.depth > 0);
        boolean bFirstShape = (node._shapeIndex == 0);

        int id = computeShapeId(section, node._shapeIndex);
        int flags = 0x0 | (node.hasChildren() ?0x1 : 0x0);
        flags |= (node.depth > 1) ? 0x2 : 0x0;
        flags |= (bFirstShape) ? 0x4 : 0x0;
        flags |= 0x0;
        flags |= 0x0;
        flags |= hasBlipProperty(node.shape) ? 0x20 : 0x0;
        flags |= (bTopLevel) ? 0x200 : 0x0;
        flags |= (bTopLevel) ? 0x800 : 0x0;

        LittleEndian.putInt(buffer, id);
        LittleEndian.putInt(buffer, 4, flags);
        os.write(buffer, 0, 8);
    }

    // Returns the 1-based position of the entry, or 0 if it is not in the table.
    private int indexOfShape(DrawingContext dc, DrawingContext.ImageEntry entry)
    {
        int result = 0;
        int i = 0;
        int count = dc.getImageCount();
        while (i < count)
        {
            // Compares by identity, so an equal but distinct entry is not found and yields 0.
            if (dc.getImage(i) == entry)
            {
                result = i + 1;
                break;
            }
            ++i;
        }
        return result;
    }

    /**
     * Makes two passes over the properties of the given kind: first every 6-byte id/value pair,
     * flushed from buffer whenever the next pair would not fit, then the raw data of each complex
     * one in the same order. writeAllProperties counts 6 bytes per property plus _value for
     * complex ones, so a complex property's data length must equal its _value.
     */
    @SneakyThrows
    private void writeProperties(OutputStream os, DrawingShape shape, byte propKind)
    {
        int pos = 0;
        int count = shape.getPropertyCount();
        for (int i = 0; i < count; ++i)
        {
            DrawingShape.Property2 property = shape.getProperty(i);
            if (property == null) continue;
            if (property.type != propKind) continue;
            if (pos + 6 > buffer.length)
            {
                os.write(buffer, 0, pos);
                pos = 0;
            }
            LittleEndian.putShort(buffer, pos, (short)property._id);
            pos += 2;
            LittleEndian.putInt(buffer, pos, property._value);
            pos += 4;

        }

        if (pos > 0)
        {
            os.write(buffer, 0, pos);
            pos = 0;
        }

        for (int i = 0; i < count; ++i)
        {
            DrawingShape.Property2 property = shape.getProperty(i);
            if (property == null) continue;
            if (property.type != propKind) continue;
            if (property.isComplex())
            {
                os.write(((DrawingShape.ComplexProperty)property).data);
            }
        }
    }

    /**
     * Writes the type-1 properties as writeProperties does, but also inserts a rotation entry with
     * id 4 and a picture-index entry with id 16644 before the first property whose base id is
     * above theirs, or at the end when none is. writeAllProperties counts both extra entries, so
     * length already includes them.
     */
    @SneakyThrows
    private void writeOptions(OutputStream os, DrawingContext dc, DrawingShape shape, short section, int length)
    {
        header.setVersion((short) 0x3);
        header.setInstance(section);
        header.setRecordType((short) 0xf00b);

        header.setLength(length);
        header.write(os);

        int count = shape.getPropertyCount();
        int baseCropFromAngle = DrawingShape.Property2.getBaseId(4);
        int baseRelativeBrightnessId = DrawingShape.Property2.getBaseId(16644);
        int pos = 0;
        boolean sawRotation = shape.hasRotation();
        boolean sawCrop = shape instanceof ImageShape;
        for (int i = 0; i < count; ++i)
        {
            DrawingShape.Property2 property = shape.getProperty(i);
            if (property == null) continue;
            if (property.type != 1) continue;
            int baseId = DrawingShape.Property2.getBaseId(property._id);
            // The rotation and the picture index are inserted in property id order.
            if ((sawRotation) && (baseId > baseCropFromAngle))
            {
                sawRotation = false;
                // The rotation goes into the upper 16 bits: a rotation of 90 becomes 5898240.
                int value = shape.getRotation() << 16;
                if ((pos + 6) > buffer.length)
                {
                    os.write(buffer, 0, pos);
                    pos = 0;
                }
                // putInt fills four bytes, but pos moves on by only two and the value written next
                // overwrites the upper two, leaving the id as a 2-byte little-endian field.
                LittleEndian.putInt(buffer, pos, 4);
                pos += 2;
                LittleEndian.putInt(buffer, pos, value);
                pos += 4;
            }
            if ((sawCrop) && (baseId > baseRelativeBrightnessId))
            {
                sawCrop = false;
                // The value is the entry's 1-based position in dc, or 0 when it is absent.
                int value = indexOfShape(dc, ((ImageShape)shape).getImageEntry());
                if ((pos + 6) > buffer.length)
                {
                    os.write(buffer, 0, pos);
                    pos = 0;
                }
                LittleEndian.putInt(buffer, pos, 16644);
                pos += 2;
                LittleEndian.putInt(buffer, pos, value);
                pos += 4;
            }
            if ((pos + 6) > buffer.length)
            {
                os.write(buffer, 0, pos);
                pos = 0;
            }
            LittleEndian.putShort(buffer, pos, (short)property._id);
            pos += 2;
            LittleEndian.putInt(buffer, pos, property._value);
            pos += 4;
        }
        // No later property had a higher base id, so any pending extra entries go at the end.
        if (sawRotation)
        {
            if ((pos + 6) > buffer.length)
            {
                os.write(buffer, 0, pos);
                pos = 0;
            }
            LittleEndian.putInt(buffer, pos, 4);
            pos += 2;
            LittleEndian.putInt(buffer, pos, shape.getRotation() << 16);
            pos += 4;
        }
        if (sawCrop)
        {
            if ((pos + 6) > buffer.length)
            {
                os.write(buffer, 0, pos);
                pos = 0;
            }
            LittleEndian.putInt(buffer, pos, 16644);
            pos += 2;
            LittleEndian.putInt(buffer, pos, indexOfShape(dc, ((ImageShape)shape).getImageEntry()));
            pos += 4;
        }

        if (pos > 0)
        {
            os.write(buffer, 0, pos);
            pos = 0;
        }

        for (int i = 0; i < count; ++i)
        {
            DrawingShape.Property2 property = shape.getProperty(i);
            if (property == null) continue;
            if (property.type != 1) continue;
            if (property.isComplex())
            {
                os.write(((DrawingShape.ComplexProperty)property).data);
            }
        }
    }

    /**
     * Writes the type-2 properties under their own header, with count and length taken from
     * writeAllProperties.
     */
    private void writeComplexProperties(OutputStream os, DrawingShape shape, short section, int length)
    {
        header.setVersion((short) 0x3);
        header.setInstance(section);
        header.setRecordType((short) 0xf121);

        header.setLength(length);
        header.write(os);
        writeProperties(os, shape, (byte) 2);
    }

    /**
     * Writes the type-3 properties under their own header, with count and length taken from
     * writeAllProperties.
     */
    private void writeArrayProperties(OutputStream os, DrawingShape shape, short section, int length)
    {
        header.setVersion((short) 0x3);
        header.setInstance(section);
        header.setRecordType((short) 0xf122);

        header.setLength(length);
        header.write(os);
        writeProperties(os, shape, (byte) 3);
    }

    /**
     * Sizes each of the three property groups before writing, since each header needs its length
     * up front: 6 bytes per property plus _value for complex ones, with one extra 6-byte option
     * each for rotation and for an image shape. A group of zero bytes is skipped, and properties
     * of any other type are neither counted nor written.
     */
    private void writeAllProperties(OutputStream os, DrawingContext dc, DrawingShape shape)
    {
        if (shape == null) return;
        short optionCount = 0;
        int optionLen = 0;
        int complexCount = 0;
        int complexLen = 0;
        int arrayCount = 0;
        int arrayLen = 0;

        if (shape.hasRotation())
        {
            ++optionCount;
            optionLen += 6;
        }
        if (shape instanceof ImageShape)
        {
            ++optionCount;
            optionLen += 6;
        }

        int count = shape.getPropertyCount();
        for (int i = 0; i < count; ++i)
        {
            DrawingShape.Property2 property = shape.getProperty(i);
            if (property == null) continue;
            switch (property.type)
            {
                case 1:
                    ++optionCount;
                    optionLen += 6;
                    if (property.isComplex()) optionLen += property._value;
                    break;
                case 2:
                    ++complexCount;
                    complexLen += 6;
                    if (property.isComplex()) complexLen += property._value;
                    break;
                case 3:
                    ++arrayCount;
                    arrayLen += 6;
                    if (property.isComplex()) arrayLen += property._value;
                    break;
            }
        }

        if (optionLen > 0)
        {
            writeOptions(os, dc, shape, optionCount, optionLen);
        }
        if (complexLen > 0)
        {
            writeComplexProperties(os, shape, (short)complexCount, complexLen);
        }
        if (arrayLen > 0)
        {
            writeArrayProperties(os, shape, (short)arrayCount, arrayLen);
        }
    }


    /**
     * Writes the shape's anchor rectangle as a 16-byte body, or zeros when the shape or its anchor
     * is null.
     */
    @SneakyThrows
    private void writeChildAnchorRect(OutputStream os, DrawingShape shape)
    {
        header.setVersion((short) 0x0);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xf00f);

        header.setLength(16);
        header.write(os);

        int left = 0, top = 0, right = 0, bottom = 0;
        if (shape != null)
        {
            Rect rect = shape.getAnchor();
            if (rect != null)
            {
                left = rect.left;
                top = rect.top;
                right = rect.right;
                bottom = rect.bottom;
            }
        }

        LittleEndian.putInt(buffer, left);
        LittleEndian.putInt(buffer, 4, top);
        LittleEndian.putInt(buffer, 8, right);
        LittleEndian.putInt(buffer, 12, bottom);
        os.write(buffer, 0, 16);
    }

    /**
     * The 18-byte body is a leading 0 followed by cell and fraction pairs for left, top, right and
     * bottom, each as a 2-byte value, so cells above 32767 wrap in the cast.
     */
    @SneakyThrows
    private void writeClientAnchor(OutputStream os, DrawingShape shape)
    {
        header.setVersion((short) 0x0);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xf010);

        header.setLength(18);
        header.write(os);

        int left = 0, top = 0, right = 0, bottom = 0;
        short leftF = 0, topF = 0, rightF = 0, bottomF = 0;
        if (shape != null)
        {
            left = shape.getLeftCell();
            leftF = (short)shape.getLeftFraction();
            top = shape.getTopCell();
            topF = (short)shape.getTopFraction();
            right = shape.getRightCell();
            rightF = (short)shape.getRightFraction();
            bottom = shape.getBottomCell();
            bottomF = (short)shape.getBottomFraction();
        }

        int pos = 0;
        LittleEndian.putShort(buffer, pos, (short)0);
        pos += 2;
        LittleEndian.putShort(buffer, pos, (short)left);
        pos += 2;
        LittleEndian.putShort(buffer, pos, leftF);
        pos += 2;
        LittleEndian.putShort(buffer, pos, (short)top);
        pos += 2;
        LittleEndian.putShort(buffer, pos, topF);
        pos += 2;
        LittleEndian.putShort(buffer, pos, (short)right);
        pos += 2;
        LittleEndian.putShort(buffer, pos, rightF);
        pos += 2;
        LittleEndian.putShort(buffer, pos, (short)bottom);
        pos += 2;
        LittleEndian.putShort(buffer, pos, bottomF);
        pos += 2;
        os.write(buffer, 0, 18);
    }

    /**
     * A header-only record with length 0.
     */
    private void writeClientData(OutputStream os)
    {
        header.setVersion((short) 0x0);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xf011);

        header.setLength(0);
        header.write(os);
    }

    /**
     * The length comes from node.getTotalSize(), so the records written below must total exactly
     * what ShapeTreeBuilder counts for the node. node.shape must be non-null here, since
     * getSelected is called on it.
     */
    private void writeShapeContainer(OutputStream os, DrawingContext dc, ShapeTreeBuilder.TreeNode node, short section)
    {
        int length = node.getTotalSize() - ShapeTreeBuilder.headerSize;
        header.setVersion((short) 0xf);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xF004);

        header.setLength(length);
        header.write(os);

        writeShapeFlags(os, node, section);
        writeAllProperties(os, dc, node.shape);
        // Depth 0 gets no anchor, depth 1 a cell-based anchor, deeper nodes a rectangle anchor.
        switch (node.depth)
        {
            case 0:
                break;
            case 1:
                writeClientAnchor(os, node.shape);
                break;
            default:
                writeChildAnchorRect(os, node.shape);
                break;
        }
        // A selected shape gets an empty client data record after its anchor.
        if (node.shape.getSelected())
        {
            writeClientData(os);
        }
    }

    /**
     * Opens an outer container sized from the whole subtree, then an inner one sized from
     * node.ownSize less two headers, writes the node's own records, and recurses into the
     * children: nodes with children as groups, the rest as plain shapes. A selected node writes
     * its client data and skips its children.
     */
    private void writeShapeGroupContainer(OutputStream os, DrawingContext dc, ShapeTreeBuilder.TreeNode node, short section)
    {
        int length = node.getTotalSize() - ShapeTreeBuilder.headerSize;
        header.setVersion((short) 0xf);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xF003);

        header.setLength(length);
        header.write(os);

        length = node.ownSize - (ShapeTreeBuilder.headerSize << 1);
        header.setVersion((short) 0xf);
        header.setInstance((short) 0x0);
        header.setRecordType((short) 0xF004);
        header.setLength(length);
        header.write(os);

        writeChildAnchor(os, node.shape);
        writeShapeFlags(os, node, section);
        writeAllProperties(os, dc, node.shape);
        switch (node.depth)
        {
            case 0:
                break;
            case 1:
                writeClientAnchor(os, node.shape);
                break;
            default:
                writeChildAnchorRect(os, node.shape);
                break;
        }
        if (node.shape.getSelected())
        {
            writeClientData(os);
            return;
        }
        int count = node.getChildCount();
        for (int i = 0; i < count; ++i)
        {
            ShapeTreeBuilder.TreeNode child = node.getChild(i);
            if (child == null) continue;
            if (child.hasChildren())
            {
                writeShapeGroupContainer(os, dc, child, section);
            }
            else
            {
                writeShapeContainer(os, dc, child, section);
            }
            if (node.shape.getSelected()) return;
        }
    }

    /**
     * Writes each listed shape that the tree knows, as a group when its node has children; null
     * shapes and shapes absent from the tree are skipped.
     */
    private void writeShapesFor(OutputStream os, DrawingContext dc, ArrayList<DrawingShape> list, short section)
    {
        if (list == null) return;
        int size = list.size();
        for (int j = 0; j < size; ++j)
        {
            DrawingShape shape = list.get(j);
            if (shape == null) continue;
            ShapeTreeBuilder.TreeNode shapeNode = shapeAnchors.findNode(shape);

            if (shapeNode != null)
            {
                if (shapeNode.hasChildren())
                {
                    writeShapeGroupContainer(os, dc, shapeNode, section);
                }
                else
                {
                    writeShapeContainer(os, dc, shapeNode, section);
                }
            }
        }
    }

    /**
     * Writes nothing unless the tree has a root, looked up by the null shape. The outer length
     * adds 16 for the group-shape record, an 8-byte header plus an 8-byte body; removing one
     * header and those 16 leaves the next container at getTotalSize() minus one header.
     */
    private void writeSheetGroup(OutputStream os, DrawingContext dc, ShapeController shape, ArrayList<DrawingShape> list, short section)
    {
        ShapeTreeBuilder.TreeNode rootNode = shapeAnchors.findNode(null);

        if (rootNode != null)
        {
            int size = rootNode.getTotalSize() + 16;
            header.setVersion((short) 0xf);
            header.setInstance((short) 0x0);
            header.setRecordType((short) 0xf002);

            header.setLength(size);

            header.write(os);

            writeGroupShape(os, shape, section);
            size -= ShapeTreeBuilder.headerSize + 16;

            header.setVersion((short) 0xf);
            header.setInstance((short) 0x0);
            header.setRecordType((short) 0xF003);

            header.setLength(size);

            header.write(os);

            // 40 is the child anchor record (8 + 16) plus the shape flags record (8 + 8) written
            // next.
            size = 40;
            header.setVersion((short) 0xf);
            header.setInstance((short) 0x0);
            header.setRecordType((short) 0xF004);

            header.setLength(size);

            header.write(os);

            writeChildAnchor(os, rootNode.shape);
            writeShapeFlags(os, rootNode, section);

            writeShapesFor(os, dc, list, section);
        }
    }

    /**
     * With full set, writes the root containers and records before the shapes; otherwise only the
     * listed shapes' containers. Returns the byte count RecordWriter reports, or 0 without writing
     * when os or dc is null.
     */
    public int writeDrawingContainer(OutputStream os, DrawingContext dc, ShapeController shape, ArrayList<DrawingShape> list, short section, boolean full)
    {
        if ((os == null) || (dc == null)) return 0;
        // Incremented before use, so a caller's 0 is written as 1 in every id and instance below.
        ++section;
        RecordWriter rw = new RecordWriter(os, (short) 236, (short) 60);
        rw.resetBytesWritten();
        if (full)
        {
            writeSheetGroup(rw, dc, shape, list, section);
        }
        else
        {
            writeShapesFor(rw, dc, list, section);
        }
        rw.flushRecord();
        return rw.getBytesWritten();
    }

    /**
     * Writes a 4-byte prefix of 236 and 8, then an empty 8-byte record of type 0xf00d, and returns
     * 12; the 8 equals the length of the header that follows. A null stream writes nothing and
     * returns 0.
     */
    @SneakyThrows
    public int writeEmptyDrawing(OutputStream os)
    {
        int bytesWritten = 0;
        if (os == null) return bytesWritten;

        LittleEndian.putShort(buffer, 0, (short) 236);
        LittleEndian.putShort(buffer, 2, (short) 8);
        os.write(buffer, 0, 4);
        bytesWritten += 4;

        header.setVersion((short) 0);
        header.setInstance((short) 0);
        header.setRecordType((short) 0xf00d);
        header.setLength(0);
        header.write(os);

        bytesWritten += 8;

        return bytesWritten;
    }


    /**
     * Packs an 8-byte header: a 2-byte options word with the version in the low 4 bits and the
     * instance in the upper 12, a 2-byte record type and a 4-byte length, all little-endian.
     */
    protected static class RecordHeader
    {
        protected short options 	= 0;
        protected short recordId 	= 0;
        protected int   length 	= 0;
        private byte[]		headerBytes = new byte[8];

        protected void setVersion(short version)
        {
            // Clears only the low 4 bits, so an instance set earlier survives; versions above 15
            // lose their high bits.
            options &= 0xfff0;
            options |= (version & 0x000f);
        }

        protected void setInstance(short instance)
        {
            // Keeps the version bits and shifts the instance up by 4, so only its low 12 bits fit.
            // Example: version 0xf with instance 3 gives options 0x003f.
            options &= 0x000f;
            options |= (instance << 4);
        }

        protected void setRecordType(short type)
        {
            recordId = type;
        }

        protected void setLength(int len)
        {
            length = (len);
        }

        @SneakyThrows
        protected void write(OutputStream os)
        {
            // The length is written as given; callers whose sizes include the header subtract
            // ShapeTreeBuilder.headerSize themselves.
            LittleEndian.putShort(headerBytes, 0, options);
            LittleEndian.putShort(headerBytes, 2, recordId);
            LittleEndian.putInt(headerBytes, 4, length);
            os.write(headerBytes, 0, 8);
        }
    }


}

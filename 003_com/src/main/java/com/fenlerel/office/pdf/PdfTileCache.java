/*
 * Stores a rendered page image on disk as 240-pixel square tiles, one file per tile named by row
 * and column inside the directory given to setup, each file holding raw RGB bytes row after row.
 * saveTiles cuts tiles out of an ARGB int buffer covering a rectangle placed at an offset on the
 * page, and writes the missing tiles that lie wholly inside that rectangle. loadTiles fills such a
 * buffer from whatever tiles exist, clipping them at the buffer edges, and reports whether any
 * tile was missing or unreadable. The page size in _width and _height fixes the tile grid and the
 * size of the last column and row. setup must be called before saving or loading; clear and reset
 * delete the tile files.
 */
package com.fenlerel.office.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PdfTileCache {
    /**
     * Tile edge length in pixels; tiles in the last column or row are cut to whatever page
     * remains.
     */
    final static int TILE_SIZE = 240;
    protected File cacheDir = null;
    protected int _width;
    protected int _height;
    /**
     * Caches a positive result of checkComplete, and setup resets it.
     */
    private boolean complete = false;
    // Tiles are stored as raw RGB rows, 3 bytes per pixel
    static void writeRows(OutputStream stream, int[] buf, int rowSize, int startOffset, int colCount, int rowCount) throws IOException {
        // One row buffer is reused for every row, and alpha is dropped.
        byte[] dst = new byte[colCount * 3];
        int srcOffset = startOffset;
        while(rowCount-- > 0) {
            for (int col = 0; col < colCount; col++) {
                int argb = buf[srcOffset + col];
                // The byte casts keep the low 8 bits of each shift, giving red, green and blue in
                // that order.
                dst[col * 3] = (byte) (argb >> 16);
                dst[col * 3 + 1] = (byte) (argb >> 8);
                dst[col * 3 + 2] = (byte) argb;
            }
            // Advances by the full buffer width, not by the tile width, to reach the same tile
            // column in the next buffer row.
            srcOffset += rowSize;
            stream.write(dst);
        }
    }
    /**
     * Deletes the tile files and then the directory, and drops the reference so hasTile and the
     * tile file paths need a new setup.
     */
    void clear() {
        if(cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if(files != null)
                for (int i = 0; i < files.length; i++)
                    files[i].delete();
            cacheDir.delete();
            cacheDir = null;
        }
    }
    public int getColumnCount() {
        // Ceiling division: a width of 500 gives (500 + 239) / 240 = 3 columns, the last one 20
        // pixels wide.
        return (_width + TILE_SIZE - 1) / TILE_SIZE;
    }
    public int getRowCount() {
        return (_height + TILE_SIZE - 1) / TILE_SIZE;
    }
    /**
     * Once every tile file has been found, later calls return true without touching the disk until
     * setup clears the flag.
     */
    public boolean checkComplete() {
        if(!complete) {
            for (int row = 0; row < getRowCount(); row++) {
                for (int col = 0; col < getColumnCount(); col++) {
                    if (!hasTile(row, col))
                        return false;
                }
            }
            complete = true;
        }
        return true;
    }
    // Reads RGB rows of a tile into buf, clipped to the bounds of buf
    void readRows(InputStream stream, int[] buf, int rowSize, int startOffset, int topRowOffset, int colCount, int rowCount)
    throws IOException {
        byte[] src = new byte[colCount * 3];
        int dstOffset = 0;
        int clipLeft = 0;
        // A negative offset means the tile starts above the buffer: for -100, 100 rows of colCount
        // * 3 bytes are skipped in the stream and the remaining rows land from buffer row 0.
        if(topRowOffset < 0) {
            rowCount += topRowOffset;
            stream.skip(colCount * 3 * (-topRowOffset));
            topRowOffset = 0;
        }
        else
            dstOffset += topRowOffset * rowSize;
        // The buffer height is length / rowSize; tile rows past the bottom are never read.
        int bottomRowOffset = buf.length / rowSize;
        if(rowCount + topRowOffset > bottomRowOffset) {
            rowCount = bottomRowOffset - topRowOffset;
        }
        // When the tile starts left of the buffer, the first clipLeft pixels of each row are read
        // but not stored, which keeps the stream aligned.
        if(startOffset < 0) {
            clipLeft = 0 - startOffset;
        }
        else
            dstOffset += startOffset;
        // When the tile runs past the right edge, colCount shrinks so that the loop stops at the
        // buffer edge; src keeps its full size, so each read still consumes a whole tile row.
        int clipRight = rowSize - (startOffset + colCount);
        if(clipRight < 0) {
            colCount += clipRight;
        }
        while(rowCount-- > 0) {
            stream.read(src);
            for (int col = clipLeft; col < colCount; col++) {
                // Each byte is masked with 0xFF to undo sign extension, and the pixel is rebuilt
                // as opaque ARGB.
                int argb = (src[col * 3] & 0xFF) << 8;
                argb = (argb + (src[col * 3 + 1] & 0xFF)) << 8;
                argb += src[col * 3 + 2] & 0xFF;
                argb |= 0xFF000000;
                // dstOffset includes startOffset only when it is non-negative; subtracting
                // clipLeft maps the first visible pixel to the left buffer edge.
                buf[dstOffset + col - clipLeft] = argb;
            }
            dstOffset += rowSize;
        }
    }
    public boolean saveTiles(int xOffset, int yOffset, int[] buf, int bufRectWidth) {
        // Ceiling division skips a tile that starts above the buffer: yOffset 100 gives minRow 1,
        // because row 0 covers pixels 0 to 239.
        int minRow = (yOffset + TILE_SIZE - 1) / TILE_SIZE;
        int maxRow = (_height + TILE_SIZE - 1) / TILE_SIZE;
        // If the buffer ends above the page bottom, the floor drops a partly covered row. A
        // 600-pixel buffer at yOffset 100 ends at 700, so maxRow is 2 and only row 1 (pixels 240
        // to 479) is saved.
        maxRow = (buf.length / bufRectWidth) + yOffset < _height ? (buf.length / bufRectWidth + yOffset) / TILE_SIZE : maxRow;
        int minCol = (xOffset + TILE_SIZE - 1) / TILE_SIZE;
        // Clamps negative results so that column indexes start at 0.
        minCol = minCol < 0 ? 0 : minCol;
        int maxCol = (_width + TILE_SIZE - 1) / TILE_SIZE;
        maxCol = xOffset + bufRectWidth < _width ? (xOffset + bufRectWidth) / TILE_SIZE : maxCol;
        minRow = minRow < 0 ? 0 : minRow;
        for(int row = minRow; row < maxRow; row++) {
            int rowCount = getTileHeight(row);
            // The try wraps each tile, so a failure on one tile ends the whole save.
            for(int col = minCol; col < maxCol; col++) try {
                File tileFile = getTileFile(row, col);
                // Existing tiles are never rewritten, so overlapping saves only add tiles.
                if(tileFile.exists())
                    continue;
                OutputStream os = new FileOutputStream(tileFile);
                try {
                    // Index of the tile's top-left pixel within the buffer.
                    int offset = (row * TILE_SIZE - yOffset) * bufRectWidth + (col * TILE_SIZE - xOffset);
                    int colCount = getTileWidth(col);
                    writeRows(os, buf, bufRectWidth, offset, colCount, rowCount);
                }
                finally {
                    os.close();
                }
            } catch (IOException e) {
                // The partly written file is deleted so that hasTile cannot report it. Tiles saved
                // earlier in this call remain on disk.
                File tfile = getTileFile(row, col);
                tfile.delete();
                return false;
            }
        }
        return true;
    }
    File getTileFile(int row, int col) {
        return new File(cacheDir, "bmp" + Integer.toString(row) + "_" + Integer.toString(col));
    }
    public boolean hasTile(int row, int col)
    {
        return getTileFile(row, col).exists();
    }
    public boolean loadTiles(int xOffset, int yOffset, int[] buf, int bufRectWidth) {
        boolean allTilesFound = true;
        int bufRectHeight = buf.length / bufRectWidth;
        // Pixel offset of the buffer's top-left corner inside its first tile.
        int xTopLeft = xOffset % TILE_SIZE;
        int yTopLeft = yOffset % TILE_SIZE;
        int xTopLeftTile = xOffset / TILE_SIZE;
        int yTopLeftTile = yOffset / TILE_SIZE;
        // Walks every tile whose top or left edge lies before the buffer's bottom or right edge,
        // including tiles that only overlap it.
        for(int row = yTopLeftTile; row * TILE_SIZE < yOffset + bufRectHeight; row++) {
            int rowCount = getTileHeight(row);
            for(int col = xTopLeftTile; col * TILE_SIZE < xOffset + bufRectWidth; col++) {
                int colCount = getTileWidth(col);
                File tileFile = getTileFile(row, col);
                boolean exists = tileFile.exists();
                try {
                    if(exists) {
                        InputStream is = new FileInputStream(tileFile);
                        // Negative for the first column when xOffset is off a tile boundary:
                        // xOffset 100 gives -100, and readRows clips those pixels.
                        int colPos = (col - xTopLeftTile) * TILE_SIZE - xTopLeft;
                        int rowPos = (row - yTopLeftTile) * TILE_SIZE - yTopLeft;
                        try {
                            readRows(is, buf, bufRectWidth, colPos, rowPos, colCount, rowCount);
                        } catch (IOException e) {
                            // A read failure only marks the result and moves on, so the rest of
                            // the buffer is still filled.
                            allTilesFound = false;
                        } finally {
                            is.close();
                        }
                    }
                    else
                        allTilesFound = false;
                }
                catch(IOException e) {
                    // Catches failures when the tile file is opened or closed.
                    allTilesFound = false;
                }
            }
        }
        return allTilesFound;
    }

    /**
     * Deletes any previous tiles first. A null path only clears, because the size fields are
     * assigned only together with a new directory.
     */
    public void setup(String path, int width, int height) {
        clear();
        complete = false;
        if(path != null) {
            cacheDir = new File(path);
            cacheDir.mkdirs();
            _width = width;
            _height = height;
        }
    }

    public int height() {
        return _height;
    }

    public int getTileWidth(int col) {
        // The last tile takes the remainder: a width of 500 gives 20 for column 2.
        int colWidth = _width - col * TILE_SIZE;
        return colWidth > TILE_SIZE ? TILE_SIZE : colWidth;
    }

    public int getTileHeight(int row) {
        int rowHeight = _height - row * TILE_SIZE;
        return rowHeight > TILE_SIZE ? TILE_SIZE : rowHeight;
    }

    public void reset() {
        setup(null, 0, 0);
    }

    public int width() {
        return _width;
    }
}

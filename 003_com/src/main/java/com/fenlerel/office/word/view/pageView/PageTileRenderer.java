/*
 * Tracks which parts of a page are covered by floating objects and answers, for a horizontal band
 * of the page, which stretches of it are free for text. Objects with wrap type 4 or 5 are drawn
 * into a low-resolution cache bitmap, where each pixel covers a tileSize square of the page and
 * any non-white pixel counts as occupied. Wrap types 1 and 2 are kept instead as pixel rectangles
 * in occupiedRects. getVisibleSpans reads the band from whichever of these exist, turns each
 * source into a list of alternating free and occupied widths that starts with a free width and
 * sums to the band width, and merges the two lists when both have occupied parts. setPageSize sets
 * the bounds every query is measured against and discards both sources, so objects are added after
 * it.
 */
package com.fenlerel.office.word.view.pageView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.view.BoxMaster.GraphicDispatcher;
import com.fenlerel.office.word.view.canvas.RenderContext;

import java.util.ArrayList;

public class PageTileRenderer
{
    /**
     * Side of one cache tile in page pixels, taken from the context's scaled value of 6; one
     * cache-bitmap pixel stands for a tileSize by tileSize square of the page.
     */
    protected int tileSize;
    protected RenderContext layout;

    /**
     * Null until the first wrap-type 4 or 5 object arrives; while it is null, getVisibleSpans
     * relies on occupiedRects alone.
     */
    protected Bitmap cacheBitmap = null;
    /**
     * Scratch list of spans read from the cache bitmap, with a fixed capacity of 2000 entries.
     */
    protected int[] spanWidths = new int[2000];
    /**
     * Scratch list of spans that computeFreeSpans builds from occupiedRects.
     */
    protected int[] exclusionSpans = new int[2000];
    /**
     * First holds the pixel snapshot read from the cache, then receives the merged spans, so the
     * snapshot is gone once mergeSpans has run; it has at least 2000 entries or one per cache
     * pixel.
     */
    protected int[] pixelBuffer;
    protected int pageWidth;
    protected int pageHeight;
    /**
     * Exclusion rectangles in page pixels, kept ordered by left edge because computeFreeSpans
     * walks them from left to right.
     */
    protected ArrayList<Rect> occupiedRects = null;

    protected GraphicDispatcher objectDrawer;

    /**
     * Has no bitmap until ensureCacheBitmap attaches one.
     */
    protected Canvas cacheCanvas = new Canvas();
    /**
     * Resets the cache to opaque white, which is the value getVisibleSpans reads as free.
     */
    protected Paint clearPaint;

    public PageTileRenderer(RenderContext layout, DocumentModel docModel)
    {
        // The new context is attached to cacheCanvas, so anything drawn through this.layout,
        // including by objectDrawer, targets the cache.
        this.layout = layout.createCanvas();
        this.layout.attachCanvas(cacheCanvas);
        tileSize = (int)this.layout.scaleValue(6.0f);

        objectDrawer = new GraphicDispatcher(this.layout, docModel, null);
        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(0xffffffff);

        occupiedRects = new ArrayList<Rect>();
    }

    //given an horizontal interval of width 'width'
    // return a set of free horizontal intervals from it
    private int computeFreeSpans(int x, int y, int width, int height, int[] freeSpans, int spanCount)
    {
        // Splits [x, x+width) at every rectangle that meets the band y..y+height and appends
        // alternating free and occupied widths from spanCount on; the first appended width is free
        // and may be 0. x and w move past each rectangle handled, so w is the width not yet
        // classified. Example: x 0, width 100 and one rectangle spanning 30..50 give 30, 20, 50.
        int r;
        int w = width;

        for (r=0; r<occupiedRects.size(); r++){
            Rect rect = occupiedRects.get(r);
            // Rectangles already passed no longer meet the shrinking interval; once w is 0 none
            // intersect.
            if (!rect.intersects(x, y, x+w, y+height))
                continue;

            // The rectangle starts inside the remaining interval: emit the free gap up to its left
            // edge, then as much of its width as remains, as occupied.
            if (x < rect.left) {
                freeSpans[spanCount++] = (rect.left - x);
                w -= (rect.left - x);
                int rw = w < rect.width() ? w : rect.width();
                freeSpans[spanCount++] = rw;
                x = x + (rect.left-x) + rw;
                w -= (rw);
            } else {
                // The rectangle starts at or before x, so the remainder begins occupied; with
                // nothing emitted yet, a zero free width keeps the list starting with a free
                // entry.
                if (spanCount == 0) {
                    freeSpans[spanCount++] = 0;
                    int rw = w < (rect.right - x) ? w : (rect.right - x);
                    freeSpans[spanCount++] = rw;
                    x += rw;
                    w -= rw;

                } else {
                    // The last entry emitted is always occupied here, so an overlapping or
                    // adjoining rectangle only lengthens it.
                    int rw = w < (rect.right - x) ? w : (rect.right - x);
                    freeSpans[spanCount-1] += rw;
                    x += rw;
                    w -= rw;
                }
            }
        }

        // Whatever lies past the last rectangle is free.
        if (w > 0) {
            freeSpans[spanCount++] = w;
        }

        if (DebugFlags.DEBUG) {
            int co = 0;
            for (int k=0; k<spanCount; k++)
                co += freeSpans[k];
            assert co == width;
        }

        return spanCount;
    }

    private int mergeSpans(int[] s1, int n1, int[] s2, int n2, int[]result, int width)
    {
        // Both inputs use the alternating free/occupied format over width. The first loop cuts [0,
        // width) at every border of either list and writes the widths between consecutive borders;
        // bx and by are the running end positions of the current span in s1 and s2. On equal
        // borders the s2 branch runs, and the next pass emits a zero width.
        assert n1 > 0 && n2 > 0;

        int i1=0, i2=0;

        int bx = s1[0], by = s2[0]; //current borders for s1 and s2
        int px = 0; //border from previously added span

        int k = 0; //current index in result

        while (px<width) {
            // Stops instead of writing past the end of result.
            if (k >= result.length) {
                assert false;
                break;
            }
            if (bx < by) {//the next border in s1 is the minimum so we add part of s1[i1]
                result[k] = bx-px;
                px = bx; //set a border on x
                i1++;
                if (i1 < n1) //s1 still has spans left
                    bx += s1[i1];
            } else {
                result[k] = by-px;
                px = by;
                i2++;
                if (i2 < n2)
                    by += s2[i2];
            }
            k++;
        }

        // Second pass: toggles inside1 or inside2 whenever a piece lies past the current border of
        // s1 or s2; both start true because each list opens with a free span. A piece is free only
        // when it is free in both lists.
        bx = s1[0];
        by = s2[0];
        boolean inside1 = true;
        boolean inside2 = true;
        // first is true while the run at ri is free; pieces in the same state add to it, and a
        // change starts a new run, compacting result in place. Example: s1 10,20,70 and s2
        // 30,20,50 over width 100 are cut into 10,20,0,20,50 and merged to 10,40,50.
        boolean first = true;
        int ri = 0;
        px = 0;
        i1 = 0;
        i2 = 0;
        for (int i=0; i<k; i++) {
            if (px+result[i] > bx) {
                i1++;
                inside1 = !inside1; //it wasn't inside before
                bx += s1[i1];
            }
            if (px+result[i] > by) {
                i2++;
                inside2 = !inside2; //it wasn't inside before
                by += s2[i2];
            }
            if (inside1 && inside2) {
                if (!first) {
                    first = !first;
                    ri++;
                    result[ri] = result[i];
                } else {
                    if (ri != i)
                        result[ri] += result[i];
                }

                px = px + result[i];
            } else {
                if (first) {
                    ri++;
                    result[ri] = result[i];
                    first = !first;
                } else {
                    if (ri != i)
                        result[ri] += result[i];
                }
                px = px + result[i];
            }
        }

        // The output length is the index of the last run written, plus one.
        k = ri+1;
        
        if (DebugFlags.DEBUG) {
            int co = 0;
            for (int i=0; i<k; i++)
                co += pixelBuffer[i];
            assert co == width;
        }

        return k;
    }

    private boolean spansEqual(int[] s1, int n1, int[] s2, int n2)
    {
        // Lets getVisibleSpans tell whether the caller's array already holds the new list: counts
        // first, then each entry.
        if (n1 != n2)
            return false;

        for (int i=0; i<n1; i++)
            if (s1[i] != s2[i])
                return false;

        return true;
    }

    private void ensureCacheBitmap()
    {
        //create cache for top to bottom 
        int w = (pageWidth+tileSize-1)/tileSize;
        // Both sizes round up, so a partial tile at the right or bottom edge still gets a pixel; a
        // 600-wide page with tileSize 9 needs 67 columns.
        int h = (pageHeight+tileSize-1)/tileSize;

        // The bitmap is replaced only when it is too small; the old one is recycled first and
        // pixelBuffer is regrown to hold a full snapshot.
        if (cacheBitmap == null || cacheBitmap.getWidth() < w || cacheBitmap.getHeight() < h) {
            if (cacheBitmap != null)
                cacheBitmap.recycle();
            cacheCanvas.setMatrix(null);
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            pixelBuffer = new int[Math.max(2000, w*h)];
        }

        cacheCanvas.setBitmap(cacheBitmap);
        cacheCanvas.setMatrix(null);
        // Maps the whole page onto the whole bitmap, so objects drawn in page pixels shrink to
        // about one pixel per tile.
        cacheCanvas.scale((float)cacheBitmap.getWidth()/pageWidth, (float)cacheBitmap.getHeight()/pageHeight);

        if (cacheBitmap != null) {
            clearPaint.setColor(0xffffffff);
            // Each call whitens the entire cache.
            cacheCanvas.drawPaint(clearPaint);
        }
    }

    public void addFloatingObject(DrawingLayout lt, int x, int y)
    {
        // x and y are the object's page offset in pixels. Wrap types 4 and 5 are drawn into the
        // cache through objectDrawer, and whatever non-white pixels they leave count as occupied.
        int wrap = lt.getWrapType();
        if (wrap == 5 || wrap == 4) {
            // The cache is created only for the first such object after setPageSize; later ones
            // draw into the existing bitmap.
            if (cacheBitmap == null)
                this.ensureCacheBitmap();

            objectDrawer.drawFlagged(x, y, lt, 0, layout, true);
            return;
        }

        int k = 0;
        Rect r;
        if (wrap == 2) {
            r = lt.getBoundingRect();

            // The bounding rectangle is in EMUs relative to the object; it is converted to pixels
            // and moved by x and y before the wrap distances widen it.
            r.left = (int)layout.emuToPixels(r.left);
            r.top = (int)layout.emuToPixels(r.top);
            r.right = (int)layout.emuToPixels(r.right);
            r.bottom = (int)layout.emuToPixels(r.bottom);

            r.left += x;
            r.top += y;
            r.right += x;
            r.bottom += y;

            r.left -= (int)layout.emuToPixels(lt.getMsoWrapDistanceLeft());
            r.right += (int)layout.emuToPixels(lt.getMsoWrapDistanceRight());
            r.top -= (int)layout.emuToPixels(lt.getMsoWrapDistanceTop());
            r.bottom += (int)layout.emuToPixels(lt.getMsoWrapDistanceBottom());

            // Wrap side 1 blocks everything right of the object and 2 everything left of it. With
            // 3, and the object fully inside the page, the side with the smaller gap is blocked; a
            // left gap of 100 and right gap of 40 extends the rectangle to the right page edge.
            if (lt.getWrapSide() == 1) {
                r.right = pageWidth;
            } else if (lt.getWrapSide() == 2) {
                r.left = 0;
            } else if (lt.getWrapSide() == 3 && r.left > 0 && r.right < pageWidth) {
                if (r.left > pageWidth-r.right)
                    r.right = pageWidth;
                else r.left = 0;
            }

            // Keeps occupiedRects ordered by left edge; a rectangle with an equal left edge goes
            // before the existing ones.
            while (k < occupiedRects.size() && occupiedRects.get(k).left < r.left) {
                k++;
            }

            occupiedRects.add(k, r);

        } else if (wrap == 1) {
            // Wrap type 1 blocks the full page width between the object's top and bottom, so only
            // the vertical extent is converted and offset.
            r = lt.getBoundingRect();

            r.left = 0;
            r.top = (int)layout.emuToPixels(r.top);
            r.right = pageWidth;
            r.bottom = (int)layout.emuToPixels(r.bottom);

            r.top += y;
            r.bottom += y;

            while (k < occupiedRects.size() && occupiedRects.get(k).left < r.left)
                k++;
            occupiedRects.add(k, r);
        } else {
            // Any other wrap type adds nothing; the assertion fires only when assertions are
            // enabled.
            assert false;
        }
    }

    public int getTileSize()
    {
        return tileSize;
    }

    /**
     * 
     * @param x : x offset
     * @param y : y offset
     * @param w : width
     * @param h : height
     * @param scr: integer array that contains the dimensions and the position of the spans
     *              even indexes of it represent offsets from the beginning of the line
     *              odd indexes are the widths of the spans
     *              the other indexes can have any value
     * @param srcCount : number of elements currently in scr
     * @param minHeight : offset from y where the cached rows start to be checked, used if between 0 and h
     * @return n
     *          -1 if ret equals src
     *          n if ret is different from src and it has n elements
     */
    public int getVisibleSpans(int x, int y, int w, int h, int[] scr, int srcCount, int minHeight)
    {
        // The lists written here hold widths, not offsets, with free widths at even indexes and
        // occupied widths at odd ones. A band that starts outside the page counts as wholly free.
        if (x < 0 || x >= pageWidth || y < 0 || y >= pageHeight) {
            scr[0] = w;
            return 1;
        }

        // Clips the width at the right page edge, so the returned widths sum to the clipped w.
        if ((x+w) > pageWidth)
            w = pageWidth-x;

        // A band reaching below the page is reported as fully occupied: a zero free width followed
        // by w.
        if ((y+h) > pageHeight){
            scr[0] = 0;     //TODO this situation should lead to an error
            scr[1] = w;
            return 2;
        }

        if (this.cacheBitmap == null) {
            if (this.occupiedRects.size() == 0) {
                if (srcCount == 1 && scr[0] == w)
                    return -1;
                scr[0] = w;
                return 1;
            }
            int spanCount = computeFreeSpans(x, y, w, h, exclusionSpans, 0);

            if (spansEqual(exclusionSpans, spanCount, scr, srcCount)) {
                return -1;
            }

            for (int i=0; i<spanCount; i++) {
                scr[i] = exclusionSpans[i];
            }

            return spanCount;
        }

        // Maps the band onto cache pixels. tmp is how far x lies inside its first tile and is cut
        // from the first run; x1 is how far x+w reaches into its last tile. Example: tileSize 10,
        // x 25 and w 40 read columns 2..6, which are 50 pixels wide; cutting 5 and 5 leaves 40.
        int cacheX = x / tileSize; //tract the start tile
        int cacheY = y / tileSize;

        int cacheMinY = (minHeight > 0 && minHeight < h) ?
                                ((y+minHeight)/tileSize) :
                                (y/tileSize);
        
        int tmp = x % tileSize;
        int x1 = (x+w)%tileSize;
        int x2 = (x+w+tileSize-1)/tileSize;
        int y2 = (y+h+tileSize-1)/tileSize;

        //create snapshot of rect we're interested of
        assert x2-1 <= this.cacheBitmap.getWidth();
        assert y2-1 <= this.cacheBitmap.getHeight();
        // Makes the last column and row inclusive and clamps them inside the bitmap before the
        // snapshot is read.
        x2 = Math.min(x2-1, this.cacheBitmap.getWidth()-1);
        y2 = Math.min(y2-1, this.cacheBitmap.getHeight()-1);
        int nw = x2-cacheX+1;
        int nh = y2-cacheMinY+1;
        // The snapshot uses stride nw, so column i of row j is at i + j*nw.
        this.cacheBitmap.getPixels(pixelBuffer, 0, nw, cacheX, cacheMinY, nw, nh);

        // A column is free only when all its rows are opaque white. cw grows by a tile per column;
        // a change of state emits the run and starts a new one-tile run, and the last column
        // always emits. An occupied first column emits a zero free width first. Example with
        // tileSize 10 and tmp 5: columns free, free, busy, free, free give 15, 10, 20.
        int sann = 1; //if sann 1 -> empty span end else empty span beginning
        int spanCount = 0;

        int cw = 0; //current width

        boolean same = false;

        for (int i=0; i<nw; i++)  {
            same = true;
            for (int j=0; j<nh; j++)
                if (pixelBuffer[i+j*nw] != 0xffffffff) {
                    same = false;
                    break;
                }
            if (sann > 0) {
                if (!same) {
                    if (cw > 0) {
                        spanWidths[spanCount++] = cw - tmp;
                        tmp = 0;
                    } else {
                        spanWidths[spanCount++] = 0;
                    }
                    sann = -sann;
                    cw = tileSize;
                    if (i == nw-1) {
                        cw -= tmp;
                        tmp = 0;
                        spanWidths[spanCount++] = cw;
                    }
                } else {
                    cw += tileSize;
                    if (i == nw-1) {
                        cw -= tmp;
                        spanWidths[spanCount++] = cw;
                        tmp = 0;
                    }
                }
            } else {
                 if (same) {
                    if (cw > 0) {
                        spanWidths[spanCount++] = cw - tmp;
                        tmp = 0;
                    } else {
                        spanWidths[spanCount++] = 0;
                    }
                    sann = -sann;
                    cw = tileSize;
                    if (i == nw-1) {
                        if (same) {
                            cw -= tmp;
                            tmp = 0;
                            spanWidths[spanCount++] = cw;
                        }
                    }
                } else {
                    cw += tileSize;
                    if (i == nw-1) {
                        cw -= tmp;
                        spanWidths[spanCount++] = cw;
                        tmp = 0;
                    }
                }
            }
        }

        // Removes the part of the last tile beyond x+w; when x+w ends on a tile border, x1 is 0
        // and nothing is cut.
        if (x1 > 0)///snatch the end part
            this.spanWidths[spanCount-1] -= (tileSize - x1);

        if (DebugFlags.DEBUG) {
            int co = 0;
            for (int k=0; k<spanCount; k++)
                co += this.spanWidths[k];
            assert co == w;
        }

        if (this.occupiedRects.size() == 0) {
            if (spansEqual(spanWidths, spanCount, scr, srcCount)) {
                return -1;
            }

            for (int i=0; i<spanCount; i++) {
                scr[i] = spanWidths[i];
            }

            return spanCount;
        }

        // The cache shows the band free, so the rectangles alone decide.
        if (spanCount == 1 && spanWidths[0] == w) {
            spanCount = computeFreeSpans(x, y, w, h, exclusionSpans, 0);
            if (spansEqual(exclusionSpans, spanCount, scr, srcCount)) {
                return -1;
            }
            for (int i=0; i<spanCount; i++) {
                scr[i] = exclusionSpans[i];
            }

            return spanCount;
        }

        // Both sources have occupied parts, so a stretch stays free only when it is free in both;
        // the merge writes into pixelBuffer because the snapshot is no longer needed.
        int n2 = computeFreeSpans(x, y, w, h, exclusionSpans, 0);

        spanCount = mergeSpans(spanWidths, spanCount, exclusionSpans, n2, pixelBuffer, w);

        if (spansEqual(pixelBuffer, spanCount, scr, srcCount)) {
            return -1;
        }

        for (int i=0; i<spanCount; i++){
            scr[i] = pixelBuffer[i];
        }

        return spanCount;
    }

    public void clear()
    {
        // Resets objects for a new page but keeps the bitmap and page size, so later wrap-type 4
        // or 5 objects draw into the existing whitened cache.
        if (cacheBitmap != null) {
            clearPaint.setColor(0xffffffff);
            cacheCanvas.drawPaint(clearPaint);
        }
        occupiedRects.clear();
    }

    public void setPageSize(int absw, int absh)
    {
        // Dropping the cache means the next wrap-type 4 or 5 object creates one fitted to this
        // size; until then getVisibleSpans uses rectangles only.
        pageWidth = absw;
        pageHeight = absh;

        occupiedRects.clear();
        if (cacheBitmap != null)
            cacheBitmap.recycle();

        cacheBitmap = null;
    }

}

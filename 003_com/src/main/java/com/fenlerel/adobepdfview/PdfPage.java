/*
 * Holds one page's render state: the tiled bitmap set by the loader, the base page size, the
 * loaded flag and the page's search hits with the current highlight. drawRegion paints the tile
 * set scaled into the given bounds, clipped to a compare rectangle, and when zoomed past 1 it
 * overlays tiles from the document's tile cache. draw overlays the search hit boxes. Tile set
 * access is synchronized on the page because tiles are replaced and recycled from other threads.
 */
package com.fenlerel.adobepdfview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.bitmap.BitmapRegion;
import com.fenlerel.bitmap.BitmapSizer;
import com.fenlerel.bitmap.BitmapTile;
import com.fenlerel.bitmap.TiledBitmap;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.RectD;
import com.fenlerel.msrmsdk.SearchTextBoxes;
import com.fenlerel.pageview.Document2;
import com.fenlerel.pageview.PageContent;
import com.fenlerel.pageview.PageEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PdfPage extends PageContent {
    private volatile TiledBitmap tileSet;
    /**
     * Text-box hits for this page, one per start location; hasSearchHits marks the page as
     * searched, even before any hit arrives.
     */
    private final List<SearchTextBoxes> searchHits = new LinkedList<SearchTextBoxes>();
    private boolean hasSearchHits;
    private SearchTextBoxes currentHighlight;
    private volatile boolean loaded;
    private RectD pageSize;

    protected PdfPage(Document2 owner, int pageNum) {
        super(owner, pageNum);
    }

    /**
     * Draws one cached tile at (x, y) at its own size. The region's rect is moved to the origin,
     * so the source is read from the bitmap's top-left corner. The col1 and col2 parameters are
     * not read.
     */
    private void drawTile(Canvas canvas, PageEvent event, float x, float y, int col1, int col2) {
        if (event == null) {
            return;
        }
        BitmapRegion tile = event.getBitmapRegion();
        if (tile == null) {
            return;
        }
        Bitmap bitmap = tile.getBitmap();
        Rect srcRect = tile.getRect();
        srcRect.offset(-srcRect.left, -srcRect.top);

        RectF destRect = new RectF(x, y, x + srcRect.width(), y + srcRect.height());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
    }

    private synchronized void drawTiles(Canvas canvas, RectF bounds, RectF compBounds, float relativeScale) {
        // Without tiles the page area is filled white at the page size times the scale, so an
        // unrendered page still shows as blank paper.
        if (tileSet == null || tileSet.getTiles() == null) {
            fillRect(canvas, bounds.left, bounds.top, getWidth() * getScale(), getHeight() * getScale());
            return;
        }
        RectF boundingRect = getTileBounds();
        // Fits the tiles' full extent into bounds. For example, bounds of 600 by 800 over tiles
        // covering 1200 by 1600 give memScale 0.5, and the smaller ratio of the two sides is used.
        float memScale = Math.min(bounds.width() / boundingRect.width(), bounds.height() / boundingRect.height());
        for (BitmapTile tile : tileSet.getTiles()) {
            RectF actualTileRect = new RectF(tile.getPlacement());
            RectF tileRect = new RectF(tile.getSourceRect());
            // A tile's area in page space is its source rect shifted by its placement, then scaled
            // to the screen for the visibility test.
            tileRect.offset(actualTileRect.left, actualTileRect.top);
            tileRect.left *= memScale;
            tileRect.top *= memScale;
            tileRect.bottom *= memScale;
            tileRect.right *= memScale;
            if (!RectF.intersects(tileRect, compBounds)) {
                continue;
            }
            Rect rect = new Rect(tile.getSourceRect());
            // The compare rectangle is mapped back into this tile's own coordinates, so only the
            // visible part of the bitmap is copied.
            rect.intersect((int) (compBounds.left / memScale - actualTileRect.left), (int) (compBounds.top / memScale - actualTileRect.top), (int) (compBounds.right / memScale - actualTileRect.left), (int) (compBounds.bottom / memScale - actualTileRect.top));
            actualTileRect.left *= memScale;
            actualTileRect.top *= memScale;
            actualTileRect.bottom *= memScale;
            actualTileRect.right *= memScale;
            actualTileRect.intersect(compBounds);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // At exactly 1:1 no paint is passed, so no filtering is applied; any scaling uses the
            // anti-aliased, filtering paint.
            if (relativeScale == 1 && memScale == 1) {
                canvas.drawBitmap(tile.getBitmap(), rect, actualTileRect, null);
            } else {
                canvas.drawBitmap(tile.getBitmap(), rect, actualTileRect, paint);
            }
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public void draw(Canvas canvas) {
        // Search hit highlights
        if (searchHits == null || tileSet == null) {
            return;
        }
        Paint highlightPaint = new Paint();

        highlightPaint.setColor(0x400000ff);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        float scale = getScale();
        Location selectionStart = ((PdfDocument) getOwner()).getSelectionStart();
        for (SearchTextBoxes match : searchHits) {
            // The match starting at the document's selection gets one colour and every other match
            // a fainter one; boxes are in page units and are multiplied by the page scale.
            if (match.getStart().equals(selectionStart)) {
                highlightPaint.setColor(0x5000ff00);
            } else {
                highlightPaint.setColor(0x200000ff);
            }
            RectD[] boxes = match.getBoxes();
            for (RectD box : boxes) {
                canvas.drawRect((float) box.left() * scale, (float) box.top() * scale, (float) box.right() * scale,
                    (float) box.bottom() * scale, highlightPaint);
            }
        }
    }

    void fillRect(Canvas canvas, float x1, float y1, float width1, float height1) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        canvas.drawRect(x1, y1, x1 + width1, y1 + height1, p);
    }

    @Override
    public void drawRegion(Canvas canvas, RectF bounds, RectF compareRect, float relScale) {
        drawTiles(canvas, bounds, compareRect, relScale);
        // At zoom 1 or below the tile set alone is enough; above it, sharper tiles from the
        // document's cache are drawn over it.
        if (relScale <= 1) {
            return;
        }
        PdfDocument doc = (PdfDocument) getOwner();
        RectF physRect = new RectF(0, 0, bounds.width(), bounds.height());
        // Moves the caller's compare rectangle into bounds-local coordinates, clips it to the
        // bounds size and scales it by relScale, changing the caller's object in place.
        compareRect.offset(-bounds.left, -bounds.top);
        if (!compareRect.intersect(physRect)) {
            return;
        }
        compareRect.set(compareRect.left * relScale, compareRect.top * relScale, compareRect.right * relScale,
            compareRect.bottom * relScale);
        int tileWidth = BitmapSizer.getInstance().getTileWidth();
        int tileHeight = BitmapSizer.getInstance().getTileHeight();
        // While the cache is still rendering at another zoom, its tiles are drawn under the cache
        // lock so a tile is not drawn while the cache is changing it.
        if (doc.getTileZoom() != relScale && doc.isTileCacheBusy()) {
            synchronized (doc.getTileCacheLock()) {
                List<PageEvent> tiles = doc.getTilesFor(this);
                for (PageEvent event : tiles) {

                    // Tiles rendered at a different scale are drawn under a canvas scaled by the
                    // inverse ratio and then restored. For example, a tile scale of 2 on a page at
                    // scale 1 draws at half size, so grid cell x = 1 with 256-pixel tiles lands
                    // 128 pixels in.
                    float memScale2 = event.getScale() / event.getPage().getScale();
                    canvas.scale(1 / memScale2, 1 / memScale2);
                    drawTile(canvas, event, event.getPoint().getX() * tileWidth, event.getPoint().getY() * tileHeight, 0xff00ffff,
                        0xffff00ff);
                    canvas.scale(memScale2, memScale2);
                }
            }
        }
        // Tiles already in the cache are always drawn last, over anything drawn before.
        List<PageEvent> tiles = doc.getCachedTilesFor(this);
        for (PageEvent event : tiles) {
            float memScale2 = event.getScale() / event.getPage().getScale();
            canvas.scale(1 / memScale2, 1 / memScale2);
            drawTile(canvas, event, event.getPoint().getX() * tileWidth, event.getPoint().getY() * tileHeight, 0xff00ff00, 0xffff0000);
            canvas.scale(memScale2, memScale2);
        }
    }

    /**
     * Only works once the page's hits are marked; the first hit starting at first becomes the
     * current highlight, and no change is made when none matches.
     */
    public void selectHighlight(Location first, Location thisToo) {
        if (!hasSearchHits) {
            return;
        }
        for (SearchTextBoxes highlight : searchHits) {
            if (highlight.getStart().equals(first)) {
                currentHighlight = highlight;
                return;
            }
        }
    }

    /**
     * Sets the base size the page view scales; synchronized with the other tile and size
     * accessors.
     */
    public synchronized void setPageSize(RectD pageSize) {
        this.pageSize = pageSize;
        baseWidth = (float) pageSize.getWidth();
        baseHeight = (float) pageSize.getHeight();
    }

    public void setCurrentHighlight(SearchTextBoxes highlightToo) {
        currentHighlight = highlightToo;
    }

    /**
     * A hit whose start is already stored is ignored, so repeated searches of the same page do not
     * duplicate boxes.
     */
    public void addSearchHit(String term, SearchTextBoxes stbs) {
        for (SearchTextBoxes other : searchHits) {
            if (other.getStart().equals(stbs.getStart())) {
                return;
            }
        }
        searchHits.add(stbs);
    }

    /**
     * The old tile set is recycled before it is replaced; the method always returns true.
     */
    public synchronized boolean setTileSet(TiledBitmap tileSet) {
        if (this.tileSet != null) {
            this.tileSet.recycle();
        }
        this.tileSet = tileSet;
        return true;
    }

    /**
     * Only raises the flag that the page has been searched; the hits themselves arrive through
     * addSearchHit.
     */
    public void markSearchHits(String term) {
        hasSearchHits = true;
    }

    public synchronized void releaseTiles() {
        if (tileSet != null) {
            tileSet.recycle();
            tileSet = null;
        }
    }

    public synchronized TiledBitmap getTileSet() {
        return tileSet;
    }

    @Override
    public synchronized boolean isRendered() {
        return tileSet != null;
    }

    /**
     * Union of all tiles' page-space areas, found by shifting each source rect by its placement;
     * null when there is no tile set or no tile list.
     */
    public synchronized RectF getTileBounds() {
        if (tileSet == null) {
            return null;
        }
        ArrayList<BitmapTile> tiles = tileSet.getTiles();
        if (tiles == null) {
            return null;
        }
        RectF boundingRect = new RectF();
        for (BitmapTile tile : tiles) {
            RectF actualTileRect = new RectF(tile.getPlacement());
            RectF tileRect = new RectF(tile.getSourceRect());
            tileRect.offset(actualTileRect.left, actualTileRect.top);
            boundingRect.union(tileRect);
        }
        return boundingRect;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Resets the page to unsearched, so the next neighbour search includes it again.
     */
    public void clearSearchHits() {
        hasSearchHits = false;
        searchHits.clear();
        currentHighlight = null;
    }

    public boolean hasSearchHitsPending() {
        return hasSearchHits;
    }

    /**
     * The first box of the current highlight in page units, or null when there is no highlight or
     * it has no boxes.
     */
    @Override
    public RectF getBounds() {
        if (currentHighlight != null) {
            RectD[] boxes = currentHighlight.getBoxes();
            if (boxes.length > 0) {
                return new RectF((float) boxes[0].left(), (float) boxes[0].top(), (float) boxes[0].right(), (float) boxes[0].bottom());
            }
        }
        return null;
    }
}

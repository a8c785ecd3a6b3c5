// Stand-in for the native PDF engine (libmsrmsdk): one worker thread runs the viewer's jobs on a PDF read, drawn and searched with PDFBox; a page's font that the PDF doesn't embed (beyond the standard 14) is reported missing while the data directory holds no fonts.
package com.fenlerel.msrmsdk.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import com.fenlerel.msrmsdk.Annot;
import com.fenlerel.msrmsdk.LinkInfo;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.msrmsdk.MissingResourceObserver;
import com.fenlerel.msrmsdk.RectD;
import com.fenlerel.msrmsdk.ResourceProvider;
import com.fenlerel.msrmsdk.SearchJob;
import com.fenlerel.msrmsdk.SearchResult;
import com.fenlerel.msrmsdk.SearchTextBoxes;
import com.fenlerel.msrmsdk.SearchTextBoxesJob;
import com.fenlerel.msrmsdk.SyncCallback;
import com.fenlerel.msrmsdk.TOCItem;
import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.jobs.ResultJob;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class PDFEngine {
    private static PDFEngine instance;

    private final PriorityBlockingQueue<QueuedJob> queue = new PriorityBlockingQueue<QueuedJob>();
    private final AtomicLong sequence = new AtomicLong();
    private final ResourceProvider resources;

    private volatile MissingResourceObserver missingResourceObserver;
    private PDDocument document;
    private PDFRenderer renderer;
    private volatile int pageCount;
    private volatile TOCItem[] toc;
    private int currentPage;
    private final List<PageText> pageTexts = new ArrayList<PageText>();
    private final List<Annot> annots = new ArrayList<Annot>();

    private PDFEngine(ResourceProvider resources) {
        this.resources = resources;
        Thread worker = new Thread("PDFEngine") {
            @Override
            public void run() {
                while (true) {
                    QueuedJob next;
                    try {
                        next = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    runJob(next.job);
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized void create(ResourceProvider resources, String deviceId, String path, String vendorId, String activationKey) {
        if (instance == null) {
            instance = new PDFEngine(resources);
        }
    }

    public static synchronized PDFEngine getInstance() {
        return instance;
    }

    /**
     * ANDROID_ID, or a random id kept in the given preferences when the device has none.
     */
    public static String loadAndroidID(Context ctx, String prefsStorageName, String androidIDKey) {
        String val = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (val == null || val.length() == 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(prefsStorageName, Context.MODE_PRIVATE);
            val = prefs.getString(androidIDKey, "");
            if (val.length() == 0) {
                val = UUID.randomUUID().toString();
                prefs.edit().putString(androidIDKey, val).commit();
            }
        }
        return val;
    }

    public void setMissingResourceObserver(MissingResourceObserver observer) {
        missingResourceObserver = observer;
    }

    public void unsetMissingResourceObserver(MissingResourceObserver observer) {
        if (missingResourceObserver == observer) {
            missingResourceObserver = null;
        }
    }

    public void addPriorityJob(Job job) {
        queue.add(new QueuedJob(job, job.getPriority(), sequence.incrementAndGet()));
    }

    public void addLowPriorityJob(Job job) {
        queue.add(new QueuedJob(job, Integer.MAX_VALUE, sequence.incrementAndGet()));
    }

    private void runJob(Job job) {
        try {
            while (!job.isFinished() && !job.isAborted()) {
                job.doWork();
            }
        } catch (Exception e) {
            for (JobListener l : listenersOf(job)) {
                l.onJobError(job, e);
            }
            return;
        } catch (Throwable t) {
            Exception e = new MSRMSDKException(9, t);
            for (JobListener l : listenersOf(job)) {
                l.onJobError(job, e);
            }
            return;
        }
        for (JobListener l : listenersOf(job)) {
            if (job.isAborted()) {
                l.onJobAborted(job);
            } else {
                l.onJobFinished(job);
            }
        }
    }

    private static List<JobListener> listenersOf(Job job) {
        return new ArrayList<JobListener>(job.getListeners());
    }

    /** Opens the book at a file URI; a missing or wrong password fails with error 17 or 18. */
    public Job openBook(final String fileUri, final String password, JobListener listener) {
        Job job = new ResultJob<Integer>(listener, 1) {
            @Override
            public Integer compute() throws Exception {
                closeDocument();
                File file = new File(Uri.parse(fileUri).getPath());
                try {
                    document = Loader.loadPDF(file, password == null ? "" : password);
                } catch (InvalidPasswordException e) {
                    throw new MSRMSDKException(password == null || password.length() == 0 ? 17 : 18, e);
                } catch (IOException e) {
                    throw new MSRMSDKException(9, e);
                }
                renderer = new PDFRenderer(document);
                pageCount = document.getNumberOfPages();
                for (int i = 0; i < pageCount; i++) {
                    pageTexts.add(null);
                }
                return pageCount;
            }
        };
        addPriorityJob(job);
        return job;
    }

    public void closeBook(SyncCallback callback) {
        addPriorityJob(new ResultJob<Boolean>(callback, 1) {
            @Override
            public Boolean compute() throws Exception {
                closeDocument();
                return Boolean.TRUE;
            }
        });
    }

    private void closeDocument() throws IOException {
        if (document != null) {
            document.close();
        }
        document = null;
        renderer = null;
        pageCount = 0;
        toc = null;
        pageTexts.clear();
        synchronized (annots) {
            annots.clear();
        }
    }

    public int getBookPageCount() {
        return pageCount;
    }

    public TOCItem[] getBookToc() {
        return toc;
    }

    /** Reads the document outline into TOC items on the engine thread. */
    public Job loadTOC(JobListener listener) {
        Job job = new ResultJob<TOCItem[]>(listener, 2) {
            @Override
            public TOCItem[] compute() throws Exception {
                List<TOCItem> items = new ArrayList<TOCItem>();
                PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
                if (outline != null) {
                    addOutlineItems(outline.children(), items, null);
                }
                toc = items.toArray(new TOCItem[items.size()]);
                return toc;
            }
        };
        addPriorityJob(job);
        return job;
    }

    private void addOutlineItems(Iterable<PDOutlineItem> outlineItems, List<TOCItem> top, TOCItem parent) throws IOException {
        for (PDOutlineItem outlineItem : outlineItems) {
            PDPage page = outlineItem.findDestinationPage(document);
            int index = page != null ? document.getPages().indexOf(page) : 0;
            TOCItem item = new TOCItem(outlineItem.getTitle(), new Location(Math.max(index, 0)));
            if (parent == null) {
                top.add(item);
            } else {
                parent.addTOCItem(item);
            }
            addOutlineItems(outlineItem.children(), top, item);
        }
    }

    public void native_findPageLocation(Location location, int offset) {
        currentPage = Math.max(0, Math.min(pageCount - 1, (int) location.asDouble() + offset));
    }

    /** The size in points of the page that native_findPageLocation chose, turned as it is shown. */
    public RectD native_getPageSize() {
        PDPage page = document.getPage(currentPage);
        PDRectangle box = page.getCropBox();
        int rotation = page.getRotation();
        if (rotation == 90 || rotation == 270) {
            return new RectD(0, 0, box.getHeight(), box.getWidth());
        }
        return new RectD(0, 0, box.getWidth(), box.getHeight());
    }

    /**
     * Draws the page at the given scale into the bitmap, whose top left corner is at left, top
     * on the scaled page.
     */
    public void native_renderPDFPage(Bitmap bitmap, Location location, int flags, int left, int top, double scale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // the renderer clears the page to the background colour before drawing
            g.setBackground(java.awt.Color.WHITE);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.translate(-left, -top);
            MissingResourceObserver observer = missingResourceObserver;
            if (observer != null && lacksFont(document.getPage((int) location.asDouble()))) {
                observer.onFontMissing(resources.getDataDirectory().getPath());
            }
            renderer.renderPageToGraphics((int) location.asDouble(), g, (float) scale);
        } catch (IOException e) {
            // a damaged page shows what was drawn of it
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Whether the page uses a font that the PDF doesn't embed, other than the standard 14 that every
     * reader has, while the data directory holds no fonts (the font pack) to draw it with.
     */
    private boolean lacksFont(PDPage page) throws IOException {
        String[] pack = new File(resources.getDataDirectory(), "fonts").list();
        PDResources res = page.getResources();
        if (res == null || (pack != null && pack.length > 0)) {
            return false;
        }
        for (COSName name : res.getFontNames()) {
            PDFont font = res.getFont(name);
            if (font != null && !font.isEmbedded() && !font.isStandard14()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an annotation to the open book: parameter 16 is its page, 26..29 its box (left, top,
     * right, bottom in page units), 30 its ink strokes and 36 its points.
     */
    public Annot native_createAnnot(SparseArray<Object> params) {
        Annot annot;
        try {
            java.lang.reflect.Constructor<Annot> constructor = Annot.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            annot = constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        native_setAnnotParams(annot, params);
        synchronized (annots) {
            annots.add(annot);
        }
        return annot;
    }

    public void native_deleteAnnot(Annot annot) {
        synchronized (annots) {
            annots.remove(annot);
        }
    }

    /** The newest annotation of the page whose bounds hold the point, or null. */
    public Annot native_hitTestForAnnot(float x, float y, int page) {
        synchronized (annots) {
            for (int i = annots.size() - 1; i >= 0; i--) {
                Annot annot = annots.get(i);
                Object annotPage = annot.getParam(16);
                RectF bounds = boundsOf(annot);
                if (annotPage != null && (Integer) annotPage == page && bounds != null && bounds.contains(x, y)) {
                    return annot;
                }
            }
        }
        return null;
    }

    public SparseArray<Object> native_getAnnotParams(Annot annot) {
        return annot.getParams().clone();
    }

    public void native_setAnnotParams(Annot annot, SparseArray<Object> params) {
        for (int i = 0; i < params.size(); i++) {
            annot.setParam(params.keyAt(i), params.valueAt(i));
        }
    }

    private static RectF boundsOf(Annot annot) {
        if (annot.getParam(26) != null && annot.getParam(29) != null) {
            return new RectF((Float) annot.getParam(26), (Float) annot.getParam(27), (Float) annot.getParam(28), (Float) annot.getParam(29));
        }
        List<float[]> strokes = new ArrayList<float[]>();
        if (annot.getParam(30) != null) {
            strokes.addAll((Vector<float[]>) annot.getParam(30));
        }
        if (annot.getParam(36) != null) {
            strokes.add((float[]) annot.getParam(36));
        }
        RectF bounds = null;
        for (float[] points : strokes) {
            for (int j = 0; j + 1 < points.length; j += 2) {
                if (bounds == null) {
                    bounds = new RectF(points[j], points[j + 1], points[j], points[j + 1]);
                } else {
                    bounds.union(points[j], points[j + 1]);
                }
            }
        }
        return bounds;
    }

    /** Finds the link under a point given in page units; the result is null where there is none. */
    public ResultJob<LinkInfo> getLinkAtPoint(final Location location, final float x, final float y, float scale, JobListener listener) {
        ResultJob<LinkInfo> job = new ResultJob<LinkInfo>(listener, 2) {
            @Override
            public LinkInfo compute() throws Exception {
                int pageIndex = (int) location.asDouble();
                PDPage page = document.getPage(pageIndex);
                float pageHeight = page.getCropBox().getHeight();
                float bottom = page.getCropBox().getLowerLeftY();
                float leftEdge = page.getCropBox().getLowerLeftX();
                for (PDAnnotation annotation : page.getAnnotations()) {
                    if (!(annotation instanceof PDAnnotationLink)) {
                        continue;
                    }
                    PDRectangle r = annotation.getRectangle();
                    RectF rect = new RectF(r.getLowerLeftX() - leftEdge, pageHeight - (r.getUpperRightY() - bottom),
                            r.getUpperRightX() - leftEdge, pageHeight - (r.getLowerLeftY() - bottom));
                    if (!rect.contains(x, y)) {
                        continue;
                    }
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    if (action instanceof PDActionURI) {
                        return new LinkInfo(rect, LinkInfo.LinkType.EXTERNAL, null, ((PDActionURI) action).getURI());
                    }
                    PDDestination destination = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                    if (destination instanceof PDNamedDestination) {
                        destination = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
                    }
                    if (destination instanceof PDPageDestination) {
                        int target = ((PDPageDestination) destination).retrievePageNumber();
                        return new LinkInfo(rect, LinkInfo.LinkType.INTERNAL, new Location(Math.max(target, 0)), null);
                    }
                }
                return null;
            }
        };
        addPriorityJob(job);
        return job;
    }

    /**
     * Finds the next match at or after start (flags without bit 2), or the previous match before
     * it (bit 2 set), going through the pages from there.
     */
    public SearchJob findSingleText(final Location start, Location end, final int flags, final String text, JobListener listener) {
        SearchJob job = new SearchJob(listener, 2) {
            @Override
            public SearchResult compute() throws Exception {
                boolean backward = (flags & 2) != 0;
                int page = (int) start.asDouble();
                while (page >= 0 && page < pageCount && !isAborted()) {
                    PageText pageText = getPageText(page);
                    List<Integer> hits = pageText.find(text);
                    if (backward) {
                        for (int i = hits.size() - 1; i >= 0; i--) {
                            Location at = pageText.location(hits.get(i));
                            if (at.asDouble() < start.asDouble()) {
                                return new SearchResult(at, pageText.location(hits.get(i) + text.length()));
                            }
                        }
                        page--;
                    } else {
                        for (int hit : hits) {
                            Location at = pageText.location(hit);
                            if (at.asDouble() >= start.asDouble()) {
                                return new SearchResult(at, pageText.location(hit + text.length()));
                            }
                        }
                        page++;
                    }
                }
                return new SearchResult(null, null);
            }
        };
        addPriorityJob(job);
        return job;
    }

    /** Reports every match of the text on the given pages with the boxes that cover it. */
    public Job getSearchTextBoxes(final List<Integer> pages, final String text, JobListener listener) {
        Job job = new SearchTextBoxesJob(listener, 3) {
            @Override
            public void doWork() throws Exception {
                for (int page : pages) {
                    if (isAborted()) {
                        return;
                    }
                    notifyPageSearchStart(page, text);
                    PageText pageText = getPageText(page);
                    for (int hit : pageText.find(text)) {
                        notifySearchResult(page, text, new SearchTextBoxes(pageText.location(hit), pageText.boxes(hit, text.length())));
                    }
                }
                setFinished(true);
            }
        };
        addPriorityJob(job);
        return job;
    }

    private PageText getPageText(int page) throws IOException {
        PageText pageText = pageTexts.get(page);
        if (pageText == null) {
            pageText = new PageText(page);
            PageTextStripper stripper = new PageTextStripper(pageText);
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            stripper.getText(document);
            pageTexts.set(page, pageText);
        }
        return pageText;
    }

    /** The text of one page with the glyph position of each character (null for spaces added between words and lines). */
    static class PageText {
        final int page;
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<TextPosition>();

        PageText(int page) {
            this.page = page;
        }

        void append(String s, TextPosition position) {
            for (int i = 0; i < s.length(); i++) {
                text.append(s.charAt(i));
                positions.add(position);
            }
        }

        List<Integer> find(String term) {
            List<Integer> hits = new ArrayList<Integer>();
            if (term.length() == 0) {
                return hits;
            }
            for (int i = 0; i + term.length() <= text.length(); i++) {
                if (text.toString().regionMatches(true, i, term, 0, term.length())) {
                    hits.add(i);
                }
            }
            return hits;
        }

        Location location(int index) {
            return new Location(page + index / (double) (text.length() + 1));
        }

        /** One box per line that the match covers. */
        RectD[] boxes(int index, int length) {
            List<RectD> boxes = new ArrayList<RectD>();
            double left = 0, top = 0, right = 0, bottom = 0;
            boolean open = false;
            for (int i = index; i < index + length; i++) {
                TextPosition p = positions.get(i);
                if (p == null) {
                    continue;
                }
                double l = p.getXDirAdj();
                double b = p.getYDirAdj();
                double t = b - p.getHeightDir();
                double r = l + p.getWidthDirAdj();
                if (open && Math.abs(b - bottom) > 1) {
                    boxes.add(new RectD(left, top, right, bottom));
                    open = false;
                }
                if (!open) {
                    left = l;
                    top = t;
                    right = r;
                    bottom = b;
                    open = true;
                } else {
                    left = Math.min(left, l);
                    top = Math.min(top, t);
                    right = Math.max(right, r);
                }
            }
            if (open) {
                boxes.add(new RectD(left, top, right, bottom));
            }
            return boxes.toArray(new RectD[boxes.size()]);
        }
    }

    static class PageTextStripper extends PDFTextStripper {
        private final PageText pageText;

        PageTextStripper(PageText pageText) {
            this.pageText = pageText;
        }

        @Override
        protected void writeString(String string, List<TextPosition> textPositions) {
            for (TextPosition p : textPositions) {
                pageText.append(p.getUnicode(), p);
            }
        }

        @Override
        protected void writeWordSeparator() {
            pageText.append(" ", null);
        }

        @Override
        protected void writeLineSeparator() {
            pageText.append("\n", null);
        }
    }

    /** Lower priority numbers run first; equal ones in the order they came. */
    static class QueuedJob implements Comparable<QueuedJob> {
        final Job job;
        final int priority;
        final long order;

        QueuedJob(Job job, int priority, long order) {
            this.job = job;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public int compareTo(QueuedJob other) {
            if (priority != other.priority) {
                return priority < other.priority ? -1 : 1;
            }
            return order < other.order ? -1 : (order == other.order ? 0 : 1);
        }
    }
}

/*
 * Loads a whole .pptx package into a SlideShowContext. parse runs a fixed order: create the empty
 * show, check content types for the slideshow type, read the main part's relationships, parse the
 * main theme and the first master's section, then load the main part. After that come table styles
 * and VML drawings, and then the other themes, the masters, the layouts and the slides, each in
 * its own progress segment. The layout and slide relationship ids that size these later steps are
 * read from the context only after the main part is loaded. The context reference is dropped at
 * the end.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.ContentTypes;
import com.fenlerel.office.OOXML.ContentTypesParser;
import com.fenlerel.office.OOXML.OODocumentRels;
import com.fenlerel.office.OOXML.PackageRelationships;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.drawingml.theme.TableStylesParser;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.drawingml.theme.ThemeParser;
import com.fenlerel.office.OOXML.vml.VmlParser;
import com.fenlerel.util.FileUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PackageParser
{
    ZipFile zipFile;
    OODocumentRels docRels;
    SlideShowContext context;
    private boolean slideShowFlag;

    /**
     * Every entry ending in ".vml" is parsed with its own VmlParser, but all of them share one
     * relTargets map. That map is handed to the context once, after the scan, and it is set even
     * when empty.
     */
    private void parseVmlDrawings()
            throws IOException, ParserConfigurationException, SAXException
    {
        Map<String, String> relTargets = new HashMap();

        Enumeration<? extends ZipEntry> entries = this.zipFile.entries();
        ZipEntry entry;
        while (entries.hasMoreElements()) {
            entry = (ZipEntry)entries.nextElement();
            String name = entry.getName();
            if (!name.endsWith(".vml"))
                continue;
            VmlParser parser = new VmlParser(this.zipFile, relTargets);
            parser.parse(name, null);
        }

        this.context.setRelTargets(relTargets);
    }

    private void parseTableStyles(PackageRelationships src)
            throws IOException, ParserConfigurationException, SAXException
    {
        // Built before the lookup, but it parses nothing when the relationship is missing.
        TableStylesParser stylesParser = new TableStylesParser(this.zipFile, this.context.getStyleTable());

        String fileName = src.getFirstTargetByType("officeDocument/2006/relationships/tableStyles");

        // The table styles part is optional. Without the relationship nothing is parsed and
        // setTableStyles is not called.
        if (fileName != null) {
            stylesParser.parse(fileName);
            this.context.setTableStyles(stylesParser.getTableStyles());
        }
    }

    /**
     * Each id from getLayoutRelIds names a part that parseMasters loads with SlideMasterLoader.
     * Here the slideLayout targets of each such part are gathered in id order. A layout listed by
     * two parts appears twice and is later loaded twice.
     */
    private List<String> collectLayouts(PackageRelationships source)
            throws IOException, ParserConfigurationException, SAXException
    {
        List layouts = new LinkedList();
        for (String layoutId : this.context.getLayoutRelIds()) {
            String fileName = source.getTargetById(layoutId);
            RelsResolver rels = new RelsResolver(this.zipFile, fileName);
            layouts.addAll(rels.getTargetsByType("officeDocument/2006/relationships/slideLayout"));
        }

        return layouts;
    }

    /**
     * The flag is set only when the slideshow main content type is a Default or an Override, and
     * it is never reset, so a reused PackageParser keeps an earlier true.
     */
    private void detectFormat(ZipFile zipFile)
            throws IOException, ParserConfigurationException, SAXException
    {
        ContentTypes signatures = new ContentTypes();
        ContentTypesParser parser = new ContentTypesParser(zipFile, signatures);
        parser.parse();
        if ((signatures.containsDefault("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml")) || (signatures.containsOverride("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml")))
        {
            this.slideShowFlag = true;
        }
    }

    public boolean isSlideShow() {
        return this.slideShowFlag;
    }

    /**
     * Parses the first theme relationship of the main part and makes it the context's style table.
     */
    protected void parseTheme(PackageRelationships source, ProgressListener2 publisher) throws IOException, ParserConfigurationException, SAXException
    {
        ThemeBase theme = new ThemeBase();

        String fileName = source.getFirstTargetByType("officeDocument/2006/relationships/theme");
        String id = FileUtils.id(fileName);

        ThemeParser themeParser = new ThemeParser(this.zipFile, fileName, theme, this.context);
        themeParser.parse(publisher);

        // The bg1/tx1/bg2/tx2 names are given the colors of lt1/dk1/lt2/dk2, so lookups by either
        // name find the same color.
        theme.addColor("bg1", theme.findColor("lt1"));
        theme.addColor("tx1", theme.findColor("dk1"));
        theme.addColor("bg2", theme.findColor("lt2"));
        theme.addColor("tx2", theme.findColor("dk2"));

        this.context.setStyleTable(theme);
        // Storing it under its id lets parseThemes recognise and skip this theme.
        this.context.putPart(id, theme);
    }

    protected void parseSlideLayouts(List<String> layouts, ProgressListener2 publisher)
            throws IOException, ParserConfigurationException, SAXException
    {
        int totalTargets = layouts.size();

        com.fenlerel.office.powerpoint.progress.ProgressSplitter progSplitter = new com.fenlerel.office.powerpoint.progress.ProgressSplitter(publisher);
        // An empty layout list makes this a division by zero. Three layouts give 333 each.
        int percentsPerSegment = 1000 / totalTargets;
        for (String target : layouts) {
            int currentWeight = progSplitter.addWeight(percentsPerSegment);
            ProgressListener2 subPublisher = progSplitter.createSegment(currentWeight);

            // A new loader is created for each layout.
            SlideLayoutLoader layoutParser = new SlideLayoutLoader(this.zipFile, this.context);
            layoutParser.loadEntry(target, subPublisher);
        }
    }

    protected void parseThemes(PackageRelationships source, ProgressListener2 publisher)
            throws IOException, ParserConfigurationException, SAXException
    {
        // Segments are sized for the id count minus one. Exactly one id returns at once. With no
        // ids the count is -1, and the loop below has nothing to run.
        int totalTargets = this.context.getLayoutRelIds().size() - 1;

        if (totalTargets == 0) {
            return;
        }
        com.fenlerel.office.powerpoint.progress.ProgressSplitter progSplitter = new com.fenlerel.office.powerpoint.progress.ProgressSplitter(publisher);
        int percentsPerSegment = 1000 / totalTargets;
        String masterThemeFileName = source.getFirstTargetByType("officeDocument/2006/relationships/theme");
        String masterThemeId = FileUtils.id(masterThemeFileName);
        for (String layoutId : this.context.getLayoutRelIds()) {
            String fileName = source.getTargetById(layoutId);
            RelsResolver layoutResolver = new RelsResolver(this.zipFile, fileName);
            String themeId = layoutResolver.getFirstTargetByType("officeDocument/2006/relationships/theme");
            String themeName = FileUtils.id(themeId);
            // Entries using the main theme are skipped without taking a segment. Two entries
            // sharing another theme parse it twice, and the second putPart replaces the first.
            if (masterThemeId.equals(themeName)) {
                continue;
            }

            ThemeBase theme = new ThemeBase();
            ThemeParser themeParser = new ThemeParser(this.zipFile, themeId, theme, this.context);
            int currentWeight = progSplitter.addWeight(percentsPerSegment);
            ProgressListener2 subPublisher = progSplitter.createSegment(currentWeight);
            themeParser.parse(subPublisher);
            this.context.putPart(themeName, theme);
        }
    }

    protected void parseMasters(PackageRelationships source, ProgressListener2 publisher)
            throws IOException, ParserConfigurationException, SAXException
    {
        // One loader is reused for every entry, unlike parseSlideLayouts.
        SlideMasterLoader masterParser = new SlideMasterLoader(this.zipFile, this.context);
        Vector<String> layoutIds = this.context.getLayoutRelIds();
        int totalTargets = layoutIds.size();
        com.fenlerel.office.powerpoint.progress.ProgressSplitter progSplitter = new com.fenlerel.office.powerpoint.progress.ProgressSplitter(publisher);
        // An empty id list makes this a division by zero.
        int percentsPerSegment = 1000 / totalTargets;
        for (String layoutId : layoutIds) {
            String fileName = source.getTargetById(layoutId);
            int currentWeight = progSplitter.addWeight(percentsPerSegment);
            ProgressListener2 subPublisher = progSplitter.createSegment(currentWeight);
            masterParser.loadEntry(fileName, subPublisher);
        }
    }

    /**
     * Loads the slide parts named by getSlideRelIds through SlideLoader. resolveSlideIds runs
     * before the loop reads any target.
     */
    protected void parseNotes(PackageRelationships source, ProgressListener2 publisher)
            throws IOException, ParserConfigurationException, SAXException
    {
        SlideLoader slideParser = new SlideLoader(this.zipFile, this.context);
        Vector<String> slideIds = this.context.getSlideRelIds();
        this.context.resolveSlideIds(source);
        int totalTargets = slideIds.size();

        if (totalTargets == 0) {
            return;
        }
        com.fenlerel.office.powerpoint.progress.ProgressSplitter progSplitter = null;
        // Above 1000 slides this is 0. With 1500 slides, no splitter is made, each loader gets a
        // null listener and progress is reported as count/1500 instead.
        int percentsPerSegment = 1000 / totalTargets;
        int progressValue = 0;
        if (percentsPerSegment != 0) {
            progSplitter = new com.fenlerel.office.powerpoint.progress.ProgressSplitter(publisher);
        }
        for (String slideId : slideIds) {
            // Checked before every slide, so a cancel stops between slide parts.
            publisher.checkCanceled();
            String fileName = source.getTargetById(slideId);
            ProgressListener2 subPublisher = null;
            if (percentsPerSegment != 0) {
                int currentWeight = progSplitter.addWeight(percentsPerSegment);

                subPublisher = progSplitter.createSegment(currentWeight);
            }
            slideParser.loadEntry(fileName, subPublisher);
            progressValue++;
            // Too many slides for per-slide segments: report progress directly
            if (percentsPerSegment == 0) {
                publisher.onProgress(progressValue, totalTargets);
            }
        }
    }

    public void parse(ZipFile zipFile, SlideShowContext context, ProgressListener2 listener)
            throws IOException, ParserConfigurationException, SAXException
    {
        this.context = context;
        com.fenlerel.office.powerpoint.progress.ProgressSplitter progSplitter = new com.fenlerel.office.powerpoint.progress.ProgressSplitter(listener);
        this.context.createEmptyShow();
        this.zipFile = zipFile;
        detectFormat(this.zipFile);
        this.docRels = new OODocumentRels(this.zipFile);
        // The main theme with the master section and the main part each get weight 50; the later
        // steps share 890.
        int currentWeight = progSplitter.addWeight(50);
        DrawingLoader drawingParser = new DrawingLoader(this.zipFile, this.context);
        drawingParser.initSource(this.docRels.getMainPartName());
        PackageRelationships source = drawingParser.getSource();
        ProgressListener2 subPublisher = progSplitter.createSegment(currentWeight);


        parseTheme(source, subPublisher);

        // The master section is parsed before the main part is loaded.
        String fileName = drawingParser.getSource().getFirstTargetByType("officeDocument/2006/relationships/slideMaster");
        SlideMasterLoader masterParser = new SlideMasterLoader(this.zipFile, this.context);
        if (fileName != null) {
            masterParser.parseSection(fileName, "sldMaster");
        }
        currentWeight = progSplitter.addWeight(50);
        subPublisher = progSplitter.createSegment(currentWeight);
        drawingParser.loadEntry(this.docRels.getMainPartName(), subPublisher);

        parseTableStyles(source);
        parseVmlDrawings();

        int totalThemeTargets = this.context.getLayoutRelIds().size();
        int totalSlideTargets = this.context.getSlideRelIds().size();
        this.context.getSlideShow().yq(0);
        // The value passed to Y depends only on whether any slide relationship ids exist.
        if (totalSlideTargets > 0)
            this.context.getSlideShow().Y((short)1);
        else {
            this.context.getSlideShow().Y((short)15);
        }
        List layouts = collectLayouts(source);

        int totalLayoutTargets = layouts.size();
        // Example: 2 ids from getLayoutRelIds, 5 slides, 4 layouts give 2+5+4+1 = 12. The weights
        // are then 1*890/12 = 74, 2*890/12 = 148, 4*890/12 = 296 and 5*890/12 = 370. Integer
        // division drops the remainders, so with the first 100 they add up to 988.
        int totalTargets = totalThemeTargets + totalSlideTargets + totalLayoutTargets + (totalThemeTargets - 1);
        int layoutWeight;
        currentWeight = (totalThemeTargets - 1) * 890 / totalTargets;
        layoutWeight = progSplitter.addWeight(currentWeight);
        subPublisher = progSplitter.createSegment(layoutWeight);
        parseThemes(source, subPublisher);

        currentWeight = totalThemeTargets * 890 / totalTargets;
        layoutWeight = progSplitter.addWeight(currentWeight);
        subPublisher = progSplitter.createSegment(layoutWeight);
        parseMasters(source, subPublisher);

        currentWeight = totalLayoutTargets * 890 / totalTargets;
        layoutWeight = progSplitter.addWeight(currentWeight);
        subPublisher = progSplitter.createSegment(layoutWeight);
        parseSlideLayouts(layouts, subPublisher);

        currentWeight = totalSlideTargets * 890 / totalTargets;
        layoutWeight = progSplitter.addWeight(currentWeight);
        subPublisher = progSplitter.createSegment(layoutWeight);
        parseNotes(source, subPublisher);

        this.context.getSlideShow().aRB();
        // Sends the final full-progress report, whatever the segments added up to.
        listener.onProgress(100L, 100L);
        // Dropped so a finished parser keeps no reference to the context.
        this.context = null;
    }
}

package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.fenlerel.office.OOXML.OODocumentRels;
import com.fenlerel.office.OOXML.shape.CustomGeometry;
import com.fenlerel.office.powerpoint.commands.ChangeTransitionCommand;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.pptx.PptxSlideSaver;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.e;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.SetBehaviorContainer;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.bt;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.do_;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * P7: a presentation made from the template, with a slide, its title, its transition, a click
 * effect that shows the title and a freeform triangle added afterwards, kept as a file, opened in
 * the viewer and saved with its Save as as .pptx, is a package whose parts are well formed, whose relationships
 * lead to the presentation, and whose second slide holds the title text, the transition, the
 * effect on the title and the triangle's outline.
 */
@RunWith(RobolectricTestRunner.class)
public class PptxSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The text of the drawingml text elements of a part; fails when the part is not well formed.
     */
    private static String text(ZipFile zip, String part) throws Exception {
        final StringBuilder text = new StringBuilder();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(zip.getInputStream(zip.getEntry(part)), new DefaultHandler() {
            boolean inText;

            @Override
            public void startElement(String uri, String local, String qName, Attributes attributes) {
                inText = "t".equals(local) && "http://schemas.openxmlformats.org/drawingml/2006/main".equals(uri);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (inText) {
                    text.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String local, String qName) {
                inText = false;
            }
        });
        return text.toString();
    }

    private static cy node(TimeNodeAtom.Type type, TimePropertyList.EffectNodeType role) {
        cy node = new cy();
        TimeNodeAtom atom = new TimeNodeAtom();
        atom.setNodeType(type);
        node.a(atom);
        if (role != null) {
            node.h(new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType.getId(), 1,
                    Integer.valueOf(role.ordinal())));
        }
        return node;
    }

    /**
     * The main sequence of a slide with one click effect that makes the shape visible.
     */
    private static cy appearOnClick(at shape) {
        cy set = node(TimeNodeAtom.Type.BEHAVIOR, null);
        SetBehaviorContainer behavior = new SetBehaviorContainer();
        do_ target = new do_();
        target.setType(0);
        target.t(shape);
        behavior.getTimeBehavior().setClientVisualElement(new TimeClientVisualElement(target));
        behavior.getTimeBehavior().addVariant(new VariantAtom(3, "style.visibility"));
        behavior.setVariable(new VariantAtom(1, 3, "visible"));
        set.b(behavior);
        cy click = node(TimeNodeAtom.Type.PARALEL, TimePropertyList.EffectNodeType.CLICK_EFFECT);
        click.d(set);
        cy main = node(TimeNodeAtom.Type.SEQUENTIAL, TimePropertyList.EffectNodeType.MAIN_SEQUENCE);
        main.d(click);
        cy root = node(TimeNodeAtom.Type.PARALEL, TimePropertyList.EffectNodeType.ROOT_NODE);
        root.d(main);
        return root;
    }

    @Test
    public void savedPackageHoldsTheSlideText() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PptResources.init(app);
        TempFileManager tempFiles = TempFileFactory.createTempFileManager(app, "/sdcard/new.pptx", false);
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", tempFiles, true);
        InsertSlideCommand insert = new InsertSlideCommand();
        insert.insertSlide(show, show.getSlideMasters()[0], 0, 1);
        show.c(insert);
        at title = show.SF()[1].aKu();
        title.setText("Quarterly figures");
        // blinds, vertical
        ChangeTransitionCommand transition = new ChangeTransitionCommand();
        transition.setTransition(show, 1, 2, 0);
        show.c(transition);
        ((bt) show.SF()[1].aJZ()).c(appearOnClick(title));
        // a shape added after the effect was bound to the title
        CustomGeometry outline = new CustomGeometry();
        outline.width = 100;
        outline.height = 100;
        outline.moveTo(0, 100);
        outline.lineTo(50, 0);
        outline.lineTo(100, 100);
        outline.close();
        outline.end();
        e triangle = new e(null, false);
        triangle.a(outline);
        triangle.A(new RectF(100, 100, 200, 200));
        show.SF()[1].r(triangle);

        // kept as a file by the program's writer, opened in the viewer and saved as .pptx from its menu
        File made = new File(tmp.getRoot(), "made.pptx");
        final Throwable[] error = new Throwable[1];
        new PptxSlideSaver(new SlideExporter.SaveListener() {
            public void onStart2() {}
            public void onProgress(int progress) {}
            public void onComplete() {}
            public void onError2(Throwable e) { error[0] = e; }
        }, show, null, false, tempFiles).save(made);
        assertNull(error[0]);
        PowerPointViewer viewer = PresentationTestSupport.open(made);
        File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "saved.pptx"));
        PresentationTestSupport.close();

        ZipFile zip = new ZipFile(saved);
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().getName();
            if (name.endsWith(".xml") || name.endsWith(".rels")) {
                text(zip, name);
            }
        }
        assertEquals("ppt/presentation.xml", new OODocumentRels(zip).getOfficeDocumentPath());
        String types = new String(readAll(zip, "[Content_Types].xml"), "UTF-8");
        assertTrue(types.contains("/ppt/slides/slide2.xml"));
        assertTrue(new String(readAll(zip, "ppt/_rels/presentation.xml.rels"), "UTF-8")
                .contains("slides/slide2.xml"));
        assertEquals("Quarterly figures", text(zip, "ppt/slides/slide2.xml"));
        String slide = new String(readAll(zip, "ppt/slides/slide2.xml"), "UTF-8");
        assertTrue(slide.contains("<p:blinds dir=\"vert\"/>"));
        // the effect targets the title, the first shape after the tree's own group (id 1)
        assertTrue(slide.contains("<p:spTgt spid=\"2\"/>"));
        assertTrue(slide.contains("<p:attrName>style.visibility</p:attrName>"));
        assertTrue(slide.contains("nodeType=\"clickEffect\""));
        assertTrue(slide.contains("<a:path w=\"100\" h=\"100\"><a:moveTo><a:pt x=\"0\" y=\"100\"/></a:moveTo>"
                + "<a:lnTo><a:pt x=\"50\" y=\"0\"/></a:lnTo><a:lnTo><a:pt x=\"100\" y=\"100\"/></a:lnTo><a:close/>"));
        zip.close();
    }

    /** A click effect on the title: a fade (its progress 0.5) and a move along x (0.25 to 0.75). */
    private static final String FADE_AND_MOVE = "<p:timing><p:tnLst><p:par><p:cTn id=\"1\" dur=\"indefinite\""
            + " restart=\"never\" nodeType=\"tmRoot\"><p:childTnLst><p:seq concurrent=\"1\" nextAc=\"seek\">"
            + "<p:cTn id=\"2\" dur=\"indefinite\" nodeType=\"mainSeq\"><p:childTnLst><p:par><p:cTn id=\"3\" fill=\"hold\">"
            + "<p:stCondLst><p:cond delay=\"indefinite\"/></p:stCondLst><p:childTnLst><p:par><p:cTn id=\"4\" fill=\"hold\">"
            + "<p:stCondLst><p:cond delay=\"0\"/></p:stCondLst><p:childTnLst><p:par><p:cTn id=\"5\" presetID=\"10\""
            + " presetClass=\"entr\" presetSubtype=\"0\" fill=\"hold\" nodeType=\"clickEffect\"><p:stCondLst>"
            + "<p:cond delay=\"0\"/></p:stCondLst><p:childTnLst>"
            + "<p:animEffect transition=\"in\" filter=\"fade\"><p:cBhvr><p:cTn id=\"6\" dur=\"500\"/><p:tgtEl>"
            + "<p:spTgt spid=\"SPID\"/></p:tgtEl></p:cBhvr><p:progress><p:fltVal val=\"0.5\"/></p:progress></p:animEffect>"
            + "<p:anim valueType=\"num\"><p:cBhvr><p:cTn id=\"7\" dur=\"500\" fill=\"hold\"/><p:tgtEl>"
            + "<p:spTgt spid=\"SPID\"/></p:tgtEl><p:attrNameLst><p:attrName>ppt_x</p:attrName></p:attrNameLst></p:cBhvr>"
            + "<p:tavLst><p:tav tm=\"0\"><p:val><p:fltVal val=\"0.25\"/></p:val></p:tav><p:tav tm=\"100000\"><p:val>"
            + "<p:fltVal val=\"0.75\"/></p:val></p:tav></p:tavLst></p:anim>"
            + "</p:childTnLst></p:cTn></p:par></p:childTnLst></p:cTn></p:par>"
            + "</p:childTnLst></p:cTn></p:par></p:childTnLst></p:cTn><p:prevCondLst><p:cond evt=\"onPrev\" delay=\"0\">"
            + "<p:tgtEl><p:sldTgt/></p:tgtEl></p:cond></p:prevCondLst><p:nextCondLst><p:cond evt=\"onNext\" delay=\"0\">"
            + "<p:tgtEl><p:sldTgt/></p:tgtEl></p:cond></p:nextCondLst></p:seq></p:childTnLst></p:cTn></p:par></p:tnLst>"
            + "</p:timing>";

    /**
     * On a device set to German, which writes numbers with a decimal comma: a .pptx whose title
     * fades in and moves, saved with Save as as .pptx, keeps the effect's numbers as the format
     * writes them, with a dot.
     */
    @Test
    public void effectNumbersSavedWithADotInAGermanLocale() throws Exception {
        File plain = PresentationTestSupport.makePresentation(new File(tmp.getRoot(), "plain.pptx"),
                new String[] {"A TITLE THAT FADES IN"}, null);
        File deck = new File(tmp.getRoot(), "fade.pptx");
        try (ZipFile in = new ZipFile(plain);
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(deck))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                byte[] bytes = readAll(in, entry.getName());
                if (entry.getName().equals("ppt/slides/slide1.xml")) {
                    String slide = new String(bytes, "UTF-8");
                    String id = slide.replaceFirst("(?s).*?<p:sp>.*?<p:cNvPr id=\"(\\d+)\".*", "$1");
                    bytes = slide.replace("</p:sld>", FADE_AND_MOVE.replace("SPID", id) + "</p:sld>").getBytes("UTF-8");
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            PowerPointViewer viewer = PresentationTestSupport.open(deck);
            File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "saved.pptx"));
            PresentationTestSupport.close();
            ZipFile zip = new ZipFile(saved);
            String slide = new String(readAll(zip, "ppt/slides/slide1.xml"), "UTF-8");
            zip.close();
            assertTrue(slide, slide.contains("<p:progress><p:fltVal val=\"0.500\"/></p:progress>"));
            assertTrue(slide, slide.contains("<p:fltVal val=\"0.250\"/>") && slide.contains("<p:fltVal val=\"0.750\"/>"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /** The title's deck with the timing given, as a .pptx that a presentation program writes. */
    private File deckWith(String timing) throws Exception {
        File plain = PresentationTestSupport.makePresentation(new File(tmp.getRoot(), "plain.pptx"),
                new String[] {"A TITLE WITH AN EFFECT"}, null);
        File deck = new File(tmp.getRoot(), "effect.pptx");
        try (ZipFile in = new ZipFile(plain);
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(deck))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                byte[] bytes = readAll(in, entry.getName());
                if (entry.getName().equals("ppt/slides/slide1.xml")) {
                    String slide = new String(bytes, "UTF-8");
                    String id = slide.replaceFirst("(?s).*?<p:sp>.*?<p:cNvPr id=\"(\\d+)\".*", "$1");
                    bytes = slide.replace("</p:sld>", timing.replace("SPID", id) + "</p:sld>").getBytes("UTF-8");
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        return deck;
    }

    /**
     * The main sequence steps back over timed effects (prevAc) as well as seeking forward (nextAc):
     * saved with Save as as .pptx, it keeps both.
     */
    @Test
    public void sequenceKeepsItsPreviousActionWhenSaved() throws Exception {
        PowerPointViewer viewer = PresentationTestSupport.open(deckWith(FADE_AND_MOVE.replace(
                "<p:seq concurrent=\"1\" nextAc=\"seek\">",
                "<p:seq concurrent=\"1\" prevAc=\"skipTimed\" nextAc=\"seek\">")));
        File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "saved.pptx"));
        PresentationTestSupport.close();
        ZipFile zip = new ZipFile(saved);
        String slide = new String(readAll(zip, "ppt/slides/slide1.xml"), "UTF-8");
        zip.close();
        String seq = slide.replaceFirst("(?s).*?(<p:seq [^>]*>).*", "$1");
        assertTrue("the sequence seeks forward: " + seq, seq.contains("nextAc=\"seek\""));
        assertTrue("the sequence skips timed effects backwards: " + seq, seq.contains("prevAc=\"skipTimed\""));
    }

    /**
     * A title that moves from one point to another (animMotion's from and to, no pathEditMode):
     * saved with Save as as .pptx, the move is written with both points as from and to, in the
     * format's whole numbers, and the saved file opens again.
     */
    @Test
    public void pointToPointMotionSavedAsPptx() throws Exception {
        PowerPointViewer viewer = PresentationTestSupport.open(deckWith(FADE_AND_MOVE.replaceFirst(
                "(?s)<p:animEffect.*</p:anim>", "<p:animMotion origin=\"layout\"><p:cBhvr><p:cTn id=\"6\" dur=\"2000\""
                + " fill=\"hold\"/><p:tgtEl><p:spTgt spid=\"SPID\"/></p:tgtEl></p:cBhvr><p:from x=\"0\" y=\"0\"/>"
                + "<p:to x=\"25000\" y=\"0\"/></p:animMotion>")));
        File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "saved.pptx"));
        PresentationTestSupport.close();
        ZipFile zip = new ZipFile(saved);
        String slide = new String(readAll(zip, "ppt/slides/slide1.xml"), "UTF-8");
        zip.close();
        String motion = slide.replaceFirst("(?s).*(<p:animMotion.*</p:animMotion>).*", "$1");
        assertTrue(slide, motion.startsWith("<p:animMotion"));
        assertTrue(motion, motion.contains("<p:from x=") && motion.contains("<p:to x=") && !motion.contains("<p:by"));
        assertTrue(motion, motion.contains("<p:from x=\"0\" y=\"0\"/><p:to x=\"25000\" y=\"0\"/>"));
        File copy = new File(tmp.getRoot(), "copy.pptx");
        java.nio.file.Files.copy(saved.toPath(), copy.toPath());
        PresentationTestSupport.open(copy);
        PresentationTestSupport.close();
    }

    /**
     * A title that flies in along x (calcmode lin, key frames, no from value): saved with Save as
     * as .pptx, the effect keeps its calcmode and key frames and gains no from value.
     */
    @Test
    public void linearEffectWithoutStartValueSavedAsPptx() throws Exception {
        PowerPointViewer viewer = PresentationTestSupport.open(deckWith(FADE_AND_MOVE.replace(
                "<p:anim valueType=\"num\">", "<p:anim calcmode=\"lin\" valueType=\"num\">")));
        File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "saved.pptx"));
        PresentationTestSupport.close();
        ZipFile zip = new ZipFile(saved);
        String slide = new String(readAll(zip, "ppt/slides/slide1.xml"), "UTF-8");
        zip.close();
        String anim = slide.replaceFirst("(?s).*(<p:anim [^>]*>).*", "$1");
        assertTrue(slide, anim.contains("calcmode=\"lin\"") && !anim.contains("from=") && !anim.contains("by="));
        assertTrue(slide, slide.contains("<p:fltVal val=\"0.250\"/>") && slide.contains("<p:fltVal val=\"0.750\"/>"));
    }

    /**
     * A title that moves by an offset and one that moves from a value (anim by, anim from): saved
     * with Save as as .ppt and opened again, each keeps its by (the first value) or from value.
     */
    @Test
    public void effectByAndFromValuesKeptThroughPpt() throws Exception {
        String move = "<p:anim valueType=\"num\"><p:cBhvr><p:cTn id=\"IDN\" dur=\"500\" fill=\"hold\"/><p:tgtEl>"
                + "<p:spTgt spid=\"SPID\"/></p:tgtEl><p:attrNameLst><p:attrName>ppt_x</p:attrName></p:attrNameLst></p:cBhvr>"
                + "</p:anim>";
        PowerPointViewer viewer = PresentationTestSupport.open(deckWith(FADE_AND_MOVE.replaceFirst(
                "(?s)<p:animEffect.*</p:anim>", java.util.regex.Matcher.quoteReplacement(
                move.replace("IDN", "6").replace("<p:anim ", "<p:anim by=\"0.25\" ")
                + move.replace("IDN", "7").replace("<p:anim ", "<p:anim from=\"0.75\" ")))));
        File ppt = PresentationTestSupport.saveAs(viewer, 1, new File(tmp.getRoot(), "saved.ppt"));
        PresentationTestSupport.close();
        File copy = new File(tmp.getRoot(), "copy.ppt");
        java.nio.file.Files.copy(ppt.toPath(), copy.toPath());
        viewer = PresentationTestSupport.open(copy);
        java.util.List<org.apache.poi.hslf.record.TimeAnimateBehaviorContainer> moves = new java.util.ArrayList<>();
        java.util.List<cy> nodes = new java.util.ArrayList<>();
        nodes.add(((bt) viewer._slideShow.SF()[0].aJZ()).aNz());
        for (int i = 0; i < nodes.size(); i++) {
            nodes.addAll(nodes.get(i).aPt());
            if (nodes.get(i).aPu() instanceof org.apache.poi.hslf.record.TimeAnimateBehaviorContainer) {
                moves.add((org.apache.poi.hslf.record.TimeAnimateBehaviorContainer) nodes.get(i).aPu());
            }
        }
        PresentationTestSupport.close();
        assertEquals(2, moves.size());
        // the first move goes by 0.25 from where the title is; the second starts from 0.75
        assertEquals("0.25", moves.get(0).getCalcModeValue().getValue());
        assertNull(moves.get(0).getFromValue());
        assertEquals("0.75", moves.get(1).getFromValue().getValue());
        assertNull(moves.get(1).getCalcModeValue());
    }

    /**
     * A title whose colour changes from blue to red and one whose colour turns by an hsl offset
     * (animClr from and to, animClr by): saved with Save as as .pptx, each keeps its by, from and to.
     */
    @Test
    public void colourEffectSavedAsPptx() throws Exception {
        String colour = "<p:animClr clrSpc=\"SPACE\"><p:cBhvr><p:cTn id=\"IDN\" dur=\"500\" fill=\"hold\"/><p:tgtEl>"
                + "<p:spTgt spid=\"SPID\"/></p:tgtEl><p:attrNameLst><p:attrName>fillcolor</p:attrName></p:attrNameLst>"
                + "</p:cBhvr>VALUES</p:animClr>";
        PowerPointViewer viewer = PresentationTestSupport.open(deckWith(FADE_AND_MOVE.replaceFirst(
                "(?s)<p:animEffect.*</p:anim>", java.util.regex.Matcher.quoteReplacement(
                colour.replace("IDN", "6").replace("SPACE", "rgb").replace("VALUES",
                        "<p:from><a:srgbClr val=\"0000FF\"/></p:from><p:to><a:srgbClr val=\"FF0000\"/></p:to>")
                + colour.replace("IDN", "7").replace("SPACE", "hsl").replace("VALUES",
                        "<p:by><p:hsl h=\"0\" s=\"0\" l=\"20000\"/></p:by>")))));
        File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "saved.pptx"));
        PresentationTestSupport.close();
        ZipFile zip = new ZipFile(saved);
        String slide = new String(readAll(zip, "ppt/slides/slide1.xml"), "UTF-8");
        zip.close();
        assertTrue(slide, slide.contains("<p:from><a:srgbClr val=\"0000FF\"/></p:from><p:to><a:srgbClr val=\"FF0000\"/></p:to>"));
        assertTrue(slide, slide.contains("<p:by><p:hsl h=\"0\" l=\"20000\" s=\"0\"/></p:by>"));
    }

    private static byte[] readAll(ZipFile zip, String part) throws Exception {
        java.io.InputStream in = zip.getInputStream(zip.getEntry(part));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

package com.fenlerel.office.powerpoint;

import static com.fenlerel.office.powerpoint.PresentationTestSupport.idle;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.makePresentation;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.open;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.showSlide;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.fenlerel.office.AppResources;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * P4: a .pptx whose first slide's title has the entrance effect Appear on a click, as a
 * presentation program writes it (the main sequence's click effect that sets the title visible,
 * and the title in the build list): in the slide show started with the slides' timed effects on,
 * the title is hidden until a tap on the slide, which shows it and stays on the slide; the next
 * slide button then goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowTimingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeViewer() throws Exception {
        PresentationTestSupport.close();
    }

    private static final String APPEAR_ON_CLICK = "<p:timing><p:tnLst><p:par><p:cTn id=\"1\" dur=\"indefinite\""
            + " restart=\"never\" nodeType=\"tmRoot\"><p:childTnLst><p:seq concurrent=\"1\" nextAc=\"seek\">"
            + "<p:cTn id=\"2\" dur=\"indefinite\" nodeType=\"mainSeq\"><p:childTnLst><p:par><p:cTn id=\"3\" fill=\"hold\">"
            + "<p:stCondLst><p:cond delay=\"indefinite\"/></p:stCondLst><p:childTnLst><p:par><p:cTn id=\"4\" fill=\"hold\">"
            + "<p:stCondLst><p:cond delay=\"0\"/></p:stCondLst><p:childTnLst><p:par><p:cTn id=\"5\" presetID=\"1\""
            + " presetClass=\"entr\" presetSubtype=\"0\" fill=\"hold\" grpId=\"0\" nodeType=\"clickEffect\"><p:stCondLst>"
            + "<p:cond delay=\"0\"/></p:stCondLst><p:childTnLst><p:set><p:cBhvr><p:cTn id=\"6\" dur=\"1\" fill=\"hold\">"
            + "<p:stCondLst><p:cond delay=\"0\"/></p:stCondLst></p:cTn><p:tgtEl><p:spTgt spid=\"SPID\"/></p:tgtEl>"
            + "<p:attrNameLst><p:attrName>style.visibility</p:attrName></p:attrNameLst></p:cBhvr><p:to>"
            + "<p:strVal val=\"visible\"/></p:to></p:set></p:childTnLst></p:cTn></p:par></p:childTnLst></p:cTn></p:par>"
            + "</p:childTnLst></p:cTn></p:par></p:childTnLst></p:cTn><p:prevCondLst><p:cond evt=\"onPrev\" delay=\"0\">"
            + "<p:tgtEl><p:sldTgt/></p:tgtEl></p:cond></p:prevCondLst><p:nextCondLst><p:cond evt=\"onNext\" delay=\"0\">"
            + "<p:tgtEl><p:sldTgt/></p:tgtEl></p:cond></p:nextCondLst></p:seq></p:childTnLst></p:cTn></p:par></p:tnLst>"
            + "<p:bldLst><p:bldP spid=\"SPID\" grpId=\"0\"/></p:bldLst></p:timing>";

    /**
     * A click effect that moves the title right by a fifth of the slide in the first half second
     * and back in the second: three keyframes of its x.
     */
    private static final String THERE_AND_BACK = APPEAR_ON_CLICK
            .replaceFirst("<p:set>.*</p:set>", "<p:anim calcmode=\"lin\" valueType=\"num\"><p:cBhvr additive=\"base\">"
                    + "<p:cTn id=\"6\" dur=\"1000\" fill=\"hold\"/><p:tgtEl><p:spTgt spid=\"SPID\"/></p:tgtEl>"
                    + "<p:attrNameLst><p:attrName>ppt_x</p:attrName></p:attrNameLst></p:cBhvr><p:tavLst>"
                    + "<p:tav tm=\"0\"><p:val><p:strVal val=\"#ppt_x\"/></p:val></p:tav>"
                    + "<p:tav tm=\"50000\"><p:val><p:strVal val=\"#ppt_x+0.2\"/></p:val></p:tav>"
                    + "<p:tav tm=\"100000\"><p:val><p:strVal val=\"#ppt_x\"/></p:val></p:tav></p:tavLst></p:anim>")
            .replace("presetClass=\"entr\"", "presetClass=\"path\"").replaceFirst("<p:bldLst>.*</p:bldLst>", "");

    /**
     * A click effect that stretches the title to twice its width for a second and, a moment after
     * it starts, animates its height scale from and to the height scale it has: the title keeps its
     * height.
     */
    private static final String WIDER_SAME_HEIGHT = APPEAR_ON_CLICK
            .replaceFirst("<p:set>.*</p:set>", "<p:anim calcmode=\"lin\" valueType=\"num\"><p:cBhvr>"
                    + "<p:cTn id=\"6\" dur=\"1000\" fill=\"hold\"/><p:tgtEl><p:spTgt spid=\"SPID\"/></p:tgtEl>"
                    + "<p:attrNameLst><p:attrName>ScaleX</p:attrName></p:attrNameLst></p:cBhvr><p:tavLst><p:tav tm=\"0\"><p:val><p:strVal val=\"2\"/></p:val></p:tav>"
                    + "<p:tav tm=\"100000\"><p:val><p:strVal val=\"2\"/></p:val></p:tav></p:tavLst></p:anim>"
                    + "<p:anim calcmode=\"lin\" valueType=\"num\"><p:cBhvr><p:cTn id=\"7\" dur=\"200\" fill=\"hold\">"
                    + "<p:stCondLst><p:cond delay=\"200\"/></p:stCondLst></p:cTn><p:tgtEl><p:spTgt spid=\"SPID\"/>"
                    + "</p:tgtEl><p:attrNameLst><p:attrName>ScaleY</p:attrName></p:attrNameLst></p:cBhvr><p:tavLst>"
                    + "<p:tav tm=\"0\"><p:val><p:strVal val=\"#ScaleY\"/></p:val></p:tav>"
                    + "<p:tav tm=\"100000\"><p:val><p:strVal val=\"#ScaleY\"/></p:val></p:tav></p:tavLst></p:anim>")
            .replace("presetClass=\"entr\"", "presetClass=\"path\"").replaceFirst("<p:bldLst>.*</p:bldLst>", "");

    /** A title slide, then the template's blank slide, with Appear on a click for the title. */
    private File makeDeck() throws Exception {
        return makeDeck(APPEAR_ON_CLICK);
    }

    /** A title slide, then the template's blank slide, with the timing given for the title. */
    private File makeDeck(String timing) throws Exception {
        return makeDeck(timing, "<a:noFill/>");
    }

    /** The same, the title's box filled as given. */
    private File makeDeck(String timing, String fill) throws Exception {
        File saved = makePresentation(new File(tmp.getRoot(), "plain.pptx"),
                new String[] {"A TITLE THAT APPEARS ON THE CLICK"}, null);
        File file = new File(tmp.getRoot(), "click.pptx");
        try (ZipFile in = new ZipFile(saved); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("ppt/slides/slide1.xml")) {
                    String slide = new String(bytes, "UTF-8");
                    // the title: the first shape after the tree's own group
                    String id = slide.replaceFirst("(?s).*?<p:sp>.*?<p:cNvPr id=\"(\\d+)\".*", "$1");
                    bytes = slide.replace("</p:sld>", timing.replace("SPID", id) + "</p:sld>")
                            .replace("<a:noFill/><a:ln>", fill + "<a:ln>").getBytes("UTF-8");
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        return file;
    }

    /** The dark pixels of the show as drawn: the title's letters on the white slide. */
    private static int dark(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 80 && Color.alpha(bitmap.getPixel(x, y)) > 200)
                    dark++;
        return dark;
    }

    @Test
    public void titleAppearsOnTheTapThenTheNextSlide() throws Exception {
        PowerPointViewer viewer = open(makeDeck());
        // the show's options: the last check box turns on the slides' timed effects
        tap(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(AppResources.AppViewIds.slideshow_laser_pointer)).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        assertTrue("the show runs", viewer.slideShowRunning);
        View show = viewer.getSlideAnimator();
        assertEquals(0, showSlide(viewer));
        int hidden = dark(show);
        // a tap on the slide
        long time = SystemClock.uptimeMillis();
        float x = show.getWidth() / 2f, y = show.getHeight() / 2f;
        show.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 5; i++)
            idle();
        assertEquals("the tap runs the effect on the slide", 0, showSlide(viewer));
        int shown = dark(show);
        assertTrue("the title shows: " + hidden + " dark pixels before, " + shown + " after", shown > hidden + 100);

        viewer.findViewById(AppResources.id.next_slide).performClick();
        for (int i = 0; i < 5; i++)
            idle();
        assertEquals(1, showSlide(viewer));
    }

    /** The effect iterated over the title as one element (iterate type el): the tap shows the title. */
    @Test
    public void effectIteratedAsOneElementShowsTheTitleOnTheTap() throws Exception {
        PowerPointViewer viewer = open(makeDeck(APPEAR_ON_CLICK.replace("</p:stCondLst><p:childTnLst><p:set>",
                "</p:stCondLst><p:iterate type=\"el\"/><p:childTnLst><p:set>")));
        tap(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(AppResources.AppViewIds.slideshow_laser_pointer)).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        View show = viewer.getSlideAnimator();
        int hidden = dark(show);
        long time = SystemClock.uptimeMillis();
        show.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, show.getWidth() / 2f, show.getHeight() / 2f, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, show.getWidth() / 2f, show.getHeight() / 2f, 0));
        for (int i = 0; i < 5; i++)
            idle();
        int shown = dark(show);
        assertTrue("the title shows: " + hidden + " dark pixels before, " + shown + " after", shown > hidden + 100);
    }

    /**
     * The main sequence's concurrent flag written as the schema's word, as other programs write
     * it: the presentation opens with its slides.
     */
    @Test
    public void concurrentWrittenAsAWordOpens() throws Exception {
        PowerPointViewer viewer = open(makeDeck(APPEAR_ON_CLICK.replace("concurrent=\"1\"", "concurrent=\"true\"")));
        assertEquals(2, viewer._slideShow.SF().length);
    }

    /** The left edge of the title's letters as the show draws them. */
    private static int left(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.red(bitmap.getPixel(x, y)) < 80 && Color.alpha(bitmap.getPixel(x, y)) > 200)
                    return x;
        return -1;
    }

    /**
     * A title moved by an effect of three keyframes, right to the middle one and back to the last,
     * goes the whole way to the middle one: a fifth of the slide.
     */
    @Test
    public void titleMovedThereAndBackReachesTheMiddleKeyframe() throws Exception {
        PowerPointViewer viewer = open(makeDeck(THERE_AND_BACK));
        tap(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(AppResources.AppViewIds.slideshow_laser_pointer)).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        assertTrue("the show runs", viewer.slideShowRunning);
        View show = viewer.getSlideAnimator();
        int start = left(show), now = start, far = start;
        long time = SystemClock.uptimeMillis();
        float x = show.getWidth() / 2f, y = show.getHeight() / 2f;
        show.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // frames until the title is back where it started
        StringBuilder lefts = new StringBuilder().append(start);
        for (int i = 0; i < 300 && (far == start || now != start); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            now = left(show);
            far = Math.max(far, now);
            lefts.append(' ').append(now);
        }
        assertEquals("the title comes back: " + lefts, start, now);
        assertTrue("the title goes a fifth of the slide to the right: " + lefts, far - start > show.getWidth() / 8);
    }

    /** The rows that the title's filled box takes up in the show as drawn. */
    private static int height(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int top = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 80 && Color.alpha(bitmap.getPixel(x, y)) > 200) {
                    if (top < 0)
                        top = y;
                    bottom = y;
                    break;
                }
        return bottom - top;
    }

    /**
     * A filled title stretched to twice its width, its height scale animated from and to the one
     * it has, keeps its height: the height scale is read, not the width scale.
     */
    @Test
    public void titleStretchedWiderKeepsItsHeight() throws Exception {
        PowerPointViewer viewer = open(makeDeck(WIDER_SAME_HEIGHT,
                "<a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill>"));
        tap(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(AppResources.AppViewIds.slideshow_laser_pointer)).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        assertTrue("the show runs", viewer.slideShowRunning);
        View show = viewer.getSlideAnimator();
        int before = height(show);
        long time = SystemClock.uptimeMillis();
        float x = show.getWidth() / 2f, y = show.getHeight() / 2f;
        show.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        int after = height(show);
        assertTrue("the title keeps its height: " + before + " rows before, " + after + " after",
                before > 0 && Math.abs(after - before) < before / 4);
    }
}

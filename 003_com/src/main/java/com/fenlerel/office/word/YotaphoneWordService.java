/*
 * Runs a BSActivity service whose behavior lives in an implementation class loaded from module
 * class loader 0 when the service is constructed. Each lifecycle, touch and intent callback goes
 * to that handler when it loaded. If loading failed, a static flag makes every resume draw a
 * cached instructions screen through the BSDrawer instead. The drawer and bitmap are static: the
 * drawer is taken on resume, and both are released on pause, stop and destroy.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.ClassLoaderUtils;
import com.welrevo.sdk.BSActivity;
import com.welrevo.sdk.BSDrawer;
import com.welrevo.sdk.BSMotionEvent;

public class YotaphoneWordService extends BSActivity {

    YotaphoneEventHandler eventHandler;

    /**
     * Callbacks the loaded implementation receives; that class must also have a constructor taking
     * this service.
     */
    public interface YotaphoneEventHandler {
        void onBSResume();

        void onBSPause();

        void onBSStop();

        void onBSDestroy();

        void onBSTouchEvent(BSMotionEvent bsMotionEvent);

        void onHandleIntent(Intent intent);
    }

    public YotaphoneWordService() {
        loadImpl();
    }

    private void loadImpl() {
        ClassLoader loader = ClassLoaderUtils.getModuleClassLoader(YotaphoneWordService.this, 0);
        try {
            eventHandler = (YotaphoneEventHandler) loader
                    .loadClass("com.fenlerel.office.word.YotaphoneWordServiceImpl")
                    .getDeclaredConstructor(YotaphoneWordService.class).newInstance(YotaphoneWordService.this);
            // The flag is static, so the last constructed instance decides it for all of them.
            _drawInstructionsOnResume = false;
        } catch (Throwable t) {
            t.printStackTrace();
            _drawInstructionsOnResume = true;
        }
    }

    @Override
    protected void onBSResume() {
        // The drawer is taken before the handler runs, so drawInstructions called during or after
        // resume has a drawer to use.
        init();

        if (eventHandler != null)
            eventHandler.onBSResume();

        super.onBSResume();
    }

    private void init() {
        _drawer = getBSDrawer();
        if (_drawInstructionsOnResume) {
            drawInstructions(this);
        }
    }


    /**
     * Recycles the shared bitmap and drops the drawer, so drawInstructions does nothing until the
     * next resume.
     */
    private void releaseResources() {
        if (_instructionsBitmap != null) {
            _instructionsBitmap.recycle();
            _instructionsBitmap = null;
        }
        _drawer = null;
    }

    @Override
    public void onBSPause() {
        super.onBSPause();

        if (eventHandler != null)
            eventHandler.onBSPause();

        releaseResources();
    }

    @Override
    public void onBSStop() {
        super.onBSStop();

        if (eventHandler != null)
            eventHandler.onBSStop();

        releaseResources();
    }

    @Override
    public void onBSDestroy() {
        super.onBSDestroy();

        if (eventHandler != null)
            eventHandler.onBSDestroy();

        releaseResources();
    }

    @Override
    public void onBSTouchEvent(BSMotionEvent bsMotionEvent) {

        if (eventHandler != null)
            eventHandler.onBSTouchEvent(bsMotionEvent);

        super.onBSTouchEvent(bsMotionEvent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents go only to the handler, so nothing happens if it failed to load.
        if (eventHandler != null)
            eventHandler.onHandleIntent(intent);
    }

    @Override
    public void onBSTouchEnadle() {
        super.onBSTouchEnadle();
    }

    @Override
    public void onBSTouchDisable() {
        super.onBSTouchDisable();
    }

    private static boolean _drawInstructionsOnResume = false;

    private static Bitmap _instructionsBitmap;
    private static BSDrawer _drawer;

    public static void drawInstructions(final Context context) {
        // Without a drawer, that is before a resume or after a pause, stop or destroy, nothing is
        // drawn.
        if (_drawer == null)
            return;

        // The instructions view is rendered once, measured and laid out at exactly eOC by eOD, and
        // the bitmap is reused until releaseResources recycles it.
        if (_instructionsBitmap == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(
                    AppResources.LayoutIds.yotaphone_info_screen,
                    null);

            v.measure(View.MeasureSpec.makeMeasureSpec(BSDrawer.eOC, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(BSDrawer.eOD, View.MeasureSpec.EXACTLY));

            v.layout(0, 0, BSDrawer.eOC, BSDrawer.eOD);
            v.requestLayout();

            _instructionsBitmap = BSDrawer.E(v);
        }
        _drawer.a(0, 0, _instructionsBitmap, BSDrawer.Waveform.WAVEFORM_GC_FULL);
    }
}

/*
 * Renders a preview of a WebLayoutView into a bitmap and sends it to the drawer from getBSDrawer,
 * and turns two gestures from that surface into scroll calls. Almost all state is static: the
 * lifecycle callbacks of an instance run init on resume and destroy on pause, stop or destroy,
 * creating and tearing down the drawer, bitmap and handler thread that the static
 * drawWebLayoutView and RedrawScheduler use. drawWebLayoutView keeps the newest rendering job in
 * _documentDrawer and posts it at once when the handler exists; otherwise it starts the service,
 * and init posts the stored job. RedrawScheduler repeats the drawing half a second after a change
 * inside the visible text range, and touch forwarding is switched through an intent extra that
 * onHandleIntent applies.
 */
package com.fenlerel.office.word;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.view.WebLayoutView;
import com.welrevo.sdk.BSDrawer;
import com.welrevo.sdk.BSMotionEvent;
import com.welrevo.sdk.Constants;
import com.welrevo.sdk.utils.BitmapUtils;
import com.welrevo.sdk.utils.EinkUtils;

public class YotaphoneWordServiceImpl implements YotaphoneWordService.YotaphoneEventHandler
{
    /**
     * Extra key used both to send the touch flag in setBSTouchEnabled and to read it in
     * onHandleIntent.
     */
    private static final String SET_BS_TOUCH_ENABLED = "SET_BS_TOUCH_ENABLED";

    /**
     * Written only by onHandleIntent; setBSTouchEnabled compares against it to skip an intent when
     * the state would not change.
     */
    private static boolean _bs_touch_enabled = false;

    /**
     * Static, so every instance and the static drawing helpers share one drawer, bitmap, handler
     * and pending job.
     */
    private static BSDrawer _drawer;
    private static Bitmap _bitmap;
    private static Handler _handler;
    private static Runnable _documentDrawer;
    private static ScrollListener _listener;
    private static RedrawScheduler _imageLoaderListener;
    private YotaphoneWordService _bsActivity;

    /**
     * isSupported computes this once and caches it for the life of the process.
     */
    private static boolean _supported = false;
	private static boolean _supportedRun = false;

    public YotaphoneWordServiceImpl(YotaphoneWordService bsActivity)
    {
    	_bsActivity = bsActivity;
        // Each new instance replaces the shared scheduler that drawing jobs use.
        _imageLoaderListener = new RedrawScheduler();
    }

    public void onBSResume()
    {
        init();
    }

    public void onBSPause()
    {
        destroy();
    }

    public void onBSStop()
    {
        destroy();
    }

    public void onBSDestroy()
    {
        destroy();
    }

    /**
     * Builds a fresh bitmap of BSDrawer.eOC by BSDrawer.eOD and a new handler thread, then draws
     * the stored job if one is waiting, or the instructions if not.
     */
    public void init()
    {
        _drawer = _bsActivity.getBSDrawer();
        _bitmap = Bitmap.createBitmap(BSDrawer.eOC, BSDrawer.eOD, Bitmap.Config.ARGB_8888);

        // Density 0 leaves the bitmap without a density, so it is not scaled when drawn.
        _bitmap.setDensity(0);

        HandlerThread handlerThread = new HandlerThread("Eink drawer");
        handlerThread.start();
        _handler = new Handler(handlerThread.getLooper());

        if (_documentDrawer != null)
        {
            _handler.post(_documentDrawer);
        }
        else
        {
            YotaphoneWordService.drawInstructions(_bsActivity.getApplicationContext());
        }
    }
    
    /**
     * Clears _drawer first so jobs that start later return early. Recycling and quitting the
     * looper are posted onto the handler thread itself, so they run only after a job that is
     * already running has finished with the bitmap.
     */
    public void destroy()
    {
        _drawer = null;
        if (_handler != null)
        {
            final Handler handler = _handler;
            final Bitmap bitmap = _bitmap;
            if (_documentDrawer != null)
            {
                handler.removeCallbacks(_documentDrawer);
            }
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                    handler.getLooper().quit();
                }
            });
        }
        else if (_bitmap != null)
        {
            _bitmap.recycle();
        }
        // The fields are cleared at once; the posted teardown works on its own local copies.
        _bitmap = null;
        _handler = null;
    }

    /**
     * Only eOZ and ePa are forwarded, as deltas -1 and 1 with eOC and eOD as width and height;
     * other gestures, or no listener, or touch disabled, are ignored.
     */
    public void onBSTouchEvent(BSMotionEvent event)
    {
        if (_listener != null && _bs_touch_enabled)
        {
            Constants.Gestures gestures = event.getGesture();
            if (gestures.equals(Constants.Gestures.eOZ))
            {
                _listener.onScroll(BSDrawer.eOC, BSDrawer.eOD, -1);
            }
            else if (gestures.equals(Constants.Gestures.ePa))
            {
                _listener.onScroll(BSDrawer.eOC, BSDrawer.eOD, 1);
            }
        }
    }

    public interface ScrollListener
    {
        void onScroll(int width, int height, float deltay);
    }

    public static void setListener(ScrollListener listener)
    {
        _listener = listener;
    }

    /**
     * True only for ROTATION_0; an upside-down rotation counts as not portrait.
     */
    public static boolean isOrientationPortrait(Context context)
    {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

		int orientation = display.getRotation();
		
		return orientation == Surface.ROTATION_0;
    }

    /**
     * Returns false without drawing when the service package is absent, otherwise true. Any
     * previously queued job is removed so only the newest document is drawn.
     */
    public static boolean drawWebLayoutView(final Context context, final WebLayoutView webLayoutView)
    {
        final boolean ret = isSupported(context);
        if (!ret)
        {
            return false;
        }

        if (_documentDrawer != null && _handler != null) {
            _handler.removeCallbacks(_documentDrawer);
        }
        _documentDrawer = new Runnable()
        {
            public void run()
            {
                try
                {
                    // Drawer and bitmap are read when the job runs, so it uses whatever the latest
                    // init created and does nothing after destroy.
                    final BSDrawer drawer = _drawer;
                    final Bitmap bitmap = _bitmap;
                    if (drawer == null || bitmap == null)
                    {
                        return;
                    }

                    // Binds the scheduler to this document so a redraw it schedules redraws the
                    // same view.
                    _imageLoaderListener.setContextAndDocument(context, webLayoutView);

                    webLayoutView.renderPreview(bitmap, BSDrawer.eOC, BSDrawer.eOD,
                            _imageLoaderListener);

                    Bitmap bitmapDithered32 = BitmapUtils.b(context, bitmap);
                    Bitmap bitmap16 = EinkUtils.b(bitmapDithered32, 1);

                    drawer.a(0, 0, bitmap16, BSDrawer.Waveform.eOH);
                    // The two intermediate bitmaps are freed after drawing; _bitmap itself is
                    // reused until destroy.
                    bitmapDithered32.recycle();
                    bitmap16.recycle();
                }
                catch (Exception ex)
                {
                    // Failures are swallowed; the trace is printed only with DebugFlags.DEBUG.
                    if (DebugFlags.DEBUG)
                    {
                        ex.printStackTrace();
                    }
                }
                finally
                {
                    // mark as cancelled right away to avoid redraw if already scheduled
                    if (_documentDrawer == this)
                    {
                        // Clears the field only if it still points at this job, so a newer job set
                        // by drawWebLayoutView during rendering stays pending.
                        _documentDrawer = null;
                    }
                }
            }
        };
        
        if (_drawer != null && _handler != null)
        {
            _handler.post(_documentDrawer);
        }
        else
        {
            startService(context);
        }
        // Turns touch forwarding on after every draw request; setBSTouchEnabled sends nothing if
        // it is already on.
        setBSTouchEnabled(context, true);
        return ret;
    }

	/**
	 * Checks for the package on the first call only and returns the cached result afterwards.
	 */
	public static boolean isSupported(Context ctx)
	{
		if (_supportedRun)
			return _supported;

		_supported = isServiceInstalled(ctx, "com.welrevo.framework");
		_supportedRun = true;
		
		return _supported;
    }
    
    /**
     * Debounces redraws of the current document through the shared static handler, and does
     * nothing while no handler exists.
     */
    public static class RedrawScheduler
    {
        private final int delayMs = 500;

        private int _startOffset = 0;
        private int endOffset = 0;

        private Context context = null;
        private WebLayoutView document = null;

        private Runnable redrawRunnable = new Runnable()
        {
            public void run()
            {
                YotaphoneWordServiceImpl.drawWebLayoutView(context, document);
            }
        };

        public RedrawScheduler()
        {
        }

        public synchronized void setContextAndDocument(Context context, WebLayoutView webLayoutView)
        {
            this.context = context;
            this.document = webLayoutView;
        }

        /**
         * Inclusive bounds; with a range of 100 to 250, offset 250 schedules a redraw and 251 does
         * not.
         */
        public synchronized void setRange(int startOffset, int endOffset)
        {
            this._startOffset = startOffset;
            this.endOffset = endOffset;
        }

        public synchronized void cancelRedraw() {
            if (_handler != null)
            {
                _handler.removeCallbacks(redrawRunnable);
            }
        }

        public synchronized void scheduleRedrawIfInRange(int offset)
        {
            // schedule new redraw only if content on the current page has changed so that
            // we'd skip redraw events for text above/below the current view
            if (this._startOffset <= offset && offset <= this.endOffset && _handler != null)
            {
                // Removing before posting folds changes less than 500 ms apart into one redraw,
                // 500 ms after the last change.
                _handler.removeCallbacks(redrawRunnable);

                _handler.postDelayed(redrawRunnable, delayMs);
            }
        }
    }

    /**
     * Returns null when unsupported, otherwise what Context.startService returns.
     */
    public static ComponentName startService(Context ctx)
	{
		if (! isSupported(ctx))
			return null;
		else
			return ctx.startService(new Intent(ctx, YotaphoneWordService.class));
    }
    
    public static boolean stopService(Context ctx)
	{
		if (! isSupported(ctx))
			return false;
		else
			return ctx.stopService(new Intent(ctx, YotaphoneWordService.class));
    }

	/**
	 * The package lookup throws NameNotFoundException when it is not installed, which maps to
	 * false.
	 */
	private static boolean isServiceInstalled(Context ctx, final String name) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(name, PackageManager.GET_SERVICES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
    }

    /**
     * The flag is not changed here but only when onHandleIntent receives the intent, so calls made
     * before then each send another intent.
     */
    private static void setBSTouchEnabled(Context context, boolean isEnabled)
    {
        if (_bs_touch_enabled == isEnabled)
        {
            return;
        }

        Intent intent = new Intent(context, YotaphoneWordService.class);
        intent.putExtra(SET_BS_TOUCH_ENABLED, isEnabled);
        context.startService(intent);
    }

	/**
	 * A present extra sets the shared flag, defaulting to true, and tells the service whether
	 * touch was enabled or disabled; intents without the extra are ignored.
	 */
	public void onHandleIntent(Intent intent)
	{
		if (intent != null && intent.hasExtra(SET_BS_TOUCH_ENABLED))
        {
            YotaphoneWordServiceImpl._bs_touch_enabled = intent.getBooleanExtra(SET_BS_TOUCH_ENABLED, true);

            if (YotaphoneWordServiceImpl._bs_touch_enabled)
            {
            	_bsActivity.onBSTouchEnadle();
            }
            else
            {
            	_bsActivity.onBSTouchDisable();
            }
        }
	}
}

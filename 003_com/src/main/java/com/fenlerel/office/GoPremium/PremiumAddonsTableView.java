/*
 * Draws a tappable table of premium add-ons and reacts to taps by checking font purchases or
 * opening each add-on's link. init picks a four- or five-item list by distribution channel and
 * wraps it in an AddonTableModel, which does layout, hit testing and drawing. The view feeds the
 * model sizes from onMeasure and onSizeChanged and touch points from onTouchEvent.
 * refreshPurchases marks add-ons whose packages are installed. While the model animates, a Timer
 * fires every 60 ms and moves to the UI thread through the owner activity to redraw, so
 * setActivity must be called for those timed redraws to happen.
 */
package com.fenlerel.office.GoPremium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.AdSettings;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DownloadActivity;
import com.fenlerel.office.GoPremium.AddonTableModel.AddonItem;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.fonts.FontUtils;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.util.ConnectivityUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumAddonsTableView extends View
{
    /**
     * List for every channel except 3; its order fixes the indices used by handleItemClick and
     * refreshPurchases (0 fonts, 1 dictionary, 2 quick-write, 3 quick-spell, 4 PDF scanner).
     */
    private AddonItem[] allAddons = new AddonItem[] {
            new AddonItem(AppResources.StringIds.ft_premium_font),
            new AddonItem(AppResources.StringIds.oxford_dict),
            new AddonItem(AppResources.StringIds.quickwrite_feature),
            new AddonItem(AppResources.StringIds.quickspell_feature),
            new AddonItem(AppResources.StringIds.quickpdf_scanner)
    };

    /**
     * List for channel 3, with no quick-write entry, so every later item moves down one index:
     * spell is 2 and scanner is 3 here.
     */
    private AddonItem[] samsungAddons = new AddonItem[] {
            new AddonItem(AppResources.StringIds.ft_premium_font),
            new AddonItem(AppResources.StringIds.oxford_dict),
            new AddonItem(AppResources.StringIds.quickspell_feature),
            new AddonItem(AppResources.StringIds.quickpdf_scanner)
    };
    
    private AddonTableModel tableModel = null;
    /**
     * The array chosen by init; refreshPurchases and resetPurchases write item states through it.
     */
    private AddonItem[] addons = null;
    
    /**
     * Inset in pixels on each side; the model's layout width is the view width minus twice this.
     */
    private int paddingX = 2;
    private int paddingY = 2;
    private Rect bounds = new Rect();
    
    public PremiumAddonsTableView(Context ctx, int sample)
    {
        super(ctx);
        init(ctx);
    }
    
    public PremiumAddonsTableView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }
    
    private void init(Context c)
    {
        // Distribution channel 3 gets the shorter list; any other value gets all five add-ons.
        switch (AdSettings.getDistributionChannel())
        {
        case 3:
            addons = samsungAddons;
            break;
        default:
            addons = allAddons;
            break;
        }
        
        tableModel = new AddonTableModel(c, addons);
    }
    
    protected Timer refreshTimer = null;
    protected WeakReference<Activity> activityRef = null;
    
    /**
     * Null when setActivity was never called, was given null, or the activity has been collected.
     */
    private Activity getActivity()
    {
        return activityRef == null ? null : activityRef.get(); 
    }
    
    /**
     * Held weakly so the view does not keep the activity reachable; passing null clears the
     * reference.
     */
    public void setActivity(Activity ownerActivity)
    {
        activityRef = null;
        if (ownerActivity != null)
            activityRef = new WeakReference<Activity>(ownerActivity);
    }
    
    /**
     * Returns true once a launch path was taken, including the offline branch that only reports;
     * any throwable, such as no activity handling the intent, yields false.
     */
    private boolean openUrl(String url)
    {
        try {
            
            // Product-file links are downloaded inside the app as an APK; other links go to
            // whatever handles ACTION_VIEW.
            if (url.contains("getProductFile.php"))
            {
                if (ConnectivityUtils.isNetworkAvailable(getContext()))
                {
                    Context context = getContext();

                    Intent intent = new Intent(context, DownloadActivity.class);
                    intent.putExtra("expected_content_type", "APK");
                    // The request query is built from the link and the source tag
                    // premium_addons_table before it becomes the intent data.
                    Uri uri = Uri.parse(com.fenlerel.registration.RegistrationDialog.buildRequestQuery(getContext(), url, "premium_addons_table"));
                    intent.setData(uri);
                    context.startActivity(intent);
                }
                else
                {
                    // When offline, the problem is reported with a null throwable and the method
                    // still returns true.
                    ExceptionReporter.handleException(getContext(), null);
                }
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
            }
            
            return true;
        }
        catch (Throwable th) {
        }
        
        return false;
    }
    
    /**
     * Returns true in every case, so a fonts tap never causes the extra redraw in onTouchEvent;
     * the animation and timer start only when requestFonts returns true.
     */
    protected boolean checkFontsPurchased()
    {
        try {
            
            if (FontUtils.requestFonts(getContext()))
            {
                tableModel.items[0].startAnimation();
                
                startTimer();
                postInvalidate();
            }
        }
        catch (Throwable th) {
        }

        return true;
    }
    
    /**
     * True starts the first item's animation and the refresh timer; false sets the first item's
     * state to 0 and rechecks installed packages, which may set it back to 2.
     */
    public void updatePurchaseState(boolean purchased)
    {
        if (purchased)
        {
            try {
                
                tableModel.items[0].startAnimation();
                startTimer();
                postInvalidate();
            }
            catch (Throwable th) {
            }
            
            return;
        }
        
        tableModel.items[0].state = 0;
        refreshPurchases();
    }
    
    /**
     * Maps a row index to an action using the same per-channel order as the two arrays; an index
     * with no case, such as 4 on channel 3, leaves the result false.
     */
    private boolean handleItemClick(int i)
    {
        boolean result = false;
        
        switch(AdSettings.getDistributionChannel())
        {
        case 3:
            switch(i) {
            case 0:
                result = checkFontsPurchased();
                break;
            case 1:
                result = openUrl(AdSettings.getOxfordDictUrl());
                break;
            case 2:
                result = openUrl(AdSettings.getQuickSpellUrl());
                break;
            case 3:
                result = openUrl(AdSettings.getQuickPdfUrl());
                break;
                
            }
            break;
        default:
            switch(i) {
            case 0:
                result = checkFontsPurchased();
                break;
            case 1:
                result = openUrl(AdSettings.getOxfordDictUrl());
                break;
            case 2:
                result = openUrl(AdSettings.getQuickWriteUrl());
                break;
            case 3:
                result = openUrl(AdSettings.getQuickSpellUrl());
                break;
            case 4:
                result = openUrl(AdSettings.getQuickPdfUrl());
                break;
                
            }
            break;
        }
        
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) 
    {
        if (e == null)
            return false;
        
        try {
            int l = getLeft();
            int r = getRight();
            int t = getTop();
            int b = getBottom();
            
            int event = e.getActionMasked();
            
            // Offsets into parent coordinates so the bounds test can use getLeft to getBottom; for
            // example, left 10, right 310 and a local x of 305 gives 315, which is outside.
            float x = e.getX() + l;
            float y = e.getY() + t;
            
            if ((x < l) || (x > r) || (y < t) || (y > b))
            {
                // A finger lifted or cancelled outside the view still releases any press so the
                // row is not left highlighted; other outside events are declined by returning
                // false.
                if ((event == MotionEvent.ACTION_UP || event == MotionEvent.ACTION_CANCEL) && tableModel.releasePress())
                    postInvalidate();
                return false;
            }
            
            // translate x, y to local coordinates
            x = x - l;
            y = y - t;
            
            boolean invalidate = false;
            
            switch (event)
            {
            // Down falls through to move so the first touch also marks the row under it.
            case MotionEvent.ACTION_DOWN:
                // do not break to update presses also
            case MotionEvent.ACTION_MOVE:
                invalidate = tableModel.updatePress(x, y);
                if (invalidate)
                {
                    postInvalidate();
                }
                
                break;
            case MotionEvent.ACTION_UP:
                // The press is moved to the final point and its index read before releasePress;
                // the click runs only when releasePress returns true.
                tableModel.updatePress(x, y);
                
                int i = tableModel.pressedIndex;
                
                if (tableModel.releasePress())
                {
                    // Redraws only when the click action reports false.
                    if (!handleItemClick(i))
                        postInvalidate();
                }
                
                break;
            case MotionEvent.ACTION_CANCEL:
                
                if (tableModel.releasePress())
                {
                    postInvalidate();
                }
                
                break;
                
            }
            
        }
        catch (Throwable th) {
        }
        
        // Consumes every in-bounds event, even one whose handling threw, so the rest of the
        // gesture keeps arriving.
        return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
       
        try {
            
            int w = 0;
            int h = 0;
            
            int wmode = MeasureSpec.getMode(widthMeasureSpec);
            // Width is 200 when unconstrained and the given size otherwise; the height spec is
            // read but does not affect the result.
            if (wmode == MeasureSpec.UNSPECIFIED)
            {
                w = 200;
            }
            else if (wmode == MeasureSpec.AT_MOST)
            {
                int s = MeasureSpec.getSize(widthMeasureSpec);
                w = s;
            }
            else if (wmode == MeasureSpec.EXACTLY)
            {
                int s = MeasureSpec.getSize(widthMeasureSpec);
                w = s;
            }
            
            int hmode = MeasureSpec.getMode(heightMeasureSpec);
            if (hmode == MeasureSpec.UNSPECIFIED)
            {
            }
            else if (hmode == MeasureSpec.AT_MOST)
            {
                MeasureSpec.getSize(heightMeasureSpec);
            }
            else if (hmode == MeasureSpec.EXACTLY)
            {
                MeasureSpec.getSize(heightMeasureSpec);
            }
            
            // Height comes from laying out the model; for example, an exact width of 480 lays out
            // at (2, 2) with width 476, and the height of the model's bounds becomes the measured
            // height.
            tableModel.layout(paddingX, paddingY, w - 2*paddingX);
            tableModel.getBounds(bounds);
            
            h = bounds.height();
            
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            
        }
        catch (Throwable th) {

            // If layout throws, falls back to the default measurement of the specs as given.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        try {
            
            getDrawingRect(bounds);
            
            // Layout is redone for the final size, offset by the drawing rect so the current
            // scroll position is included.
            tableModel.layout(bounds.left + paddingX, bounds.top + paddingY, bounds.width() - 2*paddingX);
            invalidate();
        }
        catch (Throwable th) {
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        try {
            // Restarts timed redraws that onDetachedFromWindow stopped while an animation was
            // still running.
            if (tableModel.isAnimating())
                startTimer();
        }
        catch (Throwable th) {
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the Timer thread before detaching so no task keeps posting redraws.
        stopTimer();
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            
            super.onDraw(canvas);
            tableModel.draw(canvas);
        }
        catch (Throwable th) {
        }
    }
    
    public void resetPurchases()
    {
        try {
            
            // Every add-on goes back to state 0 before the recheck, so anything no longer
            // installed stays 0.
            for (AddonItem addon : addons)
            {
                addon.state = 0;
            }

            refreshPurchases();
        }
        catch (Throwable th) {
            
        }
    }
    
    public void refreshPurchases()
    {
        try {
            
            Context context = getContext();
            
            try
            {
                // Fonts count as bought when installed; a failure here is reported through the
                // owner activity if it is still alive, and the package checks below still run.
                if (FontManager.isInstalled(context))
                    addons[0].state = 2;
            }
            catch (Throwable th)
            {
                if (th != null && activityRef != null)
                {
                    Activity act = activityRef.get();
                    if (act != null)
                        ExceptionReporter.handleException(act, th);
                }
            }

            // Indices follow the channel's array: channel 3 has no quick-write check, so its spell
            // and scanner checks use 2 and 3.
            switch (AdSettings.getDistributionChannel())
            {
            case 3:
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem"))
                    addons[1].state = 2;
                
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.spellcheckerpremium"))
                    addons[2].state = 2;
                
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.mobiscanner"))
                    addons[3].state = 2;
                
                break;
            default:
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem"))
                    addons[1].state = 2;
                
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.inputmethod.latin"))
                    addons[2].state = 2;
                
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.spellcheckerpremium"))
                    addons[3].state = 2;
                
                if (ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.mobiscanner"))
                    addons[4].state = 2;
                
                break;
                
            }
            
            // The timer is dropped once no item animates; this method only ever sets state 2 and
            // never clears it.
            if (!tableModel.isAnimating())
                stopTimer();
            
            this.postInvalidate();
        }
        catch (Throwable th) {
            
        }
    }
    
    /**
     * Any running timer is cancelled first so at most one task runs; the first tick comes after 10
     * ms and then every 60 ms on the Timer's own thread.
     */
    protected void startTimer()
    {
        try {
            
            stopTimer();

            refreshTimer = new Timer();
            RefreshTask refreshTask = new RefreshTask();
            refreshTimer.schedule(refreshTask, 10, 60);
        }
        catch (Throwable th) {
            
            refreshTimer = null;
        }
    }
    
    /**
     * cancel stops future ticks; purge drops the cancelled task from the queue.
     */
    protected void stopTimer()
    {
        if (refreshTimer != null)
        {
            try {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
            catch (Throwable th) {
            }
        }
    }
    
    /**
     * Runs on the Timer thread, so the redraw and the animation check are moved to the UI thread;
     * with no owner activity, getActivity returns null and the tick does nothing.
     */
    protected void postRefresh()
    {
        try {
            
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    invalidate();
                    try {
                        if (!tableModel.isAnimating())
                            stopTimer();
                    }
                    catch (Throwable th) {
                    }
                }
            });
        }
        catch (Throwable th) {
        }
    }
    
    protected class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            postRefresh();
        }

    }

}

package com.fenlerel.adobepdfview;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.fenlerel.bitmap.BitmapBudget;
import com.fenlerel.bitmap.BitmapPoolManager;
import com.fenlerel.bitmap.BitmapSizer;
import com.fenlerel.msrmsdk.SdkSettings;

/**
 * One-time setup of the SDK and the bitmap pools for a display size.
 */
public class BitmapMemoryConfig
{
    /**
     * Guarded by the synchronized configure: the first call's sizes are used, and later calls do
     * nothing.
     */
    private static boolean initialized = false;
    
    /**
     * Configures the SDK and the bitmap pools once for the given display size.
     * 
     * @param context
     * @param displayWidth
     * @param displayHeight
     */
    public synchronized static void configure(Context context, int displayWidth, int displayHeight)
    {
        if(!initialized)
        {
            // log the memory available to the application
            Log.v("onCreate", "maxMemory:" + Long.toString(Runtime.getRuntime().maxMemory()));
            Log.v("onCreate", "NativeHeapSize " + Debug.getNativeHeapSize());
            
            SdkSettings.init(6);

            // the bitmap size is based on the smaller display dimension
            int smallerDimension = Math.min(displayWidth, displayHeight);
            BitmapSizer.setSize(smallerDimension, smallerDimension);

            BitmapPoolManager.getInstance().configure(3, displayWidth, displayHeight);

            // enough bitmaps to cover the display, plus two extra on each axis
            int slotCount3 = (int)Math.ceil(displayWidth / (double)smallerDimension) + 2;
            int slotCount2 = (int)Math.ceil(displayHeight / (double)smallerDimension) + 2;
            BitmapBudget.setLimit(slotCount3 * slotCount2);

            // Set last, so if any earlier step throws, the next call tries the whole setup again.
            initialized = true;
        }
    }    
}

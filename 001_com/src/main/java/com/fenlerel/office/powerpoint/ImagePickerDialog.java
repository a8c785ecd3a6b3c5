/*
 * Shows a dialog with a grid of images named by a string-array resource, each loaded from the
 * app's assets, and reports which one the user tapped. onCreate builds the grid and picks an
 * adapter by API level. A tap stores the position and dismisses the dialog. onStop then detaches
 * the adapter, calls the listener with the chosen index or with onNothingSelected, and frees the
 * cached bitmaps. The adapter decodes each asset lazily and keeps it in a per-position cache until
 * recycleBitmaps clears it.
 */
package com.fenlerel.office.powerpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;

import java.io.IOException;
import java.io.InputStream;

public class ImagePickerDialog extends AlertDialog implements AdapterView.OnItemClickListener
{
    /**
     * Grid adapter whose positions match the entries of the string array; each entry is an asset
     * path.
     */
    static class ImageAdapter extends BaseAdapter
    {
        Context context;
        String[] itemNames;
        Bitmap[] bitmaps;
        AssetManager assets;
        DisplayMetrics metrics;
        /**
         * Decode options shared by every load; subclasses change them in their constructor, before
         * any bitmap is decoded.
         */
        BitmapFactory.Options opt;

        public ImageAdapter(Context context_, int resId)
        {
            context = context_;
            itemNames = context.getResources().getStringArray(resId);
            // One cache slot per item, null until that item is first decoded or after
            // recycleBitmaps.
            bitmaps = new Bitmap[itemNames.length];
            assets = context.getAssets();
            metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            opt = new BitmapFactory.Options();
        }

        public int getCount()
        {
            return itemNames.length;
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Reuses a recycled ImageView when the grid passes one, so only new views get the padding;
         * the bitmap comes from the cache.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;
            if (convertView == null)
            {
                imageView = new ImageView(context);
                imageView.setPadding(5, 7, 5, 7);
            }
            else
            {
                imageView = (ImageView) convertView;
            }

            Bitmap bitmap = loadBitmap(position);
            imageView.setImageBitmap(bitmap);
            return imageView;
        }

        /**
         * Decodes the asset only on a cache miss. If opening fails or the decode returns null, the
         * slot stays null, the view shows no image, and the next call tries again.
         */
        private Bitmap loadBitmap(int position)
        {
            if (bitmaps[position] == null)
            {
                Bitmap origBitmap;
                try
                {
                    InputStream stream = assets.open(itemNames[position]);
                    try
                    {
                        origBitmap = BitmapFactory.decodeStream(stream, null, opt);
                    }
                    finally
                    {
                        // Closing in finally releases the asset stream even when decoding throws.
                        stream.close();
                    }
                    bitmaps[position] = origBitmap;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return bitmaps[position];
        }

        /**
         * Recycles and nulls every cached bitmap, so a later getView would decode it afresh.
         */
        public void recycleBitmaps()
        {
            for (int i = 0; i < bitmaps.length; i++)
            {
                if (bitmaps[i] != null)
                {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
    }

    public interface ImageSelectionListener
    {
        void onItemSelected(int index);

        void onNothingSelected();
    }

    GridView gridView;
    /**
     * Index of the tapped item, or -1 while nothing has been tapped; onStop uses -1 to choose
     * onNothingSelected.
     */
    int selectedIndex = -1;
    ImageSelectionListener selectionListener;
    int itemsResId, titleResId;
    ImageAdapter adapter;

    public ImagePickerDialog(Context context, int itemsResId_, ImageSelectionListener selectionListener_, int titleResId_)
    {
        super(context);
        itemsResId = itemsResId_;
        selectionListener = selectionListener_;
        titleResId = titleResId_;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        Context context = getContext();
        GridView gridView = new GridView(getContext());
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // Column width is 120 density-independent pixels plus 10 raw pixels, so at density 2.0
        // each column is 250 pixels wide; AUTO_FIT then fits as many columns as the dialog width
        // allows.
        gridView.setColumnWidth((int) (120 * metrics.density) + 10);
        // setView and setTitle run before super.onCreate because AlertDialog builds its content
        // from them there.
        setView(gridView);
        setTitle(context.getString(titleResId));
        super.onCreate(savedInstanceState);
        if (VersionCompatibilityUtils.getApiLevel() >= 4)
        {
            adapter = new ScaledImageAdapter(getContext(), itemsResId);
        }
        else
        {
            adapter = new ImageAdapter(getContext(), itemsResId);
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        this.gridView = gridView;
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
        // Detaching the adapter first stops the grid from asking for views whose bitmaps are
        // recycled at the end of this method.
        gridView.setAdapter(null);
        if (selectionListener != null)
        {
            if (selectedIndex != -1)
            {
                selectionListener.onItemSelected(selectedIndex);
            }
            else
            {
                selectionListener.onNothingSelected();
            }
        }
        adapter.recycleBitmaps();
    }

    /**
     * Only the position is kept here; dismissing leads to onStop, which hands it to the listener.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectedIndex = position;
        dismiss();
    }

    /**
     * Adapter that treats every asset as drawn for 240 dpi and lets BitmapFactory scale it to the
     * screen density; on a 160 dpi screen a 120-pixel image decodes to 80 pixels.
     */
    static class ScaledImageAdapter extends ImageAdapter
    {
        public ScaledImageAdapter(Context context, int resId)
        {
            super(context, resId);
            opt.inScaled = true;
            opt.inDensity = 240;
            opt.inTargetDensity = metrics.densityDpi;
        }
    }

}

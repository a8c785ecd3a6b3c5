/*
 * A single magnifier tile: a container with a background that holds a slide image above a black
 * label showing the one-based slide number. bind keeps a private scaled copy of the bitmap and
 * shrinks the label text until it fits the image width. setAlpha and setBottomPadding let the
 * viewer fade and lift the tile, and release frees the copy.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources.DrawableIds;
import com.fenlerel.office.AppResources.StringIds;

@SuppressWarnings("NullableProblems")
public class ThumbnailView extends FrameLayout {
    /**
     * Owned scaled copy; it is recycled whenever it is replaced and on release.
     */
    private Bitmap _bitmap;
    private ImageView imageView;
    private TextView labelView;
    private String labelFormat;
    private LinearLayout container;
    private int slideId;
    /**
     * Label size in pixels, captured on the first bind and used as the starting size for fitting
     * every later label.
     */
    private Float textSize;

    public ThumbnailView(int id, Context context) {
        super(context);
        setId(id);
        labelFormat = getResources().getString(StringIds.slide_name);

        container = new LinearLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        setBackground(DrawableIds.pp_thumbnail_background);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        initImageView();
        initLabelView();
    }
    public void bind(int slideId, Bitmap bitmap, float scale) {

        setSlideId(slideId);
        setScaledBitmap(bitmap, scale);


    }
    private void initImageView() {
        imageView = new ImageView(getContext());
        container.addView(imageView);
    }
    private void initLabelView() {
        labelView = new TextView(getContext());
        labelView.setBackgroundColor(Color.BLACK);
        labelView.setTextColor(Color.WHITE);
        labelView.setGravity(Gravity.CENTER);
        container.addView(labelView,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setScaledBitmap(Bitmap bitmap, float scale) {
        if (_bitmap != null)
            _bitmap.recycle();

        // Tile width; the label text below must fit into it.
        int width = (int)(bitmap.getWidth() * scale);
        int height = (int)(bitmap.getHeight() * scale);

        _bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // createScaledBitmap returns the source itself when the size is unchanged. Copying it
        // keeps a later recycle from freeing the caller's bitmap.
        if (_bitmap == bitmap)
            _bitmap = bitmap.copy(bitmap.getConfig(), false);
        imageView.setImageBitmap(_bitmap);

        if (textSize == null)
            textSize = labelView.getTextSize();
        String text = getLabelText();
        // getTextSize is in pixels while setTextSize(float) takes scaled units, so sizes are
        // divided by density before they are set.
        float densityDpi = getContext().getResources().getDisplayMetrics().density;
        labelView.setTextSize(textSize / densityDpi);
        if (labelView.getPaint().measureText(text) > width) {
            // Binary search for the largest text size that fits; keeps the original size if none fits
            float maxSize = textSize;
            float minSize = 0;
            float fittingSize = textSize;
            // Stops once the interval is narrower than 1 px; fittingSize only moves to a size
            // whose measured text is strictly narrower than width.
            while (maxSize - minSize > 1) {
                float newSize = (maxSize + minSize) / 2;
                labelView.setTextSize(newSize / densityDpi);
                if (labelView.getPaint().measureText(text) < width) {
                    minSize = newSize;
                    fittingSize = newSize;
                } else {
                    maxSize = newSize;
                }
            }
            labelView.setTextSize(fittingSize / densityDpi);
        }
    }

    public void setSlideId(int index) {
        this.slideId = index;
        labelView.setText(getLabelText());
    }

    /**
     * slideId is zero-based, so slide 0 is labelled 1.
     */
    private String getLabelText() {
        return String.format(labelFormat, slideId + 1);
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }
    public void setBottomPadding(int bottom) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
    }
    /**
     * Half the width difference between container and image; this is 0 before the first layout.
     */
    public int getBorderSize() {
        return (container.getWidth() - imageView.getWidth()) / 2;
    }
    public void setAlpha(int alpha) {
        container.getBackground().setAlpha(alpha);
        imageView.setAlpha(alpha);
        labelView.getBackground().setAlpha(alpha);
        int textColor = labelView.getCurrentTextColor();
        // Replaces the top byte with alpha and keeps the RGB, so alpha 128 turns 0xFFFFFFFF into
        // 0x80FFFFFF.
        int newColor = ((alpha << 24) & 0xFF000000) | (textColor & 0x00FFFFFF);
        labelView.setTextColor(newColor);
    }

    public void setBackground(int resId) {
        container.setBackgroundResource(resId);
    }
    public void release() {
        if (_bitmap != null)
            _bitmap.recycle();
        _bitmap = null;
        // Clears the image so it no longer draws the recycled bitmap.
        imageView.setImageBitmap(null);
    }
}

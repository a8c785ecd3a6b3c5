package com.fenlerel.office.powerpoint;

import android.os.AsyncTask;
import android.text.SpannableStringBuilder;

import com.fenlerel.android.text.ScaledSpannableStringBuilder;

import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.r;

/**
 * Builds the outline text of one slide off the UI thread. params[0] must be the slide and
 * params[1] an Integer that is passed on to the text builder.
 */
public class OutlineTextLoader extends AsyncTask<Object, Void, SpannableStringBuilder>
        implements TextShapeStringBuilder.Cancellable {

    public interface OnTextLoadedListener {
        public void onTextLoaded(SpannableStringBuilder result);
    }

    OnTextLoadedListener listener;

    public OutlineTextLoader(OnTextLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first shape of the slide is used. Returns null when the slide has no shapes or the
     * task was cancelled before building started.
     */
    protected SpannableStringBuilder buildText(Object... params) {
        ScaledSpannableStringBuilder text = null;
        r slide = (r) params[0];
        at[] shapes = slide.bnF();
        if (null != shapes && shapes.length > 0) {
            int pos = ((Integer)params[1]).intValue();
            TextShapeStringBuilder builder = new TextShapeStringBuilder(shapes[0], TextShapeStringBuilder.ViewType.OUTLINE, pos, PowerPointResources.getInstance());
            // Lets the builder poll isCancelled2() so it can stop early.
            builder.setCancelChecker(this);
            if (!isCancelled())
                text = builder.buildText();
        }
        return text;
    }

    protected void deliverResult(SpannableStringBuilder result) {
        super.onPostExecute(result);
        listener.onTextLoaded(result);
        // The listener is dropped after one delivery, so the task keeps no reference to it
        // afterwards.
        listener = null;
    }

    @Override
    protected SpannableStringBuilder doInBackground(Object... params) {
        return buildText(params);
    }

    @Override
    protected void onPostExecute(SpannableStringBuilder result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task never calls the listener.
        listener = null;
    }

    @Override
    public boolean isCancelled2() {
        return isCancelled();
    }

}

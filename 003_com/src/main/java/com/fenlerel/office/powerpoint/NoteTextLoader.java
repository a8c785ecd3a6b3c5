package com.fenlerel.office.powerpoint;

import android.os.AsyncTask;
import android.text.SpannableStringBuilder;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.r;

/**
 * Builds the notes text of one slide off the UI thread. params[0] must be the notes and
 * params[1] an Integer (the slide number) that is passed on to the text builder.
 */
public class NoteTextLoader extends AsyncTask<Object, Void, SpannableStringBuilder>
        implements TextShapeStringBuilder.CancelCheck {

    public interface Listener {
        public void onNotesLoaded(SpannableStringBuilder result);
    }

    Listener listener;

    public NoteTextLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only the first shape of the slide is used. Returns null when the slide has no shapes or the
     * task was cancelled before building started.
     */
    protected SpannableStringBuilder buildText(Object... params) {
        ScaledSpannableBuilder text = null;
        r slide = (r) params[0];
        at[] shapes = slide.aIZ();
        if (null != shapes && shapes.length > 0) {
            int pos = ((Integer)params[1]).intValue();
            TextShapeStringBuilder builder = new TextShapeStringBuilder(shapes[0], TextShapeStringBuilder.ViewType.OUTLINE, pos, PptResources.getInstance());
            // Lets the builder poll isCancelled() so it can stop early.
            builder.setCancellation(this);
            if (!isCancelled())
                text = builder.build();
        }
        return text;
    }

    protected void deliverResult(SpannableStringBuilder result) {
        super.onPostExecute(result);
        listener.onNotesLoaded(result);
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

}

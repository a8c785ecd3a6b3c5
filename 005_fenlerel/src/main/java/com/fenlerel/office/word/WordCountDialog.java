/*
 * Dialog showing word, character, paragraph and section counts from a WordCounter2, plus a second
 * column for a selection counter when one is given. It listens to the counters only between
 * onStart and onStop. On each change, the source counter's isSelectionMode picks the column, and
 * the update runs through an ActionDialog. Both columns are filled by updateCounts, which reads
 * all values under the stats object's lock so the numbers come from one consistent state.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.ui.ActionDialog;
import com.fenlerel.office.ui.FileOpenActivity;

public class WordCountDialog extends android.app.AlertDialog implements WordCounter2.WordCountListener  {
    private FileOpenActivity activity;
    private WordCounter2 counter;
    private WordCounter2 selectionCounter;

    public WordCountDialog(FileOpenActivity activity, WordCounter2 wordCounter, WordCounter2 selectionCounter) {
        super(activity.getActivity());
        this.activity = activity;
        assert wordCounter!=null;
        counter = wordCounter;
        this.selectionCounter = selectionCounter;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Context builder = getContext();

        View v = LayoutInflater.from(builder).inflate(AppResources.LayoutIds.word_count, null);
        // Shows the selection rows only when a selection counter was passed in.
        if(selectionCounter!=null)
            v.findViewById(AppResources.IdRes.words_count_selection_layout).setVisibility(View.VISIBLE);

        setView(v);
        // These are configured before super.onCreate, where AlertDialog installs its content; a
        // null click listener still lets the OK button close the dialog.
        setButton(BUTTON_POSITIVE, builder.getString(AppResources.StringIds.ok), (DialogInterface.OnClickListener) null);
        this.setTitle(AppResources.StringIds.word_count);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Attaching the listener brings forward any pass the counter has pending, and the current
        // stats are shown at once so the dialog has values before the first callback.
        counter.setListener(this);
        updateCounts(counter.getStats(), true);
        if(selectionCounter!=null){
            selectionCounter.setListener(this);
            updateCounts(selectionCounter.getStats(), false);
        }
    }


    @Override
    protected void onStop() {
        // Detaching stops the counters' worker thread from calling back into a dialog that is no
        // longer visible.
        counter.setListener(null);
        if(selectionCounter!=null)
            selectionCounter.setListener(null);

        super.onStop();
    }


    private TextView wordsTextView(boolean doc){
        if(doc)
            return (TextView) findViewById(AppResources.IdRes.words_number_document);
        else
            return (TextView) findViewById(AppResources.IdRes.words_number_selection);
    }

    private TextView charsTextView(boolean doc){
        if(doc)
            return (TextView) findViewById(AppResources.IdRes.char_number_document);
        else
            return (TextView) findViewById(AppResources.IdRes.char_number_selection);
    }

    private TextView charsSpaceTextView(boolean doc){
        if(doc)
            return (TextView) findViewById(AppResources.IdRes.char_space_number_document);
        else
            return (TextView) findViewById(AppResources.IdRes.char_space_number_selection);
    }

    private TextView parTextView(boolean doc){
        if(doc)
            return (TextView) findViewById(AppResources.IdRes.par_number_document);
        else
            return (TextView) findViewById(AppResources.IdRes.par_number_selection);
    }

    private TextView sectionsTextView(boolean doc){
        if(doc)
            return (TextView) findViewById(AppResources.IdRes.sections_number_document);
        else
            return (TextView) findViewById(AppResources.IdRes.sections_number_selection);
    }

    private void updateCounts(WordCounter stats, boolean doc) {
        // Locks the same object that WordCounter2's worker locks while changing it, so all five
        // values are read between updates.
        synchronized (stats) {
            wordsTextView(doc).setText(Long.toString(stats.getWordCount()));
            charsTextView(doc).setText(Long.toString(stats.getWordCharCount()));
            charsSpaceTextView(doc).setText(Long.toString(stats.getCharCount()));
            parTextView(doc).setText(Long.toString(stats.getParagraphCount()));
            // The sections field shows getCharacterTotal, which WordCounter2 fills with section
            // counts.
            sectionsTextView(doc).setText(Long.toString(stats.getCharacterTotal()));
        }
    }

    public void onCountsChanged(final WordCounter stats, final WordCounter2 source) {
        new ActionDialog(activity.getActivity())
        {
            @Override
            protected void perform() {
                // A counter in selection mode updates the selection column, and any other counter
                // updates the document column.
                updateCounts(stats,!source.isSelectionMode());
            }
        }.execute();
    }

}

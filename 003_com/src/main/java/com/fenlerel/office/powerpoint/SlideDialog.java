/*
 * Shows the names from a string array resource as a list inside an alert dialog and passes the
 * position of the tapped row to the listener.
 */
package com.fenlerel.office.powerpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the presentation templates by name. Picking one closes the dialog and reports the
 * template's index to the listener.
 */
public class SlideDialog extends AlertDialog implements AdapterView.OnItemClickListener
{
    public interface Listener
    {
        void onTemplateSelected(int index);
    }

    private Listener listener;

    public SlideDialog(Context context, int namesId, Listener listener, int titleId)
    {
        super(context);
        this.listener = listener;
        setTitle(titleId);
        ListView list = new ListView(context);
        // The adapter keeps the names in resource order, so the reported position is the index
        // into that string array.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
            context.getResources().getStringArray(namesId)));
        list.setOnItemClickListener(this);
        setView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The dialog is dismissed before the listener runs, so one tap both closes it and reports
        // the choice.
        dismiss();
        listener.onTemplateSelected(position);
    }
}

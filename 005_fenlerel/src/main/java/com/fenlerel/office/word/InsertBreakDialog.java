/*
 * Shows a themed list dialog of break types read from a string array resource. One adapter both
 * draws the rows and handles the click. Positions flagged in separatorFlags are disabled header
 * rows, and the other positions get the icon at the same index of breakIconIds. A click dismisses
 * the dialog and passes the clicked position, separators counted, to the listener once.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.DrawableIds;
import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.AppResources.Strings;

class InsertBreakDialog 
{
    public InsertBreakDialog (Context context, Listener listener)
    {
        AlertDialog.Builder builder = ThemedAlertDialog.createBuilder (context);

        builder.setTitle(StringIds.insertBreakDialogTitle);
        
        BreakTypeAdapter adapter = BreakTypeAdapter.create (ThemedAlertDialog.getThemedContext (context, builder), listener);        
        builder.setAdapter(adapter, adapter);
        dialog = builder.create ();
    }

    public void show ()
    {
        dialog.show ();
    }

    /**
     * Parallel to breakIconIds and to the string array, indexed by list position; both arrays have
     * nine entries, with separators at positions 0 and 4.
     */
    protected static final boolean[] separatorFlags = new boolean [] {
        true, false, false, false, true, false, false, false, false
        };

    /**
     * The zeros sit at the separator positions, where getView never sets an image.
     */
    protected static final int[] breakIconIds = {
        0, DrawableIds.break_page, DrawableIds.break_column, DrawableIds.break_wrap, 0,
        DrawableIds.break_next_page, DrawableIds.break_continues, DrawableIds.break_even, DrawableIds.break_odd
        };
    
    protected static class BreakTypeAdapter extends ArrayAdapter <String>
    	implements DialogInterface.OnClickListener
    {
    	public static BreakTypeAdapter create (Context context, Listener listener)
    	{
    		String [] items = context.getResources ().getStringArray (Strings.break_types_array);
    		
    		return new BreakTypeAdapter (context, items, listener);
    	}
    	
        protected BreakTypeAdapter (Context context, String [] items, Listener listener)
        {
            super (context, LayoutIds.word_breaks_list_item, android.R.id.text1, items);
            this.listener = listener;
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returning false makes the list consult isEnabled for each row, so separator rows cannot
         * be clicked.
         */
        @Override
        public boolean areAllItemsEnabled ()
        {
            return false;
        }

        @Override
        public boolean isEnabled (int position)
        {                      
            return ! separatorFlags [position];
        }
        
        /**
         * Type 0 is a separator and type 1 an item, matching the two types from getViewTypeCount,
         * so a recycled view is always the kind its position needs.
         */
        @Override
        public int getItemViewType(int position)
        {
            return separatorFlags [position] ? 0 : 1;
        }
       

        protected View inflateSeparator(ViewGroup parent)
        {
            return inflater.inflate(LayoutIds.word_breaks_list_separator, parent, false);
        }

        protected View inflateItem(ViewGroup parent)
        {
            View item = inflater.inflate(LayoutIds.word_breaks_list_item, parent, false);
            
            // Below API level 11, the item text gets the large inverse text appearance.
            int apiLevel = VersionCompatibilityUtils.getSdkInt ();
            if (apiLevel < 11)
            {
                TextView text = (TextView)item.findViewById(android.R.id.text1);
                text.setTextAppearance (context, android.R.style.TextAppearance_Large_Inverse);
            }

            return item;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
                view = separatorFlags [position] ? inflateSeparator(parent) : inflateItem (parent);
            
            // Item views are recycled, so the icon is set on every call, not only when the row is
            // inflated.
            if (! separatorFlags[position])
            {
                ImageView image = (ImageView)view.findViewById (IdRes.break_image);
                image.setImageResource (breakIconIds[position]);
            }

            // The superclass binds the string at this position into the view's text1 field.
            return super.getView (position, view, parent);
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        /**
         * which is the list position with separators included: the first item after the opening
         * separator gives 1, and the first after the second separator gives 5. The listener is
         * dropped afterwards, so a repeated click does nothing.
         */
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss ();
            
            if (listener != null)
            	listener.applyStyleOption(which);

            listener = null;
        }

        private LayoutInflater inflater;
        private Listener listener;
        private Context context;
    }
    
    public interface Listener
    {
    	void applyStyleOption (int typeIdx);
    }

    private Dialog dialog;
}

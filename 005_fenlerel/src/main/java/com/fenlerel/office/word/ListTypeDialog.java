/*
 * Dialog with a set of list-style buttons, inflated from a layout, that reports the chosen list
 * type. buttonTypeMap pairs each button id with the type code handed to the listener. onStart
 * attaches the click handler to every mapped button and onStop detaches it. Any click closes the
 * dialog.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;

public class ListTypeDialog extends AlertDialog
    implements View.OnClickListener {

    public ListTypeDialog(Context context, ListTypeListener listener) {
        super(context);        
        this.listener = listener;        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The content view must be set before super.onCreate, which builds the dialog from it.
    	View root = getLayoutInflater().inflate(LayoutIds.insert_list_dialog, null);
    	
        setView(root);
        super.onCreate(savedInstanceState);
        
        // Stretches the window to full width, with the height fitted to the content.
        Window w = getWindow();
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
        	WindowManager.LayoutParams.WRAP_CONTENT);
        
        View singlelevelListSeparator = findViewById(IdRes.singlelevel_list_separator);
        View multilevelListSeparator = findViewById(IdRes.multilevel_list_separator);
        
        // The instanceof checks skip a separator that is missing or is not a TextView.
        if (singlelevelListSeparator instanceof TextView)
        {
        	TextView v = (TextView) singlelevelListSeparator;
        	v.setText(StringIds.singlelevel_lists_category);	
        }	
        
        if (multilevelListSeparator instanceof TextView)
        {
        	TextView v = (TextView) multilevelListSeparator;
        	v.setText(StringIds.multilevel_lists_category);	
        }

        // Walks up from the content to the nearest LinearLayout ancestor and hides its first
        // child; with no such ancestor, nothing changes.
        ViewParent buttonPanel = root.getParent();
        while (((buttonPanel != null) && 
        		(!(buttonPanel instanceof LinearLayout)))) {
        	buttonPanel = buttonPanel.getParent();
        }

        if (buttonPanel != null) {
        	View firstChild = ((LinearLayout)buttonPanel).getChildAt(0);
        	if (firstChild != null)
        		firstChild.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The buttons are looked up again by id on every start, and onStop clears the same set.
        for (int i = 0; i < buttonTypeMap.length; ++i)
        	findListButton(buttonTypeMap[i][0]).setOnClickListener(this);
    }

    @Override
    protected void onStop() {
    	for (int i = 0; i < buttonTypeMap.length; ++i)
    		findListButton(buttonTypeMap[i][0]).setOnClickListener(null);
        
        super.onStop();
    }

    private ImageButton findListButton(int id) {
        return (ImageButton) findViewById(id);
    }

    /**
     * Looks up the clicked id in buttonTypeMap and reports its type code. An unmapped id or a null
     * listener gives no callback, but the dialog is dismissed either way.
     */
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();

            for (int i = 0; i < buttonTypeMap.length; ++i)
            	if (id == buttonTypeMap[i][0]) {
            		listener.onListTypeSelected(buttonTypeMap[i][1]);
            		break;
            	}
        }
        
        dismiss();
    }

    public interface ListTypeListener {
        public void onListTypeSelected(int listType);
    }

    private ListTypeListener listener;
    
	/**
	 * Twelve rows of {button id, type code}; the listener receives the code, not the row's
	 * position.
	 */
	private static final int[][] buttonTypeMap = new int[][] { //id and type
        { IdRes.list_bullet_btn, 1 },
        { IdRes.list_decimal_btn, 0 },
        { IdRes.list_decimal_with_parenthesis_btn, 6 },
		{ IdRes.list_lower_case_letter_btn, 3 },
		{ IdRes.list_lower_case_letter_with_parenthesis_btn, 7 },
	    { IdRes.list_lower_case_roman_btn, 5 },
	    { IdRes.list_multilevel_decimal_btn, 9 },
	    { IdRes.list_multilevel_default_btn, 8 },	        
	    { IdRes.list_square_bullet_btn, 11 },
        { IdRes.list_upper_case_letter_btn, 2 },
        { IdRes.list_upper_case_roman_btn, 4 },
        { IdRes.list_white_bullet_btn, 10 }
	};	
}

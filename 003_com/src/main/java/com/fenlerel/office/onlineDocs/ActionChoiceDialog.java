/*
 * Shows a borderless dialog with up to five image buttons and reports the pressed one to an
 * ActionListener as an index from 0 to 4. onCreate builds the content from a layout. onStart wires
 * the buttons and hides the first and fifth on old platform levels. Each click reports its index
 * and then dismisses the dialog. The title text is scaled to the title panel's height whenever a
 * title size change is reported.
 */
package com.fenlerel.office.onlineDocs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;

public class ActionChoiceDialog extends android.app.Dialog
	implements DialogInterface.OnClickListener, Dialog.OnDismissListener, View.OnClickListener, NewAccountDlgTitle.SizeListener
{
	public static interface ActionListener
	{
		void onActionSelected(int actionId);
		void onDismissed();
	}
	public ActionChoiceDialog(ActionListener listener, Context context)
	{
		super(context);
		this.listener = listener;
	}
	
	protected NewAccountDlgTitle getTitleView()
	{
		return (NewAccountDlgTitle)findViewById(AppResources.AppViewIds.new_account_title);
	}
	
	protected ImageButton getFirstButton()
	{
		return (ImageButton)findViewById(AppResources.AppViewIds.first_action_button);
	}
	protected ImageButton getSecondButton()
	{
		return (ImageButton)findViewById(AppResources.AppViewIds.second_action_button);
	}
	protected ImageButton getThirdButton()
	{
		return (ImageButton)findViewById(AppResources.AppViewIds.third_action_button);
	}
	protected ImageButton getFourthButton()
	{
		return (ImageButton)findViewById(AppResources.AppViewIds.fourth_action_button);
	}
	protected ImageButton getFifthButton()
	{
		return (ImageButton)findViewById(AppResources.AppViewIds.fifth_action_button);
	}
	
	/**
	 * Null when no listener was given; every callback checks it before use.
	 */
	private ActionListener listener = null;
	/**
	 * Sets the title font to 22/52 of the panel height in pixels, so a 52 px panel gives 22 px
	 * text and a 104 px panel gives 44 px. Any failure, such as a view not yet inflated, is
	 * swallowed and the text keeps its size.
	 */
	public void onTitleSizeChanged()
	{
		try
		{
			View panel = findViewById(AppResources.AppViewIds.title_panel);
			TextView title = (TextView)findViewById(AppResources.AppViewIds.title_text);				
			Rect rect = new Rect();
			panel.getDrawingRect(rect );
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)panel.getHeight() * 22.0f / 52.0f);
			title.requestFocus();
			
			
		}
		catch (Throwable ex) {}
	}
	public void onClick(DialogInterface dialog, int which)
	{
		//не используется 
	}
	public void onClick(View view)
	{
		try
		{
			// Stays -1 when the view is none of the five buttons, and the listener still receives
			// it.
			int actionId = -1;
			if (view == getFirstButton())
				actionId = 0;
			else if (view == getSecondButton())
				actionId = 1;
			else if (view == getThirdButton())
				actionId = 2;
			else if (view == getFourthButton())
				actionId = 3;
			else if (view == getFifthButton())
				actionId = 4;

			// The listener is told before dismiss(), so it runs while the dialog is still showing.
			if (listener != null) 
				listener.onActionSelected(actionId);
			dismiss();
		}
		catch (Throwable ex)
		{
			// A failure anywhere in the try block is reported as -1, and the dialog still closes.
			if (listener != null) 
				listener.onActionSelected(-1);
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		// requestWindowFeature has to run before setContentView, so the title bar is removed
		// before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null)
        {
        	window.setBackgroundDrawableResource(AppResources.AppDrawables.dialog_background);
        }
		LayoutInflater factory = LayoutInflater.from(getContext());
		View view = factory.inflate(AppResources.AppLayouts.new_account_dialog, null);
		setContentView(view);
		// Opaque dark grey behind the inflated content.
		view.setBackgroundColor(0xFF202020);
		setCanceledOnTouchOutside(true);
		super.onCreate(icicle);
		
		// Registers this dialog with the title view for size notifications; the view only exists
		// after setContentView above.
		getTitleView().setSizeListener(this);
	}
	
	public void onDismiss(DialogInterface dialog)
	{
		if (listener != null) listener.onDismissed();
	}
	
	@Override
	protected void onStart()
	{
		// Listeners are attached on every start; setting the same listener again just replaces it.
		getFirstButton().setOnClickListener(this);
		// The first action is hidden below platform level 5 and the fifth below level 8, so those
		// indexes cannot be chosen there.
		if (VersionCompatibilityUtils.getSdkInt() < 5)
		{
			getFirstButton().setVisibility(View.GONE);
		}
		getSecondButton().setOnClickListener(this);
		getThirdButton().setOnClickListener(this);
		getFourthButton().setOnClickListener(this);
		getFifthButton().setOnClickListener(this);
		if (VersionCompatibilityUtils.getSdkInt() < 8)
		{
			getFifthButton().setVisibility(View.GONE);
		}
		
	}
	
}

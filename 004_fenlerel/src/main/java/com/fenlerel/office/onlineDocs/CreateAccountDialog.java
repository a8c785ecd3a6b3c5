/*
 * Shows a title-less picker of online storage services and reports the chosen one to an
 * AccountDialogListener as an index. onStart wires each button to this dialog and hides those that
 * the SDK level or storage setup rules out. A click maps the button to 0 through 5, or -1,
 * notifies the listener and dismisses. The title strip reports size changes back here, and
 * onTitleSizeChanged rescales the title text to the strip's height.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;

public class CreateAccountDialog extends Dialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
    View.OnClickListener, NewAccountDlgTitle.SizeListener
{
    private AccountDialogListener listener = null;

    public CreateAccountDialog(AccountDialogListener listener, Context context)
    {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature must be requested before setContentView; Android throws if it is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(AppResources.DrawableIds.createaccountdlgframe);

        View view = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.createaccount_dlg, null);
        setContentView(view);
        view.setBackgroundColor(0xff202020);
        setCanceledOnTouchOutside(true);

        super.onCreate(savedInstanceState);

        // Registration comes after setContentView so findViewById can find the title, which must
        // be a NewAccountDlgTitle or the cast fails.
        getTitleView().setSizeListener(this);
    }

    @Override
    protected void onStart()
    {
        getGdocsButton().setOnClickListener(this);

        // Google Docs is hidden below SDK level 5 and SkyDrive below level 10; hidden buttons keep
        // their listeners but cannot be pressed.
        if (VersionCompatibilityUtils.getSdkInt() < 5)
            getGdocsButton().setVisibility(View.GONE);

        getDropboxButton().setOnClickListener(this);
        getBoxNetButton().setOnClickListener(this);
        getSugarSyncButton().setOnClickListener(this);
        getSkyDriveButton().setOnClickListener(this);

        if (VersionCompatibilityUtils.getSdkInt() < 10)
            getSkyDriveButton().setVisibility(View.GONE);

        // The remote shares entry gets a click listener only when VersionCompatibilityUtils
        // reports a remote storage path.
        if (VersionCompatibilityUtils.getInstance().getRemoteStoragePath() == null)
            getRemoteSharesButton().setVisibility(View.GONE);
        else
            getRemoteSharesButton().setOnClickListener(this);
    }

    /**
     * The DialogInterface click callback does nothing; button presses arrive through the View
     * overload below.
     */
    public void onClick(DialogInterface dialog, int which)
    {
    }

    public void onDismiss(DialogInterface dialogInterface)
    {
        // Dismissal is forwarded only when a listener was given.
        if (listener != null)
            listener.onDialogDismissed();
    }

    protected NewAccountDlgTitle getTitleView()
    {
        return (NewAccountDlgTitle)findViewById(AppResources.IdRes.newaccounttitle);
    }

    protected ImageButton getGdocsButton()
    {
        return (ImageButton)findViewById(AppResources.IdRes.gdocs_btn);
    }

    protected ImageButton getDropboxButton()
    {
        return (ImageButton)findViewById(AppResources.IdRes.dropbox_btn);
    }

    protected ImageButton getBoxNetButton()
    {
        return (ImageButton)findViewById(AppResources.IdRes.boxnet_btn);
    }

    protected ImageButton getSugarSyncButton()
    {
        return (ImageButton)findViewById(AppResources.IdRes.sugarsync_btn);
    }

    protected ImageButton getSkyDriveButton()
    {
        return (ImageButton)findViewById(AppResources.IdRes.skydrive_btn);
    }

    protected LinearLayout getRemoteSharesButton()
    {
        return (LinearLayout)findViewById(AppResources.IdRes.remoteshares_btn);
    }

    public void onClick(View v)
    {
        try
        {
            // Each getter repeats findViewById; a view that matches no button yields -1.
            int selection = v == getGdocsButton() ? 0 :
                            v == getDropboxButton() ? 1 :
                            v == getBoxNetButton() ? 2 :
                            v == getSugarSyncButton() ? 3 :
                            v == getSkyDriveButton() ? 4 :
                            v == getRemoteSharesButton() ? 5 :
                            -1;
            if (listener != null)
                listener.onAccountSelected(selection);
            dismiss();
        }
        catch (Throwable e)
        {
            // On any error the listener still receives -1 and the dialog still closes.
            if (listener != null)
                listener.onAccountSelected(-1);
            dismiss();
        }
    }

    public interface AccountDialogListener
    {
        void onDialogDismissed();
        /**
         * which is 0 for Google Docs, 1 Dropbox, 2 Box, 3 SugarSync, 4 SkyDrive, 5 remote shares,
         * or -1 for none or an error.
         */
        void onAccountSelected(int which);
    }

    public void onTitleSizeChanged()
    {
        try
        {
            View title = this.findViewById(AppResources.IdRes.accounttitle);
            final TextView txt = (TextView)this.findViewById(AppResources.IdRes.accounttitletext);
            Rect r = new Rect();
            title.getDrawingRect(r);
            // A strip 52 px tall gives 22 px text and one 104 px tall gives 44 px; any error while
            // resizing is ignored.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,22f * title.getHeight() / 52f);    //adjust text size to the title height            
            txt.requestFocus();
        }
        catch(Throwable e) { }
    }
}

/*
 * Dialog button handler that calls the viewer's onDialogConfirmed; the dialog and the button index
 * it receives are not used.
 */
package com.fenlerel.office.powerpoint;

import android.content.DialogInterface;

class PowerPointViewer$14
implements DialogInterface.OnClickListener
{
    final /* synthetic */ PowerPointViewer this$0;

    PowerPointViewer$14(PowerPointViewer powerPointViewer)
    {
        this.this$0 = powerPointViewer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.this$0.onDialogConfirmed();
    }
}

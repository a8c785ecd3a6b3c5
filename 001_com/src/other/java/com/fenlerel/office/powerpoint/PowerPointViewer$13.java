/*
 * Dialog button handler that applies the viewer's pendingSelection, read when the button is
 * clicked rather than when this handler was created.
 */
package com.fenlerel.office.powerpoint;

import android.content.DialogInterface;

class PowerPointViewer$13
implements DialogInterface.OnClickListener
{
    final /* synthetic */ PowerPointViewer this$0;

    PowerPointViewer$13(PowerPointViewer powerPointViewer)
    {
        this.this$0 = powerPointViewer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.this$0.applySelection(this.this$0.pendingSelection);
    }
}

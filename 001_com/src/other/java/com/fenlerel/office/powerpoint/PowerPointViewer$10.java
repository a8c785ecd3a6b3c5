/*
 * Click handler that first dismisses the viewer activity's dialog with id 0 and then runs the
 * viewer's second dialog choice.
 */
package com.fenlerel.office.powerpoint;

import android.view.View;

class PowerPointViewer$10
implements View.OnClickListener
{
    final /* synthetic */ PowerPointViewer this$0;

    PowerPointViewer$10(PowerPointViewer powerPointViewer)
    {
        this.this$0 = powerPointViewer;
    }

    @Override
    public void onClick(View view)
    {
        this.this$0.getActivity().dismissDialog(0);
        this.this$0.onSecondDialogChoice();
    }
}

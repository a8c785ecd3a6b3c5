/*
 * Copies FrameLayout.LayoutParams, gravity included, into a new instance; create chooses the copy
 * constructor by API level.
 */
package com.fenlerel.office.excel.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlerel.android.ui.VersionCompatibilityUtils;

public class AnchoredLayoutParams extends FrameLayout.LayoutParams 
{

	public static AnchoredLayoutParams create(FrameLayout.LayoutParams srcParams) 
	{
        if (VersionCompatibilityUtils.getSdkVersion() < 19) // the FrameLayout.LayoutParams copy constructor needs API 19
        {
      		return new AnchoredLayoutParams((ViewGroup.MarginLayoutParams) srcParams);
        }
        return new AnchoredLayoutParams(srcParams);
	}

	private AnchoredLayoutParams (FrameLayout.LayoutParams srcParams) 
	{
		super(srcParams);
       	gravity = srcParams.gravity;
	}

	private AnchoredLayoutParams (ViewGroup.MarginLayoutParams srcParams) 
	{
		super(srcParams);
       	// The MarginLayoutParams copy constructor takes only size and margins, so gravity is
       	// copied by hand when the source is a FrameLayout.LayoutParams.
       	if(srcParams instanceof FrameLayout.LayoutParams) gravity = ((FrameLayout.LayoutParams)srcParams).gravity;
	}

	
}

/*
 * Declares saving to an output path with quality, transitions and cancel flag.
 */
package com.fenlerel.office.powerpoint;

import com.fenlerel.office.util.BooleanRef;

public interface SlideShowExporter
{
	void saveAs(String outputPath, int quality, int transitions, BooleanRef cancelled);
	
	void dismiss();	
}

/*
 * Draws a table of feature rows in a plain View, choosing one of five fixed row sets at
 * construction from the edition flag, the license level and the distribution channel. A
 * FeatureTable wraps the chosen rows and does the layout and painting; this view only gives it
 * positions and widths and reports its height. onMeasure lays the table out for the offered width
 * and sizes the view exactly to the table's measured height. onSizeChanged lays it out again
 * within the final drawing rectangle, and onDraw paints it. Failures while measuring fall back to
 * default measuring, and failures while resizing or drawing are swallowed.
 */
package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.AdSettings;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.registration2.LicenseManager;

public class FeatureTableView extends View {	
	/**
	 * 25 rows: one row built with the five-argument constructor, five rows with the first flag
	 * set, thirteen rows with only the last two flags set, and six rows with only the last flag
	 * set. Chosen at license level 0 outside the special edition on any channel except 3.
	 */
	private static final FeatureTable.FeatureRow[] featureRowsFull = {
		new FeatureTable.FeatureRow(StringIds.export_from_pdf_feature, false, false, true, true),
		new FeatureTable.FeatureRow(StringIds.word_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.excel_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.powerpoint_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.pdf_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.cloud_feature, true, true, true),
		
		new FeatureTable.FeatureRow(StringIds.ad_free, false, true, true),
		new FeatureTable.FeatureRow(StringIds.open_support, false, true, true),
		new FeatureTable.FeatureRow(StringIds.formatpainter_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.password_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.camerapicture_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.insertfilter_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.insertconditionalformatting_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.definename_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.editcharts_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.savecsv_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.transitions_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.export_to_pdf_short, false, true, true),
		new FeatureTable.FeatureRow(StringIds.print_feature, false, true, true),
		
		new FeatureTable.FeatureRow(StringIds.ms_compat_font, false, false, true),
		new FeatureTable.FeatureRow(StringIds.oxford_dict, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickwrite_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickspell_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickpdf_scanner_new, false, false, true),
		new FeatureTable.FeatureRow(StringIds.priority_support, false, false, true)
	};

	/**
	 * 11 rows: the five rows with all flags set and the six rows with only the last flag set,
	 * without the five-argument row or the middle block. Used outside the special edition when the
	 * license level is not 0.
	 */
	private static final FeatureTable.FeatureRow[] featureRowsMinimal = {
		new FeatureTable.FeatureRow(StringIds.word_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.excel_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.powerpoint_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.pdf_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.cloud_feature, true, true, true),

		new FeatureTable.FeatureRow(StringIds.ms_compat_font, false, false, true),
		new FeatureTable.FeatureRow(StringIds.oxford_dict, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickwrite_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickspell_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickpdf_scanner_new, false, false, true),
		new FeatureTable.FeatureRow(StringIds.priority_support, false, false, true)
	};

	/**
	 * Holds the same 25 entries as the full table. Here export_to_pdf_short, print_feature and
	 * ad_free come first in the middle block with all three flags set, and priority_support also
	 * has all three flags set. Used in the special edition at license level 0.
	 */
	private static final FeatureTable.FeatureRow[] featureRowsPremium = {
		new FeatureTable.FeatureRow(StringIds.export_from_pdf_feature, false, false, true, true),
		new FeatureTable.FeatureRow(StringIds.word_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.excel_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.powerpoint_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.pdf_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.cloud_feature, true, true, true),
		
		new FeatureTable.FeatureRow(StringIds.export_to_pdf_short, true, true, true),
		new FeatureTable.FeatureRow(StringIds.print_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.ad_free, true, true, true),
		new FeatureTable.FeatureRow(StringIds.open_support, false, true, true),
		new FeatureTable.FeatureRow(StringIds.formatpainter_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.password_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.camerapicture_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.insertfilter_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.insertconditionalformatting_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.definename_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.editcharts_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.savecsv_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.transitions_feature, false, true, true),

		new FeatureTable.FeatureRow(StringIds.ms_compat_font, false, false, true),
		new FeatureTable.FeatureRow(StringIds.oxford_dict, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickwrite_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickspell_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickpdf_scanner_new, false, false, true),
		new FeatureTable.FeatureRow(StringIds.priority_support, true, true, true)
	};

	/**
	 * Matches the minimal table, except that priority_support has all three flags set; used in the
	 * special edition when the license level is not 0.
	 */
	private static final FeatureTable.FeatureRow[] featureRowsBasic = {
		new FeatureTable.FeatureRow(StringIds.word_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.excel_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.powerpoint_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.pdf_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.cloud_feature, true, true, true),

		new FeatureTable.FeatureRow(StringIds.ms_compat_font, false, false, true),
		new FeatureTable.FeatureRow(StringIds.oxford_dict, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickwrite_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickspell_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickpdf_scanner_new, false, false, true),
		new FeatureTable.FeatureRow(StringIds.priority_support, true, true, true)
	};

	/**
	 * The full table without the quickwrite_feature row, 24 rows in all; chosen at license level 0
	 * outside the special edition when the distribution channel is 3.
	 */
	private static final FeatureTable.FeatureRow[] featureRowsAlt = {
		new FeatureTable.FeatureRow(StringIds.export_from_pdf_feature, false, false, true, true),
		new FeatureTable.FeatureRow(StringIds.word_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.excel_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.powerpoint_doc_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.pdf_feature, true, true, true),
		new FeatureTable.FeatureRow(StringIds.cloud_feature, true, true, true),
		
		new FeatureTable.FeatureRow(StringIds.ad_free, false, true, true),
		new FeatureTable.FeatureRow(StringIds.open_support, false, true, true),
		new FeatureTable.FeatureRow(StringIds.formatpainter_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.password_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.camerapicture_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.insertfilter_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.insertconditionalformatting_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.definename_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.editcharts_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.savecsv_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.transitions_feature, false, true, true),
		new FeatureTable.FeatureRow(StringIds.export_to_pdf_short, false, true, true),
		new FeatureTable.FeatureRow(StringIds.print_feature, false, true, true),
		
		new FeatureTable.FeatureRow(StringIds.ms_compat_font, false, false, true),
		new FeatureTable.FeatureRow(StringIds.oxford_dict, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickspell_feature, false, false, true),
		new FeatureTable.FeatureRow(StringIds.quickpdf_scanner_new, false, false, true),
		new FeatureTable.FeatureRow(StringIds.priority_support, false, false, true)
	};
	
	/**
	 * Built once in init, so a later license change does not switch the row set of an existing
	 * view.
	 */
	private FeatureTable featureTable = null;
	
	/**
	 * Inset in pixels on each side; layout subtracts it twice from the width.
	 */
	private int marginX = 2;
	private int marginY = 2;
	/**
	 * Shared scratch rectangle: onMeasure fills it with the table's measured extent, and
	 * onSizeChanged overwrites it with the drawing rectangle.
	 */
	private Rect bounds = new Rect();
	
	public FeatureTableView(Context context, int defStyle) {
		super(context);
		init(context);
	}
	
	public FeatureTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context context) {
		// The edition check comes first, so in the special edition the distribution channel is
		// never read.
		if (VersionCompatibilityUtils.isSpecialEdition()) {
			if (LicenseManager.getInstance().getLicenseLevel()==0)
				featureTable = new FeatureTable(context, featureRowsPremium);
			else
				featureTable = new FeatureTable(context, featureRowsBasic);
		} else {
			if (LicenseManager.getInstance().getLicenseLevel()==0) {
				// The channel matters only here, at license level 0 outside the special edition.
				switch (AdSettings.getDistributionChannel()) {
				case 3:
					featureTable = new FeatureTable(context, featureRowsAlt);
					break;
					
				default:
					featureTable = new FeatureTable(context, featureRowsFull);
					break;
				}
			} else {
				featureTable = new FeatureTable(context, featureRowsMinimal);
			}
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
	    	int wr = widthMeasureSpec;
	    	int wrs = 0;
	    	int wrm = MeasureSpec.getMode(wr);
	    	
	    	// UNSPECIFIED gets a fixed 200 pixels, while AT_MOST is treated like EXACTLY, so the
	    	// table takes the whole offered width.
	    	if (wrm==MeasureSpec.UNSPECIFIED) {
	    		wrs = 200; //if size is not specified, return some default size just to make it visible
	    	} else if (wrm==MeasureSpec.AT_MOST) {
	    		wrs = MeasureSpec.getSize(widthMeasureSpec);
	    	} else if (wrm==MeasureSpec.EXACTLY) {
	    		wrs = MeasureSpec.getSize(widthMeasureSpec);
	    	}
	    	// The height mode is read but its size is discarded; the view's height comes only from
	    	// the table.
	    	int hr = heightMeasureSpec;
	    	int hrm = MeasureSpec.getMode(hr);
	    	
	    	if (hrm==MeasureSpec.UNSPECIFIED) {
	      	} else if (hrm==MeasureSpec.AT_MOST) {
	    		MeasureSpec.getSize(heightMeasureSpec); //just to do the same as the above 
	    	} else if (hrm==MeasureSpec.EXACTLY) {
	    		MeasureSpec.getSize(heightMeasureSpec); //just to do the same as the above 
	    	}
	    	
	    	// Lays the table out at the margin origin with the width less both margins, so an
	    	// offered 400 gives 396, then reads the table's extent back into bounds.
	    	featureTable.layout(marginX, marginY, wrs-marginX*2);
	    	featureTable.measure(bounds);
	    	
	    	// The table's measured height, with no margin added here.
	    	final int h = bounds.height(); 
	    			
	    	// Width keeps its original mode with the resolved size, and height is forced to
	    	// EXACTLY, so the measured height equals the table height whatever the parent's height
	    	// spec.
	    	super.onMeasure(MeasureSpec.makeMeasureSpec(wrs, wrm), 
	    					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		} catch (Throwable e) {
			// Any failure falls back to default measuring with the original specs.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}    		
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	try {
    		// The drawing rectangle includes scroll offsets, so the table origin is those offsets
    		// plus the margins, and its width is the final view width less both margins.
    		this.getDrawingRect(bounds);
    		featureTable.layout(bounds.left + marginX, bounds.top + marginY, bounds.width() - marginX*2);
    		// Requests a redraw with the new layout.
    		this.invalidate();
    	} catch (Throwable e) {
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

    	try {
	    	super.onDraw(canvas);
	    	
	    	// An exception during drawing is swallowed, leaving whatever was painted up to that
	    	// point.
	    	featureTable.draw(canvas);
    	} catch(Throwable e) {    		
    	}
    }    
}

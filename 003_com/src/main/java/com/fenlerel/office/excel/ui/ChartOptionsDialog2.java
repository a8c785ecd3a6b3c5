package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

import org.apache.poi.hssf.usermodel.an;

/**
 * Options dialog for an existing chart. Changes go to _chart and are reported to the Listener only
 * when the user confirms.
 */
public class ChartOptionsDialog2 extends ChartOptionsDialog {
	/**
	 * Called by this dialog to notify about changes of the chart. Then this
	 * information can be persisted by some external component.
	 * 
	 */
	public interface Listener {
		/**
		 * Called when user clicks "OK" button.
		 */
		public void onChartChanged(org.apache.poi.hssf.usermodel.h chart);
	}

	ChartOptionsDialog2.Listener listener;

	public ChartOptionsDialog2(Context context, Listener listener,
			org.apache.poi.hssf.usermodel.h model, an workbook) {
		super(context, model, workbook);

		this.listener = listener;
		// A failure here is ignored; the dialog still opens, just without the keyboard hint.
		try {
			this.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Throwable e) {
		}
	}

	/**
	 * Applies current chart settings to the controls.
	 */
	@Override
	void initControls() {
		// chart type
		int selPos = -1;
		// Maps the model's chart type code to a spinner position. An unlisted code leaves selPos
		// at -1.
		switch (_chart.bji()) {
		case 0:
			selPos = 6;
			break;
		case 3:
			selPos = 9;
			break;
		case 4:
			selPos = 3;
			break;
		case 5:
			selPos = 10;
			break;
		case 6:
			selPos = 0;
			break;
		default:
			break;
		}
		// For every type except 3, each set flag moves one entry further down. Example: code 4
		// with biT() true gives position 4, and with both flags set it gives position 5.
		if (_chart.bji() != 3 && selPos != -1) {
			if (_chart.biT()) {
				selPos++;
			}
			if (_chart.biU()) {
				selPos++;
			}
		}
		if (selPos != -1) {
			getChartTypeSpinner().setSelection(selPos);
		}

		// style
		getStyleRadioGroup().check(
				_chart.bjh() ? AppViewIds.chart_style_option_on
						: AppViewIds.chart_style_option_off);
		// names
		getTitleEdit().setText(_chart.bjj());
		getXTitleEdit().setText(_chart.bjk());
		getYTitleEdit().setText(_chart.bjl());

		getColor1Selector().setColor(_chart.bjg());
		getColor2Selector().setColor(_chart.bjd());
		getColor3Selector().setColor(_chart.bjc());
		getColor4Selector().setColor(_chart.bjb());

		loadChartSource();
	}

	/**
	 * Loads chart model and applies it to the preview
	 */
	void loadChartSource() {
		// The preview is drawn from workingChart, so it is refilled from _chart before every
		// update.
		this.copyFrom(_chart);
		int ds = 0;
		// A failure while reading the first series' sheet falls back to sheet 0. A negative index
		// from either lookup does the same.
		try {
			int sheetIndex = workingChart.EG(0).bjV();
			if (sheetIndex >= 0) {
				sheetIndex = _workbook.FT(sheetIndex);
			}
			if (sheetIndex >= 0) {
				ds = sheetIndex;
			}
		} catch (Throwable e) {
		}
		// update preview
		getPreview().setChart(_workbook, workingChart, ds);
	}

	/**
	 * Called when user presses confirmation button. Applies all parameters to
	 * the current chart and calls listener method.
	 */
	@Override
	void onConfirm() {
		// Without a listener or a chart, nothing is applied and _chart stays unchanged.
		if (listener != null && _chart != null) {
			_chart.clearCache();
			applyChartType(_chart);
			applyRadioOption(_chart);
			applyTitles(_chart);
			applyColors(_chart);
			listener.onChartChanged(_chart);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(AppLayouts.chart_options_dialog, null);
		setView(contentView);
		setTitle(AppStrings.chart_options_title);

		// The view must be set before AlertDialog.onCreate, which installs the content.
		super.onCreate(savedInstanceState);
	}
}

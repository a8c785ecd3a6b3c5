/*
 * Lets the user edit or insert a chart in a four-tab dialog (type, data, style, preview) and holds
 * every pending choice in a ChartSeriesModel until OK is pressed. onCreate inflates the layout and
 * the tabs. onStart builds three preview providers (type, subtype, style) and wires each widget to
 * a handler that writes into chartProperties. Each provider renders small sample charts through
 * ChartSeriesBuilder and keeps them until a setting clears its cache. Range buttons hide the
 * dialog while ExcelViewer picks cells, and a DoneListener shows it again. On OK the model is
 * applied to _chart and handed to the insert or change listener.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.chart.ChartSeriesBuilder;
import com.fenlerel.office.excel.chart.ColorScheme;
import com.fenlerel.office.excel.tableView.ChartPreview;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

/**
 * Serves as its own listener for the dialog buttons, dismissal, view clicks, focus changes, check
 * boxes and radio groups. Each shared handler tells its source apart by comparing it with ==
 * against views it looks up again through findViewById, so it matches object identity rather than
 * ids.
 */
public class ChartDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
		View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener
{
    /**
     * Receives the edited chart in edit mode, together with the chart passed in as oldChart and
     * the index given to the constructor.
     */
    public interface ChartApplyListener
    {
        public void applyChartChange(int chartIndex, l oldChart, l newChart);
    }
    
    /**
     * Receives a new chart in insert mode: insertChart is used when the dialog's sheet index is
     * zero or more, and addChart when it is negative.
     */
    public interface SheetChartListener
    {
        public void insertChart(l newChart, int index);
        public void addChart(l chart);
    }
	
    /**
     * Supplies the active sheet index and is handed to every preview builder and to the range-text
     * checks in onClick.
     */
    protected at _workbook = null;
	/**
	 * Scratch chart that the preview widget draws. copyChart fills it from _chart, and
	 * refreshWorkbookPreview fills it from the model, so the preview never receives _chart itself.
	 */
	protected l chartCopy =  new l();
	
	/**
	 * Defaults to -1. In insert mode a negative value sends the new chart to addChart instead of
	 * insertChart.
	 */
	private int _sheetIndex = -1;
    protected View dialogView;

    /**
     * Colour scheme applied to every type and subtype sample before it is built. Only
     * applyColorStyle changes it, and it starts as THEME_1.
     */
    private ColorScheme selectedStyle = ColorScheme.THEME_1;
    /**
     * Position 0–3 of the current tab, kept by onTabSelected. Tab 1 is the data tab, whose series
     * edits must be committed before the user leaves it or presses OK.
     */
    private int selectedTab = 0;
    
    /**
     * Created in onStart. Handlers check it for null because radio and check callbacks can run
     * before it exists.
     */
    protected StylePreviewProvider stylePreview;
    
    private ExcelViewer _excelViewer;
	/**
	 * Pending edit state. Widgets write into it, and apply copies it onto a chart. Several fields
	 * hold other settings than their names suggest: isStacked holds the 3D choice, hasTitle and
	 * hasLegend hold the stacked and percent-stacked subtype, showLabels holds markers, and
	 * axisFlag, gapWidth, _backgroundColor and fillStyle hold the text, lines, background and grid
	 * colours.
	 */
	protected ChartSeriesModel chartProperties;
    /**
     * Only passed through to applyChartChange as the old chart.
     */
    protected l _oldChart;
	/**
	 * Chart the model is applied to on OK and in refreshPreview. onDismiss sets it to null.
	 */
	protected l _chart;
	/**
	 * Decides which listener receives the chart on OK. It also shows the range data section,
	 * applies THEME_1 at start, and skips clearCache on the chart before applying.
	 */
	protected boolean insertMode;
	
	/**
	 * Only stores the arguments. No view exists until onCreate, so nothing here touches the
	 * layout. The two listener fields and chartIndex are declared at the end of the class.
	 */
	public ChartDialog(ExcelViewer excelViewer, ChartSeriesModel data, l oldChart, l newChart,
			            at workbook, boolean insert, int sheetIndex, int chartIndex, 
			            ChartApplyListener chartChangeListener, SheetChartListener sheetInsertListener)
	{
        super(excelViewer.activity);
        
        this._excelViewer = excelViewer;
        this.chartProperties = data;
        this._oldChart = oldChart;
        this._chart = newChart;
        this._workbook = workbook;
        this.insertMode = insert;
        this.chartChangeListener = chartChangeListener;
        this.sheetInsertListener = sheetInsertListener;
        this._sheetIndex = sheetIndex;
        this.chartIndex = chartIndex;

        try {
            // Keeps the soft keyboard hidden when the dialog first opens. Any failure here is
            // ignored so that construction still completes.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Throwable t) {
        }
	}
	
	/**
	 * Copies cm into the existing chartCopy object through x rather than replacing it. A null
	 * argument leaves chartCopy as it was.
	 */
	protected void copyChart(l cm)
	{
		if(cm != null)
		{
			chartCopy.x(cm);
		}
	}
	
    /**
     * setView and both setButton calls must come before super.onCreate, because AlertDialog builds
     * its content from them there. The findViewById lookups used afterwards only find views once
     * that has happened.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  try
	  {
	    Context ctx = getContext();
	    
	    LayoutInflater inflater = LayoutInflater.from(ctx);
	    dialogView = inflater.inflate(AppResources.layout.chart_dialog, null);
	    setView(dialogView);
	    
		setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(AppResources.string.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(AppResources.string.cancel), this);
		
		super.onCreate(savedInstanceState);
		
		// setupTabs looks the TabHost up through dialogView directly, so it works as soon as the
		// view is inflated.
		setupTabs();
		
		// Gives the series list a reference back to the dialog and the shared model, so its rows
		// reflect chartProperties.
		ChartSeriesView seriesView = (ChartSeriesView) getSeriesView();
		seriesView.setDialog(this);
		seriesView.setChartModel(chartProperties);
		
		// The range data section appears only when inserting. Editing an existing chart hides it.
		getRangeDataLayout().setVisibility(this.insertMode ? View.VISIBLE : View.GONE);
	  }
	  catch (Throwable t)
	  {
	  }
	}
    
    /**
     * Adds the four tabs in a fixed order: type, data, style, preview. onTabSelected relies on
     * getCurrentTab positions 0–3 following this order. The tab tags are null, so the tabId given
     * to the change listener cannot tell tabs apart.
     */
    private void setupTabs()
    {
    	TabHost th = getTabHost();
        
        if (th != null)
		{
			th.setup();
			
			TabHost.TabSpec tabspec = th.newTabSpec(null);
			tabspec.setContent(AppResources.id.dialog_type_tab);			
			tabspec.setIndicator(getContext().getString(AppResources.string.excel_chart_dialog_type));
			th.addTab(tabspec);

			tabspec = th.newTabSpec(null);
			tabspec.setContent(AppResources.id.dialog_data_tab);
			tabspec.setIndicator(getContext().getString(AppResources.string.excel_chart_dialog_data));
			th.addTab(tabspec);
			
			tabspec = th.newTabSpec(null);
			tabspec.setContent(AppResources.id.dialog_style_tab);
			tabspec.setIndicator(getContext().getString(AppResources.string.excel_chart_dialog_style));
			th.addTab(tabspec);

			tabspec = th.newTabSpec(null);
			tabspec.setContent(AppResources.id.dialog_preview_tab);
			tabspec.setIndicator(getContext().getString(AppResources.string.excel_chart_dialog_preview));
			th.addTab(tabspec);
			// Registered only after all four tabs exist, so onTabSelected never sees a partial tab
			// set.
			th.setOnTabChangedListener(new TabChangeListener());
		}
    }
	
    /**
     * Only the positive button acts. Cancel lets the dialog close without applying the model.
     * Steps run in this order: commit series edits, commit the focused text field, apply the model
     * to _chart, then call the right listener.
     */
    @Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				// Series edits are normally committed when the user leaves the data tab. If OK is
				// pressed while the data tab is showing, that never happened, so commit them here.
				if(selectedTab == 1)
				{
					getSeriesView().commitEdits();
				}
				
				// A field that still holds focus has not lost it, so onFocusChange never copied
				// its text into the model. Commit it now and forget it.
				if(focusedField != null)
				{
					commitTextField(focusedField);
					focusedField = null;
				}

				if (_chart != null)
				{
				    // clearCache is called on the chart only when editing an existing chart,
				    // before the model is applied.
				    if(!insertMode)
				    {
				        _chart.clearCache();
				    }
				    
					chartProperties.apply(_chart);
					if(insertMode)
					{
					    // For example, _sheetIndex 2 calls insertChart(_chart, 2), while -1 calls
					    // addChart(_chart).
					    if(_sheetIndex >= 0)
                        {
                            sheetInsertListener.insertChart(_chart,  _sheetIndex);
                        }
                        else
                        {
                            sheetInsertListener.addChart(_chart);
                        }
					}
					else
					{
					    chartChangeListener.applyChartChange(chartIndex, _oldChart, _chart);
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure while applying is shown to the user as a long toast with the exception
			// text.
			Toast.makeText(getContext(), t.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Builds the preview providers and loads every widget from the model before attaching
     * listeners. Because of that order, setting initial checks and text does not write back into
     * the model or trigger refreshes. Any failure leaves the rest of the setup undone silently.
     */
    @Override
    protected void onStart()
    {
        try
        {
            // Both type and subtype providers must exist before selectChartType below, because it
            // forwards to subtypePreview. TypePreviewProvider's constructor also reads _chart, so
            // this must run while _chart is set.
            typePreview = new TypePreviewProvider();
            
            MultipleChartPreview typePreviewList = getTypePreviewList();
            typePreviewList.setDataProvider(typePreview);

            subtypePreview = new SubtypePreviewProvider();
            
            MultipleChartPreview subtypePreviewList = getSubtypePreviewList();
            subtypePreviewList.setDataProvider(subtypePreview);
            
            typePreview.selectChartType(this.chartProperties.chartType, chartProperties.hasTitle, chartProperties.hasLegend);
            typePreview.setMarkers(this.chartProperties.showLabels);
            // Set after selectChartType, which always unchecks this box. Its listener is not
            // attached yet, so this does not call setMarkers a second time.
            getMarkersCheckBox().setChecked(this.chartProperties.showLabels);
            typePreview.set3D(this.chartProperties.isStacked);
            
            RadioGroup rg = getDecorationGroup();
            // The 3D radio is checked from isStacked before this class becomes the group's
            // listener at the end of onStart, so set3D is not run twice.
            rg.check(this.chartProperties.isStacked ? AppResources.id.insert_chart_3D : AppResources.id.insert_chart_2D);
            rg = getRowsColsGroup();
            rg.check(this.chartProperties.firstRowIsHeader ? AppResources.id.insert_chart_inrows : AppResources.id.insert_chart_incols);
            
            // Created after the type provider, so the refreshStyle calls inside selectChartType
            // are skipped on the first start. This call copies the current type and flags into the
            // style sample instead.
            stylePreview = new StylePreviewProvider();
            getStylePreviewList().setDataProvider(stylePreview);
            stylePreview.refreshStyle();
            
            EditText et = getTitleField();
            EditText et2 = getXTitleField();
            EditText et3 = getYTitleField();
            AdvancedColorSelector acs = getTextColorSelector();
            AdvancedColorSelector acs2 = getLinesColorSelector();
            AdvancedColorSelector acs3 = getBackgroundColorSelector();
            AdvancedColorSelector acs4 = getGridColorSelector();
            
            CheckBox sl = getShowLegendCheckBox();
            et.setText(chartProperties.title);
            et2.setText(chartProperties.xAxisTitle);
            et3.setText(chartProperties.yAxisTitle);
            // Each colour selector is loaded from the model field that onClick later writes it
            // back to.
            acs.setColor(chartProperties.axisFlag);
            acs2.setColor(chartProperties.gapWidth);
            acs3.setColor(chartProperties._backgroundColor);
            acs4.setColor(chartProperties.fillStyle);
            sl.setChecked(chartProperties.isVisible);
            // Attached after setChecked, so loading the initial state does not call
            // refreshPreview.
            sl.setOnCheckedChangeListener(this);

            // Row/column, legend and category changes use their own listener classes, because each
            // one reloads the model from _chart and rebuilds the series list.
            getRowsColsGroup().setOnCheckedChangeListener(new RowsColsListener());
            getLegendCheckBox().setOnCheckedChangeListener(new LegendListener());
            getCategoryCheckBox().setOnCheckedChangeListener(new CategoryListener());
            
            getDecorationGroup().setOnCheckedChangeListener(this);
            getMarkersCheckBox().setOnCheckedChangeListener(this);
            et.setOnFocusChangeListener(this);
            et2.setOnFocusChangeListener(this);
            et3.setOnFocusChangeListener(this);
            acs.setOnClickListener(this);
            acs2.setOnClickListener(this);
            acs3.setOnClickListener(this);
            acs4.setOnClickListener(this);
            getSeriesNameField().setOnFocusChangeListener(this);
            getSeriesRangeField().setOnFocusChangeListener(this);
            getSelectNameButton().setOnClickListener(this);
            getSelectValuesButton().setOnClickListener(this);
            getSelectRangeButton().setOnClickListener(this);
            getSelectCategoryButton().setOnClickListener(this);
            // Data range and category text come from the model. Their focus listeners write edits
            // back through commitTextField.
            getDataRangeField().setText(chartProperties.formulaText);
            getDataRangeField().setOnFocusChangeListener(this);
            getCategoryField().setText(chartProperties.categoriesText);
            getCategoryField().setOnFocusChangeListener(this);
            
            setOnDismissListener(this);
            
            // Applies the model to _chart and shows it in the preview widget.
            refreshPreview();
            
            // A new chart starts on THEME_1. This overwrites the four colours and every series
            // colour, then runs refreshAll.
            if(insertMode)
            {
                applyColorStyle(ColorScheme.THEME_1);
            }
        }
        catch (Throwable t)
        {
        }
    }
	
    /**
     * Drops the chart, view tree, type and subtype providers and the viewer. stylePreview and
     * chartProperties stay set.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
    	_chart = null;
    	dialogView = null;
    	typePreview = null;
    	subtypePreview = null;
    	_excelViewer = null;
    }
	
	/**
	 * Every lookup here and below runs findViewById on each call. Handlers compare these results
	 * with == to identify the source view.
	 */
	RadioGroup getDecorationGroup()
	{
		return (RadioGroup) findViewById(AppResources.id.insert_chart_decoration);
	}

	EditText getTitleField()
	{
		return (EditText) findViewById(AppResources.id.insert_chart_title);
	}

	EditText getXTitleField()
	{
		return (EditText) findViewById(AppResources.id.insert_chart_xtitle);
	}
	
	EditText getYTitleField()
	{
		return (EditText) findViewById(AppResources.id.insert_chart_ytitle);
	}
    
    /**
     * The four colour selectors pair with model fields: text with axisFlag, lines with gapWidth,
     * background with _backgroundColor, and grid with fillStyle.
     */
    protected AdvancedColorSelector getTextColorSelector()
    {
        return (AdvancedColorSelector) findViewById(AppResources.id.excel_chart_text_color);
    }
    
    protected AdvancedColorSelector getLinesColorSelector()
    {
        return (AdvancedColorSelector) findViewById(AppResources.id.excel_chart_lines_color);
    }
    
    protected AdvancedColorSelector getBackgroundColorSelector()
    {
        return (AdvancedColorSelector) findViewById(AppResources.id.excel_chart_background_color);
    }
    
    protected AdvancedColorSelector getGridColorSelector()
    {
        return (AdvancedColorSelector) findViewById(AppResources.id.excel_chart_grid_color);
    }
    
    protected ChartPreview getChartPreview()
    {
        return (ChartPreview) findViewById(AppResources.id.chart_preview);
    }
    
    /**
     * Used when the preview tab is selected. It applies the model to chartCopy only, leaving
     * _chart untouched, and asks the preview to reload from the workbook. The sheet defaults to
     * the active one. If the first series gives a value of zero or more from bQj, that value goes
     * through LF, and a non-negative result replaces the default. For example, active 1 and bQj -1
     * keeps 1. Any exception keeps the active sheet.
     */
    protected void refreshWorkbookPreview()
    {
        chartProperties.apply(chartCopy);

        int sheetIndex = _workbook.getActiveSheetIndex();
        try
        {
            // prefer the sheet the first series refers to
            int seriesSheet = chartCopy.Ko(0).bQj();
            
            if (seriesSheet >= 0)
            {
                seriesSheet =  _workbook.LF(seriesSheet);
            }
            
            if(seriesSheet >= 0)
            {
                sheetIndex = seriesSheet;
            }
        }
        catch (Throwable t)
        {
        }

        // A workbook reporting no active sheet (-1) falls back to sheet 0.
        if (sheetIndex < 0)
            sheetIndex = 0;
        
        getChartPreview().updateChart(_workbook,  sheetIndex);
    }

    /**
     * Unlike refreshWorkbookPreview, this writes the model into _chart itself first, then copies
     * _chart into chartCopy and draws the copy. It uses the same sheet choice. Failures are
     * swallowed, so the preview simply keeps its previous picture.
     */
    protected void refreshPreview()
    {
        try
        {
            chartProperties.apply(_chart);
            this.copyChart(_chart);
    
            int sheetIndex = _workbook.getActiveSheetIndex();
            try
            {
                // prefer the sheet the first series refers to
                int seriesSheet = chartCopy.Ko(0).bQj();
                
                if (seriesSheet >= 0)
                {
                    seriesSheet =  _workbook.LF(seriesSheet);
                }
                
                if(seriesSheet >= 0)
                {
                    sheetIndex = seriesSheet;
                }
            }
            catch (Throwable t)
            {
            }
    
            if (sheetIndex < 0)
                sheetIndex = 0;
            
            // setChartData hands over the chart copy, whereas refreshWorkbookPreview calls
            // updateChart with only the workbook and sheet.
            getChartPreview().setChartData(_workbook, this.chartCopy,  sheetIndex);
        }
        catch (Throwable t)
        {
        }
    }
	
	
    /**
     * A colour selector click stores the selector's current colour in its model field, without
     * redrawing the preview. A range button hides the dialog and starts a cell selection in
     * ExcelViewer. The matching DoneListener shows the dialog again.
     */
    @Override
	public void onClick(View v)
	{
	    if(v != null)
	    {
    		if(v == getTextColorSelector())
    		{
    			chartProperties.axisFlag = getTextColorSelector().getColor();
    		}
    		else if(v == getLinesColorSelector())
    		{
    			chartProperties.gapWidth = getLinesColorSelector().getColor();
    		}
    		else if(v == getBackgroundColorSelector())
    		{
    			chartProperties._backgroundColor = getBackgroundColorSelector().getColor();
    		}
    		else if(v == getGridColorSelector())
    		{
    			chartProperties.fillStyle = getGridColorSelector().getColor();
    		}
            else if(v == getSelectNameButton())
            {
                // hide keeps the dialog and its state alive and does not run onDismiss, so the
                // model survives the selection.
                hide();
                String name = "";
                ChartSeriesModel.SeriesEntry se = getSeriesView().getSelectedSeriaContext(); 
                // The selected series may be null. Its text is passed, with the workbook, to
                // org.apache.poi.hssf.b.b.b, and only a non-null result keeps it as the starting
                // text for the selection. Otherwise the selection starts from an empty string.
                if(se != null && org.apache.poi.hssf.b.b.b(se._name, _workbook) != null)
                {
                    name = se._name;
                }
                _excelViewer.startRangeSelection(new SeriesNameListener(), name, true);
            }
            else if(v == getSelectValuesButton())
            {
                hide();
                String name = "";
                ChartSeriesModel.SeriesEntry se = getSeriesView().getSelectedSeriaContext(); 
                if(se != null && org.apache.poi.hssf.b.b.b(se.valuesText, _workbook) != null)
                {
                    name = se.valuesText;
                }
                _excelViewer.startRangeSelection(new SeriesValuesListener(), name, true);
            }
            else if(v == getSelectRangeButton())
            {
                hide();
                String name = "";
                if(org.apache.poi.hssf.b.b.b(chartProperties.formulaText, _workbook) != null)
                {
                    name = chartProperties.formulaText;
                }
                _excelViewer.startRangeSelection(new DataRangeNameListener(), name, true);
            }
            else if(v == getSelectCategoryButton())
            {
                hide();
                String name = "";
                if(org.apache.poi.hssf.b.b.b(chartProperties.categoriesText, _workbook) != null)
                {
                    name = chartProperties.categoriesText;
                }
                _excelViewer.startRangeSelection(new CategoryNameListener(), name, true);
            }
	    }
	}

    /**
     * Only the decoration group reaches this handler. The row/column group has its own listener.
     * The 3D choice is stored in isStacked, set3D rebuilds the type and subtype samples, and the
     * style sample is refreshed.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {

        if(group != null)
        {
            if(group == getDecorationGroup())
            {
                chartProperties.isStacked = (checkedId == AppResources.id.insert_chart_3D);
                typePreview.set3D(chartProperties.isStacked);
                
                if(stylePreview != null)
                {
                    stylePreview.refreshStyle();
                }
            }
        }
    }
    
    private MultipleChartPreview getTypePreviewList()
    {
        return (MultipleChartPreview) findViewById(AppResources.id.chart_type_preview_list);
    }
    
    private MultipleChartPreview getSubtypePreviewList()
    {
        return (MultipleChartPreview) findViewById(AppResources.id.chart_subtype_preview_list);
    }
    
    private MultipleChartPreview getStylePreviewList()
    {
        return (MultipleChartPreview) findViewById(AppResources.id.chart_styles_preview);
    }
    
    protected CheckBox getMarkersCheckBox()
    {
        return (CheckBox) findViewById(AppResources.id.chart_dialog_has_markers);
    }

    /**
     * The markers box writes showLabels and rebuilds the line sample. The show-legend box writes
     * isVisible and redraws the main preview. Errors are dropped, leaving the model as already
     * updated.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        try
        {
	        if(buttonView != null)
	        {
	            if(buttonView == getMarkersCheckBox())
	            {
	                chartProperties.showLabels = isChecked;
	                typePreview.setMarkers(chartProperties.showLabels);
	            }
	            else if(buttonView == getShowLegendCheckBox())
	            {
	                chartProperties.isVisible = isChecked;
	                refreshPreview();
	            }
	        }
        }
        catch(Throwable t)
        {
            //ignore errors
        }
    }
    
    /**
     * Calls iQ(markers) on each of the bPw() series of cm, so a count of 0 does nothing. Callers
     * switch the flag on before building a line sample and back off afterwards, because the sample
     * data is shared between slots.
     */
    private void setSeriesFlags(l cm, boolean markers)
    {
        int count = cm.bPw();
        for(int i = 0; i < count; i++)
        {
            cm.Ko(i).iQ(markers);
        }
    }
    
    private RadioGroup getRowsColsGroup()
    {
        return (RadioGroup) findViewById(AppResources.id.insert_chart_rowscols);
    }
    
    private ThreeStateCheckBox getLegendCheckBox()
    {
        return (ThreeStateCheckBox) findViewById(AppResources.id.insert_chart_haslegend);
    }
    
    private ThreeStateCheckBox getCategoryCheckBox()
    {
        return (ThreeStateCheckBox) findViewById(AppResources.id.insert_chart_hascategory);
    }

    /**
     * The text field that currently holds focus. It is set on focus gain and cleared on loss or on
     * OK.
     */
    private EditText focusedField;
    
    /**
     * Gaining focus records the field. Losing focus clears the record and copies the text into the
     * model. Views other than EditText are ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(v instanceof EditText)
        {
            if(hasFocus)
            {
                focusedField = (EditText) v; 
            }
            else
            {
                focusedField = null; 
                commitTextField((EditText) v);
            }
        }
    }
    
    /**
     * Matches the field by identity against seven text fields. Series name and range go to the
     * series list rather than straight to the model. Any other field is a no-op.
     */
    private void commitTextField(EditText et)
    {
        if(et == getTitleField())
        {
            chartProperties.title = getTitleField().getText().toString();
        }
        else if(et == getXTitleField())
        {
            chartProperties.xAxisTitle = getXTitleField().getText().toString();
        }
        else if(et == getYTitleField())
        {
            chartProperties.yAxisTitle = getYTitleField().getText().toString();
        }
        else if(et == getSeriesNameField())
        {
            getSeriesView().setSeriesName(getSeriesNameField().getText().toString());
        }
        else if(et == getSeriesRangeField())
        {
            getSeriesView().setSeriesRange(getSeriesRangeField().getText().toString());
        }
        else if(et == getDataRangeField())
        {
            chartProperties.formulaText = getDataRangeField().getText().toString();
        }
        else if(et == getCategoryField())
        {
            chartProperties.categoriesText = getCategoryField().getText().toString();
        }
    }
	
    public ChartTabScrollView getTabScrollView()
    {
        return (ChartTabScrollView) findViewById(AppResources.id.chart_dialog_tab_scrollview);
    }
    
	private ChartSeriesView getSeriesView()
	{
        return (ChartSeriesView) findViewById(AppResources.id.chart_dialog_series_view);
	}
    
    private EditText getSeriesNameField()
    {
        return (EditText) findViewById(AppResources.id.chart_dialog_series_name);
    }
    
    private EditText getSeriesRangeField()
    {
        return (EditText) findViewById(AppResources.id.chart_dialog_series_range);
    }
    
    /**
     * Both are created in onStart and set to null by onDismiss.
     */
    protected TypePreviewProvider typePreview;
    protected SubtypePreviewProvider subtypePreview;
    
    
    /**
     * Supplies the five chart-type thumbnails. drawPreview builds each one lazily and caches it.
     * Selecting a slot writes the type into the model and rebuilds the subtype samples. Changes to
     * markers, 3D or colour scheme drop cached entries so they are redrawn.
     */
    class TypePreviewProvider implements MultipleChartPreview.DataProvider
    {
        // chart type codes of the preview slots: 6 column, 4 bar, 0 line, 3 pie, 5 area
        private short chartType = 6;
        /**
         * Slot 0–4 of the chosen type. set3D uses it to pick which sample rebuilds the subtypes.
         */
        private int selectedIndex;
        private boolean markers;
        private boolean use3D;
        /**
         * One builder per slot. A null entry is rebuilt on the next draw.
         */
        private ChartSeriesBuilder[] previewCache = new ChartSeriesBuilder[5];
        /**
         * Slots 0, 1 and 3 share defaultData, and slots 2 and 4 share lineData. Since one object
         * serves several types, drawPreview sets the type and 3D flag on it every time before
         * building.
         */
        private SparseArray<l> dataSets = new SparseArray<l>();
        private SparseArray<String> typeNames = new SparseArray<String>();
        /**
         * Two series of two values each: (2, 6) and (4, 5).
         */
        private l defaultData;
        /**
         * Two series of four values each: (1, 2, 10, 7) and (4, 7, 4, 14).
         */
        private l lineData;
        
        /**
         * Builds both samples. bPh is called once before each group of g calls, and the first
         * argument of g follows that count. The initial 3D state is read from _chart.bPr().
         */
        public TypePreviewProvider()
        {
            defaultData = new l();
            defaultData.bPh();
            defaultData.g(0, 0, 2.0);
            defaultData.g(0, 1, 6.0);
            defaultData.bPh();
            defaultData.g(1, 0, 4.0);
            defaultData.g(1, 1, 5.0);
            
            defaultData.ia(0);
            defaultData.ik(0);
            defaultData.Kk(0);
            defaultData.iO(false);
            
            lineData = new l();
            lineData.bPh();
            lineData.g(0, 0, 1.0);
            lineData.g(0, 1, 2.0);
            lineData.g(0, 2, 10.0);
            lineData.g(0, 3, 7.0);
            lineData.bPh();
            lineData.g(1, 0, 4.0);
            lineData.g(1, 1, 7.0);
            lineData.g(1, 2, 4.0);
            lineData.g(1, 3, 14.0);
            
            lineData.ia(0);
            lineData.ik(0);
            lineData.Kk(0);
            lineData.iO(false);
            
            use3D = _chart.bPr();
            
            dataSets.put(0, defaultData);
            dataSets.put(1, defaultData);
            dataSets.put(2, lineData);
            dataSets.put(3, defaultData);
            dataSets.put(4, lineData);
            
            typeNames.put(0, getContext().getString(AppResources.string.excel_chart_column));
            typeNames.put(1, getContext().getString(AppResources.string.excel_chart_bar));
            typeNames.put(2, getContext().getString(AppResources.string.excel_chart_line));
            typeNames.put(3, getContext().getString(AppResources.string.excel_chart_pie));
            typeNames.put(4, getContext().getString(AppResources.string.excel_chart_area));
        }
    
        /**
         * Five slots, matching the five entries in dataSets and typeNames.
         */
        @Override
        public int getCount()
        {
            return 5;
        }
    
        /**
         * A cached slot is only re-rendered at the new bounds. Otherwise the slot's sample gets
         * its type code through dz, the 3D flag through iN and the current scheme, and is then
         * built against the active sheet. For slot 2 with markers on, both lineData series get
         * iQ(true) before the build and iQ(false) after it, so slot 4, which shares lineData, is
         * drawn without markers.
         */
        @Override
        public void drawPreview(int index, Canvas canvas, Rect bounds)
        {
            try
            {
                if(previewCache[index] != null)
                {
                    previewCache[index].createRenderer(bounds);
                    previewCache[index].draw(canvas, false);
                }
                else
                {
                    // A negative active sheet index falls back to sheet 0.
                    int sheetIndex = _workbook.getActiveSheetIndex();
                    if (sheetIndex < 0)
                        sheetIndex = 0;
                    l cm = dataSets.get(index);
                    boolean flagMarkers = false;
            
                    switch (index)
                    {
                        case 1:
                            cm.dz((short) 4);
                            cm.iN(use3D);
                            break;
                        case 2:
                            flagMarkers = true;
                            setSeriesFlags(cm, this.markers);
                            cm.dz((short) 0);
                            cm.iN(use3D);

                            break;
                        case 3:
                            cm.dz((short) 3);
                            cm.iN(use3D);

                            break;
                        case 4:
                            cm.dz((short) 5);
                            cm.iN(use3D);

                            break;
                        case 0:
                            cm.dz((short) 6);
                            cm.iN(use3D);

                            break;
                    }
                    
                    if(selectedStyle != null)
                    {
                        selectedStyle.applyToSheet(cm);
                    }
                    
                    boolean compact = VersionCompatibilityUtils.isCompactMode(getContext());
                    previewCache[index] = new ChartSeriesBuilder(compact);
                    previewCache[index].setSource(_workbook, cm, sheetIndex, false);
                    previewCache[index].createRenderer(bounds);
                    previewCache[index].draw(canvas, false);
                    
                    if(flagMarkers)
                    {
                        setSeriesFlags(cm, false);
                    }
                }
                
            }
            catch (Throwable t)
            {
            }
        }
    
        @Override
        public String getPreviewTitle(int index)
        {
            return typeNames.get(index);
        }
    
        /**
         * Maps the slot to its type code and writes it into the model. It also resets the subtype
         * to plain (hasTitle and hasLegend false) and rebuilds the series list and style sample.
         * For example, tapping slot 1 gives code 4. applySubtype then runs with keepSelection
         * false and both flags false, which selects subtype slot 0. Pie (3) shows a single subtype
         * sample instead.
         */
        @Override
        public void onPreviewSelected(int index)
        {
            try
            {
                getTypePreviewList().setSelectedPreview(index);
                
                switch (index)
                {
                    case 1:
                        chartType = 4;
                        break;
                    case 2:
                        chartType = 0;
                        break;
                    case 3:
                        chartType = 3;
                        break;
                    case 4:
                        chartType = 5;
                        break;
                    case 0:
    
                        chartType = 6;
                        break;
                }
    
                this.selectedIndex = index;
                // Shows the markers box only for the line type and unchecks it in every case.
                // After onStart has attached the listener, unchecking a checked box runs
                // onCheckedChanged, which sets showLabels to false and calls setMarkers(false).
                updateMarkersVisibility(chartType);

                l cm = dataSets.get(index);
                
                if(chartType == 3)
                {
                    subtypePreview.applyInsertPreview(cm, use3D);
                }
                else
                {
                    subtypePreview.applySubtype(cm, chartType, use3D, markers, false, false, false);
                }
                
                chartProperties.chartType = this.chartType;
                chartProperties.hasTitle = false;
                chartProperties.hasLegend = false;
                getSeriesView().populate(chartProperties);
                
                if(stylePreview != null)
                {
                    stylePreview.refreshStyle();
                }
            }
            catch (Throwable t)
            {
            }
        }
    
        /**
         * Reads the field this.chartType, not the parameter, when choosing visibility.
         */
        private void updateMarkersVisibility(short chartType)
        {
            if(this.chartType == 0)
            {
                getMarkersCheckBox().setVisibility(View.VISIBLE);
                getMarkersCheckBox().setChecked(false);
            }
            else
            {
                getMarkersCheckBox().setVisibility(View.INVISIBLE);
                getMarkersCheckBox().setChecked(false);
            }
        }
    
        /**
         * Drops the cached line slot so its next draw uses the new marker setting. The subtype
         * samples are rebuilt from lineData with keepSelection true, so the chosen subtype stays
         * selected.
         */
        public void setMarkers(boolean markers)
        {
            try
            {
                this.markers = markers;
                previewCache[2] = null;
                l cm = dataSets.get(2);
                getTypePreviewList().updateChildVisibility();
                subtypePreview.applySubtype(cm, chartType, use3D, this.markers, true, false, false);
            }
            catch (Throwable t)
            {
            }
        }
    
        @Override
        public int getPreviewVisibility(int paramInt)
        {
            return View.VISIBLE;
        }

        /**
         * Read by the subtype provider so that choosing a subtype writes a matching type into the
         * model.
         */
        public short getChartType()
        {
            return this.chartType;
        }
        
        private void clearCache()
        {
            for (int i = 0; i < 5; i++)
            {
                previewCache[i] = null;
            }        
        }
        
        /**
         * Every slot depends on use3D, so all five cached thumbnails are dropped. The subtype
         * samples are rebuilt for the current type, keeping the chosen subtype.
         */
        public void set3D(boolean use3D)
        {
            try
            {
                this.use3D = use3D;
                this.clearCache();
                getTypePreviewList().updateChildVisibility();
                l cm = dataSets.get(selectedIndex);
                if(this.chartType == 3)
                {
                    subtypePreview.applyInsertPreview(cm, this.use3D);
                }
                else
                {
                    subtypePreview.applySubtype(cm, chartType, this.use3D, markers, true, false, false);
                }
            }
            catch (Throwable t)
            {
            }
        }
        
        /**
         * Maps a type code back to its slot, the reverse of onPreviewSelected. A code other than
         * the five listed leaves selectedIndex as before. has_title and has_legend pick the
         * subtype. For example, code 5 with (true, false) selects slot 4 and subtype 1. The style
         * list is also asked to redraw.
         */
        public void selectChartType(short type, boolean has_title, boolean has_legend)
        {
            try
            {
                this.chartType = type;
                switch(this.chartType)
                {
                    case 3:
                        this.selectedIndex = 3;
                        break;
                    case 5:
                        this.selectedIndex = 4;
                        break;
                    case 0:
                        this.selectedIndex = 2;
                        break;
                    case 4:
                        this.selectedIndex = 1;
                        break;
                    case 6:
                        this.selectedIndex = 0;
                        break;
                }
                
                getTypePreviewList().setSelectedPreview(selectedIndex);
                updateMarkersVisibility(chartType);

                l cm = dataSets.get(selectedIndex);
            
                if(chartType == 3)
                {
                    subtypePreview.applyInsertPreview(cm, use3D);
                }
                else
                {
                    subtypePreview.applySubtype(cm, chartType, use3D, markers, false, has_title, has_legend);
                }
                
                if(stylePreview != null)
                {
                    stylePreview.refreshStyle();
                }
                
                MultipleChartPreview stylePreviewList = getStylePreviewList();
                if(stylePreviewList != null)
                {
                    stylePreviewList.postInvalidate();
                }
            }
            catch (Throwable t)
            {
            }

        }

        /**
         * A non-null scheme drops all five cached thumbnails, so they are rebuilt with
         * selectedStyle on the next draw.
         */
        public void onPresetChanged(ColorScheme style)
        {
            if(style != null)
            {
                clearCache();
            }
        }
    }
    
    /**
     * Supplies up to three variants of the current type: plain, stacked and percent stacked. Pie
     * shows only slot 0. Its cache is filled eagerly by applySubtype and applyInsertPreview.
     * drawPreview only draws what is already built.
     */
    class SubtypePreviewProvider implements MultipleChartPreview.DataProvider
    {
        private short chartType;
        private int selectedIndex;
        private boolean stacked;
        private boolean percentStacked;
        private ChartSeriesBuilder[] previewCache = new ChartSeriesBuilder[3];
        private String[] typeNames;
        /**
         * Visibility of each of the three slots, either VISIBLE or INVISIBLE.
         */
        private int[] previewColumns = new int[3];
        /**
         * The active sheet is read once, by the field initializer before the constructor body
         * runs, and clamped to 0 there if negative.
         */
        private int _sheetId = _workbook.getActiveSheetIndex();
        private boolean compactPreview;
        
        public SubtypePreviewProvider()
        {
            if(_sheetId < 0)
            {
                _sheetId = 0;
            }
            
            compactPreview = VersionCompatibilityUtils.isCompactMode(getContext());
            
            typeNames = getContext().getResources().getStringArray(AppResources.array.insert_chart_types);
        }
    
        @Override
        public int getCount()
        {
            return 3;
        }
    
        @Override
        public void drawPreview(int index, Canvas canvas, Rect bounds)
        {
            try
            {
                if(previewCache[index] != null)
                {
                    previewCache[index].createRenderer(bounds);
                    previewCache[index].draw(canvas, false);
                }
            }
            catch (Throwable t)
            {

            }
        }
    
        /**
         * For example, a bar chart (code 4) at index 2 reads typeNames[5]. Any other type code
         * returns null, and an index past the array end is caught and also returns null.
         */
        @Override
        public String getPreviewTitle(int index)
        {
            try
            {
                switch(chartType)
                {
                    case 0:
                        return typeNames[index + 6];
                    case 3:
                        return typeNames[index + 9];
                    case 4:
                        return typeNames[index + 3];
                    case 5:
                        return typeNames[index + 10];
                    case 6:
                        return typeNames[index];
                }
            }
            catch (Throwable t)
            {
            }
            
            return  null;
        }
    
        /**
         * Slot 0 sets stacked and percentStacked to (false, false), slot 1 to (true, false) and
         * slot 2 to (true, true). The model stores them in hasTitle and hasLegend, so the choice
         * is applied on OK.
         */
        @Override
        public void onPreviewSelected(int index)
        {
            try
            {
                getSubtypePreviewList().setSelectedPreview(index);
                
                this.selectedIndex = index;
                
                switch (index)
                {
                    case 0:
                        this.stacked = false;
                        this.percentStacked = false;
                        break;
                    case 1:
                        this.stacked = true;
                        this.percentStacked = false;
                        break;
                    case 2:
                        this.stacked = true;
                        this.percentStacked = true;
                        break;
                }

                // The type is taken from the type provider, so the model's type matches the
                // samples shown.
                chartProperties.chartType = typePreview.getChartType();
                chartProperties.hasTitle = stacked;
                chartProperties.hasLegend = percentStacked;    
                
                if(stylePreview != null)
                {
                    stylePreview.refreshStyle();
                }
            }
            catch (Throwable t)
            {
            }
        }

        /**
         * Pie path. It forces type 3, clears both subtype flags and both iK and iL on the sample,
         * and builds only slot 0. Slots 1 and 2 are made invisible and slot 0 is selected.
         */
        public void applyInsertPreview(l cm, boolean use3D)
        {
            try
            {
                this.chartType = 3;
                this.stacked = false;
                this.percentStacked = false;
                
                cm.dz(this.chartType);
                cm.iN(use3D);
                cm.iK(false);
                cm.iL(false);
                
                if(selectedStyle != null)
                {
                    selectedStyle.applyToSheet(cm);
                }
                
                previewCache[0] = new ChartSeriesBuilder(compactPreview);
                
                previewCache[0].setSource(_workbook, cm, _sheetId, false);
                getSubtypePreviewList().setSelectedPreview(0);
                previewColumns[1] = View.INVISIBLE;
                previewColumns[2] = View.INVISIBLE;
                getSubtypePreviewList().updateChildVisibility();
            }
            catch (Throwable t)
            {
            }
        }
        
        /**
         * Builds all three slots from the same sample cm. The pair passed to iK and iL changes
         * between builds: (false, false) for slot 0, (true, false) for slot 1, (true, true) for
         * slot 2, the same pattern as the subtype flags. Afterwards cm is reset to (false, false)
         * with markers off, because other slots share it.
         */
        public void applySubtype(l cm, short type, boolean use3D, boolean markers, 
                                boolean keepSelection, boolean hasTitle, boolean hasLegend)
        {
            try
            {
                // All three slots become visible again, in case a pie preview hid two of them.
                previewColumns[0] = View.VISIBLE;
                previewColumns[1] = View.VISIBLE;
                previewColumns[2] = View.VISIBLE;
                
                this.chartType = type;
                cm.dz(this.chartType);
                cm.iN(use3D);
                
                setSeriesFlags(cm, markers);
                
                cm.iK(false);
                cm.iL(false);
                if(selectedStyle != null)
                {
                    selectedStyle.applyToSheet(cm);
                }

                previewCache[0] = new ChartSeriesBuilder(compactPreview);
                previewCache[0].setSource(_workbook, cm, _sheetId, false);
                
                cm.iK(true);
                cm.iL(false);
                
                previewCache[1] = new ChartSeriesBuilder(compactPreview);
                previewCache[1].setSource(_workbook, cm, _sheetId, false);

                cm.iK(true);
                cm.iL(true);

                previewCache[2] = new ChartSeriesBuilder(compactPreview);
                previewCache[2].setSource(_workbook, cm, _sheetId, false);

                cm.iK(false);
                cm.iL(false);

                setSeriesFlags(cm, false);
                
                // keepSelection reselects the previous slot. Otherwise hasTitle and hasLegend
                // choose it: (false, false) gives 0, (true, false) gives 1, (true, true) gives 2.
                // The pair (false, true) matches no branch and keeps the earlier selectedIndex.
                if(keepSelection)
                {
                    getSubtypePreviewList().setSelectedPreview(this.selectedIndex);
                }
                else
                {
                    this.stacked = hasTitle;
                    this.percentStacked = hasLegend;
                
                    if(!hasTitle && !hasLegend)
                    {
                        getSubtypePreviewList().setSelectedPreview(0);
                        this.selectedIndex = 0;
                    }
                    else if(hasTitle && !hasLegend)
                    {
                        getSubtypePreviewList().setSelectedPreview(1);
                        this.selectedIndex = 1;
                    }
                    else if(hasTitle && hasLegend)
                    {
                        getSubtypePreviewList().setSelectedPreview(2);
                        this.selectedIndex = 2;
                    }
                }
                
                getSubtypePreviewList().updateChildVisibility();
            }
            catch (Throwable t)
            {
            }
        }
        
        /**
         * Nothing to drop here: applySubtype and applyInsertPreview rebuild these samples with
         * selectedStyle whenever refreshAll reselects the type.
         */
        public void onPresetChanged(ColorScheme style)
        {
        }
    
        /**
         * Returns the visibility stored by applySubtype or applyInsertPreview. A negative index
         * gets INVISIBLE.
         */
        @Override
        public int getPreviewVisibility(int index)
        {
            if(previewColumns != null && 
                index >= 0 &&
                index <= previewColumns.length)
            {
                return previewColumns[index];
            }
            return View.INVISIBLE;
        }    
    }
    
    /**
     * Supplies eight colour-scheme thumbnails of one fixed sample that follows the model's current
     * type and flags. Choosing a thumbnail applies that scheme to the whole model.
     */
    class StylePreviewProvider implements MultipleChartPreview.DataProvider
    {
        /**
         * Array order sets the slot order. THEME_1 sits in slot 0, matching the dialog's default
         * selectedStyle.
         */
        protected final ColorScheme[] presetStyles = new ColorScheme[]{
                    ColorScheme.THEME_1,
                    ColorScheme.THEME_0,
                    ColorScheme.THEME_7,
                    ColorScheme.THEME_4,
                    ColorScheme.THEME_5,
                    ColorScheme.THEME_6,
                    ColorScheme.THEME_3,
                    ColorScheme.THEME_2};
        protected final int presetCount = presetStyles.length;
        /**
         * Shadows the dialog's _chart. Inside this class the name refers to the preview sample,
         * never to the chart being edited.
         */
        protected l _chart = null;
        protected ChartSeriesBuilder[] previewCache = new ChartSeriesBuilder[presetCount];
        protected int selectedIndex = 0;

        /**
         * Three series of two values: (2, 6), (4, 5) and (3, 1). The first preset is applied
         * before any draw.
         */
        public StylePreviewProvider()
        {
            _chart = new l();
            _chart.bPh();
            _chart.g(0, 0, 2.0);
            _chart.g(0, 1, 6.0);
            _chart.bPh();
            _chart.g(1, 0, 4.0);
            _chart.g(1, 1, 5.0);
            _chart.bPh();
            _chart.g(2, 0, 3.0);
            _chart.g(2, 1, 1.0);
            _chart.iO(false);
            
            presetStyles[selectedIndex].applyToSheet(_chart);
        }
        
        /**
         * Copies the type, the 3D flag and the subtype flags from the model into the sample. It
         * then drops all eight thumbnails and asks the list to recompute visibility and redraw.
         */
        public void refreshStyle()
        {
            try
            {
                _chart.dz(chartProperties.chartType);
                _chart.iN(chartProperties.isStacked);
                _chart.iK(chartProperties.hasTitle);
                _chart.iL(chartProperties.hasLegend);
                
                this.clearCache();
                
                MultipleChartPreview preview = getStylePreviewList();
                if(preview != null)
                {
                    preview.updateChildVisibility();
                    preview.postInvalidate();
                }
            }
            catch (Throwable t)
            {
            }

        }

        @Override
        public int getCount()
        {
            return this.presetCount;
        }

        /**
         * Builds lazily. The slot's scheme is applied to the shared sample just before its builder
         * is created, so each cached thumbnail gets its own colours. The sample is left holding
         * whichever scheme was drawn last. Indexes outside 0–7 draw nothing.
         */
        @Override
        public void drawPreview(int index, Canvas canvas, Rect bounds)
        {
            try
            {
                if (index >= 0 && index < presetCount)
                {
                    if(previewCache[index] != null)
                    {
                        previewCache[index].createRenderer(bounds);
                        previewCache[index].draw(canvas, false);
                    }
                    else
                    {
                        ColorScheme preset = presetStyles[index];
                        int sheetIndex = _workbook.getActiveSheetIndex();
                        
                        if (sheetIndex < 0)
                            sheetIndex = 0;
                        
                        preset.applyToSheet(_chart);
        
                        boolean compact = VersionCompatibilityUtils.isCompactMode(getContext());
                        previewCache[index] = new ChartSeriesBuilder(compact);
                        previewCache[index].setSource(_workbook, _chart, sheetIndex, false);
                        previewCache[index].createRenderer(bounds);
                        previewCache[index].draw(canvas, false);
                    }
                }
            }
            catch (Throwable e) 
            {
            }
        }
        
        @Override
        public String getPreviewTitle(int paramInt)
        {
            return null;
        }

        /**
         * Stores the scheme in colorPalette and applies it through applyColorStyle, which also
         * refreshes every other view.
         */
        @Override
        public void onPreviewSelected(int index)
        {
            try
            {
                if (index >= 0 && index < presetCount)
                {
                    getStylePreviewList().setSelectedPreview(index);
                    
                    chartProperties.colorPalette = presetStyles[index];
                    applyColorStyle(presetStyles[index]);
                }
            }
            catch (Throwable t)
            {
            }
        }
        
        @Override
        public int getPreviewVisibility(int paramInt)
        {
            return View.VISIBLE;
        }
        
        private void clearCache()
        {
            for (int i = 0; i < presetCount; i++)
            {
                previewCache[i] = null;
            }
        }
    }
    
    /**
     * Makes the scheme current and overwrites all four colours and every series colour: series i
     * gets style.getColor(i). Any colours the user picked earlier are replaced. Null series
     * entries are skipped, and a null style does nothing. After the type thumbnails are dropped,
     * refreshAll rebuilds everything.
     */
    protected void applyColorStyle(ColorScheme style)
    {
        if(style != null)
        {
            try
            {
                selectedStyle = style;
                
                chartProperties.axisFlag = style.fontColor;
                chartProperties.gapWidth = style.borderColor;
                chartProperties._backgroundColor = style.primaryColor;
                chartProperties.fillStyle = style.secondaryColor;
                
                if(chartProperties.seriesList != null)
                {
                    int len = chartProperties.seriesList.size();
                    for(int i = 0; i < len; i++)
                    {
                        ChartSeriesModel.SeriesEntry se = chartProperties.seriesList.get(i);
                        if(se != null)
                        {
                            se._color = style.getColor(i);
                        }
                    }
                }
                
                if(typePreview != null)
                {
                    typePreview.onPresetChanged(style);
                }
                
                if(subtypePreview != null)
                {
                    subtypePreview.onPresetChanged(style);
                }
                
                refreshAll();
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    private CheckBox getShowLegendCheckBox()
    {
        return (CheckBox) findViewById(AppResources.id.showlegend);
    }
    
    /**
     * Re-runs type selection, markers and 3D on the type provider. These rebuild the subtype
     * samples with the current scheme. It then redraws both lists, reloads the four colour
     * selectors, repopulates the series list and refreshes the main preview. Each step is skipped
     * if its view or provider is missing.
     */
    private void refreshAll()
    {
        try
        {
            if(chartProperties != null)
            {
                if(typePreview != null)
                {
                    typePreview.selectChartType(chartProperties.chartType, chartProperties.hasTitle, chartProperties.hasLegend);
                    typePreview.setMarkers(chartProperties.showLabels);
                    typePreview.set3D(chartProperties.isStacked);
                    
                    MultipleChartPreview typePreviewList = getTypePreviewList();
                    if(typePreviewList != null)
                    {
                        typePreviewList.postInvalidate();
                    }
                }
                
                if(subtypePreview != null)
                {
                    MultipleChartPreview subtypeList = getSubtypePreviewList();
                    if(subtypeList != null)
                    {
                        subtypeList.postInvalidate();
                    }
                }
                
                AdvancedColorSelector acs1 = getTextColorSelector();
                if(acs1 != null)
                {
                    acs1.setColor(chartProperties.axisFlag);
                }
                
                AdvancedColorSelector acs2 = getLinesColorSelector();
                if(acs2 != null)
                {
                    acs2.setColor(chartProperties.gapWidth);
                }

                AdvancedColorSelector acs3 = getBackgroundColorSelector();
                if(acs3 != null)
                {
                    acs3.setColor(chartProperties._backgroundColor);
                }
                
                AdvancedColorSelector acs4 = getGridColorSelector();
                if(acs4 != null)
                {
                    acs4.setColor(chartProperties.fillStyle);
                }
                
                ChartSeriesView chartSeriesView = getSeriesView();
                if(chartSeriesView != null)
                {
                    chartSeriesView.populate(chartProperties);
                }
                
                refreshPreview();
            }
        }
        catch (Throwable t)
        {
        }
    }
    
    
    private Button getSelectNameButton()
    {
        return (Button) findViewById(AppResources.id.chart_dialog_series_select_name);
    }
    
    private Button getSelectValuesButton()
    {
        return (Button) findViewById(AppResources.id.chart_dialog_series_select_values);
    }
    
    private Button getSelectCategoryButton()
    {
        return (Button) findViewById(AppResources.id.selectcategory);
    }
    
    private LinearLayout getRangeDataLayout()
    {
        return (LinearLayout) findViewById(AppResources.id.rangedata);
    }
    
    /**
     * Hides the range data section, as onCreate does when not inserting. A missing layout is
     * ignored.
     */
    protected void hideRangeData()
    {
        LinearLayout ll = getRangeDataLayout();
        if(ll != null)
        {
            ll.setVisibility(View.GONE);
        }
    }
    
    /**
     * A non-empty selection becomes the selected series' name and the field's text. An empty or
     * null result just shows the dialog again with nothing changed.
     */
    class SeriesNameListener implements TitledActionModeCallback.DoneListener
    {
        @Override
        public void onDone(String name)
        {
            if(name != null && !name.equals(""))
            {
                try
                {
                    getSeriesView().setSeriesName(name);
                    getSeriesNameField().setText(name);
                    show();
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                show();
            }
        }
    }
    
    /**
     * Same pattern as SeriesNameListener, but for the selected series' value range.
     */
    class SeriesValuesListener implements TitledActionModeCallback.DoneListener
    {
        @Override
        public void onDone(String _valuesText)
        {
            if(_valuesText != null && !_valuesText.equals(""))
            {
                try
                {
                    getSeriesView().setSeriesRange(_valuesText);
                    getSeriesRangeField().setText(_valuesText);
                    show();
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                show();
            }
        }
    }
    
    /**
     * Looks the TabHost up through dialogView, which onDismiss sets to null.
     */
    protected TabHost getTabHost()
    {
        return (TabHost) this.dialogView.findViewById(AppResources.id.chart_dialog_tabhost);
    }
    
    /**
     * selectedTab follows getCurrentTab only for positions 0–3. For example, moving from data (1)
     * to style (2) commits the series edits and tells the scroll view that the data tab is not
     * selected. Entering the preview tab (3) re-renders it from the model.
     */
    protected void onTabSelected(String tabId)
    {
        TabHost th = getTabHost();
        
        if ( th != null)
        {
            int oldtab = selectedTab;
            
            switch ( th.getCurrentTab())
            {
                case 0:
                    selectedTab = 0;
                    break;
     
                case 1:
                    selectedTab = 1;
                    break;
                    
                case 2:
                    selectedTab = 2;
                    break;
                    
                case 3:
                    selectedTab = 3;
                    break;
            }
            
            if(oldtab == 1)
            {
                getSeriesView().commitEdits();
            }
            
            boolean isTabData = (selectedTab == 1);
            // The scroll view is told whether the data tab is now showing.
            getTabScrollView().setDataTabSelected(isTabData);
            
            if(selectedTab == 3)
            {
                refreshWorkbookPreview();
            }
        }
    }
    
    private Button getSelectRangeButton()
    {
        return (Button) findViewById(AppResources.id.selectrange);
    }
    
    private EditText getCategoryField()
    {
        return (EditText) findViewById(AppResources.id.chart_dialog_category);
    }
    
    private EditText getDataRangeField()
    {
        return (EditText) findViewById(AppResources.id.chart_dialog_datarange);
    }
    
    /**
     * A new data range reloads the model from _chart with that formula. The field text and the
     * series list are then refreshed from the result.
     */
    class DataRangeNameListener implements TitledActionModeCallback.DoneListener
    {
        @Override
        public void onDone(String formula)
        {
            if(formula != null && !formula.equals(""))
            {
                try
                {
                    chartProperties.formulaText = formula;
                    chartProperties.reload(_chart);
                    getDataRangeField().setText(formula);
                    getSeriesView().setChartModel(chartProperties);
                    show();
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                show();
            }
        }
    }
    
    /**
     * Only the category text is stored. Unlike the data range, no reload happens here, and the
     * text takes effect when the model is applied.
     */
    class CategoryNameListener implements TitledActionModeCallback.DoneListener
    {
        @Override
        public void onDone(String formula)
        {
            if(formula != null && !formula.equals(""))
            {
                try
                {
                    chartProperties.categoriesText = formula;
                    
                    getCategoryField().setText(formula);
                    show();
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                show();
            }
        }
    }
    
    /**
     * Forwards tab changes to onTabSelected and drops any exception it throws.
     */
    class TabChangeListener implements TabHost.OnTabChangeListener
    {
        @Override
        public void onTabChanged(String tabId)
        {
            try
            {
                onTabSelected(tabId);                
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    /**
     * Reads the checked id from the group instead of the checkedId argument. It reloads only when
     * the orientation actually changes. For example, choosing rows while firstRowIsHeader is
     * already true does nothing.
     */
    class RowsColsListener implements RadioGroup.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            int buttonId = getRowsColsGroup().getCheckedRadioButtonId();
            boolean firstIsHeader = (buttonId == AppResources.id.insert_chart_inrows);
            if((chartProperties.firstRowIsHeader) != firstIsHeader)
            {
                chartProperties.firstRowIsHeader = firstIsHeader;
                chartProperties.reload(_chart);
                getSeriesView().setChartModel(chartProperties);
                getCategoryField().setText(chartProperties.categoriesText);
            }
        }
    }
    
    /**
     * The checkbox state goes into multipleRows. The model is then reloaded from _chart, and the
     * series list and category text are refreshed.
     */
    class LegendListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(isChecked)
            {
                chartProperties.multipleRows = true;
            }
            else
            {
                chartProperties.multipleRows = false;
            }
            
            chartProperties.reload(_chart);
            getSeriesView().setChartModel(chartProperties);
            getCategoryField().setText(chartProperties.categoriesText);
        }
    }
    
    /**
     * Same as LegendListener, but the state goes into multipleColumns.
     */
    class CategoryListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(isChecked)
            {
                chartProperties.multipleColumns = true;
            }
            else
            {
                chartProperties.multipleColumns = false;
            }
            
            chartProperties.reload(_chart);
            getSeriesView().setChartModel(chartProperties);
            getCategoryField().setText(chartProperties.categoriesText);
        }
    }
    
	/**
	 * Passed unchanged to applyChartChange in edit mode.
	 */
	protected int chartIndex;

	private ChartApplyListener chartChangeListener;

	/**
	 * Used only in insert mode, from the OK handler.
	 */
	private SheetChartListener sheetInsertListener;
}

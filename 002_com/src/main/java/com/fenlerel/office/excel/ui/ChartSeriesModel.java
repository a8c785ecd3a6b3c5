/*
 * Holds an editable copy of a chart's type, flags, titles, series and categories, read from an l
 * chart model and written back to one. The constructors copy the flags and titles, then
 * buildCategories and buildSeries turn ranges or literal values into semicolon-separated text. The
 * three-argument constructor and reload first rebuild the chart's series from formulaText through
 * loadFormulaRange. apply writes everything back: it drops unused SourceEntry objects, lets
 * prepareSourceLayout decide on a compound layout, then recreates the series, categories and label
 * flags. SeriesEntry objects point at SourceEntry objects by reference, so sources must hold those
 * same objects when apply runs.
 */
package com.fenlerel.office.excel.ui;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.hssf.usermodel.n;
import org.apache.poi.hssf.b.b;
import com.fenlerel.office.excel.chart.ColorScheme;
import com.fenlerel.office.excel.chart.ChartSeriesBuilder;

public class ChartSeriesModel {
	/**
	 * Passed to every range-to-text conversion, range parse and sheet lookup in this class.
	 */
	public at _workbook;
	/**
	 * These three flags are read only by loadFormulaRange. Inside the three-argument constructor
	 * they are still false, so they take effect only through a later reload.
	 */
	public boolean multipleRows;
	public boolean multipleColumns;
	public boolean firstRowIsHeader;

	public short chartType;
	public String title;
	public String xAxisTitle;
	public String yAxisTitle;
	/**
	 * May start with '='; loadFormulaRange strips it from this field in place.
	 */
	public String formulaText;

	public int axisFlag;
	public int gapWidth;
	public int _backgroundColor;
	public int fillStyle;

	public boolean hasTitle;
	public boolean hasLegend;
	public boolean isStacked;
	public boolean isVisible = true;
	public boolean unusedFlag = false;
	/**
	 * Taken from the first series when reading, and copied to every series by applyLabelVisibility
	 * when applying.
	 */
	public boolean showLabels;

	/**
	 * Order matters: a series' drop index picks its entry by position, and prepareSourceLayout
	 * numbers its slots in this order.
	 */
	public ArrayList<SourceEntry> sources = new ArrayList<SourceEntry>();
	public List<SeriesEntry> seriesList;
	/**
	 * Either the text of a range or a literal list such as "1.0;;Apr", where an empty piece is a
	 * category with no text.
	 */
	public String categoriesText;

	/**
	 * Color theme
	 */
	public ColorScheme colorPalette;

	public ChartSeriesModel(at workbook, l chartModel) {
		_workbook = workbook;
		chartType = chartModel.bPs();
		// Type 7 is what prepareSourceLayout writes for a compound layout, so a chart stored that
		// way starts here as type 6.
		if (chartType==7) chartType = 6;

		hasTitle = chartModel.bPd();
		hasLegend = chartModel.bPe();
		isStacked = chartModel.bPr();
		// Labels count as shown only when at least one series exists and the first series' bQb()
		// is true.
		if (chartModel.bPw()>0 && chartModel.Ko(0).bQb()) {
			showLabels=true;
		}
		isVisible = chartModel.bPR();

		title = chartModel.bPt();
		xAxisTitle = chartModel.bPu();
		yAxisTitle = chartModel.bPv();
		axisFlag = chartModel.bPq();
		gapWidth = chartModel.bPn();
		_backgroundColor = chartModel.bPm();
		fillStyle = chartModel.bPl();

		buildCategories(chartModel);
		buildSeries(chartModel);
	}

	public ChartSeriesModel(at workbook, l chart, b cellRange) {
		this(workbook, chart);

		chart.bo(false);

		// New charts start as type 6 and stacked, whatever was read from the chart above.
		chartType = 6;
		isStacked = true;

		if (cellRange!=null) {
			formulaText = b.a(cellRange, _workbook, false, false);
			// Only a non-empty range rebuilds the chart's series. The model is then reread from
			// the rebuilt chart, replacing what the delegated constructor read.
			if (formulaText!=null && !formulaText.equals("")) {
				loadFormulaRange(chart);
				buildCategories(chart);
				buildSeries(chart);
			}
		}
	}

	/**
	 * Call after changing formulaText or the range flags. With an empty formulaText the chart is
	 * left alone and only the model is reread.
	 */
	public void reload(l chartModel) {
		loadFormulaRange(chartModel);
		buildCategories(chartModel);
		buildSeries(chartModel);
	}

	private void buildSeries(l chartModel) {
		// With no series, both seriesList and sources keep their earlier contents, so seriesList
		// stays null on a first build.
		if (chartModel.bPw()>0) {
			seriesList = new ArrayList<SeriesEntry>();
			// One SourceEntry is created per slot, each holding the type returned by Kt(i).
			int ndrops = chartModel.bPK();

			// setup sources
			sources.clear();
			for(int i=0; i<ndrops; i++) {
				SourceEntry ent = new SourceEntry(chartModel.Kt(i));
				sources.add(ent);
			}

			int serCount = chartModel.bPw();

			// Without sources, each series takes its default color from the model's chartType.
			if (ndrops<=0) {
				// unsourced series only
				for(int i=0; i<serCount; i++) {
					SeriesEntry ent = new SeriesEntry();
					n ser = chartModel.Ko(i);
					String def = defaultSeriesName(i);
					ent.initFrom(ser, _workbook, chartType, i, null, def);
					seriesList.add(ent);
				}
			} else {
				// is sourced series
				for(int i=0; i<serCount; i++) {
					SeriesEntry ent = new SeriesEntry();
					n ser = chartModel.Ko(i);
					String def = defaultSeriesName(i);
					int dropIndex = chartModel.KD(i);
					// A negative or out of range drop index counts as unsourced. Each index selects
					// the entry of its slot, which matches the slot numbering in prepareSourceLayout.
					if (dropIndex<0 || dropIndex>=ndrops) {
						// unsourced series, use default
						ent.initFrom(ser, _workbook, chartType, i, null, def);
					} else {
						SourceEntry src = sources.get(dropIndex);
						if (src!=null) {
							// A sourced series takes its default color from its source's type
							// instead of chartType.
							ent.initFrom(ser, _workbook, (short) src._type, i, src, def);
						} else {
							// unsourced series, use default
							ent.initFrom(ser, _workbook, chartType, i, null, def);
						}
					}
					seriesList.add(ent);
				}
			}
		}
	}

	private void buildCategories(l chartModel) {
		if (chartModel.bPw()>0) {
			// Categories are read from the first series only; the other series are assumed to
			// share them.
			n ser = chartModel.Ko(0);
			if(ser==null) {
				return;
			}

			b cr = ser.q(_workbook);
			if (cr!=null) {
				categoriesText = b.a(cr, _workbook, false, false);
			} else {
				int ncats = ser.bPV();
				if (ncats==0 && ser.bQn()) {
					int n1 = ser.bQh()-ser.bQg();
					int n2 = ser.bQi()-ser.bQf();
					// When no count is stored, the larger span of the bounds decides. Bounds 0..4
					// and 2..2 give n1 = 4 and n2 = 0, so 5 categories.
					ncats = (n1>n2) ? n1+1 : n2+1;
				}
				if (ncats>0) {
					StringBuilder buf = new StringBuilder();
					double val = 0;
					String str = null;
					// Numeric categories are appended as doubles, so 1 becomes "1.0". A null
					// string leaves an empty slot between separators.
					if (chartModel.Kf(0)) {
						val = chartModel.g(0, 0.0);
						buf.append(val);
					} else {
						str = chartModel.d(0, _workbook);
						if (str!=null) buf.append(str);
					}
					for(int k=1; k<ncats; k++) {
						buf.append(';');
						if (chartModel.Kf(k)) {
							val = chartModel.g(k, 0.0);
							buf.append(val);
						} else {
							str = chartModel.d(k, _workbook);
							if (str!=null) buf.append(str);
						}
					}
					categoriesText = buf.toString();
				}
			}
		}
	}

	public void apply(l chart) {

		if (chart==null) {
			return;
		}

		// Any exception ends the write silently and keeps whatever earlier steps already wrote to
		// the chart.
		try {

			// Runs first so that prepareSourceLayout and indexOfSource see only sources that some
			// series uses.
			pruneSources();

			// flags
			chart.dz(chartType);
			chart.iK(hasTitle);
			chart.iL(hasLegend);
			chart.iN(isStacked);

			// titles
			chart.gS(title);
			chart.gT(xAxisTitle);
			chart.gU(yAxisTitle);

			// color
			chart.ia(axisFlag);
			chart.Km(axisFlag);
			chart.ik(gapWidth);
			chart.Kl(_backgroundColor);
			if (colorPalette!=null) {
				chart.Kn(_backgroundColor);
			}
			chart.Kk(fillStyle);

			chart.iO(isVisible);
			
			// This may overwrite the type written by dz(chartType) above: a single source writes
			// its own type, and a compound layout writes 7.
			boolean sourceMode = prepareSourceLayout(chart);

			if (sourceMode) {
				// A compound layout turns stacking off even when isStacked is set.
				chart.iN(false);
			}

			// kill series so we can re-create them
			writeSeries(chart, sourceMode);

			// Runs after writeSeries because it attaches the category range to each series that
			// now exists.
			writeCategories(chart);

			// Runs last so the recreated series receive the flag.
			applyLabelVisibility(chart);

		} catch (Throwable t) {
		}
	}

	private void writeSeries(l chart, boolean sourceSorting) {
		// The loop ends only once bPi() has brought bPw() to zero, so each SeriesEntry below is
		// added to an empty chart.
		while (chart.bPw()>0) {
			chart.bPi();
		}
		if (seriesList!=null) {
			int z = 0;		// chart series are sequential from 0
			for(SeriesEntry ent : seriesList) {
				chart.bPh();
				if (sourceSorting) {
					// The series just added, at index bPw()-1, is placed in the slot given by
					// indexOfSource, which matches the numbering in prepareSourceLayout.
					chart.gq(indexOfSource(ent.source),chart.bPw()-1);
				}

				if (ent._name!=null && !ent._name.equals("")) {
					// A name that parses as a range is linked to it; any other text is stored as a
					// literal name.
					b primaryRange = b.b(ent._name, _workbook);
					if (primaryRange!=null) {
						chart.a(primaryRange, _workbook);
					} else {
						chart.rK(ent._name);
					}
				}

				if (ent.valuesText!=null) {
					b range = b.b(ent.valuesText, _workbook);
					if (range!=null) {
						chart.b(range, _workbook);
					} else {
						// Pieces that do not parse become 0, so "1;x;3" writes 1.0, 0.0 and 3.0 to
						// points 0 to 2 of series z.
						String[] list = ent.valuesText.split(";");
						for(int k=0; k<list.length; k++) {
							double val = 0;
							try {
								val = Double.parseDouble(list[k]);
							} catch (NumberFormatException e) {
								// will have zero
							}
							chart.g(z,k,val);
						}
					}
				}

				chart.ag(ent._color, true);

				if (ent.pointColors!=null) {
					for(int k=0; k<ent.pointColors.length; k++) {
						int val;
						// When a palette is set, it replaces the stored point colors by position,
						// while the count still comes from the stored array.
						if (colorPalette!=null) {
							val = colorPalette.getColor(k);
						} else {
							val = ent.pointColors[k];
						}
						chart.gl(k, val);
					}
				} else if (chartType==3 && z==0) {
					n data = chart.Ko(z);
					int count = data.bQn()
						? Math.max(data.bQh()-data.bQg(),
								data.bQi()-data.bQf())+1
						: data.bQm();

					for(int i=0; i<count; i++) {
						data.eN(i,
								(colorPalette!=null)
									? colorPalette.getColor(i)
									: ChartSeriesBuilder.resolveAlignment(chartType,i));
					}
				}

				z++;
			}
		}
	}

	private void writeCategories(l chart) {
		// This runs even when there are no categories to write.
		chart.bPf();
		if (categoriesText!=null && chart.bPw()>0) {
			b cr = b.b(categoriesText, _workbook);
			if (cr!=null) {
				int count = chart.bPw();
				for(int i=0; i<count; i++) {
					n data = chart.Ko(i);
					if (data!=null) {
						data.g(cr, _workbook);
					}
				}
			} else {
				// Java's split drops trailing empty pieces, so "A;B;;" writes only two categories,
				// at indexes 0 and 1.
				String[] list = categoriesText.split(";");
				if (list!=null) {
					int m = list.length;
					for(int i=0; i<m; i++) {
						chart.I(i, list[i]);
					}
				}
			}
		}
	}

	/**
	 * Copies the shared series flag to every series of the chart.
	 */
	private void applyLabelVisibility(l cm) {
		int count = cm.bPw();
        for(int i=0; i<count; i++) {
        	n sd = cm.Ko(i);
        	if (sd!=null) {
        		sd.iQ(showLabels);
        	}
        }
	}

	private void loadFormulaRange(l chart) {
		if (formulaText==null || formulaText.length()<=0) {
			return;
		}

		// Emptying happens before the range is parsed, so a range that fails to parse or is not
		// valid leaves the chart with no series.
		while (chart.bPw()>0) {
			chart.bPi();
		}
		chart.bPf();

		if (formulaText.charAt(0)=='=') {
			formulaText = formulaText.substring(1);
		}

		b source = b.b(formulaText, _workbook);

		if (source==null) {
			return;
		}

		if (!source.isValid()) {
			return;
		}

		boolean transposed = false;
		boolean hasHeaderRow = false;
		boolean hasLabels = false;

		int d1,d2;

		// swap row and column bounds unless the first row holds the headers
		if (firstRowIsHeader==false){
			transposed = true;
			d1 = source.bDa();
			source.Ie(source.bCd());
			source.HR(d1);
			d2 = source.bDb();
			source.If(source.bCe());
			source.HS(d2);
		}

		b dataRange = null;

		// The first line along bCd holds labels, so data starts one past it. bCd 0 to bCe 5 gives
		// data 1 to 5 and labels from 0, in a new range that leaves source unchanged.
		if (multipleRows) {
			hasLabels = true;
			if (source.bCd()!=source.bCe()) {
				dataRange = new b(source.bDa(), source.bDb(),
						source.bCd()+1, source.bCe(), source.bTu());
			} else {
				dataRange=source;
			}
		} else {
			dataRange=source;
		}

		if (multipleColumns) {
			hasHeaderRow = true;
			// The first line along bDa holds headers and is skipped. This happens only when more
			// than one line exists, so a single line stays data.
			if (dataRange.bDa()!=dataRange.bDb()) {

				// the source range itself is not modified
				if (dataRange==source) {
					dataRange = new b(dataRange.bDa()+1, dataRange.bDb(),
						   dataRange.bCd(), dataRange.bCe(), dataRange.bTu());
				} else {
					dataRange.Ie(dataRange.bDa()+1);
				}
			}
		}

		d1 = dataRange.bDa();
		d2 = dataRange.bDb();

		// clamp to the sheet and cap the number of series
		if (d1<0) d1=0;
		if (d2<0) d2=0;
		// With bDa() 10 and bDb() 5000, d2 becomes 1010, which gives 1001 series.
		if (d2-dataRange.bDa()>1000) {
			d2=dataRange.bDa()+1000;
		}

		b elmRange = null;

		for(int i=d1; i<=d2; i++) {

			// Each index from d1 to d2 becomes one series. transposed decides which constructor
			// arguments the index fills.
			chart.bPh();

			if (transposed) {
				elmRange = new b(dataRange.bCd(), dataRange.bCe(), i, i, dataRange.bTu());
			} else {
				elmRange = new b(i, i, dataRange.bCd(), dataRange.bCe(), dataRange.bTu());
			}
			chart.b(elmRange, _workbook);

			if (hasLabels) {
				if (transposed) {
					elmRange = new b(source.bCd(), source.bCd(), i, i, source.bTu());
				} else {
					elmRange = new b(i, i, source.bCd(), source.bCd(), source.bTu());
				}
				// The label cell's range is attached, and addCellLabel also passes the cell's text
				// to rK.
				chart.a(elmRange, _workbook);
				addCellLabel(chart,elmRange);
			}

			if (hasHeaderRow) {
				if (transposed) {
					elmRange = new b(dataRange.bCd(),dataRange.bCe(), source.bDa(), source.bDa(), source.bTu());
				} else {
					elmRange = new b(source.bDa(), source.bDa(), dataRange.bCd(),dataRange.bCe(), source.bTu());
				}
				// The header line of source, cut to the data span, is given to c().
				chart.c(elmRange, _workbook);
			}
		}
	}

	private void addCellLabel(l chart, b r) {
		if (r==null) {
			return;
		}
		try {
			int j=-1;
			// The sheet index is bTu() when it is non-negative; otherwise -1 is passed to LB.
			if (r.bTu()>=0) {
				j = r.bTu();
				if (j<0) {
					j=-1;
				}
			}
			am ws = _workbook.LB(j);
			ai row = ws.Lr(r.bDa());
			if (row!=null) {
				j cell = row.Ln(r.bCd());
				if (cell!=null) {
					// Cells whose bOE() is 3 are skipped, so rK is not called for them; any
					// exception is also dropped.
					if (cell.bOE()==3) {
						return;
					}
					String str = cellText(cell);
					if (str!=null) {
						chart.rK(str);
					}
				}
			}
		} catch (Throwable t) {
		}
	}
	
	private String cellText(j cell) {
		String s = "";
		if (cell!=null) {
			int cellType = cell.bOE();
			// A type 2 cell is formatted by the type that bOW() returns.
			if (cellType==2) cellType = cell.bOW();
			switch(cellType)
			{
				case 1:
					s = cell.bON().toString();
					break;
				case 0:
					HSSFDataFormatter numFormatter = new HSSFDataFormatter();
					// The choice between the formatter's l and m output depends on
					// HSSFDataFormatter.a for this cell.
					if (HSSFDataFormatter.a(cell, null))
						s = numFormatter.l(cell);
					else s = numFormatter.m(cell);
					break;
				case 4:
					boolean b = cell.bOP();
					s = b ? "true" : "false";
					break;
				case 5:
					s = org.apache.poi.hssf.record.formula.eval.j.getText(cell.bOQ());
					break;
				case 3:
					s = "";
					break;
				default:
					s = "";
					break;
			}
		}
		return s;
	}

	/**
	 * get source entry of the given type.  If not existing, it is added to the list.
	 */
	protected SourceEntry getOrCreateSource(int type) {
		// Sources are matched by type, so a second request for the same type returns the first
		// entry. Any exception gives null.
		try {
			int i = findSourceIndex(type);
			if (i<0) {
				SourceEntry dse = new SourceEntry(type);
				sources.add(dse);
				return dse;
			} else {
				return sources.get(i);
			}
		} catch (Throwable t) {
			return null;
		}
	}

	private boolean prepareSourceLayout(l c) {

		// writes a compound layout if several sources are used or sourced
		// and unsourced series are mixed; returns true if it did
		c.bPL();
		// Both calls run even when the method then returns false.
		c.bPM();
		int ndrops = sources.size();

		if (ndrops<=0) return false;

		int nseries = seriesList.size();
		boolean hasUnsourced = false;

		for(int i=0; i<nseries; i++) {
			if ((seriesList.get(i)).source==null) {
				hasUnsourced = true;
				break;
			}
		}

		// one source is ok
		if (!hasUnsourced && ndrops==1) {
			c.dz((short) sources.get(0)._type);
			return false;
		}

		// As an example, with unsourced series and sources of types 3 and 5: slot 0 gets
		// chartType, slot 1 gets type 3 without go(), and slot 2 gets type 5 with go(2,0).
		c.dz((short) 7);

		int off = 0;
		c.KA(off);

		if (hasUnsourced) {
			c.Ky(0);
			c.gn(0, chartType);
			c.go(0, 0);
			off++;
		}

		for(int i=0; i<ndrops; i++) {
			SourceEntry ent = sources.get(i);

			c.Ky(i+off);
			c.gn(i+off,ent._type);
			if (ent._type!=3) {
				c.go(i+off,0);
			}
		}

		return true;
	}

	// unsourced is always zero
	private int indexOfSource(SourceEntry ent) {
		if (ent==null) {
			return 0;
		}
		
		// The result is the source's position, plus one when any series is unsourced, matching the
		// off shift in prepareSourceLayout. The second source with unsourced series present gives
		// 2.
		int j = 0;
		int nseries = seriesList.size();
		boolean hasUnsourced = false;

		for(int i=0; i<nseries; i++) {
			if ((seriesList.get(i)).source==null) {
				hasUnsourced = true;
				break;
			}
		}
		if (hasUnsourced) {
			j=1;
		}
		
		for(int i=0, nsource=sources.size(); i<nsource; i++) {
			SourceEntry se = sources.get(i);
			if (se==ent) return i+j;
		}
		
		return 0;	// not found, assume unsourced
	}

	/**
	 * Remove unused data sources from the list.
	 */
	private void pruneSources() {
		// i is not advanced after a removal, so the entry that shifts into slot i is checked next.
		int i=0;
		try {
			while (i<sources.size()) {
				if (!isSourceUsed(sources.get(i))) {
					sources.remove(i);
				} else i++;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * return true if at least one series is sourced by the data source referred
	 * to.
	 */
	private boolean isSourceUsed(SourceEntry ds) {
		if (ds==null) {
			return false;
		}
		try {
			for(int i=0, count=seriesList.size(); i<count; i++) {
				SeriesEntry entry = seriesList.get(i);
				// The comparison is by reference, so a different SourceEntry of the same type does
				// not count.
				if (entry!=null && entry.source==ds) {
					return true;
				}
			}
		} catch (Throwable t) {
		}
		return false;
	}

	private int findSourceIndex(int type) {
		try {
			int count = sources.size();
			// The first entry whose type matches wins; null entries are skipped, and -1 means no
			// match.
			if (count>0) {
				for(int i=0; i<count; i++) {
					SourceEntry dse = sources.get(i);
					if (dse!=null) {
						if (dse._type == type) return i;
					}
				}
			}
		} catch (Throwable t) {
		}
		return -1;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Value objects


	public SeriesEntry createSeries(int idx) {

		// The entry is not added to seriesList. With no name set, getDisplayName gives "Series 1"
		// for idx 0.
		SeriesEntry ent = new SeriesEntry();
		ent.defaultName = defaultSeriesName(idx);

		if (colorPalette!=null) {
			ent._color = colorPalette.getColor(idx);
		} else {
			ent._color = ChartSeriesBuilder.resolveAlignment(chartType, idx);
		}

		return ent;
	}

	protected String defaultSeriesName(int idx) {
		return "Series " + (idx+1);
	}

	/**
	 * Indicates data to be sourced from a particular data table
	 *
	 */
	public static class SourceEntry {
		/**
		 * The only constructor overwrites this default.
		 */
		public int _type = 6;

		public SourceEntry(int t) {
			_type = t;
		}
	}


	/**
	 * An inner class, so it reads the enclosing model's _workbook. The private constructor leaves
	 * creation to ChartSeriesModel.
	 */
	public class SeriesEntry {
		public int _color;
		public String _name;
		public String defaultName;
		public String valuesText;
		public int[] pointColors;
		public SourceEntry source = null;

		private SeriesEntry() {}

		/**
		 * set source, name, default, color, values from series data
		 */
		protected void initFrom(n da, 
				at bk, short type, int idx, SourceEntry src, String def) {

			// The name is a range's text when p(bk) finds one, else aZC(). The color comes from
			// resolveAlignment(type, idx) when bQa() is true, else bPX(). The values are a range's
			// text, or the bQm() points joined with ';'. Points 1.5 and 2 give "1.5;2.0", and with
			// no points valuesText keeps its old value.
			source = src;

			// cache range if present, else find
			// actual value
			b primaryRange = da.p(bk);
			if (primaryRange!=null) {
				_name = b.a(primaryRange, _workbook, false, false);
			} else {
				_name = da.aZC();
			}

			defaultName = def;
			if (da.bQa()) {
				_color = ChartSeriesBuilder.resolveAlignment(type,idx);
			} else {
				_color = da.bPX();
			}

			// same with values
			b range = da.o(bk);
			if (range!=null) {
				valuesText = b.a(range, _workbook, false, false);
			} else {
				StringBuilder buf = new StringBuilder();
				if (da.bQm()>0) {
					buf.append(da.KK(0));
				}
				for(int i=1, count=da.bQm(); i<count; i++) {
					double val = da.KK(i);
					buf.append(';');
					buf.append(val);
				}
				if (buf.length()>0) {
					valuesText = buf.toString();
				}
			}

			// point-wise color scheme
			int count = da.bPW();

			// pointColors is created only when there are point colors. Otherwise it keeps its old
			// value, null on a fresh entry, which selects the fallback in writeSeries.
			if (count>0) {
				pointColors = new int[count];
			}
			for(int k=0; k<count; k++) {
				pointColors[k] = da.lP(k);
			}
		}

		public String getDisplayName() {
			if (_name==null || _name.equals("")) {
				return defaultName;
			} else {
				return _name;
			}
		}

		/**
		 * try to get text of range, or failing that, just use text
		 */
		public String getLabelText() {
			// A name that parses as a range is replaced by the first number or string in it, or by
			// defaultName if it has none. Any other name is returned as written.
			if (_name==null || _name.equals("")) {
				return defaultName;
			}
			String str = null;
			b range = b.b(_name, _workbook);
			if (range!=null) {
				str = findFirstText(range.bCd(), range.bDa(), range.bCe(),
						range.bDb(), range.bTu());
				if (str==null || str.equals("")) {
					return defaultName;		// this may also be null
				}
			}
			if (str==null) {
				str = _name;
			}
			return str;
		}

	}


	/**
	 * returns first numeric or string entry in range, as string,
	 * or null if nothing found
	 */
	public String findFirstText(int c1, int r1, int c2, int r2, int idx) {
		// Scans rows r1 to r2 and, within each row, columns c1 to c2. It returns the first cell
		// whose bOE() is 0, as a number, or 1, as a string. Missing rows and cells of other types
		// are skipped, and any exception gives null.
		try {
			am sd = _workbook.LB(idx);
			if (sd!=null) {
				for(int r=r1; r<=r2; r++) {
					ai row = sd.Lr(r);
					if (row==null) {
						continue;
					}
					for(int c=c1; c<=c2; c++) {
						j cell = row.Ln(c);
						if(cell != null) {
							switch(cell.bOE()) {
							case 0:
							{
								return "" + cell.bOK();
							}
							case 1:
								return cell.bON().getString();
							}
						}

					}
				}
			}
		} catch (Throwable t) {
		}
		return null;
	}
}

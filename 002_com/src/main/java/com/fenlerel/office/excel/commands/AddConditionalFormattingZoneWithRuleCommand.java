/*
 * Adds one rule, described by a RuleData, to a cell range on one sheet of an HSSFWorkbook, and
 * removes it again on undo. initialize or readState stores the viewer, workbook, sheet index,
 * range and rule, and both apply it at once. applyRulesToSheet takes the sheet's bSl() object, or
 * a new d when there is none, and wraps e(range) and applyRules between bOd and bOe before passing
 * the sheet to o. undo drops the entry at index bOi()-1, so it relies on this command's entry
 * still being last. writeState and readState store the sheet index, range, rule type and rule
 * fields in one fixed order, and FormulaHelper turns rule text into formula tokens.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.az;
import org.apache.poi.hssf.record.formula.h;
import org.apache.poi.hssf.record.formula.t;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.d;
import org.apache.poi.hssf.usermodel.f;

public class AddConditionalFormattingZoneWithRuleCommand extends ExcelUndoCommand {
	/**
	 * Held weakly, so once the viewer is collected getViewer returns null, and refresh and error
	 * reporting are then skipped.
	 */
	private WeakReference<ExcelViewer> _excelViewerRef= null;
	private HSSFWorkbook _workbook= null;
	/**
	 * Stays -1 until initialize or readState runs; undo and redo return at once while it is
	 * negative.
	 */
	private int _sheetIndex= -1;
	/**
	 * Saved by its own n(raf) and rebuilt with new b(raf), in the same place in the stream.
	 */
	private b _cellsRange= null;
	private RuleData _ruleData;

	private ExcelViewer getViewer() {
		return _excelViewerRef==null ? null : _excelViewerRef.get();
	}

	/**
	 * A null formula gives -1, the same index the color and range-pair cases pass directly.
	 * Otherwise it fetches the workbook's bzc() object, calling bzb() first when that is null. It
	 * then calls n(formula) before returning m(formula), so the index is read only after n has
	 * run.
	 */
	private int findFormulaIndex(f.a formula) {
		if(formula == null)
			return -1;
		f log= _workbook.bzc();
		if(log == null) {
			_workbook.bzb();
			log= _workbook.bzc();
		}
		log.n(formula);
		return log.m(formula);
	}

	/**
	 * Switches on the rule type code. Each listed case calls a(type, priority, formulaIndex,
	 * workbook), sets that type's own values and, apart from range pairs with null arrays, ends
	 * with bOg(). Priority is bOh()+1, so bOh() returning 2 gives 3. An unlisted code makes no
	 * call. Each cast needs _ruleData to be the class that matches its code.
	 */
	private void applyRules(d ruleSet) {
		int ruleType= _ruleData.getRuleType();
		int priority= ruleSet.bOh()+1;
		switch(ruleType) {
		case 0: {
			CellValueRuleData rule= (CellValueRuleData)_ruleData;
			ruleSet.a(ruleType, priority, findFormulaIndex(rule.formulaRef), _workbook);
			ruleSet.iG(rule.isPercent);
			ruleSet.iH(rule.isBottom);
			ruleSet.JU(rule.rank);
			ruleSet.bOg();
			break;
		}

		case 2: {
			ExpressionRuleData rule= (ExpressionRuleData)_ruleData;
			ruleSet.a(ruleType, priority, findFormulaIndex(rule.formulaRef), _workbook);
			ruleSet.JQ(rule.operator);
			ruleSet.k(FormulaHelper.toFormulas(_workbook, rule.formula1, _sheetIndex));
			// A second formula is converted only for operators 1 and 9, the same operators whose
			// writeData and readData carry formula2.
			switch(rule.operator) {
			case 1:
			case 9:
				ruleSet.l(FormulaHelper.toFormulas(_workbook, rule.formula2, _sheetIndex));
				break;
			}
			ruleSet.bOg();
			break;
		}

		case 16: {
			RangePairRuleData rule= (RangePairRuleData)_ruleData;
			ruleSet.a(ruleType, priority, -1, _workbook);
			// With either array null, nothing after a() is called, not even bOg(). Otherwise only
			// the shorter length is used, so 3 keys and 2 values give 2 gh calls.
			if(rule.keys!=null && rule.values!=null) {
				int len= rule.keys.length<rule.values.length ?  rule.keys.length : rule.values.length;
				for(int i=0; i<len; i++) {
					ruleSet.gh(rule.keys[i], rule.values[i]);
				}
				ruleSet.bOg();
			}
			break;
		}

		case 3:
		case 4:
		case 10:
		case 11: {
			OperatorRuleData rule= (OperatorRuleData)_ruleData;
			ruleSet.a(ruleType, priority, findFormulaIndex(rule.formulaRef), _workbook);
			ruleSet.bOg();
			break;
		}

		case 1:
		case 5:
		case 8:
		case 12: {
			TextRuleData rule= (TextRuleData)_ruleData;
			ruleSet.a(ruleType, priority, findFormulaIndex(rule.formulaRef), _workbook);
			ruleSet.rG(rule._text);
			ruleSet.bOg();
			break;
		}

		case 15: {
			TopBottomRuleData rule= (TopBottomRuleData)_ruleData;
			ruleSet.a(ruleType, priority, findFormulaIndex(rule.formulaRef), _workbook);
			ruleSet.JR(rule.rank);
			ruleSet.bOg();
			break;
		}

		case 14: {
			ThresholdRuleData rule= (ThresholdRuleData)_ruleData;
			ruleSet.a(ruleType, priority, findFormulaIndex(rule.formulaRef), _workbook);
			ruleSet.JT(rule.threshold);
			ruleSet.iE(rule.isBottom);
			ruleSet.iF(rule.isPercent);
			ruleSet.bOg();
			break;
		}

		case 6:{
			ColorRuleData rule= (ColorRuleData)_ruleData;
			ruleSet.a(ruleType, priority, -1, _workbook);
			ruleSet.JS(rule._color);
			ruleSet.bOg();
			break;
		}

		}
	}

	/**
	 * Returns with no change when LB finds no sheet for the index. An object created here is
	 * attached with sheetData.b only when bOi() is above zero after bOe; one from bSl() already
	 * belongs to the sheet. In both cases o(sheetData) runs after the rule is added.
	 */
	private void applyRulesToSheet() {
		HSSFSheet sheetData= _workbook.LB(_sheetIndex);
		if(sheetData == null)
			return ;
		d formatting= sheetData.bSl();
		boolean newRegistryCreated= formatting==null;
		if(newRegistryCreated) {
			formatting= new d();
		}
		formatting.bOd();
		formatting.e(_cellsRange);
		applyRules(formatting);
		formatting.bOe();
		if(newRegistryCreated && formatting.bOi()>0)
			sheetData.b(formatting);
		formatting.o(sheetData);
	}

	/**
	 * Passes index bOi()-1 to JW, so with bOi() at 4 it removes entry 3. This matches the right
	 * entry only if this command's rule is still the last one. With no sheet or no bSl() object it
	 * does nothing.
	 */
	private void removeLastRule() {
		HSSFSheet sheetData= _workbook.LB(_sheetIndex);
		if(sheetData == null)
			return ;
		d formatting= sheetData.bSl();
		if(formatting == null)
			return ;
		int zoneIndex= formatting.bOi()-1;
		formatting.JW(zoneIndex);
		formatting.o(sheetData);
	}

	/**
	 * The only view update after applying or removing a rule. It does nothing when the viewer has
	 * been collected or has no table view.
	 */
	private void refreshView() {
		ExcelViewer viewer= getViewer();
		if(viewer != null) {
			TableView tableView= viewer.getTableView();
			if(tableView != null)
				tableView.applyCalcMode(false);
		}
	}

	/**
	 * The type code goes first so readRuleData can choose the class before that class reads its
	 * own fields.
	 */
	private void writeRuleData(RandomAccessFile raf) throws IOException {
		raf.writeInt(_ruleData.getRuleType());
		_ruleData.writeData(raf);
	}

	/**
	 * Mirrors writeRuleData: the code picks the class, and readData then reads exactly what that
	 * class's writeData wrote. The operator and text classes take the code as an argument because
	 * each serves four codes. An unknown code reads nothing more and leaves _ruleData unchanged.
	 */
	private void readRuleData(RandomAccessFile raf) throws IOException {
		int type= raf.readInt();
		switch(type) {
		case 0: {
			_ruleData= new CellValueRuleData();
			_ruleData.readData(raf);
			break;
		}

		case 2: {
			_ruleData= new ExpressionRuleData();
			_ruleData.readData(raf);
			break;
		}

		case 6: {
			_ruleData= new ColorRuleData();
			_ruleData.readData(raf);
			break;
		}

		case 16: {
			_ruleData= new RangePairRuleData();
			_ruleData.readData(raf);
			break;
		}

		case 3:
		case 4:
		case 10:
		case 11: {
			_ruleData= new OperatorRuleData(type);
			_ruleData.readData(raf);
			break;
		}

		case 1:
		case 5:
		case 8:
		case 12: {
			_ruleData= new TextRuleData(type);
			_ruleData.readData(raf);
			break;
		}

		case 15: {
			_ruleData= new TopBottomRuleData();
			_ruleData.readData(raf);
			break;
		}

		case 14: {
			_ruleData= new ThresholdRuleData();
			_ruleData.readData(raf);
			break;
		}

		default: break;
		}
	}

	/**
	 * The layout is the sheet index, then the range, then the rule type and rule fields, which is
	 * the order readState reads. Any throwable, checked or not, is rethrown unchanged through
	 * sneakyThrow.
	 */
	@Override
	public void writeState(RandomAccessFile raf) {
		try {
			raf.writeInt(_sheetIndex);
			_cellsRange.n(raf);
			writeRuleData(raf);
		}
		catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rebuilds the command from the stream and applies the rule at once. Unlike redo it does not
	 * call refreshView, and it lets exceptions out instead of reporting them. If it fails partway,
	 * the fields read before the failure stay set.
	 */
	@Override
	public void readState(ExcelViewer excel, HSSFWorkbook workbook,
			RandomAccessFile raf) {
		try {
			_excelViewerRef= new WeakReference<ExcelViewer>(excel);
			_workbook= workbook;
			_sheetIndex= raf.readInt();
			_cellsRange= new b(raf);
			readRuleData(raf);
			applyRulesToSheet();
		}
		catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public int getTypeId() {
		return 39;
	}

	/**
	 * Stores the arguments and applies the rule right away through redo, so creating the command
	 * already changes the sheet.
	 */
	public void initialize(ExcelViewer excelViewer, HSSFWorkbook workbook, int sheetIndex, b cellsRange, RuleData ruleData) {
		_excelViewerRef= new WeakReference<ExcelViewer>(excelViewer);
		_workbook= workbook;
		_sheetIndex= sheetIndex;
		_cellsRange= cellsRange;
		_ruleData= ruleData;
		redo();
	}

	/**
	 * Errors go to ExceptionReporter with the viewer instead of being thrown. Once the viewer is
	 * gone they are dropped without notice.
	 */
	@Override
	public void undo() {
		if(_workbook==null || _sheetIndex<0)
			return ;
		try {
			removeLastRule();
			refreshView();
		}
		catch(Throwable e) {
			ExcelViewer viewer= getViewer();
			if(viewer != null) {
				com.fenlerel.office.exceptions.ExceptionReporter.report(viewer, e);
			}
		}
	}

	@Override
	public void redo() {
		// All four fields must be set, which happens only after initialize or readState.
		if(_workbook==null || _sheetIndex<0 || _cellsRange==null || _ruleData==null)
			return ;
		try {
			applyRulesToSheet();
			refreshView();
		}
		catch(Throwable e) {
			ExcelViewer viewer= getViewer();
			if(viewer != null) {
				com.fenlerel.office.exceptions.ExceptionReporter.report(viewer, e);
			}
		}
	}

	/**
	 * Dereferences the viewer reference and the rule without null checks, so initialize or
	 * readState must have run first.
	 */
	@Override
	public void clear() {
		_excelViewerRef.clear();
		_excelViewerRef= null;
		_workbook= null;
		_cellsRange= null;
		_ruleData.clear();
		_ruleData= null;
	}

	// rethrows any throwable unchanged, checked ones included
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	/**
	 * getRuleType gives the code that applyRules and readRuleData switch on, and readData must
	 * consume exactly the bytes writeData produced, in the same order.
	 */
	public interface RuleData {
		abstract int getRuleType();
		abstract void writeData(RandomAccessFile raf) throws IOException;
		abstract void readData(RandomAccessFile raf) throws IOException;
		abstract void clear();
	}

	public static class CellValueRuleData implements RuleData {
		protected f.a formulaRef;
		protected boolean isPercent;
		protected boolean isBottom;
		protected int rank;

		/**
		 * Used by readRuleData, which then fills the fields through readData.
		 */
		protected CellValueRuleData() {
			formulaRef= null;
			isPercent= false;
			isBottom= false;
			rank= 0;
		}

		public CellValueRuleData(
				f.a formulaRef, boolean isPercent, boolean isBottom, int rank) {
			this.formulaRef= formulaRef;
			this.isPercent= isPercent;
			this.isBottom= isBottom;
			this.rank= rank;
		}

		@Override
		public int getRuleType() {
			return 0;
		}

		/**
		 * formulaRef is written behind a boolean, so a null reference round-trips: false means
		 * nothing follows, and readData leaves formulaRef null.
		 */
		@Override
		public void writeData(RandomAccessFile raf) throws IOException {
			raf.writeBoolean(isPercent);
			raf.writeBoolean(isBottom);
			raf.writeInt(rank);
			boolean hasFormulaRef= formulaRef!=null;
			raf.writeBoolean(hasFormulaRef);
			if(hasFormulaRef)
				formulaRef.a((DataOutput)raf);
		}

		@Override
		public void readData(RandomAccessFile raf) throws IOException {
			isPercent= raf.readBoolean();
			isBottom= raf.readBoolean();
			rank= raf.readInt();
			if(raf.readBoolean())
				formulaRef= new f.a(raf);
		}

		@Override
		public void clear() {
			formulaRef= null;
		}
	}

	public static class ThresholdRuleData implements RuleData {
		protected f.a formulaRef;
		protected int threshold;
		protected boolean isBottom;
		protected boolean isPercent;

		protected ThresholdRuleData() {
			formulaRef= null;
			threshold= 0;
			isBottom= false;
			isPercent= false;
		}

		public ThresholdRuleData(
				f.a formulaRef, int threshold, boolean isBottom, boolean isPercent) {
			this.formulaRef= formulaRef;
			this.threshold= threshold;
			this.isBottom= isBottom;
			this.isPercent= isPercent;
		}

		@Override
		public int getRuleType() {
			return 14;
		}

		@Override
		public void writeData(RandomAccessFile raf) throws IOException {
			raf.writeInt(threshold);
			raf.writeBoolean(isBottom);
			raf.writeBoolean(isPercent);
			boolean hasFormulaRef= formulaRef!=null;
			raf.writeBoolean(hasFormulaRef);
			if(hasFormulaRef)
				formulaRef.a((DataOutput)raf);
		}

		@Override
		public void readData(RandomAccessFile raf) throws IOException {
			threshold= raf.readInt();
			isBottom= raf.readBoolean();
			isPercent= raf.readBoolean();
			if(raf.readBoolean())
				formulaRef= new f.a(raf);
		}

		@Override
		public void clear() {
			formulaRef= null;
		}
	}

	public static class ExpressionRuleData implements RuleData {
		protected f.a formulaRef;
		protected int operator;
		protected String formula1;
		protected String formula2;

		protected ExpressionRuleData() {
			formulaRef= null;
			operator= 0;
			formula1= null;
			formula2= null;
		}

		public ExpressionRuleData(
				f.a formulaRef, int operator, String formula1, String formula2) {
			this.formulaRef= formulaRef;
			this.operator= operator;
			this.formula1= formula1;
			this.formula2= formula2;
		}

		@Override
		public int getRuleType() {
			return 2;
		}

		/**
		 * formula1 must be non-null because writeUTF rejects null. formula2 has the same need, but
		 * only for operators 1 and 9, the only ones that write it.
		 */
		@Override
		public void writeData(RandomAccessFile raf)
				throws IOException {
			raf.writeInt(operator);
			raf.writeUTF(formula1);
			switch(operator) {
			case 1:
			case 9:
				raf.writeUTF(formula2);
				break;
			}
			boolean hasFormulaRef= formulaRef!=null;
			raf.writeBoolean(hasFormulaRef);
			if(hasFormulaRef)
				formulaRef.a((DataOutput)raf);
		}

		@Override
		public void readData(RandomAccessFile raf)
				throws IOException {
			operator= raf.readInt();
			formula1= raf.readUTF();
			switch(operator) {
			case 1:
			case 9:
				formula2= raf.readUTF();
				break;
			}
			if(raf.readBoolean())
				formulaRef= new f.a(raf);
		}

		@Override
		public void clear() {
			formulaRef= null;
			formula1= null;
			formula2= null;
		}
	}

	/**
	 * One class serves codes 3, 4, 10 and 11. The code is not part of its own data because
	 * writeRuleData writes it before writeData runs.
	 */
	public static class OperatorRuleData implements RuleData {
		protected int ruleType;
		protected f.a formulaRef;

		protected OperatorRuleData(int ruleType) {
			this.ruleType= ruleType;
			this.formulaRef= null;
		}

		public OperatorRuleData(int ruleType, f.a formulaRef) {
			this.ruleType= ruleType;
			this.formulaRef= formulaRef;
		}

		@Override
		public int getRuleType() {
			return ruleType;
		}

		@Override
		public void writeData(RandomAccessFile raf)
				throws IOException {
			boolean hasFormulaRef= formulaRef!=null;
			raf.writeBoolean(hasFormulaRef);
			if(hasFormulaRef)
				formulaRef.a((DataOutput)raf);
		}

		@Override
		public void readData(RandomAccessFile raf)
				throws IOException {
			if(raf.readBoolean())
				formulaRef= new f.a(raf);
		}

		@Override
		public void clear() {
			formulaRef= null;
		}
	}

	public static class TextRuleData implements RuleData {
		protected int ruleType;
		protected f.a formulaRef;
		protected String _text;

		protected TextRuleData(int ruleType) {
			this.ruleType= ruleType;
			formulaRef= null;
			_text= "";
		}

		/**
		 * Null text becomes an empty string, so writeData's writeUTF gets a non-null value.
		 */
		public TextRuleData(int ruleType, f.a formulaRef, String text) {
			this.ruleType= ruleType;
			this.formulaRef= formulaRef;
			_text= text==null ? "" : text;
		}

		@Override
		public int getRuleType() {
			return ruleType;
		}

		@Override
		public void writeData(RandomAccessFile raf)
				throws IOException {
			raf.writeUTF(_text);
			boolean hasFormulaRef= formulaRef!=null;
			raf.writeBoolean(hasFormulaRef);
			if(hasFormulaRef)
				formulaRef.a((DataOutput)raf);
		}

		@Override
		public void readData(RandomAccessFile raf)
				throws IOException {
			_text= raf.readUTF();
			if(raf.readBoolean())
				formulaRef= new f.a(raf);
		}

		@Override
		public void clear() {
			_text= null;
		}
	}

	public static class TopBottomRuleData implements RuleData {
		protected f.a formulaRef;
		protected int rank;

		protected TopBottomRuleData() {
			formulaRef= null;
			rank= 0;
		}

		public TopBottomRuleData(f.a formulaRef, int rank) {
			this.formulaRef= formulaRef;
			this.rank= rank;
		}

		@Override
		public int getRuleType() {
			return 15;
		}

		@Override
		public void writeData(RandomAccessFile raf)
				throws IOException {
			raf.writeInt(rank);
			boolean hasFormulaRef= formulaRef!=null;
			raf.writeBoolean(hasFormulaRef);
			if(hasFormulaRef)
				formulaRef.a((DataOutput)raf);
		}

		@Override
		public void readData(RandomAccessFile raf)
				throws IOException {
			rank= raf.readInt();
			if(raf.readBoolean())
				formulaRef= new f.a(raf);
		}

		@Override
		public void clear() {
			formulaRef= null;
		}
	}

	/**
	 * Holds only an int. applyRules passes -1 as its formula index and hands the value to JS.
	 */
	public static class ColorRuleData implements RuleData {
		protected int _color;

		protected ColorRuleData() {
			_color= 0;
		}

		public ColorRuleData(int color) {
			_color= color;
		}

		@Override
		public int getRuleType() {
			return 6;
		}

		@Override
		public void writeData(RandomAccessFile raf)
				throws IOException {
			raf.writeInt(_color);
		}

		@Override
		public void readData(RandomAccessFile raf)
				throws IOException {
			_color= raf.readInt();
		}

		@Override
		public void clear() {}
	}

	public static class RangePairRuleData implements RuleData {
		protected int[] keys;
		protected int[] values;

		protected RangePairRuleData() {
			keys= null;
			values= null;
		}

		public RangePairRuleData(int[] keys, int[] values) {
			this.keys= keys;
			this.values= values;
		}

		@Override
		public int getRuleType() {
			return 16;
		}

		/**
		 * Null arrays write a count of 0. Otherwise the shorter length is written, so lengths 4
		 * and 3 write 3 followed by three key/value int pairs.
		 */
		@Override
		public void writeData(RandomAccessFile raf)
				throws IOException {
			if(keys==null || values==null) {
				raf.writeInt(0);
			} else {
				int len= keys.length<values.length ? keys.length : values.length;
				raf.writeInt(len);
				for(int i=0; i<len; i++) {
					raf.writeInt(keys[i]);
					raf.writeInt(values[i]);
				}
			}
		}

		/**
		 * A count below 1 leaves both arrays null, which applyRules treats as no pairs.
		 */
		@Override
		public void readData(RandomAccessFile raf)
				throws IOException {
			int len= raf.readInt();
			if(len >= 1) {
				keys= new int[len];
				values= new int[len];
				for(int i=0; i<len; i++) {
					keys[i]= raf.readInt();
					values[i]= raf.readInt();
				}
			}
		}

		@Override
		public void clear() {
			keys= null;
			values= null;
		}
	}

	protected static class FormulaHelper {
		/**
		 * Trims surrounding whitespace by index, strips one trailing "%" together with the
		 * whitespace before it, and parses the rest as a double. For "  12.5 %", leftSpace is 2
		 * and rightSpace lands on the "%" at 7. It then moves back past the space to 5, giving
		 * "12.5" and 0.125. Blank text, a lone "%", or text that does not parse all give null.
		 */
		private static NumberPtg parseNumber(String text) {
			int rightSpace, leftSpace;
			char c= '\0';

			int len= text.length();
			for(leftSpace= 0; leftSpace<len; leftSpace++) {
				c= text.charAt(leftSpace);
				if(!Character.isWhitespace(c))
					break;
			}
			for(rightSpace= len-1; leftSpace<rightSpace; rightSpace--) {
				c= text.charAt(rightSpace);
				if(!Character.isWhitespace(c))
					break;
			}

			if(leftSpace > rightSpace) { // text contains only white spaces
				return null;
			}

			boolean usePercent= false;
			if(c == '%') {
				usePercent= true;
				if(leftSpace == rightSpace) // only '%' sign
					return null;
				rightSpace--;
				while(leftSpace<rightSpace && Character.isWhitespace(text.charAt(rightSpace)))
					rightSpace--;
				if(leftSpace > rightSpace)
					return null;
			}

			String number= text.substring(leftSpace, rightSpace+1);
			try {
				double value= Double.parseDouble(number);
				if(usePercent) {
					value= value * 0.01;
				}
				return new NumberPtg(value);
			}
			catch(Throwable t) {
				return null;
			}
		}

		/**
		 * Calls every shown flag setter with false on az, h and formula.d tokens and leaves other
		 * tokens untouched. toFormulas uses it only for text that starts with "=".
		 */
		private static void clearReferenceFlags(Ptg[] ptgs) {
			if(ptgs == null)
				return ;
			for(int i=0; i<ptgs.length; i++) {
				Ptg ptg= ptgs[i];
				if(ptg instanceof az) {
					((az)ptg).iw(false);
					((az)ptg).iv(false);
				}
				else if(ptg instanceof h) {
					((h)ptg).ip(false);
					((h)ptg).io(false);
					((h)ptg).ir(false);
					((h)ptg).iq(false);
				}
				else if(ptg instanceof org.apache.poi.hssf.record.formula.d) {
					((org.apache.poi.hssf.record.formula.d)ptg).ip(false);
					((org.apache.poi.hssf.record.formula.d)ptg).io(false);
					((org.apache.poi.hssf.record.formula.d)ptg).ir(false);
					((org.apache.poi.hssf.record.formula.d)ptg).iq(false);
				}
			}
		}

		/**
		 * Null or empty text gives the single token t.frX. Text starting with "=" has its
		 * remainder passed to org.apache.poi.hssf.a.f.c with the sheet index. Other text becomes a
		 * NumberPtg when parseNumber succeeds, so "50%" gives 0.5. Anything else becomes a
		 * StringPtg, with t.frX as the fallback when that constructor throws.
		 */
		protected static Ptg[] toFormulas(HSSFWorkbook workbook, String text, int sheetIndex) {
			Ptg[] ptgs;
			if(text==null)
				return new Ptg[]{t.frX};
			if(text.length() < 1)
				return new Ptg[]{t.frX};
			if(text.charAt(0)=='=') {
				ptgs= org.apache.poi.hssf.a.f.c(text.substring(1), workbook, sheetIndex, -1, -1);
				clearReferenceFlags(ptgs);
				return ptgs;
			}
			NumberPtg num= parseNumber(text);
			if(num != null) {
				return new Ptg[]{num};
			}
			try {
				return new Ptg[]{new StringPtg(text)};
			}
			catch(Throwable t) {
				return new Ptg[]{org.apache.poi.hssf.record.formula.t.frX};
			}
		}
	}
}

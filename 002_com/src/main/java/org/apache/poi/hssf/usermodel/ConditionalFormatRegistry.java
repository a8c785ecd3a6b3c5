/*
 * Holds conditional formatting rules grouped into zones, where each zone pairs a list of cell
 * ranges with a list of rules, and answers which rules and which combined format apply at a given
 * row and column. A zone is built by a fixed call sequence: beginZone, addRange, then startRule
 * and its setters for each rule, commitRule, and finally endZone, which files the zone in the list
 * and in the lookup index. The index has two sparse maps: one keyed by column, and one keyed by
 * row whose buckets split into row-wide zones and per-column cell buckets. The index is rebuilt
 * from the zone list whenever zones are inserted, removed, or told about changed or moved cells.
 * Rules that depend on the values in their ranges recompute minimum, maximum, mean or a rank
 * threshold on refresh, and resolveFormat merges the matching rules by priority into one format.
 * wrapFormat caches one wrapper per column and zone list, and every rebuild drops that cache.
 */
package org.apache.poi.hssf.usermodel;

import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.fenlerel.office.excel.border.CellBorderPainter;
import com.fenlerel.office.excel.pdf.ChartElement;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;

public class ConditionalFormatRegistry {
	/**
	 * Row-keyed part of the index, filled by indexZone for ranges whose bTs() is false. It is
	 * created lazily and reset to null by rebuildIndex, so every reader checks it for null first.
	 */
	protected SparseArray<RowBucket> rowRules = null;
	/**
	 * Column-keyed part of the index for ranges whose bTs() is true. Keys are clamped to 0..255 by
	 * indexZone.
	 */
	protected SparseArray<ColumnBucket> columnRules = null;
	
	/**
	 * Zone under construction between beginZone and endZone; null otherwise. While it is null,
	 * addRange ignores ranges and commitRule keeps the pending rule.
	 */
	protected RuleZone _zone = null;
	/**
	 * Filed zones in insertion order. rebuildIndex walks this list in order, so each bucket, and
	 * each list from findZones, follows this order too; the wrapFormat cache compares those lists
	 * position by position.
	 */
	protected ArrayList<RuleZone> zones = new ArrayList<RuleZone>();
	/**
	 * Highest priority value seen by commitRule; only ever raised, never lowered when zones are
	 * removed.
	 */
	protected int maxPriority = 0;
	/**
	 * Rule being configured by the setters below; it is filed into _zone by commitRule.
	 */
	private Rule currentRule = null;
	/**
	 * Pass counter for applyRules. It is bumped once per call so that a zone reachable through
	 * several buckets is refreshed only once in that call.
	 */
	private int evalPass = 0;

	/**
	 * Replaces any zone still open without filing it, so the ranges and rules already given to
	 * that zone are dropped. A pending currentRule is left untouched.
	 */
	public void beginZone() {
		_zone = new RuleZone();
	}
	
	public void addRange(org.apache.poi.hssf.b.b range) {
		if (_zone != null) {
			_zone.addRange(range);
		}
	}
	
	/**
	 * endZone does not call commitRule. The caller must commit the last rule first; otherwise it
	 * stays in currentRule and is filed into whichever zone is open at the next startRule or
	 * commitRule. A zone lacking ranges or rules is discarded. A kept zone is indexed on its own,
	 * without a full rebuild.
	 */
	public void endZone() {
		if (_zone != null) {
			if (_zone.isEmpty()) {
				_zone = null;
			} else {
				zones.add(_zone);
				indexZone(_zone);
				_zone = null;
			}
		}
	}
	
	/**
	 * Shares the instance lock with wrapFormat, so a rebuild and a cache lookup never run at the
	 * same time.
	 */
	private synchronized void rebuildIndex() {
		// The cache goes first: its wrappers are keyed by zone lists that the rebuilt index may no
		// longer produce for the same cell.
		clearCache();
		rowRules = null;
		columnRules = null;
		// Only a hint to the runtime; the rebuild does not depend on it.
		System.gc();
		int count = zones.size();
		if (count <= 0) {
			return;
		}
		// Re-indexing in list order keeps the zone order inside each bucket the same as in zones.
		for (int i = 0; i < count; ++i) {
			RuleZone zone = zones.get(i);
			if (zone != null) {
				indexZone(zone);
			}
		}
	}
	
	/**
	 * Sends each range of the zone to one of the two maps. Ranges with bTs() true register the
	 * zone for a span of columns. Other ranges register it for every row from bDa() to bDb(); the
	 * RowBucket then decides between row-wide and per-column storage. A zone whose ranges overlap
	 * is added once per range, so the same zone can appear twice in a bucket.
	 */
	private void indexZone(RuleZone zone) {
		int n = zone._ranges.size();
		for (int i = 0; i < n; ++i) {
			org.apache.poi.hssf.b.b range = zone._ranges.get(i);
			if (range != null) {
				if (range.bTs()) {
					if (columnRules == null) {
						columnRules = new SparseArray<ColumnBucket>();
					}
					int r1 = range.bCd();
					int r2 = range.bCe();
					// bTt() widens the column span to all 256 columns, whatever bCd() and bCe()
					// say.
					if (range.bTt()) {
						r1 = 0;
						r2 = 255;
					}
					// Clamping keeps keys inside 0..255. For example, bCd() of -3 and bCe() of 300
					// index columns 0 through 255.
					if (r1 < 0) {
						r1 = 0;
					}
					if (r2 > 255) {
						r2 = 255;
					}
					for (int c = r1; c <= r2; ++c) {
						ColumnBucket bucket = columnRules.get(c);
						if (bucket != null) {
							bucket.addZone(zone);
						} else {
							bucket = new ColumnBucket(zone);
							columnRules.put(c, bucket);
						}
					}
				} else {
					if (rowRules == null) {
						rowRules = new SparseArray<RowBucket>();
					}
					// Row bounds are not clamped. A range with bDa() greater than bDb() adds no
					// row entries.
					int r1 = range.bDa();
					int r2 = range.bDb();
					for (int r = r1; r <= r2; ++r) {
						RowBucket bucket = rowRules.get(r);
						if (bucket != null) {
							bucket.addRange(zone, range);
						} else {
							// Unlike ColumnBucket, a RowBucket starts empty, and addRange decides
							// where the zone goes.
							bucket = new RowBucket();
							bucket.addRange(zone, range);
							rowRules.put(r, bucket);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Checks only that the index holds something for the cell; no rule is evaluated. Any column
	 * bucket for col answers true for every row. Otherwise the row bucket must have row-wide zones
	 * or a cell bucket for col.
	 */
	public boolean isRuleApplicable(int row, int col) {
		if (columnRules != null) {
			ColumnBucket cb = columnRules.get(col); 
			if (cb != null) {
				return true;
			}
		}					
		if (rowRules == null) {
			return false;
		}
		RowBucket rb = rowRules.get(row);
		return (rb == null) ? false : rb.coversRow(col);
	}
	
	/**
	 * Refreshes value statistics of the zones indexed for the cell; it does not compute a format.
	 * The zones are visited in column, row-wide, then cell-bucket order, matching resolveFormat.
	 * Any throwable ends the call silently, leaving later zones unrefreshed.
	 */
	public void applyRules(int row, int col, am sheet) {
		if (!isRuleApplicable(row, col)) {
			return;
		}
		
		// Because evalPass starts at 0 and RuleZone.evalPass starts at 0, incrementing before use
		// makes every zone refresh on the first call.
		++evalPass;
		try {
			if (columnRules != null) {
				ColumnBucket cb = columnRules.get(col);
				if (cb != null) {
					if (cb.rules != null) {
						int n = cb.rules.length;
						for (int i = 0; i < n; ++i) {
							// A zone already tagged with this pass was refreshed through another
							// bucket and is skipped; tagging happens whether or not the refresh
							// ran.
							if (cb.rules[i].evalPass != evalPass) {
								cb.rules[i].refreshStats(sheet);
							}
							cb.rules[i].evalPass = evalPass;
						}
					}
				}
			}
			if (rowRules != null) {
				RowBucket rb = rowRules.get(row);
				if (rb != null) {
					if (rb.rules != null) {
						int n = rb.rules.length;
						for (int i = 0; i < n; ++i) {
							if (rb.rules[i].evalPass != evalPass) {
								rb.rules[i].refreshStats(sheet);
							}
							rb.rules[i].evalPass = evalPass;
						}
					}
					if (rb.cellRules != null) {
						CellBucket cb = rb.cellRules.get(col);
						if (cb != null) {
							if (cb.rules != null) {
								int n = cb.rules.length;
								for (int i = 0; i < n; ++i) {
									if (cb.rules[i].evalPass != evalPass) {
										cb.rules[i].refreshStats(sheet);
									}
									cb.rules[i].evalPass = evalPass;
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			// Do nothing
		}
	}
	
	/**
	 * Refreshes statistics of every filed zone, independent of the index. The first throwable
	 * stops the loop and is ignored.
	 */
	public void refreshAllStats(am sheet) {
		try {
			int nzones = zones.size();
			if (nzones <= 0) {
				return;
			}
			for (int i = 0; i < nzones; ++i) {
				RuleZone zone = zones.get(i);
				if (zone != null) {
					zone.refreshStats(sheet);
				}
			}
		} catch (Throwable ex) {
			// Do nothing
		}
	}
	
	/**
	 * Hands the evaluator and sheet index to every rule. CellIsRule stores its operand results
	 * here, and FormulaRule keeps a weak reference, so this must be called again after operand
	 * formulas are set.
	 */
	public void bindSheet(ac evaluator, int sheetIndex) {
		try {
			int nzones = zones.size();
			if (nzones <= 0) {
				return;
			}
			for (int i = 0; i < nzones; ++i) {
				RuleZone zone = zones.get(i);
				if (zone != null) {
					zone.bindSheet(evaluator, sheetIndex);
				}
			}
		} catch (Throwable ex) {
			// Do nothing
		}
	}
	
	/**
	 * Notifies every zone about changed cells, lets the rules update their
	 * formula references and rebuilds the lookup index.
	 */
	public void onCellsChanged(am sheet, int row, int col, int count, 
			org.apache.poi.hssf.record.formula.w visitor, int refOps) {
		// With no zones, the method returns before the rebuild. The rebuild runs only after every
		// zone has been told about the change, so the index reflects the ranges as they stand
		// afterwards. A throwable skips the rebuild.
		try {
			int nzones = zones.size();
			if (nzones <= 0) {
				return;
			}
			for (int i = 0; i < nzones; ++i) {
				RuleZone zone = zones.get(i);
				if (zone != null) {
					zone.onCellChanged(sheet, row, col, count, visitor, refOps);
				}
			}
			rebuildIndex();
		} catch (Throwable ex) {
			// Do nothing
		}
	}
	
	/**
	 * Notifies every zone about moved cells, lets the rules update their
	 * formula references and rebuilds the lookup index.
	 */
	public void onCellsMoved(am sheet, int row, int col, int count, 
			org.apache.poi.hssf.record.formula.w visitor, int refOps) {
		// Same flow as onCellsChanged, but each zone tests its ranges with aw instead of av.
		try {
			int nzones = zones.size();
			if (nzones <= 0) {
				return;
			}
			for (int i = 0; i < nzones; ++i) {
				RuleZone zone = zones.get(i);
				if (zone != null) {
					zone.onCellMoved(sheet, row, col, count, visitor, refOps);
				}
			}
			rebuildIndex();
		} catch (Throwable ex) {
			// Do nothing
		}
	}
	
	/**
	 * Tests every rule of the zone against the cell and inserts the matches into colors by
	 * priority. Despite its name, colors holds rules. The list is created on the first match, so
	 * null means nothing has matched yet. Each rule receives the zone's first range, whichever
	 * range holds the cell. A throwable stops this zone's scan but keeps the matches found so far.
	 */
	private ArrayList<Rule> collectRules(RuleZone zone, j cell, int row, int col, 
			ArrayList<Rule> colors) {
		try {
			int n = zone.rules.size();
			for (int i = 0; i < n; ++i) {
				Rule rule = zone.rules.get(i);
				if (rule.matches(cell, row, col, zone.getRange(0))) {
					if (colors == null) {
						colors = new ArrayList<Rule>();
					}
					insertByPriority(colors, rule);
				}
			}
		} catch (Throwable ex) {
			// keep the rules found so far
		}
		return colors;
	}
	
	/**
	 * Keeps the list ascending by priority. A new rule goes before the first rule with a strictly
	 * greater priority, so equal priorities keep arrival order. For example, inserting priority 2
	 * into [1,3,3] gives [1,2,3,3], and inserting 3 appends it.
	 */
	private void insertByPriority(ArrayList<Rule> rules, Rule rule) {
		int count = rules.size();
		if (count <= 0) {
			rules.add(rule);
		} else {
			for (int i = 0; i < count; ++i) {
				Rule r = rules.get(i);
				if (r.priority > rule.priority) {
					rules.add(i, rule);
					return;
				}
			}
			rules.add(rule);
		}
	}
	
	/**
	 * Collects matching rules from the column bucket, the row bucket's row-wide zones, and the
	 * cell bucket for col into one priority-ordered list, then composes the format. Returns null
	 * when wb is null, when no rule matches, or when anything throws.
	 */
	public org.apache.poi.hssf.usermodel.f.a resolveFormat(int row, int col, at wb, j cell) {
		if (wb == null) {
			return null;
		}
		try {
			// cfr comes from wb.bzc(). When it is null, only color fill and color scale rules
			// contribute to the result.
			org.apache.poi.hssf.usermodel.f cfr = wb.bzc();
			org.apache.poi.hssf.usermodel.f.a f = null;
			ArrayList<Rule> rules = null;
			
			if (columnRules != null) {
				ColumnBucket cb = columnRules.get(col);
				if (cb != null) {
					if (cb.rules != null) {
						int n = cb.rules.length;
						for (int i = 0; i < n; ++i) {
							RuleZone zone = cb.rules[i];
							if (zone != null) { 
								rules = collectRules(zone, cell, row, col, rules);
							}
						}
					}
				}
			}
			// Every path below ends in exactly one composeFormat call, using whatever rules have
			// been gathered up to that point.
			if (rowRules == null) {
				f = composeFormat(rules, cfr, cell);
			} else {			
				RowBucket rb = rowRules.get(row);
				if (rb == null) {
					f = composeFormat(rules, cfr, cell);
				} else {
					if (rb.rules != null) {
						int n = rb.rules.length;
						for (int i = 0; i < n; ++i) {
							RuleZone zone = rb.rules[i];
							if (zone != null) { 
								rules = collectRules(zone, cell, row, col, rules);
							}
						}
					}
					if (rb.cellRules == null) {
						f = composeFormat(rules, cfr, cell);
					} else {
						CellBucket cb = rb.cellRules.get(col);
						if (cb != null) {
							if (cb.rules == null) {
								f = composeFormat(rules, cfr, cell);
							} else {
								int n = cb.rules.length;
								for (int i = 0; i < n; ++i) {
									RuleZone zone = cb.rules[i];
									if (zone != null) { 
										rules = collectRules(zone, cell, row, col, rules);
									}
								}
								f = composeFormat(rules, cfr, cell);
							}
						} else {
							f = composeFormat(rules, cfr, cell);
						}
					}
				}
			}
			return f;
		} catch (Throwable ex) {
			return null;
		}
	}
	
	/**
	 * Walks the priority-sorted list backwards, from the highest priority value to the lowest. For
	 * rules other than fill and scale, mergeInto overwrites only non-null fields, so the rule with
	 * the lowest value wins each field. For example, if rules of priority 1 and 2 both set bYB,
	 * rule 2 is merged first and rule 1 then overwrites it. Only the first color fill reached in
	 * this walk sets the fill fields; later fills are skipped.
	 */
	private org.apache.poi.hssf.usermodel.f.a composeFormat(ArrayList<Rule> rules, 
			org.apache.poi.hssf.usermodel.f cfr, j cell) {
		if (rules == null) {
			return null;
		}
		int n = rules.size();
		if (n <= 0) {
			return null;
		}
		org.apache.poi.hssf.usermodel.f.a result = new org.apache.poi.hssf.usermodel.f.a();
		for (int i = n - 1; i >= 0; --i) {
			Rule rule = rules.get(i);
			if (rule instanceof ColorFillRule) {
				// fwY marks the fill as taken, so rules with lower priority values cannot replace
				// it.
				if (!result.fwY) {
					result.fwY = true;
					result.fwZ = ((ColorFillRule)rule)._color;
					result.fxb = ((ColorFillRule)rule).maxValue;
					result.fxa = ((ColorFillRule)rule).minValue;
				}
			} else if (rule instanceof ColorScaleRule) {
				if (cell != null) {
					try {
						// A formula cell (type 2) is judged by the type bOW() reports. Only
						// numeric cells (type 0) receive a scale color.
						int type = cell.bOE();
						if (type == 2) {
							type = cell.bOW();
						}
						if (type == 0) {
							double v = cell.bOK();
							// A fresh bYD object per scale keeps the scale color out of any format
							// shared with a rule.
							result.bYD = new org.apache.poi.hssf.usermodel.f.a.c();
							result.bYD._color = ((ColorScaleRule)rule).colorForValue(v);
						}
					} catch (Throwable ex) {
						// skip the colour scale for this cell
					}
				}
			} else if (cfr != null) {
				org.apache.poi.hssf.usermodel.f.a nf = rule.format;
				if (nf != null) {
					mergeInto(result, nf);
				}
			}
		}
		return result;
	}
	
	/**
	 * Assigns the same field objects from src, so dst shares them with the rule's format rather
	 * than holding copies. Null fields in src leave dst unchanged.
	 */
	private void mergeInto(org.apache.poi.hssf.usermodel.f.a dst, org.apache.poi.hssf.usermodel.f.a src) {
		if (src.bYB != null) {
			dst.bYB = src.bYB;
		}
		if (src.bYC != null) {
			dst.bYC = src.bYC;
		}
		if (src.bYD != null) {
			dst.bYD = src.bYD;
		}
		if (src.bYE != null) {
			dst.bYE = src.bYE;
		}
	}
	
	/**
	 * Commits the pending rule before creating the next one. Each case's code is also the _type of
	 * the class it creates. Codes 7 and 13, and any value outside the cases, create no rule. The
	 * format is looked up by index through cfr.Kb(ifmt) and is stored together with the priority.
	 */
	public void startRule(int type, int priority, int ifmt, at wb) {
		commitRule();
		switch (type) {
		case 0:		currentRule = new AverageRule(); break;
		case 1:		currentRule = new BeginsWithRule(); break;
		case 2:		currentRule = new CellIsRule(); break;
		case 3:		currentRule = new BlanksRule(); break;
		case 4:		currentRule = new ContainsErrorsRule(); break;
		case 5:		currentRule = new ContainsTextRule(); break;
		case 6:		currentRule = new ColorFillRule(); break;
		case 8:		currentRule = new EndsWithRule(); break;
		case 9:		currentRule = new FormulaRule(); break;
		case 10:	currentRule = new NotBlanksRule(); break;
		case 11:	currentRule = new NotContainsErrorsRule(); break;
		case 12:	currentRule = new NotContainsTextRule(); break;
		case 14:	currentRule = new TopBottomRule(); break;
		case 15:	currentRule = new DateOccurringRule(); break;
		case 16:	currentRule = new ColorScaleRule(); break;
		default:	break;
		}
		if (currentRule != null) {
			org.apache.poi.hssf.usermodel.f cfr = wb.bzc();
			if (cfr != null) {
				currentRule.format = cfr.Kb(ifmt);
			}
			currentRule.priority = priority;
		}
	}
	
	/**
	 * Both a pending rule and an open zone are needed. Without an open zone, the rule stays
	 * pending and is not counted in maxPriority.
	 */
	public void commitRule() {
		if ((currentRule != null) && (_zone != null)) {
			if (currentRule.priority > maxPriority) {
				maxPriority = currentRule.priority;
			}
			_zone.addRule(currentRule);
			currentRule = null;
		}
	}
	
	public int getMaxPriority() {return maxPriority;}
	
	/**
	 * Each setter below only touches the pending rule when it is of the matching class; any other
	 * case is ignored silently.
	 */
	public void setOperatorType(int ot) {
		if (currentRule != null) {
			if (currentRule instanceof CellIsRule) {
				((CellIsRule)currentRule).setOperator(ot);
			}
		}
	}
	
	public void setDatePeriod(int dp) {
		if (currentRule != null) {
			if (currentRule instanceof DateOccurringRule) {
				((DateOccurringRule)currentRule).setPeriod(dp);
			}
		}
	}
	
	/**
	 * Null text is dropped here because TextRule.setText lower-cases its argument without a null
	 * check.
	 */
	public void setText(String text) {
		if ((text == null) || (currentRule == null)) {
			return;
		}
		if (currentRule instanceof TextRule) {
			((TextRule)currentRule).setText(text);
		}
	}
	
	public void setFillColor(int fillColor) {
		if (currentRule != null) {
			if (currentRule instanceof ColorFillRule) {
				((ColorFillRule)currentRule)._color = fillColor;
			}
		}
	}
	
	/**
	 * stopPos is a percentage in 0..100 of the rule's value range; ColorScaleRule.setColorStop
	 * ignores positions outside it.
	 */
	public void setColorStop(int rgb, int stopPos) {
		if (currentRule != null) {
			if (currentRule instanceof ColorScaleRule) {
				((ColorScaleRule)currentRule).setColorStop(rgb, stopPos);
			}			
		}
	}
	
	/**
	 * For a CellIsRule this sets the first operand and clears its stored result; for a FormulaRule
	 * it sets the whole condition.
	 */
	public void setFormula1(org.apache.poi.hssf.record.formula.at[] f) {
		if (currentRule != null) {
			if (currentRule instanceof CellIsRule) {
				((CellIsRule)currentRule).setFormulaValue1(f);
			} else if (currentRule instanceof FormulaRule) {
				((FormulaRule)currentRule).setFormula(f);
			}
		}
	}
	
	public void setFormula2(org.apache.poi.hssf.record.formula.at[] f) {
		if (currentRule != null) {
			if (currentRule instanceof CellIsRule) {
				((CellIsRule)currentRule).setFormulaValue2(f);
			}
		}
	}
	
	/**
	 * Stored inverted: bottom true sets top to false.
	 */
	public void setBottom(boolean bottom) {
		if (currentRule != null) {
			if (currentRule instanceof TopBottomRule) {
				if (bottom) {
					((TopBottomRule)currentRule).top = false;
				} else {
					((TopBottomRule)currentRule).top = true;
				}
			}
		}
	}
	
	/**
	 * rank is read as a count of values, or as a percentage once setPercent(true) is applied.
	 */
	public void setRank(int rank) {
		if (currentRule != null) {
			if (currentRule instanceof TopBottomRule) {
				((TopBottomRule)currentRule).rank = rank;
			}
		}
	}
	
	public void setPercent(boolean percent) {
		if (currentRule != null) {
			if (currentRule instanceof TopBottomRule) {
				if (percent) {
					((TopBottomRule)currentRule).percent = true;
				} else {
					((TopBottomRule)currentRule).percent = false;
				}
			}
		}
	}
	
	public void setAbove(boolean above) {
		if (currentRule != null) {
			if (currentRule instanceof AverageRule) {
				((AverageRule)currentRule).above = above;
			}
		}
	}
	
	public void setEqualAverage(boolean equal) {
		if (currentRule != null) {
			if (currentRule instanceof AverageRule) {
				((AverageRule)currentRule).equalIncluded = equal;
			}
		}
	}
	
	/**
	 * Number of standard deviations added to or subtracted from the mean; 0 compares against the
	 * mean itself.
	 */
	public void setStdDevCount(int countOfStdDeviations) {
		if (currentRule != null) {
			if (currentRule instanceof AverageRule) {
				((AverageRule)currentRule).stdDevCount = countOfStdDeviations;
			}
		}
	}
	
	public int getZoneCount() {return zones.size();}
	
	/**
	 * Out-of-range indexes give null rather than throwing.
	 */
	public RuleZone getZone(int index) {
		return ((index < 0) || (index >= zones.size())) ? null : zones.get(index);
	}
	
	/**
	 * An out-of-range index is ignored. Removal triggers a full rebuild, but maxPriority keeps its
	 * old value.
	 */
	public void removeZone(int index) {
		if ((index < 0) || (index >= zones.size())) {
			return;
		}
		zones.remove(index);
		rebuildIndex();
	}
	
	/**
	 * Passes the format of every rule in every zone to cfr.n, skipping null rules and rules with
	 * no format.
	 */
	public void addReferences(org.apache.poi.hssf.usermodel.f cfr) {
		if (cfr == null) {
			return;
		}
		int nZones = zones.size();
		if (nZones <= 0) {
			return;
		}
		for (int i = 0; i < nZones; ++i) {
			RuleZone zone = zones.get(i);
			if (zone != null) {
				int nRules = zone.rules.size();
				for (int j = 0; j < nRules; ++j) {
					Rule rule = zone.rules.get(j);
					if ((rule != null) && (rule.format != null)) {
						cfr.n(rule.format);
					}
				}
			}
		}
	}
	
	/**
	 * Appends the non-null entries of rzList, creating the list on first need. A null array
	 * returns the list unchanged, which may still be null.
	 */
	private ArrayList<RuleZone> appendZones(RuleZone[] rzList, ArrayList<RuleZone> list) {
		if (rzList == null) {
			return list;
		}
		for (int i = 0; i < rzList.length; ++i) {
			if (rzList[i] != null) {
				if (list == null) {
					list = new ArrayList<RuleZone>();
				}
				list.add(rzList[i]);
			}
		}
		return list;
	}
	
	/**
	 * Gathers zones in the same order as resolveFormat: column bucket, row-wide zones, then the
	 * cell bucket. Duplicates are kept, and null means no zone covers the cell. The local variable
	 * shadows the zones field.
	 */
	public ArrayList<RuleZone> findZones(int row, int col) {
		ArrayList<RuleZone> zones = null;
		try {
			if (columnRules != null) {
				ColumnBucket cb = columnRules.get(col);
				if (cb != null) {
					zones = appendZones(cb.rules, zones);
				}
			}		
			if (rowRules != null) {
				RowBucket rb = rowRules.get(row);
				if (rb != null) {
					zones = appendZones(rb.rules, zones);
					if (rb.cellRules != null) {
						CellBucket cb = rb.cellRules.get(col);
						if (cb != null) {
							zones = appendZones(cb.rules, zones);
						}
					}
				}
			}
		} catch (Throwable ex) {
			// Do nothing
		}
		return zones;
	}
	
	/**
	 * Lists are equal only when they hold the very same zone objects in the same order; two nulls
	 * are equal. For example, [A,B] and [B,A] differ.
	 */
	private static boolean sameZones(ArrayList<RuleZone> l1, ArrayList<RuleZone> l2) {
		if (l1 == null) {
			return l2 == null;
		} else if (l2 == null) {
			return false;
		}
		int n1 = l1.size();
		if (n1 != l2.size()) {
			return false;
		}
		for (int i = 0; i < n1; ++i) {
			RuleZone z1 = l1.get(i);
			RuleZone z2 = l2.get(i);
			if (z1 != z2) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * One slot per column, sized by am.bRZ() on first use. Each slot holds the wrappers already
	 * made for the distinct zone lists seen in that column.
	 */
	protected CacheEntry[] formatCache = null; 

	/**
	 * Returns decorated itself when no zone covers the cell. Otherwise it returns a wrapper built
	 * with the copy constructor of decorated's kind. That wrapper is reused for any later cell in
	 * the same column whose zone list and kind (ChartElement or not) match. A reused wrapper
	 * reflects the decorated passed when it was created, not the current one.
	 */
	public synchronized CellBorderPainter wrapFormat(int row, int col, CellBorderPainter decorated) {
		boolean isChart = decorated instanceof ChartElement;
		CellBorderPainter wrapper = decorated;
		try {
			ArrayList<RuleZone> zones = findZones(row, col);
			if (zones == null) {
				return decorated;
			}
			if (formatCache == null) {
				formatCache = new CacheEntry[am.bRZ()];
			}
			// First cell seen in this column: its wrapper starts a new cache entry.
			if (formatCache[col] == null) {
				wrapper = isChart ?	new ChartElement((ChartElement)decorated)
						:  new CellBorderPainter(decorated);
				formatCache[col] = new CacheEntry(wrapper, zones);
			} else {
				int n = formatCache[col].zoneLists.size();				
				for (int i = 0; i < n; ++i) {
					if (sameZones(formatCache[col].zoneLists.get(i), zones)) {
						CellBorderPainter cached = formatCache[col].formats.get(i);
						// A cached wrapper of the other kind is passed over. If none fits, a new
						// wrapper is added to the same entry, so a column can hold one wrapper of
						// each kind per zone list.
						if ((cached instanceof ChartElement) != isChart) {
							continue;
						}
						return cached;
					}
				}
				wrapper = isChart ?	new ChartElement((ChartElement)decorated)
						: new CellBorderPainter(decorated);
				formatCache[col].addEntry(wrapper, zones);
			}
			return wrapper;
		} catch (Throwable ex) {
			// Hand out a fresh copy instead of a cached decorator
			return isChart ? new ChartElement((ChartElement)wrapper) : new CellBorderPainter(wrapper);
		}
	}
	
	/**
	 * Empties the slots but keeps the array, so its size is not recomputed.
	 */
	public void clearCache() {
		if (formatCache != null) {
			Arrays.fill(formatCache, null);
		}
	}
	
	/**
	 * -1 means no rule is pending; otherwise it is the code the rule was started with.
	 */
	public int getCurrentType() {return (currentRule == null) ? -1 : currentRule._type;}
	
	/**
	 * First range of the open zone, or null when no zone is open or it has no range yet.
	 */
	public org.apache.poi.hssf.b.b getCurrentRange() {
		return ((_zone == null) || (_zone.getRangeCount() <= 0)) ? null : _zone.getRange(0);
	}
	
	/**
	 * index may equal the list size, which appends. Unlike endZone, the zone is not checked for
	 * emptiness before it is filed and indexed.
	 */
	public void insertZone(int index, RuleZone zone) {
		if ((zone == null) || (index < 0) || (index > zones.size())) {
			return;
		}
		zones.add(index, zone);
		rebuildIndex();
	}
	
	
	/**
	 * Zones registered for one column within one row.
	 */
	private static class CellBucket extends RuleBucket {
		public CellBucket(RuleZone zone) {
			super(zone);
		}
	}
	
	/**
	 * Zones registered for every row of one column.
	 */
	private static class ColumnBucket extends RuleBucket {
		public ColumnBucket(RuleZone zone) {
			super(zone);
		}
 	}
 
	
	/**
	 * Despite its name, rules holds zones. The array grows by exactly one slot per addition,
	 * copying the old contents each time.
	 */
	private static class RuleBucket {
		protected RuleZone[] rules = null;
		
		public RuleBucket() {};
		public RuleBucket(RuleZone zone) {
			rules = new RuleZone[1];
			rules[0] = zone;
		}
		
		/**
		 * Null is ignored and duplicates are not checked, so the same zone can occupy several
		 * slots.
		 */
		public void addZone(RuleZone zone) {
			if (zone == null) {
				return;
			}
			if (rules == null) {
				rules = new RuleZone[1];
				rules[0] = zone;
			} else {
				int n = rules.length;
				RuleZone[] temp = rules;
				rules = new RuleZone[n + 1];
				for (int i = 0; i < n; ++i) {
					rules[i] = temp[i];
				}
				rules[n] = zone;
			}
		}
	}
	
	
	/**
	 * The inherited rules array holds zones added through ranges with bTt() true, which cover the
	 * whole row; cellRules holds the other zones per column.
	 */
	private static class RowBucket extends RuleBucket {
		protected SparseArray<CellBucket> cellRules = null;
		
		public void addRange(RuleZone zone, org.apache.poi.hssf.b.b range) {
			if ((zone == null) || (range == null)) {
				return;
			}
			if (range.bTt()) {
				addZone(zone);
			} else {			
				// Columns here are taken from bCd() to bCe() as given, without the 0..255 clamp
				// used for the column map.
				int c1 = range.bCd();
				int c2 = range.bCe();
				if (cellRules == null) {
					cellRules = new SparseArray<CellBucket>();
				}
				for (int c = c1; c <= c2; ++c) {
					CellBucket cell = cellRules.get(c);
					if (cell != null) {
						cell.addZone(zone);						
					} else {	
						cell = new CellBucket(zone);
						cellRules.put(c, cell);
					}
				}
			}
		}
		
		/**
		 * Row-wide zones cover every column. Without them, only a cell bucket for col counts.
		 */
		protected boolean coversRow(int col) {
			if (rules == null) {
				return cellRules == null ? false : (cellRules.get(col) == null ? false : true);
			}
			return true;
		}
	}
	
	
	/**
	 * formats and zoneLists are parallel lists: the wrapper at index i belongs to the zone list at
	 * index i.
	 */
	protected static class CacheEntry {
		protected final ArrayList<CellBorderPainter> formats = new ArrayList<CellBorderPainter>();
		protected final ArrayList<ArrayList<RuleZone>> zoneLists = new ArrayList<ArrayList<RuleZone>>();
		
		public CacheEntry(CellBorderPainter format, ArrayList<RuleZone> zones) {
			addEntry(format, zones);
 		}
		
		public void addEntry(CellBorderPainter bp, ArrayList<RuleZone> zones) {
			formats.add(bp);
			zoneLists.add(zones);
		}
	}


	/**
	 * A group of ranges sharing one ordered list of rules, plus the pass tag used by applyRules.
	 */
	public static class RuleZone {
		protected ArrayList<org.apache.poi.hssf.b.b> _ranges = new ArrayList<org.apache.poi.hssf.b.b>();
		protected ArrayList<Rule> rules = new ArrayList<Rule>(); 
		/**
		 * Last applyRules pass in which this zone was refreshed.
		 */
		protected int evalPass = 0;
		
		/**
		 * A zone lacking either ranges or rules counts as empty, and endZone discards it.
		 */
		public boolean isEmpty() {
			return (_ranges.size() <= 0) || (rules.size() <= 0);
		}
		
		public void addRange(org.apache.poi.hssf.b.b range) {
			if (range != null) {
				_ranges.add(range);
			}
		}
		
		public void addRule(Rule rule) {
			if (rule != null) {
				rules.add(rule);
			}
		}
		
		protected void bindSheet(ac sheet, int sheetIndex) {
			int nRules = rules.size();
			for (int i = 0; i < nRules; ++i) {
				Rule r = rules.get(i);
				if (r != null) {
					r.bindSheet(sheet, sheetIndex);
				}
			}
		}
		
		/**
		 * Every rule receives all of the zone's ranges. A throwable prints its stack trace and
		 * skips the remaining rules.
		 */
		protected void refreshStats(am sheet) {
			try {
				int nRules = rules.size();
				for (int i = 0; i < nRules; ++i) {
					Rule rule = rules.get(i);
					if (rule != null) {
						rule.computeStats(sheet, _ranges);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Asks every range av(row, col, count), and the loop keeps going after the first true
		 * answer. References in the rules are updated in every case, but statistics are recomputed
		 * only when some range answered true.
		 */
		protected void onCellChanged(am sheet, int row, int col, int count, 
				org.apache.poi.hssf.record.formula.w visitor, int refOps) {
			boolean needsRefresh = false;
			try {
				int nRanges = _ranges.size();
				for (int i = 0; i < nRanges; ++i) {
					org.apache.poi.hssf.b.b range = _ranges.get(i);
					// Once set, needsRefresh stays true for the remaining ranges.
					needsRefresh = ((range != null) && range.av(row, col, count)) ? true : needsRefresh;
				}
			} catch (Throwable ex) {
				// Do nothing
			}
			collectRefs(visitor, refOps);
			if (needsRefresh) {
				refreshStats(sheet);
			}
		}
		
		/**
		 * Same as onCellChanged, with aw testing each range.
		 */
		protected void onCellMoved(am sheet, int row, int col, int count, 
				org.apache.poi.hssf.record.formula.w visitor, int refOps) {
			boolean needsRefresh = false;
			try {
				int nRanges = _ranges.size();
				for (int i = 0; i < nRanges; ++i) {
					org.apache.poi.hssf.b.b range = _ranges.get(i);
					needsRefresh = ((range != null) && range.aw(row, col, count)) ? true : needsRefresh;
				}
			} catch (Throwable ex) {
				// Do nothing
			}
			collectRefs(visitor, refOps);
			if (needsRefresh) {
				refreshStats(sheet);
			}		
		}
		
		/**
		 * Rules without formulas inherit the empty base method, so only formula-holding rules
		 * react.
		 */
		protected void collectRefs(org.apache.poi.hssf.record.formula.w visitor, int refOps) {
			try {
				int nrules = rules.size();
				for (int i = 0; i < nrules; ++i) {
					Rule rule = rules.get(i);
					if (rule != null) {
						rule.collectRefs(visitor, refOps);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		
		public int getRangeCount() {return _ranges.size();}
		/**
		 * Unlike the registry's getZone, a bad index throws from ArrayList.
		 */
		public org.apache.poi.hssf.b.b getRange(int index) {return _ranges.get(index);}
		
		public int getRuleCount() {return rules.size();}
		public Rule getRule(int index) {return rules.get(index);}
	}
	
	
	// Cell and value types: 0 numeric, 1 string, 2 formula, 3 blank, 4 boolean, 5 error.
	public static abstract class Rule {
		/**
		 * Format looked up by startRule; composeFormat merges it when the rule matches.
		 */
		protected org.apache.poi.hssf.usermodel.f.a format = null;
		/**
		 * Code from the startRule switch, set by each subclass constructor.
		 */
		protected int _type = 0;
		/**
		 * Set by ValueRangeRule.computeStats once at least one number was found in the ranges.
		 */
		protected boolean hasStats = false;
		/**
		 * Sort key for resolveFormat, which orders matches ascending by this value; the lowest
		 * value wins merged fields.
		 */
		protected int priority = 1;
		
		/**
		 * Called on refresh with all ranges of the owning zone.
		 */
		protected void computeStats(am sheet, ArrayList<org.apache.poi.hssf.b.b> ranges) {
			// Rules that depend on the values in their ranges override this.
		}
		
		protected void collectRefs(org.apache.poi.hssf.record.formula.w v, int refOps) {}
		
		/**
		 * True as soon as one non-null range reports gD(row, col) true; an empty list gives false.
		 */
		protected boolean isInAnyRange(ArrayList<org.apache.poi.hssf.b.b> ranges, int row, int col) {
			int n = ranges.size();
			for (int i = 0; i < n; ++i) {
				org.apache.poi.hssf.b.b range = ranges.get(i);
				if ((range != null) && range.gD(row, col)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns NaN unless sheet.Lr finds the row, Ln finds the cell, and bOW() is 0; callers
		 * skip NaN.
		 */
		protected double cellNumber(am sheet, int row, int col) {
			double result = Double.NaN;
			ai srow = sheet.Lr(row);
			if (srow != null) {
				j cell = srow.Ln(col);
				if ((cell != null) && (cell.bOW() == 0)) {
					result = cell.bOK();
				}
			}
			return result;
		}

		/**
		 * range is the owning zone's first range as passed by collectRules, not necessarily the
		 * range holding the cell.
		 */
		public abstract boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range);
		
		public void bindSheet(ac sheet, int sheetIdx) {}
		
		public int getPriority() {return priority;}
		public org.apache.poi.hssf.usermodel.f.a getFormat() {return format;}
		public int getType() {return _type;}
	}
	
	
	public static class NotContainsErrorsRule extends Rule {
		public NotContainsErrorsRule() {_type = 11;}
		
		/**
		 * A missing cell passes, and so does every type except error (5). A throwable gives false.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			if (cell == null) {
				return true;
			}
			try {
				int type = cell.bOE();
				if (type == 2) {
					type = cell.bOW();
				}
				return type != 5;
			} catch (Throwable ex) {
				return false;
			}
		}
	}
	
	public static class ContainsErrorsRule extends Rule {
		public ContainsErrorsRule() {_type = 4;}
		
		/**
		 * Only error cells match, including formula cells whose bOW() is 5. A missing cell or a
		 * throwable gives false.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			if (cell == null) {
				return false;
			}
			try {
				int type = cell.bOE();
				if (type == 2) {
					type = cell.bOW();
				}
				if (type == 5) {
					result = true;
				}
			} catch (Throwable ex) {
				// Do nothing
			}
			return result;
		}
	}
	
	public static class NotBlanksRule extends Rule {
		public NotBlanksRule() {_type = 10;}
		
		/**
		 * A missing or blank cell fails, and errors and booleans pass. A string passes once any
		 * character is not whitespace. Numbers and other types are first turned into text by the
		 * formatter, using l or m as HSSFDataFormatter.a(cell, cell.bOD().byd()) selects.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;			
			if (cell == null) {
				return false;
			}
			try {
				int type = cell.bOE();
				if (type == 2) {
					type = cell.bOW();
				}
				if (type == 3) {
					return false;
				}
				if (type == 5) {
					return true;
				}
				if (type == 1) {
					ah rtf = cell.bON();
					if (rtf == null) {
						return false;
					}
					int n = rtf.length();
					if (n <= 0) {
						return false;
					}
					String cellText = rtf.getString();
					n = cellText.length();
					for (int i = 0; i < n; ++i) {
						if (!Character.isWhitespace(cellText.charAt(i))) {
							return true;
						}
					}
				} else if (type == 4) {
					return true;
				} else {
					HSSFDataFormatter formatter = new HSSFDataFormatter();
					String cellText = HSSFDataFormatter.a(cell, cell.bOD().byd()) ? 
							formatter.l(cell) : formatter.m(cell);
					// Lower-casing does not change which characters count as whitespace, so the
					// test below is unaffected by it.
					cellText = cellText.toLowerCase();
					int n = cellText.length();
					if (n > 0) {
						for (int i = 0; i < n; ++i) {
							if (!Character.isWhitespace(cellText.charAt(i))) {
								return true;
							}
						}
					}
				}
			} catch (Throwable ex) {
				// Do nothing
			}
			// Reached with false for whitespace-only or empty text and after a throwable.
			return result;
		}
	}
	
	
	public static class ContainsTextRule extends TextRule {
		public ContainsTextRule() {_type = 5;}
		
		/**
		 * Cell text is compared in lower case with the lower-cased pattern. A cell with no text
		 * never matches, while an empty pattern matches any cell with text. For example, pattern
		 * "ab" matches "CAB".
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			try {
				String cellText = cellText(cell);
				if ((cellText == null) || (cellText.length() <= 0)) {
					return false;
				}
				if (_text == null) {
					return true;
				}				
				if (_text.length() <= 0) {
					return true;
				}
				return cellText.toLowerCase().contains(_text);
			} catch (Throwable ex) {
				// Nothing to do here
			}
			return result;
		}
	}
	
	public static class NotContainsTextRule extends TextRule {
		public NotContainsTextRule() {_type = 12;}
		
		/**
		 * The mirror of ContainsTextRule: a cell with no text matches, an empty pattern matches
		 * nothing, and otherwise the lower-cased text must lack the pattern.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			try {
				String cellText = cellText(cell);
				if ((cellText == null) || (cellText.length() <= 0)) {
					return true;
				}
				if (_text == null) {
					return false;
				}
				if (_text.length() <= 0) {
					return false;
				}
				return !cellText.toLowerCase().contains(_text);
			} catch (Throwable ex) {
				return false;
			}
		}
	}
	
	public static class BeginsWithRule extends TextRule {
		public BeginsWithRule() {_type = 1;}
		
		/**
		 * The pattern is checked before the cell, so an empty pattern matches every cell, even a
		 * blank one. For example, pattern "tot" matches "Total 5".
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			try {
				if ((_text == null) || (_text.length() <= 0)) {
					return true;
				}
				String cellText = cellText(cell);
				if (cellText == null) {
					return false;
				}
				if (cellText.length() <= 0) {
					return false;
				}
				return cellText.toLowerCase().startsWith(_text);
			} catch (Throwable ex) {
				return false;
			}
		}
	}
	
	public static class EndsWithRule extends TextRule {
		public EndsWithRule() {_type = 8;}
		
		/**
		 * Same order of checks as BeginsWithRule, testing the end of the lower-cased cell text.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			try {
				if ((_text == null) || (_text.length() <= 0)) {
					return true;
				}
				String cellText = cellText(cell);
				if (cellText == null) {
					return false;
				}
				if (cellText.length() <= 0) {
					return false;
				}
				return cellText.toLowerCase().endsWith(_text);
			} catch (Throwable ex) {
				return false;
			}
		}
	}
	
	
	public static class BlanksRule extends Rule {
		public BlanksRule() {_type = 3;}
		
		/**
		 * A missing or blank cell matches, while errors and booleans do not. Strings match when
		 * absent, empty or whitespace-only. Other types are formatted as text and tested the same
		 * way. A throwable gives false.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			if (cell == null) {
				return true;
			}
			try {
				int type = cell.bOE();
				if (type == 2) {
					type = cell.bOW();
				}
				if (type == 3) {
					return true;
				}
				if (type == 5) {
					return false;
				}
				if (type == 4) {
					return false;
				}
				if (type == 1) {
					ah rtf = cell.bON();
					if (rtf == null) {
						return true;
					}
					int n = rtf.length();
					if (n <= 0) {
						return true;
					}
					String cellText = rtf.getString();
					n = cellText.length();
					for (int i = 0; i < n; ++i) {
						if (!Character.isWhitespace(cellText.charAt(i))) {
							return false;
						}
					}
					return true;
				} else {
					HSSFDataFormatter formatter = new HSSFDataFormatter();
					String cellText = HSSFDataFormatter.a(cell, cell.bOD().byd()) ? 
							formatter.l(cell) : formatter.m(cell);
					cellText = cellText.toLowerCase();
					int n = cellText.length();
					if (n <= 0) {
						return true;
					}
					for (int i = 0; i < n; ++i) {
						if (!Character.isWhitespace(cellText.charAt(i))) {
							return false;
						}
					}
					return true;
				}
			} catch (Throwable ex) {				
				return false;
			}
		}
	}
	
	
	public static class CellIsRule extends Rule {
		// 0 begins with, 1 between, 2 contains, 3 ends with, 4 equal, 5 greater,
		// 6 greater or equal, 7 less, 8 less or equal, 9 not between,
		// 10 not contains, 11 not equal
		protected int operator = 4;
		/**
		 * Tokens of the first operand; collectRefs passes them to the visitor.
		 */
		protected org.apache.poi.hssf.record.formula.at[] _formula1 = null;
		protected org.apache.poi.hssf.record.formula.at[] _formula2 = null;
		/**
		 * Results of sheet.a(...) for each operand, set by bindSheet and cleared by the setters.
		 * While null, comparisons treat the operand as blank (type 3).
		 */
		private ac.a value1 = null;
		private ac.a value2 = null;
		
		public CellIsRule() {_type = 2;}
		
		public void setOperator(int operator) {this.operator = operator;}
		
		/**
		 * Clearing value1 means bindSheet must run again before the new operand takes effect.
		 */
		public void setFormulaValue1(org.apache.poi.hssf.record.formula.at[] f) {
			_formula1 = f;
			value1 = null;
		}
		
		public void setFormulaValue2(org.apache.poi.hssf.record.formula.at[] f) {
			_formula2 = f;
			value2 = null;
		}
		
		/**
		 * Each operand is computed once at row 0, column 0 with no range, not per cell. A
		 * throwable from the first operand leaves value2 as it was.
		 */
		@Override
		public void bindSheet(ac sheet, int sheetIndex) {
			try {
				if (sheet == null) {
					return;
				}
				if (_formula1 != null) {
					value1 = sheet.a(_formula1, sheetIndex, 0, 0, null);
				}
				if (_formula2 != null) {
					value2 = sheet.a(_formula2, sheetIndex, 0, 0, null);
				}
			} catch (Throwable ex) {
				// Nothing to do here
			}
		}
		
		/**
		 * Both operand token arrays go to the same visitor with the same refOps.
		 */
		@Override
		protected void collectRefs(org.apache.poi.hssf.record.formula.w v, int refOps) {
			try {
				if (_formula1 != null) {
					v.a(_formula1, refOps);
				}
				if (_formula2 != null) {
					v.a(_formula2, refOps);
				}
			} catch (Throwable ex) {
				// Do nothing
			}
		}
		
		private boolean boolEquals(boolean b1, boolean b2) {
			return (b1 == false) ? (b2 == false) : (b2 == true);
		}
		
		private boolean numEquals(double d1, double d2) {
			return d1 == d2;
		}
		
		/**
		 * Called with null text, so a blank compares equal to the number 0.
		 */
		private boolean isBlankNumber(double d1, String s) {
			return (d1 == 0.0) && (s == null);
		}
		
		private boolean isBlankBool(String s, boolean b) {
			return (s == null) && (b == false);
		}
		
		private boolean isBlankZero(String s, double d) {
			return (s == null) && (d == 0.0);
		}
		
		/**
		 * Null equals null and empty text; non-null text never equals null; otherwise the
		 * comparison ignores case. For example, null equals "", "abc" equals "ABC", and "" does
		 * not equal null.
		 */
		private boolean textEquals(String s1, String s2) {
			if (s1 == null) {
				return s2 == null ? true : (s2.length() < 1 ? true : false);				
			} else if (s2 == null) {
				return false;
			}
			return s1.equalsIgnoreCase(s2);
		}
		
		/**
		 * A missing cell counts as blank, and a formula cell uses bOW(). Booleans equal only
		 * booleans, and errors never match. Numbers equal the same number, or a blank when the
		 * number is 0. Text equals text case-insensitively. A blank equals a blank, FALSE, 0, or
		 * empty text.
		 */
		private boolean matchesEquals(j cell) {
			int ctype = 3;
			if (cell != null) {
				ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
			}
			int vtype = 3;
			if (value1 != null) {
				vtype = value1.bOE();
			}
			switch (ctype) {
			case 4:
				boolean b1 = cell.bOP();
				switch (vtype) {
				case 4:
					return boolEquals(b1, value1.aUp());
				}
				return false;
			case 5:
				return false;
			case 0:
				double d1 = cell.bOK();
				switch (vtype) {
				case 0:
					return numEquals(d1, value1.bMU());
				case 1:
					return false;
				case 3:
					return isBlankNumber(d1, null);
				case 4:
					return false;
				}
				return false;
			case 1:
				String s1 = null;
				ah rtf = cell.bON();
				if (rtf != null) {
					s1 = rtf.getString();
				}
				switch (vtype) {
				case 3:
					return textEquals(s1, null);
				case 1:
					return textEquals(s1, value1.bLi());
				case 4:
					return false;
				case 0:
					return false;
				}
				return false;
			case 3:
				switch (vtype) {
				case 3:
					return true;
				case 4:
					return isBlankBool(null, value1.aUp());
				case 0:
					return isBlankZero(null, value1.bMU());				
				case 1:
					return textEquals(null, value1.bLi());
				}
				return false;
			}
			
			return false;
		}
		
		/**
		 * Mirrors matchesEquals, except that values of different types count as not equal. Error
		 * cells, and a blank against a blank, give false.
		 */
		private boolean matchesNotEquals(j cell) {
			int ctype = 3;
			if (cell != null) {
				ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
			}
			int vtype = 3;
			if (value1 != null) {
				vtype = value1.bOE();
			}
			switch (ctype) {
			case 0:
				double d1 = cell.bOK();
				switch (vtype) {
				case 4:
					return true;
				case 1:
					return true;
				case 3:
					return !isBlankNumber(d1, null);
				case 0:
					return !numEquals(d1, value1.bMU());
				}
				return false;
			case 4:
				boolean b1 = cell.bOP();
				switch (vtype) {
				case 4:
					return !boolEquals(b1, value1.aUp());
				case 0:
				case 1:
				case 3:
					return true;
				}
				return false;
			case 1:
				String s1 = null;
				ah rtf = cell.bON();
				if (rtf != null) {
					s1 = rtf.getString();
				}
				switch (vtype) {
				case 0:
				case 4:
					return true;
				case 1:
					return !textEquals(s1, value1.bLi());
				case 3:
					return !textEquals(s1, null);
				}
				return false;
			case 3:
				switch (vtype) {
				case 3:
					return false;
				case 0:
					return !isBlankZero(null, value1.bMU());
				case 1:
					return !textEquals(null, value1.bLi());
				case 4:
					return !isBlankBool(null, value1.aUp());
				}
				return false;
			case 5:
				return false;
			}
			return false;
		}
		
		/**
		 * t1 is the operand and t2 the cell text. Operator 0 tests a prefix, 2 containment, 3 a
		 * suffix and 10 absence; any other operator gives false. For example, t1 "ab" against t2
		 * "cabd" passes for 2 but not for 0.
		 */
		private boolean textMatchesOperator(String t1, String t2) {
			switch (operator) {
			case 0:	
				return t2.startsWith(t1);
			case 2:	
				return t2.contains(t1);
			case 3:	
				return t2.endsWith(t1);
			case 10:
				return !t2.contains(t1);
			}
			return false;
		}
		
		/**
		 * A missing, blank or error operand fails all four operators, including "not contains".
		 * Missing, blank, error and boolean cells, and string cells without text, match only
		 * operator 10. A text operand is lower-cased; a numeric operand is formatted with fzN or
		 * fzO, as HSSFDataFormatter.ai(v) selects. Numeric and other cell types are formatted as
		 * text before the test.
		 */
		private boolean matchesText(j cell) {
			boolean result = false;
			try {
				if (value1 == null) {
					return false;
				}
				int vtype = value1.bOE();
				if ((vtype == 3) || (vtype == 5)) {
					return false;
				}
				if (cell == null) {
					return operator == 10;
				}			
				int ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
				if (ctype == 3) {
					return operator == 10;
				}
				if (ctype == 5) {
					return operator == 10;
				}
				String t1 = null;
				if (vtype == 1) {
					t1 = value1.bLi().toLowerCase();
				} else if (vtype == 0) {
					double v = value1.bMU();
					t1 = (HSSFDataFormatter.ai(v) ? HSSFDataFormatter.fzN : HSSFDataFormatter.fzO)
							.format(Double.valueOf(v));
				}
				if (ctype == 1) {
					ah rtf = cell.bON();
					if (rtf != null) {
						int n = rtf.length();
						if (n > 0) {
							String t2 = rtf.getString();
							return textMatchesOperator(t1, t2.toLowerCase());
						} else {
							return operator == 10;
						}
					} else {
						return operator == 10;
					}
				}
				if (ctype == 4) {
					return operator == 10;
				}
				// Test all other value types using a proper text conversion
				HSSFDataFormatter formatter = new HSSFDataFormatter();
				String value = HSSFDataFormatter.a(cell, cell.bOD().byd()) ? 
						formatter.l(cell) : 
						formatter.m(cell);
				return textMatchesOperator(t1, value.toLowerCase());
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			// Reached with false after a throwable, once its stack trace is printed.
			return result;
		}
		
		private boolean numGreater(double d1, double d2) {
			return d1 > d2;
		}
		
		/**
		 * Called with null text: a number is greater than a blank when it is above 0.
		 */
		private boolean greaterThanBlank(double d1, String s) {
			return (d1 <= 0.0) ? false : (s == null);
		}
		
		/**
		 * Called with null text: a blank is greater than a number only when the number is
		 * negative. For example, a blank against -3 gives true.
		 */
		private boolean blankOrGreater(String s, double d) {
			return (s != null) || (d < 0.0);
		}
		
		/**
		 * Null cell text is never greater. Any non-null text is greater than a null operand, even
		 * empty text. After that, empty text on either side decides, and otherwise the comparison
		 * ignores case. For example, "b" is greater than "A".
		 */
		private boolean textGreater(String s1, String s2) {
			if (s1 == null) {
				return false;
			}
			if (s2 == null) {
				return true;
			}
			if (s1.length() < 1) {
				return false;
			}
			if (s2.length() < 1) {
				return true;
			}
			return s1.compareToIgnoreCase(s2) > 0;
		}
		
		/**
		 * Mixed types rank numbers below text below booleans: a boolean cell beats numbers, text
		 * and blanks, and text beats numbers. A blank cell beats only negative numbers, and errors
		 * never match. Same-type pairs use the helpers above.
		 */
		private boolean compareGreater(j cell, ac.a v) {
			boolean result = false;			
			int ctype = 3;
			if (cell != null) {
				ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
			}
			int vtype = 3;
			if (v != null) {
				vtype = v.bOE();
			}
			switch (ctype) {
			case 4:
				boolean b1 = cell.bOP();
				switch (vtype) {
				case 4:
					result = boolGreater(b1, v.aUp());
					break;
				case 0:
				case 1:
				case 3:
					result = true;
					break;
				}
				break;
			case 5:
				break;
			case 0:
				double d1 = cell.bOK();
				switch (vtype) {
				case 0:
					result = numGreater(d1, v.bMU());
					break;
				case 1:
					result = false;
					break;
				case 3:
					result = greaterThanBlank(d1, null);
					break;
				case 4:
					result = false;
					break;
				}
				break;
			case 1:
				String s1 = null;
				ah rtf = cell.bON();
				if (rtf != null) {
					s1 = rtf.getString();
				}
				switch (vtype) {
				case 0:
					result = true;
					break;
				case 3:
					result = textGreater(s1, null);
					break;
				case 1:
					result = textGreater(s1, v.bLi());
					break;
				}				
				break;
			case 3:
				switch (vtype) {
				case 0:
					result = blankOrGreater(null, v.bMU());
					break;
				}
				break;
			}
			return result;
		}
		
		/**
		 * Only TRUE over FALSE is greater.
		 */
		private boolean boolGreater(boolean b1, boolean b2) {
			return (b1 == true) ? (b2 == false) : false;
		}
		
		/**
		 * Fails only for FALSE against TRUE.
		 */
		private boolean boolGreaterEqual(boolean b1, boolean b2) {
			return (b1 == true) ? true : (b2 == false);
		}
		
		private boolean numGreaterEqual(double d1, double d2) {
			return d1 >= d2;
		}
		
		/**
		 * Called with null text: a blank is at least a boolean only when that boolean is FALSE.
		 */
		private boolean isNullAndFalse(String s, boolean b) {
			return (s == null) ? (b == false) : false;
		}
		
		/**
		 * Called with null text: a number is at least a blank when it is 0 or more.
		 */
		private boolean greaterEqualBlank(double d1, String s) {
			return (d1 < 0.0) ? false : (s == null);
		}
		
		/**
		 * Called with null text: a blank is at least a number when the number is 0 or less.
		 */
		private boolean blankOrGreaterEqual(String s, double d) {
			return (s != null) || (d <= 0.0);
		}
		
		/**
		 * A null or empty operand is always satisfied. Otherwise null or empty cell text fails,
		 * and the rest compares ignoring case.
		 */
		private boolean textGreaterEqual(String s1, String s2) {
			if (s2 == null) {
				return true;
			}
			if (s2.length() < 1) {
				return true;
			}
			if (s1 == null) {
				return false;
			}
			if (s1.length() < 1) {
				return false;
			}			
			return s1.compareToIgnoreCase(s2) >= 0;
		}
		
		/**
		 * Uses the type ranking of compareGreater with equality allowed. A blank cell against a
		 * blank operand passes, and error operands or error cells fail.
		 */
		private boolean compareGreaterEqual(j cell, ac.a v) {
			int ctype = 3;
			if (cell != null) {
				ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
			}
			int vtype = 3;
			if (v != null) {
				vtype = v.bOE();
			}
			switch (ctype) {
			case 4:
				boolean b1 = cell.bOP();
				switch (vtype) {
				case 3:
				case 0:
				case 1:
					return true;
				case 4:
					return boolGreaterEqual(b1, v.aUp());
				}
				return false;			
			case 5:
				return false;
			case 0:
				double d1 = cell.bOK();
				switch (vtype) {
				case 5:
					return false;
				case 3:
					return greaterEqualBlank(d1, null);
				case 4:
					return false;
				case 0:
					return numGreaterEqual(d1, v.bMU());
				case 1:
					return false;
				}
				return false;
			case 1:
				String s1 = null;
				ah rtf = cell.bON();
				if (rtf != null) {
					s1 = rtf.getString();
				}
				switch (vtype) {
				case 3:
					return textGreaterEqual(s1, null);
				case 4:
					return false;
				case 5:
					return false;
				case 0:
					return true;
				case 1:
					return textGreaterEqual(s1, v.bLi()); 
				}
				return false;
			case 3:
				switch (vtype) {
				case 5:
					return false;
				case 0:
					return blankOrGreaterEqual(null, v.bMU());
				case 3:
					return true;
				case 4:
					return isNullAndFalse(null, v.aUp());
				case 1:
					return textGreaterEqual(null, v.bLi()); 
				}
				return false;
			}			
			return false;
		}
		
		/**
		 * Only FALSE against TRUE is less.
		 */
		private boolean boolLess(boolean b1, boolean b2) {
			return (b1 == false) ? (b2 == true) : false;
		}
		
		private boolean numLess(double d1, double d2) {
			return d1 < d2;
		}
		
		/**
		 * Called with null text: a number is less than a blank when it is negative.
		 */
		private boolean lessOrBlank(double d1, String s) {
			return (d1 < 0.0) || (s != null);
		}
		
		/**
		 * A null or empty operand is never exceeded. Otherwise null or empty cell text is less,
		 * and the rest compares ignoring case.
		 */
		private boolean textLess(String s1, String s2) {
			if (s2 == null) {
				return false;
			}
			if (s2.length() < 1) {
				return false;
			}
			if (s1 == null) {
				return true;
			}
			if (s1.length() < 1) {
				return true;
			}
			return s1.compareToIgnoreCase(s2) < 0;
		}
		
		/**
		 * Called with null text: a blank is less than a number above 0.
		 */
		private boolean isNullAndPositive(String s, double d) {
			return (s == null) && !(d <= 0.0);
		}
		
		/**
		 * Numbers are less than text and booleans, and text is less than booleans. A blank cell is
		 * less than positive numbers, non-empty text and TRUE. Booleans compare only with
		 * booleans, and errors never match.
		 */
		private boolean compareLess(j cell, ac.a v) {
			boolean result = false;			
			int ctype = 3;
			if (cell != null) {
				ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
			}
			int vtype = 3;
			if (v != null) {
				vtype = v.bOE();
			}
			switch (ctype) {
			case 5:
				break;
			case 0:
				double d1 = cell.bOK();
				switch (vtype) {
				case 0:
					result = numLess(d1, v.bMU());
					break;
				case 3:
					result = lessOrBlank(d1, null);
					break;
				case 1:
				case 4:
					result = true;
					break;
				}
				break;
			case 3:
				switch (vtype) {
				case 4:
					result = isNotNullOrTrue(null, v.aUp());
					break;
				case 0:
					result = isNullAndPositive(null, v.bMU());
					break;
				case 1:
					result = textLess(null, v.bLi());
					break;
				}
				break;
			case 4:
				boolean b1 = cell.bOP();
				switch (vtype) {
				case 4:
					result = boolLess(b1, v.aUp());
					break;
				}
				break;
			case 1:				
				String s1 = null;
				ah rtf = cell.bON();
				if (rtf != null) {
					s1 = rtf.getString();
				}
				switch (vtype) {
				case 3:
					result = textLess(s1, null);
					break;
				case 1:
					result = textLess(s1, v.bLi());
					break;
				case 4:
					result = true;
					break;
				}				
				break;
			}
			return result;
		}
		
		/**
		 * Called with null text, so this returns the boolean: a blank is below TRUE only.
		 */
		private boolean isNotNullOrTrue(String s, boolean b) {
			return (s != null) || b;
		}
		
		private boolean numLessEqual(double d1, double d2) {
			return d1 <= d2;
		}
		
		/**
		 * Fails only for TRUE against FALSE.
		 */
		private boolean boolLessEqual(boolean b1, boolean b2) {
			return (b2 == true) ? true : (b1 == false);
		}
		
		/**
		 * A blank cell is at most a blank, text or a boolean, and at most a number that is 0 or
		 * more. Numbers are at most text and booleans. Text is at most text, blanks and booleans,
		 * but not numbers. Booleans compare only with booleans.
		 */
		private boolean compareLessEqual(j cell, ac.a v) {
			boolean result = false;			
			int ctype = 3;
			if (cell != null) {
				ctype = cell.bOE();
				if (ctype == 2) {
					ctype = cell.bOW();
				}
			}
			int vtype = 3;
			if (v != null) {
				vtype = v.bOE();
			}
			switch (ctype) {
			case 5:
				break;
			case 0:
				double d1 = cell.bOK();
				switch (vtype) {
				case 0:
					result = numLessEqual(d1, v.bMU());
					break;
				case 1:
					result = true;
					break;
				case 3:
					result = lessEqualBlank(d1, null);
					break;
				case 4:
					result = true;
					break;
				}
				break;
			case 3:
				switch (vtype) {
				case 3:
					result = true;
					break;
				case 0:
					result = isNullAndNonNegative(null, v.bMU());
					break;
				case 1:
				case 4:
					result = true;
					break;
				}
				break;
			case 4:
				boolean b = cell.bOP();
				switch (vtype) {
				case 4:
					result = boolLessEqual(b, v.aUp());
					break;
				case 3:
				case 0:
				case 1:
					break;
				}
				break;
			case 1:
				String s1 = null;
				ah rtf = cell.bON();
				if (rtf != null) {
					s1 = rtf.getString();
				}
				switch (vtype) {
				case 1:
					result = textLessEqual(s1, v.bLi());
					break;
				case 3:
					result = textLessEqual(s1, null);
					break;
				case 4:
					result = true;
					break;
				case 0:
					result = false;
					break;
				}
				break;
			}
			return result;
		}
		
		/**
		 * Called with null text: a number is at most a blank when it is 0 or less.
		 */
		private boolean lessEqualBlank(double d1, String s) {
			return (d1 <= 0.0) || (s != null);
		}
		
		/**
		 * Called with null text: a blank is at most any number that is 0 or more.
		 */
		private boolean isNullAndNonNegative(String s, double d) {
			return (s == null) && !(d < 0.0);
		}
		
		/**
		 * Null cell text always passes, a null operand then fails, and empty text is handled the
		 * same way before a case-insensitive comparison.
		 */
		private boolean textLessEqual(String s1, String s2) {
			if (s1 == null) {
				return true;
			}
			if (s2 == null) {
				return false;
			}
			if (s1.length() < 1) {
				return true;
			}
			if (s2.length() < 1) {
				return false;
			}
			return s1.compareToIgnoreCase(s2) <= 0;
		}
		
		/**
		 * True when the cell lies strictly above both operands or strictly below both. For
		 * example, with operands 1 and 10, the cell values 20 and 0 match and 5 does not; swapping
		 * the operands gives the same answers.
		 */
		private boolean matchesNotBetween(j cell) {
			boolean result = true;
			if (compareGreater(cell, value1)) {
				if (!compareGreater(cell, value2)) {
					result = false;
				}
			} else if (compareLess(cell, value2)) {
				if (!compareLess(cell, value1)) {
					result = false;
				}
			} else {
				result = false;
			}
			return result;
		}
		
		/**
		 * Accepts the operands in either order. For example, with value1 10 and value2 1, a cell
		 * of 5 fails ">= 10", passes ">= 1", and then passes "<= 10", so it matches.
		 */
		private boolean matchesBetween(j cell) {
			boolean result = true;
			if (compareGreaterEqual(cell, value1)) {
				if (!compareLessEqual(cell, value2)) {
					result = false;
				}
			} else if (compareGreaterEqual(cell, value2)) {
				if (!compareLessEqual(cell, value1)) {
					result = false;
				}
			} else {
				result = false;
			}
			return result;
		}
		
		/**
		 * Dispatches on the operator codes listed above; an unknown operator gives false. A
		 * throwable is logged through Log.w with an empty tag and gives false.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			try {
			switch (operator) {
			case 0:
			case 2:
			case 3:
			case 10:
				return matchesText(cell);
			case 1:
				return matchesBetween(cell);				
			case 4:
				return matchesEquals(cell);
			case 5:
				return compareGreater(cell, value1);
			case 6:
				return compareGreaterEqual(cell, value1);
			case 7:			
				return compareLess(cell, value1);
			case 8:
				return compareLessEqual(cell, value1);
			case 9:
				return matchesNotBetween(cell);
			case 11:
				return matchesNotEquals(cell);
			}
			} catch (Throwable ex) {
				Log.w("", ex);
			}
			return false;
		}
		
		public int getOperator() {return operator;}

		public org.apache.poi.hssf.record.formula.at[] getFormula1() {return _formula1;}
		public org.apache.poi.hssf.record.formula.at[] getFormula2() {return _formula2;}
	}
	
	
	public static class FormulaRule extends Rule {
		protected org.apache.poi.hssf.record.formula.at[] formula = null;

		/**
		 * Weak, so this rule does not keep the ac object alive.
		 */
		private WeakReference<ac> sheetRef = null;
		private int _sheetIndex = 0;
		
		public FormulaRule() {_type = 9;}
		
		public void setFormula(org.apache.poi.hssf.record.formula.at[] f) {
			formula = f;
		}
		
		/**
		 * A null argument clears the reference, and nothing matches after that. The index keeps
		 * its last non-null value.
		 */
		@Override
		public void bindSheet(ac s, int sheetIdx) {
			try {
				if (s == null) {
					sheetRef = null;
				} else {
					sheetRef = new WeakReference<ac>(s);
					_sheetIndex = sheetIdx;
				}
			} catch (Throwable ex) {
				// do nothing
			}
		}
		
		@Override
		protected void collectRefs(org.apache.poi.hssf.record.formula.w v, int refOps) {
			try {
				if (formula != null) {
					v.a(formula, refOps);
				}
			} catch (Throwable ex) {
				// do nothing
			}
		}		
		
		/**
		 * Computes the formula at this cell's row and column with the range passed in. A boolean
		 * result is used directly, and a number counts as true when it is non-zero: 2.5 matches
		 * and 0 does not. Any other result type, a null result, or no bound sheet gives false.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			try {
				if (sheetRef != null) {
					ac.a res = sheetRef.get().a(formula, _sheetIndex, row, col, range);
					if (res != null) {
						switch (res.bOE()) {
						case 4:
							return res.aUp();
						case 0:
							if (res.bMU() != 0.0) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return result;
		}
		
		public org.apache.poi.hssf.record.formula.at[] getFormula() {return formula;}
	}
	
	/**
	 * Shared by color fill and color scale: it matches any numeric cell once computeStats has
	 * found at least one number, and exposes that number range.
	 */
	public static class ValueRangeRule extends Rule {
		public double minValue = 0.0;
		public double maxValue = 0.0;
		
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			try {
				if ((cell != null) && hasStats) {
					int type = cell.bOE();
					if (type == 2) {
						type = cell.bOW();
					}
					if (type == 0) {
						return true;
					}
				}
			} catch (Throwable ex) {
				// do nothing
			}
			return result;
		}
		
		/**
		 * Clears the old range, then walks every cell record from sheet.bSg().bxl() through
		 * bLz().bLA() and keeps those whose getRow() and bBd() fall in a range. Number and RK
		 * records supply their values directly. Formula records go through cellNumber, and other
		 * records are skipped as NaN.
		 */
		@Override
		protected void computeStats(am sheet, ArrayList<org.apache.poi.hssf.b.b> ranges) {
			minValue = 0.0;
			maxValue = 0.0;
			hasStats = false;
			RowRecordsAggregate rra = sheet.bSg().bxl();
			if (rra == null) {
				return;
			}
			CellValueRecordInterface[][] cells = rra.bLz().bLA();
			int n = cells.length;
			double value = 0.0;
			for (int i = 0; i < n; ++i) {
				if (cells[i] != null) {
					int m = cells[i].length;
					for (int j = 0; j < m; ++j) {
						CellValueRecordInterface cvri = cells[i][j];
						if (cvri != null) {
							if (isInAnyRange(ranges, cvri.getRow(), cvri.bBd())) {
								if (cvri instanceof NumberRecord) {
									value = ((NumberRecord)cvri).aUw();
								} else if (cvri instanceof RKRecord) {
									value = ((RKRecord)cvri).bHH();
								} else if ((cvri instanceof FormulaRecord) || (cvri instanceof FormulaRecordAggregate)) {
									// Formulas contribute their cached numeric result
									value = cellNumber(sheet, i, j);
								} else {
									value = Double.NaN;
								}
								// The first number sets both bounds. For example, 3, 8 and 20 give
								// minimum 3, then maximum 8, then maximum 20.
								if (!Double.isNaN(value)) {
									if (!hasStats) {
										maxValue = minValue = value;
										hasStats = true;
									} else if (value < minValue) {
										minValue = value;
									} else if (value > maxValue) {
										maxValue = value;
									}
								}
							}
						}
					}
				}
			}
			// Anchor mostly positive ranges at zero
			if ((minValue >= 0.0) && (maxValue >= 1.0) && (minValue < (maxValue / 2.0))) {
				minValue = 0.0;
			}
		}
	}
	
	
	public static class ColorScaleRule extends ValueRangeRule {
		/**
		 * colors and stops are parallel: stops holds percentage positions in ascending order, and
		 * setColorStop keeps both arrays the same length.
		 */
		protected int[] colors = new int[2];
		protected int[] stops = new int[2];
		/**
		 * Length after the latest insertion; the two default stops give 2.
		 */
		protected int stopCount = 2;
		
		public ColorScaleRule() {
			_type = 16;
			stops[0] = 0;
			stops[1] = 100;
			colors[0] = 0;
			colors[1] = 0;
		}
		
		/**
		 * Stops at 0 and 100 recolor the ends, an existing position recolors that stop, and any
		 * other position inserts a stop in order. For example, adding 50 to [0,100] finds 100
		 * above it at index 1 and yields [0,50,100]. Adding 75 to [0,25,50,100] yields
		 * [0,25,50,75,100].
		 */
		public void setColorStop(int rgb, int stopPos) {
			if ((stopPos < 0) || (stopPos > 100)) {
				return;
			}
			if (stopPos == 0) { // Override start color
				colors[0] = rgb;
				return;
			} else if (100 == stopPos) { // Override end color
				colors[colors.length - 1] = rgb;
				return;
			}
			// Try to find a matching stop
			int n = stops.length;
			int insertAt = 1;
			for (int i = 1; i < n; ++i) {
				if (stops[i] == stopPos) {
					colors[i] = rgb;
					return;
				} else if (stops[i] > stopPos) {
					break;
				} else {
					insertAt = i + 1;
				}
			}
			// insertAt reaches n only when no stop lies above the position; then nothing is
			// inserted.
			if (insertAt >= n) {
				return;
			}
			// Else, insert a new stop and color
			int[] newStops = new int[n+1];
			int[] newColors = new int[n+1];
			System.arraycopy(colors, 0, newColors, 0, insertAt);
			System.arraycopy(stops, 0, newStops, 0, insertAt);
			
			System.arraycopy(colors, insertAt, newColors, insertAt+1, n - insertAt);
			System.arraycopy(stops, insertAt, newStops, insertAt+1, n - insertAt);
			
			newColors[insertAt] = rgb;
			newStops[insertAt] = stopPos;
			
			stops = newStops;
			colors = newColors;
			stopCount = colors.length;
		}
		
		/**
		 * Interpolates each channel linearly, truncating toward zero and clamping to 0..255, with
		 * alpha in the top byte. For example, red running from 0 to 255 at ratio 0.5 gives 0 +
		 * (int)127.5 = 127.
		 */
		private int interpolateColor(int rgb1, int rgb2, double ratio) {
			int a1 = (rgb1 & ~0xffffff);
			// The & 0xff after the shift removes the sign bits that >> copies in from the top
			// byte.
			a1 = ((a1 >> 24) & 0xff);
			int a2 = (rgb2 & ~0xffffff);
			a2 = ((a2 >> 24) & 0xff);
			int ap = a1 + (int)((a2 - a1) * ratio);
			if (ap < 0) {
				ap = 0;
			} else if (ap > 0xff) {
				ap = 0xff;
			}
			
			int r1 = (rgb1 & 0xff0000);
			r1 = (r1 >> 16) & 0xff; 
			int r2 = (rgb2 & 0xff0000);
			r2 = (r2 >> 16) & 0xff;
			int rp = r1 + (int)((r2 - r1) * ratio);			
			if (rp < 0) {
				rp = 0;
			} else if (rp > 0xff) {
				rp = 0xff;
			}
			
			int g1 = (rgb1 & 0xff00);
			g1 = (g1 >> 8) & 0xff;
			int g2 = (rgb2 & 0xff00);
			g2 = (g2 >> 8) & 0xff;
			int gp = g1 + (int)((g2 - g1) * ratio);
			if (gp < 0) {
				gp = 0;
			} else if (gp > 0xff) {
				gp = 0xff;
			}
			
			int b1 = rgb1 & 0xff;
			int b2 = rgb2 & 0xff;
			int bp = b1 + (int)((b2 - b1) * ratio);
			if (bp < 0) {
				bp = 0;
			} else if (bp > 0xff) {
				bp = 0xff;
			}
			
			return ((ap << 24) & ~0xffffff) | 
					((rp << 16) & 0xff0000) | 
					((gp << 8) & 0xff00) | 
					(bp & 0xff);
		}
		
		/**
		 * Values at or beyond the bounds take the end colors. This also covers a minimum equal to
		 * the maximum, so the division below never divides by zero. For example, with range 0..200
		 * and stops [0,50,100], the value 50 gives vp 25, left index 0 and right index 1, ratio
		 * 25/50 = 0.5.
		 */
		public int colorForValue(double v) {
			if (v <= minValue) {
				return colors[0];
			} else if (v >= maxValue) {
				return colors[colors.length - 1];
			}
			// colors.length must be == stops.length, so we work only with stops here
			int count = stops.length;
			// Position as a whole percentage of the range, truncated.
			int vp = (int)((100.0 * (v - minValue)) / (maxValue - minValue));
			int left = 0;
			int right = count - 1;
			// Leaves left at the last stop not above vp and right at the first stop above it.
			for (int i = 0; i < count; ++i) {
				if (stops[i] <= vp) {
					left = i;
				} else {
					right = i;
					break;
				}
			}
			double ratio = (double)(vp - stops[left]) / (double)(stops[right] - stops[left]);
			return interpolateColor(colors[left], colors[right], ratio);
		}
		
		public int getStopCount() {return stopCount;}
		
		public int getStopValue(int index) {
			return ((index < 0) || (index > stopCount)) ? 0 : stops[index];
		}
		
		public int getColor(int index) {
			return ((index < 0) || (index > stopCount)) ? 0 : colors[index];
		}
	}
	
	
	public static class ColorFillRule extends ValueRangeRule {
		/**
		 * Fill color set by setFillColor; composeFormat copies it together with this rule's
		 * minimum and maximum.
		 */
		protected int _color = 0x00000000;
		
		public ColorFillRule() {_type = 6;}
		
		public int getColor() {return _color;}
	}
	
	
	/**
	 * Growable list of doubles. Capacity goes 100, 150, 225 and so on; entries past count are
	 * unused zeros, so sorting is limited to count.
	 */
	protected static class SampleBuffer {
		protected double[] values = new double[100];
		protected int count = 0;
		
		public void add(double value) {
			if (count == values.length) {
				double[] n = new double[values.length * 3 / 2];
				System.arraycopy(values, 0, n, 0, values.length);
				values = n;
			}
			values[count] = value;
			++count;
		}
	}
	
	
	public static class TopBottomRule extends Rule {
		protected boolean percent = false;
		/**
		 * Count, or percentage when percent is set, of values selected from the top or bottom.
		 */
		protected int rank = 10;
		protected boolean top = true;
		/**
		 * Cut-off value found by computeThreshold; valid only while thresholdReady is true.
		 */
		protected double threshold = 0.0;
		protected boolean thresholdReady = false;
		
		public TopBottomRule() {_type = 14;}
		
		/**
		 * Only numeric cells are tested. The comparison includes the threshold, so tied values all
		 * match and more than rank cells can pass.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			try {
				if (thresholdReady && (cell != null)) {
					int type = cell.bOE();
					if (type == 2) {
						type = cell.bOW();
					}
					if (type == 0) {
						double value = cell.bOK();
						if (top) {
							return value >= threshold;
						} else {
							return value <= threshold;
						}
					}
				}
			} catch (Throwable ex) {
				// do nothing
			}
			return result;
		}
		
		/**
		 * Collects the numbers in the ranges the same way as ValueRangeRule, then sorts them
		 * ascending. With no numbers, thresholdReady stays false and nothing matches.
		 */
		@Override
		protected void computeStats(am sheet, ArrayList<org.apache.poi.hssf.b.b> ranges) {
			threshold = 0.0;
			thresholdReady = false;
			RowRecordsAggregate rra = sheet.bSg().bxl();
			if (rra == null) {
				return;
			}
			CellValueRecordInterface[][] cells = rra.bLz().bLA();
			int n = cells.length;
			double value = 0.0;
			SampleBuffer sb = new SampleBuffer();
			for (int i = 0; i < n; ++i) {
				if (cells[i] != null) {
					int m = cells[i].length;
					for (int j = 0; j < m; ++j) {
						CellValueRecordInterface cvri = cells[i][j];
						if (cvri != null) {
							if (isInAnyRange(ranges, cvri.getRow(), cvri.bBd())) {
								if (cvri instanceof NumberRecord) {
									value = ((NumberRecord)cvri).aUw();
								} else if (cvri instanceof RKRecord) {
									value = ((RKRecord)cvri).bHH();
								} else if ((cvri instanceof FormulaRecord) || (cvri instanceof FormulaRecordAggregate)) {
									// Formulas contribute their cached numeric result
									value = cellNumber(sheet, i, j);
								} else {
									value = Double.NaN;
								}
								if (!Double.isNaN(value)) {
									sb.add(value);
								}
							}
						}
					}
				}
			}
			if (sb.count <= 0) {
				return;
			}
			Arrays.sort(sb.values, 0, sb.count);
			computeThreshold(sb);
		}
		
		/**
		 * For top it takes the count-th largest value, and for bottom the count-th smallest. When
		 * the count exceeds the values, top falls back to the smallest and bottom to the largest,
		 * so every value passes. For example, with values 1..10 and rank 3, top gets values[7] =
		 * 8, so 8, 9 and 10 match.
		 */
		private void computeThreshold(SampleBuffer buffer) {
			int count = rank;
			if (percent) {
				// Integer percentage: 10 values at 25 percent give 2; 3 values at 10 percent give
				// 0, which is raised to 1.
				count = buffer.count * rank / 100;
				if (count < 1) {
					count = 1;
				}
			}
			if (top) {
				if (buffer.count < count) {
					threshold = buffer.values[0];
				} else {
					threshold = buffer.values[buffer.count - count];
				}
			} else {
				// When the rank covers all values, the highest one is the threshold
				if (count >= buffer.count) {
					threshold = buffer.values[buffer.count - 1];
				} else {
					threshold = buffer.values[count - 1];
				}
			}
			thresholdReady = true;
		}
		
		public boolean isPercent() {return percent;}
		public boolean isBottom() {return !top;}
		public int getRank() {return rank;}
	}
	
	
	public static class DateOccurringRule extends Rule {
		/**
		 * Period codes follow the case comments in computeStats; the default of 7 selects today.
		 */
		protected int period = 7;
		/**
		 * Bounds produced by HSSFDateUtil.c from midnight dates. They are set on refresh, so they
		 * follow the clock at refresh time, not at match time.
		 */
		protected double startDate = 0.0;
		protected double endDate = 0.0;
		private boolean rangeReady = false;
		
		public DateOccurringRule() {_type = 15;}
		
		public void setPeriod(int period) {this.period = period;}
		
		public int getPeriod() {return period;}
		
		@Override
		protected void computeStats(am sheet, ArrayList<org.apache.poi.hssf.b.b> ranges) {
			try {
				// Starting at 1 lets the December case of "next month" land on January without
				// another branch.
				int nextMonth = 1;
				startDate = 0.0;
				endDate = 0.0;
				rangeReady = false;
				GregorianCalendar calendar = new GregorianCalendar();
				// Weeks run Sunday to Saturday for the week periods below.
				calendar.setFirstDayOfWeek(Calendar.SUNDAY);
				int year = calendar.get(Calendar.YEAR);
				int monthIndex = calendar.get(Calendar.MONTH);
				// Today in the default time zone with the time cleared, so every bound below is a
				// midnight.
				calendar.set(year, monthIndex, calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				int currentMonth = monthIndex + 1;
				switch (period) {
				case 0: { // the seven days up to today
					endDate = HSSFDateUtil.c(calendar.getTime());
					int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					// Early in January the seven days reach into the previous year. For example,
					// day 3 gives December 31 - 4 = 27 of the previous year.
					if (dayOfYear < 7) {
						year--;
						calendar.set(year, Calendar.DECEMBER, 31 - (7 - dayOfYear), 0, 0, 0);
					} else {
						calendar.set(Calendar.DAY_OF_YEAR, dayOfYear - 7);
					}
					startDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				case 1: { // previous month
					int prevMonth;
					// January steps back to December of the previous year; year is already
					// adjusted when the leap test runs below.
					if (currentMonth <= 1) {
						prevMonth = 12;
						year--;
					} else {
						prevMonth = currentMonth - 1;
					}
					calendar.set(year, prevMonth - 1, 1, 0, 0, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					startDate = HSSFDateUtil.c(calendar.getTime());
					int days = 30;
					switch (prevMonth) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						days = 31;
						break;
					case 2:
						days = 28;
						if (calendar.isLeapYear(year)) {
							days = 29;
						}
						break;
					default:
						break;
					}
					calendar.set(Calendar.DAY_OF_MONTH, days);
					endDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				case 2: { // previous week
					int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					if (dayOfYear < 7) {
						year--;
						calendar.set(year, Calendar.DECEMBER, 31 - (7 - dayOfYear), 0, 0, 0);
					} else {
						calendar.set(Calendar.DAY_OF_YEAR, dayOfYear - 7);
					}
					// The get makes the calendar settle the date just set before DAY_OF_WEEK moves
					// it within that week.
					calendar.get(Calendar.WEEK_OF_YEAR);
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					startDate = HSSFDateUtil.c(calendar.getTime());
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
					endDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				case 3: { // next month
					if (currentMonth >= 12) {
						year++;
					} else {
						nextMonth = currentMonth + 1;
					}
					calendar.set(year, nextMonth - 1, 1, 0, 0, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					startDate = HSSFDateUtil.c(calendar.getTime());
					int days = 30;
					switch (nextMonth) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						days = 31;
						break;
					case 2:
						days = 28;
						if (calendar.isLeapYear(year)) {
							days = 29;
						}
						break;
					default:
						break;
					}
					calendar.set(Calendar.DAY_OF_MONTH, days);
					endDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				case 4: { // next week
					int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					int daysInYear;
					if (calendar.isLeapYear(year)) {
						daysInYear = 366;
					} else {
						daysInYear = 365;
					}
					dayOfYear += 7;
					// Wraps into January of the next year. For example, day 362 of a 365-day year
					// plus 7 is 369, which becomes January 4.
					if (dayOfYear > daysInYear) {
						year++;
						calendar.set(year, Calendar.JANUARY, dayOfYear - daysInYear, 0, 0, 0);
					} else {
						calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
					}
					calendar.get(Calendar.WEEK_OF_YEAR);
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					startDate = HSSFDateUtil.c(calendar.getTime());
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
					endDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				case 5: { // this month
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					startDate = HSSFDateUtil.c(calendar.getTime());
					int days = 30;
					switch (currentMonth) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						days = 31;
						break;
					case 2:
						days = 28;
						if (calendar.isLeapYear(year)) {
							days = 29;
						}
						break;
					default:
						break;
					}
					calendar.set(Calendar.DAY_OF_MONTH, days);
					endDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				case 6: { // this week
					calendar.get(Calendar.WEEK_OF_YEAR);
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					startDate = HSSFDateUtil.c(calendar.getTime());
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
					endDate = HSSFDateUtil.c(calendar.getTime());
					break;
				}
				// Start and end are the same midnight value.
				case 7: // today
					startDate = HSSFDateUtil.c(calendar.getTime());
					endDate = startDate;
					break;
				case 8: { // tomorrow
					int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					int daysInYear;
					if (calendar.isLeapYear(year)) {
						daysInYear = 366;
					} else {
						daysInYear = 365;
					}
					dayOfYear++;
					if (dayOfYear > daysInYear) {
						year++;
						calendar.set(year, Calendar.JANUARY, dayOfYear - daysInYear, 0, 0, 0);
					} else {
						calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
					}
					startDate = HSSFDateUtil.c(calendar.getTime());
					endDate = startDate;
					break;
				}
				case 9: { // yesterday
					int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					// January 1 steps back to December 31 of the previous year.
					if (dayOfYear == 1) {
						year--;
						calendar.set(year, Calendar.DECEMBER, 31, 0, 0, 0);
					} else {
						dayOfYear--;
						calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
					}
					startDate = HSSFDateUtil.c(calendar.getTime());
					endDate = startDate;
					break;
				}
				// An unlisted period leaves both bounds at 0, while rangeReady still becomes true
				// below.
				default:
					break;
				}
				rangeReady = true;
			} catch (Throwable ex) {
				// A throwable resets the range, so nothing matches until the next successful
				// refresh.
				startDate = 0.0;
				endDate = 0.0;
				rangeReady = false;
			}
		}
		
		/**
		 * Only numeric cells for which HSSFDataFormatter.a(cell, cell.bOD().byd()) is true are
		 * tested. The value must lie between startDate and endDate, both ends included.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			try {
				if (rangeReady && (cell != null)) {
					int type = cell.bOE();
					if (type == 2) {
						type = cell.bOW();
					}
					if ((type == 0) && HSSFDataFormatter.a(cell, cell.bOD().byd())) {
						double value = cell.bOK();
						if (!(value < startDate) && !(value > endDate)) {
							result = true;
						}
					}
				}
			} catch (Throwable ex) {
				// do nothing
			}
			return result;
		}
	}
	
	
	public static abstract class TextRule extends Rule {
		/**
		 * Lower-cased pattern. The constructor makes it empty, which the text rules treat as
		 * matching.
		 */
		protected String _text = null;
		
		public TextRule() {_text = "";}
		
		/**
		 * Throws on null; the registry's setText filters null before calling.
		 */
		public void setText(String text) {
			_text = text.toLowerCase();
		}
		
		public String getText() {return _text;}
		
		/**
		 * Returns null for missing, blank and error cells, and for string cells without text.
		 * Booleans become "TRUE" or "FALSE", which callers lower-case, so pattern "true" can match
		 * them. Other types are formatted with l or m as HSSFDataFormatter.a(cell,
		 * cell.bOD().byd()) selects.
		 */
		public String cellText(j cell) {
			String result = null;
			if (cell == null) {
				return result;
			}
			int ctype = cell.bOE();
			if (ctype == 2) {
				ctype = cell.bOW();
			}
			if (ctype == 3) {
				return result;
			}
			if (ctype == 5) {
				return result;
			}
			if (ctype == 4) {
				return cell.bOP() ? "TRUE" : "FALSE";
			}
			if (ctype == 1) {
				ah rtf = cell.bON();
				if (rtf != null) {
					int n = rtf.length();
					if (n > 0) {
						result = rtf.getString();
					}
				}
				return result;
			}
			// Test all other value types using a proper text conversion
			HSSFDataFormatter formatter = new HSSFDataFormatter();
			String value = HSSFDataFormatter.a(cell, cell.bOD().byd()) ? 
					formatter.l(cell) : 
					formatter.m(cell);
			return value;
		}
	}
	
	
	public static class AverageRule extends Rule {
		protected double mean = 0.0;
		protected boolean statsReady = false;
		protected boolean above = true;
		protected boolean equalIncluded = false;
		protected int stdDevCount = 0;
		/**
		 * Population standard deviation of the range values, computed only when stdDevCount is at
		 * least 1.
		 */
		protected double stdDev = 0.0;
		
		public AverageRule() {_type = 0;}
		
		public boolean isAbove() {return above;}
		public boolean isEqualIncluded() {return equalIncluded;}
		public int getStdDevCount() {return stdDevCount;}
		
		/**
		 * Only numeric cells are tested, against the mean shifted up (above) or down (below) by
		 * stdDevCount deviations. For example, with mean 10, deviation 2 and count 1, above gives
		 * 12: 13 matches, and 12 matches because stdDevCount is above 0.
		 */
		@Override
		public boolean matches(j cell, int row, int col, org.apache.poi.hssf.b.b range) {
			boolean result = false;
			try {
				if (cell == null) {
					return false;
				}
				int type = cell.bOE();
				if (type == 2) {
					type = cell.bOW();
				}
				if (type == 3) {
					return false;
				}
				if (type == 1) {
					return false;
				}
				if (type == 4) {
					return false;
				}
				if (type == 5) {
					return false;
				}
				double h = 0.0;
				double v = 0.0;
				if (above) {
					h = mean;
					v = cell.bOK();
					h += stdDevCount * stdDev;
				} else {
					v = cell.bOK();
					h = mean;
					h -= stdDevCount * stdDev;
				}
				boolean beyond = above ? (h < v) : (v < h);
				if (beyond) {
					return true;
				}
				// A value exactly on the cut-off matches when equality is included or when any
				// deviations are in use.
				if (v == h) {
					if (equalIncluded) {
						return true;
					} else if (stdDevCount > 0) {
						return true;
					}
				}
			} catch (Throwable ex) {}
			return result;
		}
		
		/**
		 * Sums the range values from number, RK and formula records and keeps them for the
		 * deviation. statsReady is set before the early return, so it is true even when no records
		 * exist.
		 */
		@Override
		protected void computeStats(am sheet, ArrayList<org.apache.poi.hssf.b.b> ranges) {
			statsReady = true;
			mean = 0.0;
			double sum = 0.0;
			int count = 0;
			RowRecordsAggregate rra = sheet.bSg().bxl();
			if (rra == null) {
				return;
			}
			CellValueRecordInterface[][] cells = rra.bLz().bLA();
			int n = cells.length;
			double value = 0.0;
			SampleBuffer buffer = new SampleBuffer();
			for (int i = 0; i < n; ++i) {
				if (cells[i] != null) {
					int m = cells[i].length;
					for (int j = 0; j < m; ++j) {
						CellValueRecordInterface cvri = cells[i][j];
						if (cvri != null) {
							if (isInAnyRange(ranges, cvri.getRow(), cvri.bBd())) {
								if (cvri instanceof NumberRecord) {
									value = ((NumberRecord)cvri).aUw();
									buffer.add(value);
									++count;
									sum += value;
								} else if (cvri instanceof RKRecord) {
									value = ((RKRecord)cvri).bHH();
									buffer.add(value);
									++count;
									sum += value;
								} else if ((cvri instanceof FormulaRecord) || (cvri instanceof FormulaRecordAggregate)) {
									// Formulas contribute their cached numeric result
									value = cellNumber(sheet, i, j);
									if (!Double.isNaN(value)) {
										buffer.add(value);
										++count;
										sum += value;
									}
								}
							}
						}
					}
				}
			}
			// With no numbers, 0.0 / 0 gives NaN; every comparison in matches is then false, so
			// nothing matches.
			mean = sum / (double)count;
			// For example, values 2, 4 and 6 give mean 4, squared differences summing to 8, and
			// deviation sqrt(8/3), about 1.633.
			if ((count < 1) || (stdDevCount < 1)) {
	            stdDev = 0.0;
	        } else {
				double SD = 0.0;
	            for(int i = 0; i < count; ++i) {
	                double d = buffer.values[i] - mean;
	                SD += (d * d);
	            }
	            stdDev = Math.sqrt(SD / (double)count);
			}
		}
	}
}

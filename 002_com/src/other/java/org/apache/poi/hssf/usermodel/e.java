/*
 * Serializes a conditional-formatting table into spreadsheet records on an output stream and
 * returns the number of bytes written. writeAll builds a writer for a non-null table and calls
 * writeRules, which walks the zones twice. The first pass writes a header record followed by one
 * rule record for each rule of the thirteen handled types; the second writes a CONDFMT12 block
 * with CF12 records for the remaining types. Rules without a stored formula get one built from
 * formula text (blank, error, text, date, top/bottom or above-average) parsed against the sheet,
 * and format parts become alignment, font, pattern and border sub-records. Every record is
 * serialized at the start of the shared outBuff and written out before the next one is built, and
 * a per-writer priority counter numbers the CONDFMT12 blocks in the order they are written.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.record.CF12Record;
import org.apache.poi.hssf.record.CFHeaderRecord;
import org.apache.poi.hssf.record.CFRuleRecord;
import org.apache.poi.hssf.record.CondFmt12Record;
import org.apache.poi.hssf.record.a.a;
import org.apache.poi.hssf.record.formula.ay;
import org.apache.poi.hssf.record.formula.az;

public class e {
   /**
    * Priority given to the next CONDFMT12 block. It starts at 1 and rises by one after each block,
    * so three such zones get 1, 2 and 3. Nothing resets it, so it starts again only in a new
    * writer, which writeAll creates on each call.
    */
   protected int priority = 1;
   /**
    * Table whose zones are written. writeRules reads it without a null check, so it must be set
    * before that call.
    */
   d cfTable = null;


   /**
    * Only binds the table; nothing is written until writeRules is called.
    */
   protected e(d cfTable) {
      this.cfTable = cfTable;
   }

   public static int writeAll(d CFTable, OutputStream out, int offset, byte[] outBuff, at sheet) throws IOException {
      // Returns 0 and writes nothing when the table is null. Otherwise a fresh writer is used, so
      // CONDFMT12 priorities start again at 1 for this table.
      int totalSize = 0;
      if(CFTable != null) {
         e writer = new e(CFTable);
         totalSize += writer.writeRules(out, offset + totalSize, outBuff, sheet);
      }

      return totalSize;
   }

   // Standard rules are written as CFHEADER/CFRULE records, the others as CONDFMT12/CF12 records.
   public int writeRules(OutputStream out, int offset, byte[] outBuff, at sheet) throws IOException {
      // Zones are visited in two full passes, so every header-based block is written before any
      // CONDFMT12 block. A zone holding rules of both kinds appears once in each pass. Null zones
      // and zones whose isEmpty() is true are skipped in both passes, and the sum of all bytes
      // written is returned.
      int totalSize = 0;
      int nZones = this.cfTable.bOi();

      int i;
      d.e zone;
      for(i = 0; i < nZones; ++i) {
         zone = this.cfTable.JV(i);
         if(zone != null && !zone.isEmpty() && this.hasStandardRules(zone)) {
            totalSize += this.writeCfHeaderBlock(zone, out, offset + totalSize, outBuff, sheet);
         }
      }

      // Second pass: only zones with at least one rule outside the thirteen handled types reach
      // writeCondFmt12Block.
      for(i = 0; i < nZones; ++i) {
         zone = this.cfTable.JV(i);
         if(zone != null && !zone.isEmpty() && this.hasOtherRules(zone)) {
            totalSize += this.writeCondFmt12Block(zone, out, offset + totalSize, outBuff, sheet);
         }
      }

      return totalSize;
   }

   private int writeCondFmt12Block(d.e zone, OutputStream out, int offset, byte[] outBuff, at sheet) throws IOException {
      int size = 0;
      // Every range of the zone is added to the record, converted via bTp(), before the rule count
      // and priority are set.
      CondFmt12Record fmtRecord = new CondFmt12Record();
      int nRanges = zone.anx();

      int nRules;
      for(nRules = 0; nRules < nRanges; ++nRules) {
         fmtRecord.d(zone.HY(nRules).bTp());
      }

      // The loop variable nRules is reused here as the rule count. Only unsupported rules of type
      // 16 or 6 are counted, which matches writeExtendedRule: it writes records for those two
      // types and returns 0 for all others. A zone with one type-16 rule and one other unsupported
      // rule therefore declares 1.
      nRules = zone.bCt();
      int nExtRules = 0;
      for(int k = 0; k < nRules; ++k) {
         d.g extRule = zone.JY(k);
         if(extRule != null && this.isUnsupportedType(extRule) && (extRule._type == 16 || extRule._type == 6)) {
            ++nExtRules;
         }
      }

      fmtRecord.HZ(nExtRules);
      // The block takes the current priority and then bumps it, so the next CONDFMT12 block from
      // this writer gets the following number.
      fmtRecord.Ia(this.priority);
      ++this.priority;
      // The record is serialized at the start of outBuff and flushed at once, because the CF12
      // records that follow reuse the same buffer from offset 0.
      int repSize = fmtRecord.a(0, outBuff, sheet.bSH());
      out.write(outBuff, 0, repSize);
      size += repSize;

      // Each unsupported rule is passed on. writeExtendedRule adds 0 for types other than 16 and
      // 6, so size counts only bytes really written.
      for(int i = 0; i < nRules; ++i) {
         d.g rule = zone.JY(i);
         if(rule != null && this.isUnsupportedType(rule)) {
            size += this.writeExtendedRule(rule, out, offset, outBuff, sheet);
         }
      }

      return size;
   }

   private int writeCfHeaderBlock(d.e zone, OutputStream out, int offset, byte[] outBuff, at sheet) throws IOException {
      int size = 0;
      CFHeaderRecord rep = new CFHeaderRecord();
      rep.gW(true);
      int nRanges = zone.anx();
      org.apache.poi.hssf.b.b[] ranges = new org.apache.poi.hssf.b.b[nRanges];
      // The first range seeds both the range array and the running bounds, so the zone needs at
      // least one range. writeRules reaches here only for non-null zones whose isEmpty() is false.
      org.apache.poi.hssf.b.b r = zone.HY(0);
      ranges[0] = r.bTp();
      int row1 = r.bDa();
      int row2 = r.bDb();
      int col1 = r.bCd();
      int col2 = r.bCe();

      // Each further range widens the bounds: the smaller start row and column and the larger end
      // row and column win. For ranges covering rows 1–2, columns 1–2 and rows 4–5, column 4, the
      // bounds become rows 1–5, columns 1–4.
      for(int i = 1; i < nRanges; ++i) {
         r = zone.HY(i);
         ranges[i] = r.bTp();
         int x = r.bDa();
         row1 = row1 > x?x:row1;
         x = r.bCd();
         col1 = col1 > x?x:col1;
         x = r.bDb();
         row2 = row2 < x?x:row2;
         x = r.bCe();
         col2 = col2 < x?x:col2;
      }

      // Argument order is row1, row2, col1, col2: both rows first, then both columns.
      org.apache.poi.hssf.b.b bounds = new org.apache.poi.hssf.b.b(row1, row2, col1, col2);
      rep.a(ranges);
      rep.c(bounds);
      int nRules = zone.bCt();
      int nStandardRules = 0;

      int repSize;
      // The header's rule count must equal the number of rule records written after it. The count
      // therefore uses the same test (non-null and not unsupported) as the writing loop below.
      for(int i = 0; i < nRules; ++i) {
         d.g rule1 = zone.JY(i);
         if(rule1 != null && !this.isUnsupportedType(rule1)) {
            ++nStandardRules;
         }
      }

      rep.HO(nStandardRules);
      // The header goes out before its rules, and each rule record then reuses outBuff from offset
      // 0.
      repSize = rep.a(0, outBuff, sheet.bSH());
      out.write(outBuff, 0, repSize);
      size += repSize;

      for(int j = 0; j < nRules; ++j) {
         d.g rule = zone.JY(j);
         if(rule != null && !this.isUnsupportedType(rule)) {
            size += this.writeRule(zone, rule, out, offset, outBuff, sheet);
         }
      }

      return size;
   }

   /**
    * The range and sheet are only checked for null, and the formula always tests A1. Rebasing with
    * zero deltas replaces relative references of the handled token kinds with new tokens at the
    * same position. Any failure while parsing is swallowed and yields null, which writeRule
    * replaces with a one-token fallback formula.
    */
   private org.apache.poi.hssf.record.formula.at[] blankFormulas(at sheet, org.apache.poi.hssf.b.b range) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // A trimmed length of 0 matches empty cells and cells holding only spaces.
            areaParsedFormula = org.apache.poi.hssf.a.f.a("LEN(TRIM(A1))=0", sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] nonBlankFormulas(at sheet, org.apache.poi.hssf.b.b range) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // Mirror of blankFormulas: a cell matches once its trimmed text has at least one
            // character.
            areaParsedFormula = org.apache.poi.hssf.a.f.a("LEN(TRIM(A1))>0", sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] errorFormulas(at sheet, org.apache.poi.hssf.b.b range) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // ISERROR matches any error value in the cell; noErrorFormulas wraps the same test in
            // NOT.
            areaParsedFormula = org.apache.poi.hssf.a.f.a("ISERROR(A1)", sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] noErrorFormulas(at sheet, org.apache.poi.hssf.b.b range) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            areaParsedFormula = org.apache.poi.hssf.a.f.a("NOT(ISERROR(A1))", sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] dateFormulas(at sheet, org.apache.poi.hssf.b.b range, d.v rule) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // The formula is chosen by fwK, and values outside 0–9 keep this starting text, the
            // same as case 7. FLOOR(A1,1) and ROUNDDOWN(A1,0) drop the time-of-day fraction, so
            // only the date part is compared.
            String formula = "FLOOR(A1,1)=TODAY()";
            switch(rule.fwK) {
            case 0:
               // Matches dates from six days back up to today, but no future dates.
               formula = "AND(TODAY()-FLOOR(A1,1)<=6,FLOOR(A1,1)<=TODAY())";
               break;
            case 1:
               // EDATE(TODAY(),0-1) moves one month back. Month and year are both compared, so the
               // same month of another year does not match; case 3 does the same one month
               // forward.
               formula = "AND(MONTH(A1)=MONTH(EDATE(TODAY(),0-1)),YEAR(A1)=YEAR(EDATE(TODAY(),0-1)))";
               break;
            case 2:
               // WEEKDAY(TODAY()) counts days into the current week. With today on weekday 4,
               // dates 4 through 10 days back match.
               formula = "AND(TODAY()-ROUNDDOWN(A1,0)>=(WEEKDAY(TODAY())),TODAY()-ROUNDDOWN(A1,0)<(WEEKDAY(TODAY())+7))";
               break;
            case 3:
               formula = "AND(MONTH(A1)=MONTH(EDATE(TODAY(),0+1)),YEAR(A1)=YEAR(EDATE(TODAY(),0+1)))";
               break;
            case 4:
               // Mirrors case 2 going forward: with weekday 4, dates more than 3 and fewer than 11
               // days ahead match.
               formula = "AND(ROUNDDOWN(A1,0)-TODAY()>(7-WEEKDAY(TODAY())),ROUNDDOWN(A1,0)-TODAY()<(15-WEEKDAY(TODAY())))";
               break;
            case 5:
               formula = "AND(MONTH(A1)=MONTH(TODAY()),YEAR(A1)=YEAR(TODAY()))";
               break;
            case 6:
               // With weekday 4, dates up to 3 days back and up to 3 days ahead match, which spans
               // the current week.
               formula = "AND(TODAY()-ROUNDDOWN(A1,0)<=WEEKDAY(TODAY())-1,ROUNDDOWN(A1,0)-TODAY()<=7-WEEKDAY(TODAY()))";
               break;
            case 7:
               formula = "FLOOR(A1,1)=TODAY()";
               break;
            case 8:
               formula = "FLOOR(A1,1)=TODAY()+1";
               break;
            case 9:
               formula = "FLOOR(A1,1)=TODAY()-1";
            }

            areaParsedFormula = org.apache.poi.hssf.a.f.a(formula, sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] textFormulas(at sheet, org.apache.poi.hssf.b.b range, d.u rule) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // Returns null when the rule has no text, and writeRule then substitutes its fallback
            // formula. Type 1 tests the start, 8 the end, 5 a case-insensitive SEARCH hit and 12
            // the absence of one; any other type keeps the SEARCH-hit text.
            if(rule._text != null) {
               String formula = "NOT(ISERROR(SEARCH(\"textstr\",A1)))";
               // Every occurrence of textstr is replaced, so the begins-with and ends-with forms
               // use the text both inside LEN and in the comparison. For example, the text ab"c is
               // inserted as "ab""c".
               switch(rule._type) {
               case 1:
                  formula = "LEFT(A1,LEN(\"textstr\"))=\"textstr\"";
                  break;
               case 5:
                  formula = "NOT(ISERROR(SEARCH(\"textstr\",A1)))";
                  break;
               case 8:
                  formula = "RIGHT(A1,LEN(\"textstr\"))=\"textstr\"";
                  break;
               case 12:
                  formula = "ISERROR(SEARCH(\"textstr\",A1))";
               }

               // Quotes inside a formula string literal are doubled
               areaParsedFormula = org.apache.poi.hssf.a.f.a(formula.replace("textstr", rule._text.replace("\"", "\"\"")), sheet, -1);
               if(areaParsedFormula != null) {
                  rebaseRelativeReferences(areaParsedFormula, 0, 0);
               }
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] topBottomFormulas(at sheet, org.apache.poi.hssf.b.b range, d.w rule) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // sRef is the range's reference text from b.a(range, sheet, true, false). Every
            // "address" is replaced by it and every "_N_" by the rank fwP. eaB picks the top side
            // (LARGE/MAX) when true and the bottom side (SMALL/MIN) when false, while fwO picks
            // the percent form. Percent example: rank 10 over 25 numbers gives INT(25*10%) = 2, so
            // a cell matches when it is at least the second largest. If the product rounds down to
            // 0, the test falls back to MAX.
            String formula = "IF(INT(COUNT(address)*_N_%)>0,LARGE(address,INT(COUNT(address)*_N_%)),MAX(address))<=A1";
            String sRef = org.apache.poi.hssf.b.b.a(range, sheet, true, false);
            String sRank = "" + rule.fwP;
            if(!rule.eaB) {
               if(rule.fwO) {
                  formula = "IF(INT(COUNT(address)*_N_%)>0,SMALL(address,INT(COUNT(address)*_N_%)),MIN(address))>=A1";
               } else {
                  // Count form: MIN caps the rank at the number of values. Rank 10 over 4 numbers
                  // compares with the 4th smallest, which is the largest, so every number matches.
                  formula = "SMALL((address),MIN(_N_,COUNT(address)))>=A1";
               }
            } else if(!rule.fwO) {
               formula = "LARGE((address),MIN(_N_,COUNT(address)))<=A1";
            }

            formula = formula.replace("address", sRef).replace("_N_", sRank);
            areaParsedFormula = org.apache.poi.hssf.a.f.a(formula, sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   private org.apache.poi.hssf.record.formula.at[] aboveAverageFormulas(at sheet, org.apache.poi.hssf.b.b range, d.h rule) {
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      if(range != null && sheet != null) {
         try {
            // sRef is built as in topBottomFormulas. btr picks above the mean when true and below
            // when false. A btt of 1, 2 or 3 compares the distance from AVERAGE with that many
            // population standard deviations; any other value compares with the plain average. fwE
            // only changes the plain-average case, making it inclusive (>= or <=) rather than
            // strict, and the deviation formulas are the same either way.
            String sRef = org.apache.poi.hssf.b.b.a(range, sheet, true, false);
            String formula;
            if(rule.fwE) {
               if(rule.btr) {
                  switch(rule.btt) {
                  case 1:
                     formula = "(A1-AVERAGE(address))>=STDEVP(address)*(1)";
                     break;
                  case 2:
                     formula = "(A1-AVERAGE(address))>=STDEVP(address)*(2)";
                     break;
                  case 3:
                     formula = "(A1-AVERAGE(address))>=STDEVP(address)*(3)";
                     break;
                  default:
                     // The nested IF turns error and blank cells into empty text so they do not
                     // feed the mean.
                     formula = "A1>=AVERAGE(IF(ISERROR(address),\"\",IF(ISBLANK(address),\"\",address)))";
                  }
               } else {
                  switch(rule.btt) {
                  case 1:
                     // Example: with a mean of 10 and STDEVP of 2, btt 1 matches values up to 8
                     // and btt 2 values up to 6.
                     formula = "(A1-AVERAGE(address))<=STDEVP(address)*(-1.0)";
                     break;
                  case 2:
                     formula = "(A1-AVERAGE(address))<=STDEVP(address)*(-2.0)";
                     break;
                  case 3:
                     formula = "(A1-AVERAGE(address))<=STDEVP(address)*(-3.0)";
                     break;
                  default:
                     formula = "A1<=AVERAGE(IF(ISERROR(address),\"\",IF(ISBLANK(address),\"\",address)))";
                  }
               }
            } else if(rule.btr) {
               switch(rule.btt) {
               case 1:
                  formula = "(A1-AVERAGE(address))>=STDEVP(address)*(1)";
                  break;
               case 2:
                  formula = "(A1-AVERAGE(address))>=STDEVP(address)*(2)";
                  break;
               case 3:
                  formula = "(A1-AVERAGE(address))>=STDEVP(address)*(3)";
                  break;
               default:
                  formula = "A1>AVERAGE(IF(ISERROR(address),\"\",IF(ISBLANK(address),\"\",address)))";
               }
            } else {
               switch(rule.btt) {
               case 1:
                  formula = "(A1-AVERAGE(address))<=STDEVP(address)*(-1.0)";
                  break;
               case 2:
                  formula = "(A1-AVERAGE(address))<=STDEVP(address)*(-2.0)";
                  break;
               case 3:
                  formula = "(A1-AVERAGE(address))<=STDEVP(address)*(-3.0)";
                  break;
               default:
                  formula = "A1<AVERAGE(IF(ISERROR(address),\"\",IF(ISBLANK(address),\"\",address)))";
               }
            }

            // Every occurrence of "address" is replaced, so AVERAGE and STDEVP both refer to the
            // zone's first range.
            formula = formula.replace("address", sRef);
            areaParsedFormula = org.apache.poi.hssf.a.f.a(formula, sheet, -1);
            if(areaParsedFormula != null) {
               rebaseRelativeReferences(areaParsedFormula, 0, 0);
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return areaParsedFormula;
   }

   // Moves the relative parts of cell and area references by the given deltas.
   public static void shiftRelativeReferences(org.apache.poi.hssf.record.formula.at[] areaParsedFormula, int rowDelta, int colDelta) {
      // Null arrays are ignored. Only the parts flagged relative move: a relative row 5 with
      // rowDelta 2 becomes 7, while an absolute column stays put. Tokens are changed in place, and
      // a failure on one token is swallowed so the remaining tokens are still processed.
      if(areaParsedFormula != null) {
         int n = areaParsedFormula.length;

         for(int i = 0; i < n; ++i) {
            try {
               if(areaParsedFormula[i] instanceof ay) {
                  ay ref = (ay)areaParsedFormula[i];
                  boolean isRowRelative = ref.bMK();
                  boolean isColRelative = ref.bML();
                  int row = ref.getRow();
                  int col = ref.RR();
                  if(isRowRelative) {
                     ref.lO(row + rowDelta);
                  }

                  if(isColRelative) {
                     ref.Jw(col + colDelta);
                  }
               } else if(areaParsedFormula[i] instanceof org.apache.poi.hssf.record.formula.h) {
                  org.apache.poi.hssf.record.formula.g r = (org.apache.poi.hssf.record.formula.g)areaParsedFormula[i];
                  boolean isFirstRowRelative = r.bMk();
                  boolean isFirstColRelative = r.bMl();
                  boolean isLastRowRelative = r.bMm();
                  boolean isLastColRelative = r.bMn();
                  int row1 = r.bDa();
                  int col1 = r.bCd();
                  int row2 = r.bDb();
                  int col2 = r.bCe();
                  if(isFirstRowRelative) {
                     r.Ie(row1 + rowDelta);
                  }

                  if(isFirstColRelative) {
                     r.HR(col1 + colDelta);
                  }

                  if(isLastRowRelative) {
                     r.If(row2 + rowDelta);
                  }

                  if(isLastColRelative) {
                     r.HS(col2 + colDelta);
                  }
               }
            } catch (Throwable ignored) {
               ;
            }
         }
      }

   }

   // Moves the relative parts of references back by the given deltas and replaces them with new reference tokens.
   public static void rebaseRelativeReferences(org.apache.poi.hssf.record.formula.at[] areaParsedFormula, int rowDelta, int colDelta) {
      // Works in the opposite direction to shiftRelativeReferences: a relative row 7 with rowDelta
      // 2 becomes 5. Tokens are not mutated; each changed one is replaced in the array by a new
      // token. The whole loop sits in one try, so a failure stops at that token and leaves later
      // tokens as they were. With both deltas 0, any reference with a relative part is still
      // replaced by a new token at the same position, which is how the formula builders here call
      // it.
      if(areaParsedFormula != null) {
         try {
            int count = areaParsedFormula.length;

            for(int i = 0; i < count; ++i) {
               // Only az tokens are matched here, and the replacement built below is an ay token.
               if(areaParsedFormula[i] instanceof az) {
                  az ref = (az)areaParsedFormula[i];
                  boolean isRowRelative = ref.bMK();
                  boolean isColRelative = ref.bML();
                  int row = ref.getRow();
                  int col = ref.RR();
                  boolean changed = false;
                  if(isRowRelative) {
                     row -= rowDelta;
                     changed = true;
                  }

                  if(isColRelative) {
                     col -= colDelta;
                     changed = true;
                  }

                  if(changed) {
                     // The new token keeps both relative flags, and ak((byte)32) is applied to
                     // every replacement, whether single-cell or area.
                     areaParsedFormula[i] = new ay(row, col, isRowRelative, isColRelative);
                     areaParsedFormula[i].ak((byte)32);
                  }
               } else if(areaParsedFormula[i] instanceof org.apache.poi.hssf.record.formula.h) {
                  org.apache.poi.hssf.record.formula.h area = (org.apache.poi.hssf.record.formula.h)areaParsedFormula[i];
                  boolean isFirstRowRelative = area.bMk();
                  boolean isFirstColRelative = area.bMl();
                  boolean isLastRowRelative = area.bMm();
                  boolean isLastColRelative = area.bMn();
                  int row1 = area.bDa();
                  int col1 = area.bCd();
                  int row2 = area.bDb();
                  int col2 = area.bCe();
                  boolean changed = false;
                  if(isFirstRowRelative) {
                     row1 -= rowDelta;
                     changed = true;
                  }

                  if(isFirstColRelative) {
                     col1 -= colDelta;
                     changed = true;
                  }

                  if(isLastRowRelative) {
                     row2 -= rowDelta;
                     changed = true;
                  }

                  if(isLastColRelative) {
                     col2 -= colDelta;
                     changed = true;
                  }

                  if(changed) {
                     // The constructor takes rows first (row1, row2), then columns, then the four
                     // flags in first-row, last-row, first-col, last-col order, which differs from
                     // the order in which they are read above.
                     areaParsedFormula[i] = new org.apache.poi.hssf.record.formula.g(row1, row2, col1, col2, isFirstRowRelative, isLastRowRelative, isFirstColRelative, isLastColRelative);
                     areaParsedFormula[i].ak((byte)32);
                  }
               }
            }
         } catch (Throwable ignored) {
            ;
         }
      }

   }

   private int writeRule(d.e zone, d.g rule, OutputStream out, int offset, byte[] tmpBuff, at workbook) throws IOException {
      // Builds one rule record in two steps: first the constructor bytes and any generated formula
      // are chosen by type, then formulas and format sub-records are attached. Types 0, 14, 15, 1,
      // 5, 8, 12, 3, 4, 10 and 11 get a generated formula with bytes (2, 0). Type 9 gets (2, 0)
      // and its stored flu tokens. Type 2 gets (1, mapped operator) and its two stored formulas.
      // Generated formulas use only the zone's first range.
      int size = 0;
      org.apache.poi.hssf.record.formula.at[] areaParsedFormula = null;
      byte operator;
      byte formula;
      if(rule._type == 9) {
         formula = 2;
         operator = 0;
      } else if(rule._type == 0) {
         formula = 2;
         operator = 0;
         // Generators run only when the zone has a range. A null result, from a zone with no range
         // or a failed parse, is replaced by a one-token array, so ruleRecord.b always receives a
         // formula.
         if(zone.anx() > 0) {
            areaParsedFormula = this.aboveAverageFormulas(workbook, zone.HY(0), (d.h)rule);
         }

         if(areaParsedFormula == null) {
            areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
         }
      } else if(rule._type == 14) {
         formula = 2;
         operator = 0;
         if(zone.anx() > 0) {
            areaParsedFormula = this.topBottomFormulas(workbook, zone.HY(0), (d.w)rule);
         }

         if(areaParsedFormula == null) {
            areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
         }
      } else if(rule._type == 15) {
         formula = 2;
         operator = 0;
         if(zone.anx() > 0) {
            areaParsedFormula = this.dateFormulas(workbook, zone.HY(0), (d.v)rule);
         }

         if(areaParsedFormula == null) {
            areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
         }
      } else if(rule._type != 1 && rule._type != 5 && rule._type != 12 && rule._type != 8) {
         if(rule._type == 3) {
            formula = 2;
            operator = 0;
            if(zone.anx() > 0) {
               areaParsedFormula = this.blankFormulas(workbook, zone.HY(0));
            }

            if(areaParsedFormula == null) {
               areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
            }
         } else if(rule._type == 4) {
            formula = 2;
            operator = 0;
            if(zone.anx() > 0) {
               areaParsedFormula = this.errorFormulas(workbook, zone.HY(0));
            }

            if(areaParsedFormula == null) {
               areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
            }
         } else if(rule._type == 10) {
            formula = 2;
            operator = 0;
            if(zone.anx() > 0) {
               areaParsedFormula = this.nonBlankFormulas(workbook, zone.HY(0));
            }

            if(areaParsedFormula == null) {
               areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
            }
         } else if(rule._type == 11) {
            formula = 2;
            operator = 0;
            if(zone.anx() > 0) {
               areaParsedFormula = this.noErrorFormulas(workbook, zone.HY(0));
            }

            if(areaParsedFormula == null) {
               areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
            }
         } else {
            // Among the types writeCfHeaderBlock passes in, only type 2 reaches this branch, since
            // isUnsupportedType rejects every other type not handled above.
            formula = 1;
            operator = this.mapOperator((d.j)rule);
         }
      } else {
         formula = 2;
         operator = 0;
         if(zone.anx() > 0) {
            areaParsedFormula = this.textFormulas(workbook, zone.HY(0), (d.u)rule);
         }

         if(areaParsedFormula == null) {
            areaParsedFormula = new org.apache.poi.hssf.record.formula.at[]{org.apache.poi.hssf.record.formula.t.frX};
         }
      }

      CFRuleRecord ruleRecord = new CFRuleRecord(formula, operator);
      // The second chain repeats the type dispatch. For type 9 the stored flu tokens are used as
      // they are, without rebasing.
      if(rule._type == 9) {
         areaParsedFormula = ((d.q)rule).flu;
         ruleRecord.b(areaParsedFormula);
      } else if(rule._type == 0) {
         ruleRecord.b(areaParsedFormula);
      } else if(rule._type == 14) {
         ruleRecord.b(areaParsedFormula);
      } else if(rule._type == 15) {
         ruleRecord.b(areaParsedFormula);
      } else if(rule._type != 1 && rule._type != 5 && rule._type != 12 && rule._type != 8) {
         if(rule._type == 3) {
            ruleRecord.b(areaParsedFormula);
         } else if(rule._type == 4) {
            ruleRecord.b(areaParsedFormula);
         } else if(rule._type == 10) {
            ruleRecord.b(areaParsedFormula);
         } else if(rule._type == 11) {
            ruleRecord.b(areaParsedFormula);
         } else if(rule._type == 2) {
            // Only type 2 gets a second formula, via d(...); every other type sets just one.
            ruleRecord.b(((d.j)rule)._formula1);
            ruleRecord.d(((d.j)rule)._formula2);
         }
      } else {
         ruleRecord.b(areaParsedFormula);
      }

      // Format parts are optional; with no format the record carries only the condition.
      f.a format = rule.bOm();
      if(format != null) {
         a alignment = this.buildAlignmentRecord(format);
         if(alignment != null) {
            ruleRecord.a(alignment);
         }

         // The font record is attached even when null. The pattern is attached the same way, with
         // gX(true) set only when one exists.
         ruleRecord.a(this.buildFontRecord(format, workbook));
         org.apache.poi.hssf.record.a.e pattern = this.buildPatternRecord(format, workbook);
         ruleRecord.a(pattern);
         if(pattern != null) {
            ruleRecord.gX(true);
         }

         // The border is built last because buildBorderRecord sets per-side flags on the record's
         // own format object, which is fetched here from the record.
         CFRuleRecord.a ruleFormat = ruleRecord.bBC();
         ruleRecord.a(this.buildBorderRecord(format, workbook, ruleFormat));
      }

      // Serialized at offset 0 of the shared buffer and written at once, so the next rule can
      // reuse the buffer.
      int recSize = ruleRecord.a(0, tmpBuff, workbook.bSH());
      out.write(tmpBuff, 0, recSize);
      size += recSize;
      return size;
   }

   private org.apache.poi.hssf.record.a.b buildBorderRecord(f.a format, at workbook, CFRuleRecord.a ruleFormat) {
      org.apache.poi.hssf.record.a.b border;
      // Returns null when there is no border part. All four sides are handled alike: when a side's
      // enable flag is set, its style is copied, its color only if that side's color flag is also
      // set, and the matching flag on ruleFormat is set true. Otherwise style 0, color -1 and a
      // false flag are stored.
      if(format.bYC == null) {
         border = null;
      } else {
         border = new org.apache.poi.hssf.record.a.b();
         if(format.bYC.fxk) {
            border.bB((short)format.bYC.fxg);
            if(format.bYC.fxo) {
               border.df(this.colorIndex(workbook, format.bYC.bPb));
            }

            ruleFormat.ha(true);
         } else {
            border.bB((short)0);
            border.df((short)-1);
            ruleFormat.ha(false);
         }

         if(format.bYC.fxl) {
            border.bC((short)format.bYC.fxh);
            if(format.bYC.fxp) {
               border.dg(this.colorIndex(workbook, format.bYC.bPd));
            }

            ruleFormat.hb(true);
         } else {
            border.bC((short)0);
            border.dg((short)-1);
            ruleFormat.hb(false);
         }

         if(format.bYC.fxm) {
            border.bz((short)format.bYC.fxi);
            if(format.bYC.fxq) {
               border.dd(this.colorIndex(workbook, format.bYC.bPf));
            }

            ruleFormat.gY(true);
         } else {
            border.bz((short)0);
            border.dd((short)-1);
            ruleFormat.gY(false);
         }

         if(format.bYC.fxn) {
            border.bA((short)format.bYC.fxj);
            if(format.bYC.fxr) {
               border.de(this.colorIndex(workbook, format.bYC.bPh));
            }

            ruleFormat.gZ(true);
         } else {
            border.bA((short)0);
            border.de((short)-1);
            ruleFormat.gZ(false);
         }
      }

      return border;
   }

   private org.apache.poi.hssf.record.a.e buildPatternRecord(f.a format, at workbook) {
      org.apache.poi.hssf.record.a.e r;
      // Returns null when there is no fill part. Otherwise only the color comes from the format,
      // converted through colorIndex, and the other two fields get fixed values.
      if(format.bYD == null) {
         r = null;
      } else {
         r = new org.apache.poi.hssf.record.a.e();
         r.dm(this.colorIndex(workbook, format.bYD._color));
         r.dn((short)64);
         r.dl((short)0);
      }

      return r;
   }

   private a buildAlignmentRecord(f.a format) {
      // Returns null unless fxf or fxe is set, and the caller then attaches no alignment. fxd maps
      // 0 to 1, 1 to 3, 2 to 2 and anything else to 0 for Jm. fxc maps 0 to 0, 1 to 2, 2 to 1 and
      // anything else to 1 for gZ. A flag that is off gives the same value as the default case:
      // Jm(0) or gZ(1).
      a r = null;
      if(format.bYB != null) {
         a alignmentRec = new a();
         if(format.bYB.fxf || format.bYB.fxe) {
            if(format.bYB.fxf) {
               switch(format.bYB.fxd) {
               case 0:
                  alignmentRec.Jm(1);
                  break;
               case 1:
                  alignmentRec.Jm(3);
                  break;
               case 2:
                  alignmentRec.Jm(2);
                  break;
               default:
                  alignmentRec.Jm(0);
               }
            } else {
               alignmentRec.Jm(0);
            }

            if(format.bYB.fxe) {
               switch(format.bYB.fxc) {
               case 0:
                  alignmentRec.gZ(0);
                  break;
               case 1:
                  alignmentRec.gZ(2);
                  break;
               case 2:
                  alignmentRec.gZ(1);
                  break;
               default:
                  alignmentRec.gZ(1);
               }
            } else {
               alignmentRec.gZ(1);
            }

            r = alignmentRec;
         }
      }

      return r;
   }

   private org.apache.poi.hssf.record.a.d buildFontRecord(f.a format, at workbook) {
      org.apache.poi.hssf.record.a.d r;
      // Returns null when there is no font part. Each attribute is copied only when its own flag
      // is set, and each copy also sets a paired flag on the record. An unset color or size is
      // written as -1, and for fxx the boolean fxt is stored as 1 or 0.
      if(format.bYE == null) {
         r = null;
      } else {
         r = new org.apache.poi.hssf.record.a.d();
         if(format.bYE.fxv) {
            r.gt(format.bYE.eng);
            r.in(true);
         }

         if(format.bYE.fxw) {
            r.gu(format.bYE._italic);
            r.ih(true);
         }

         if(format.bYE.fxy) {
            r.ho(format.bYE.fxu);
            r.ik(true);
         }

         if(format.bYE.fxx) {
            if(format.bYE.fxt) {
               r.dj((short)1);
            } else {
               r.dj((short)0);
            }

            r.im(true);
         }

         if(format.bYE.fxA) {
            r.dk(this.colorIndex(workbook, format.bYE._color));
         } else {
            r.dk((short)-1);
         }

         if(format.bYE.fxz) {
            // The size is multiplied by 20 and truncated, so 11.5 becomes 230 and 10.26 becomes
            // 205.
            r.Jn((int)(format.bYE.fxs * 20.0D));
         } else {
            r.Jn(-1);
         }
      }

      return r;
   }

   // Resolves a 0xRRGGBB value to a color index of the workbook.
   private short colorIndex(at workbook, int rgbValue) {
      // Each channel is masked and shifted into a byte: 0x3366CC gives 0x33, 0x66 and 0xCC, the
      // last held as -52 because Java bytes are signed. Bits above the low 24 are ignored. The
      // three bytes go to the object returned by bSK(), and bIA() of its result is returned.
      byte red = (byte)((16711680 & rgbValue) >> 16);
      byte green = (byte)((65280 & rgbValue) >> 8);
      byte blue = (byte)(255 & rgbValue);
      return workbook.bSK().b(red, green, blue).bIA();
   }

   private byte mapOperator(d.j rule) {
      // Maps btu to an operator byte: 1 to 1, 4 to 3, 5 to 5, 6 to 7, 7 to 6, 8 to 8, 9 to 2 and
      // 11 to 4. Any other value, including 0, 2, 3 and 10, gives 0.
      byte op = 0;
      switch(rule.btu) {
      case 1:
         op = 1;
         break;
      case 4:
         op = 3;
         break;
      case 5:
         op = 5;
         break;
      case 6:
         op = 7;
         break;
      case 7:
         op = 6;
         break;
      case 8:
         op = 8;
         break;
      case 9:
         op = 2;
         break;
      case 11:
         op = 4;
      }

      return op;
   }

   private boolean hasOtherRules(d.e zone) {
      // Stops at the first non-null rule of an unsupported type. Returns false for a null zone or
      // one whose rules are all handled or null. A zone that is true here and in hasStandardRules
      // is written in both passes.
      boolean hasOtherRules = false;
      if(zone != null) {
         int nRules = zone.bCt();

         for(int i = 0; i < nRules; ++i) {
            d.g rule = zone.JY(i);
            if(rule != null && this.isUnsupportedType(rule)) {
               hasOtherRules = true;
               break;
            }
         }
      }

      return hasOtherRules;
   }

   private boolean hasStandardRules(d.e zone) {
      // The same scan with the test inverted: true as soon as one non-null rule of a handled type
      // is found.
      boolean hasStandardRules = false;
      if(zone != null) {
         int nRules = zone.bCt();

         for(int i = 0; i < nRules; ++i) {
            d.g rule = zone.JY(i);
            if(rule != null && !this.isUnsupportedType(rule)) {
               hasStandardRules = true;
               break;
            }
         }
      }

      return hasStandardRules;
   }

   private boolean isUnsupportedType(d.g rule) {
      // Thirteen types count as handled and go through header-based writing: 0, 1, 2, 3, 4, 5, 8,
      // 9, 10, 11, 12, 14 and 15. Every other value, such as 6, 7, 13 or 16, returns true.
      int type = rule.getType();
      return type != 2 && type != 9 && type != 0 && type != 14 && type != 15 && type != 1 && type != 5 && type != 12 && type != 8 && type != 3 && type != 4 && type != 10 && type != 11;
   }

   private int writeExtendedRule(d.g rule, OutputStream out, int offset, byte[] outBuff, at workbook) throws IOException {
      int extType;
      // Only types 16 and 6 produce a record, with extension types 3 and 4. Any other type writes
      // nothing and returns 0, consistent with the count declared in writeCondFmt12Block.
      if(rule._type == 16) {
         extType = 3;
      } else {
         if(rule._type != 6) {
            return 0;
         }

         extType = 4;
      }

      CF12Record rec = new CF12Record();
      rec.K((byte)extType);
      rec.L((byte)0);
      if(rule._type == 16) {
         int stopCount = ((d.k)rule).bBt();
         // At most three color stops are copied, each with its color and HM value; a rule with
         // five stops keeps the first three.
         int len = stopCount <= 3?stopCount:3;
         rec.HN(len);

         for(int j = 0; j < len; ++j) {
            rec.fx(((d.k)rule).getColor(j), ((d.k)rule).HM(j));
         }

         // When zero or one stop was copied, one more entry (0, 100) is appended.
         if(len < 2) {
            rec.fx(0, 100);
         }
      } else if(rule._type == 6) {
         rec.setColor(((d.o)rule).getColor());
      }

      // cJj is narrowed to a short, so values outside the short range wrap.
      rec.aS((short)rule.cJj);
      int size = rec.a(0, outBuff, workbook.bSH());
      out.write(outBuff, 0, size);
      return size + 0;
   }
}

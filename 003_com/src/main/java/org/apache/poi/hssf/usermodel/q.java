/*
 * Keeps p objects in cNR sorted by p.e (row, then column), and g keeps at most one per cell. f
 * binary-searches this order, and the lookup, removal, shift and insert methods build on it. cM,
 * fD and fE all reuse the single eHb object as a search key by overwriting its row and column.
 */
package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;

public class q {
   private ArrayList cNR = new ArrayList();
   private p eHb;

   public q() {
      eHb = new p((ag)null, (e)null);
   }

   /**
    * Indexes the sorted list directly; ArrayList.get throws for an index outside it.
    */
   public p Ff(int index) {
      return (p)cNR.get(index);
   }

   /**
    * Removes only a comment at exactly this row and column.
    */
   public void cM(int row, int column) {
      int commentsLen = cNR.size();
      if(commentsLen > 0) {
         eHb.hR(row);
         eHb.aA((short)column);
         int insertIndex = f(eHb);
         if(insertIndex < commentsLen) {
            p testObj = (p)cNR.get(insertIndex);
            if(testObj.e(eHb) == 0)
               cNR.remove(insertIndex);
         }
      }
   }

   // binary search for the first comment not ordered before the given one
   protected int f(p newObj) {
      int insertIndex = 0;
      int rangeMin = 0;
      int rangeMax = cNR.size() - 1;
      if(rangeMax >= 0) {
         for(insertIndex = rangeMin + rangeMax >> 1; rangeMin < rangeMax; insertIndex = (rangeMin + rangeMax) >> 1) {
            p testObj = (p)cNR.get(insertIndex);
            if(testObj.e(newObj) < 0)
               rangeMin = insertIndex + 1;
            else
               rangeMax = insertIndex;
         }
         p insertPointObj = (p)cNR.get(insertIndex);
         // Example: with rows 1, 3 and 5, searching for row 4 probes index 1, moves rangeMin to 2
         // and stops at index 2, where row 5 is not earlier, so it returns 2. Searching for row 6
         // steps past the end to 3. An empty list gives 0.
         if(insertPointObj.e(newObj) < 0)
            ++insertIndex;
      }
      return insertIndex;
   }

   public p fD(int row, int column) {
      p retVal = null;
      int commentsLen = cNR.size();
      if(commentsLen <= 0)
         retVal = null;
      else {
         eHb.hR(row);
         eHb.aA((short)column);
         int insertIndex = f(eHb);
         if(insertIndex < commentsLen) {
            retVal = (p)cNR.get(insertIndex);
            int compareResult = retVal.e(eHb);
            if(compareResult != 0)
               retVal = null;
         }
      }
      return retVal;
   }

   /**
    * Searching from column 0 lands on the first comment at startRow or later, so only those rows
    * move. A comment pushed below row 0 is removed, and localRow stays put because the list has
    * shrunk.
    */
   public void fE(int startRow, int offset) {
      if(cNR.size() > 0) {
         eHb.hR(startRow);
         eHb.aA((short)0);
         int localRow = f(eHb);
         int localRows = cNR.size();

         while(localRow < localRows) {
            p comment = (p)cNR.get(localRow);
            int currentRow = comment.getRow();
            currentRow += offset;
            if(currentRow < 0) {
               cNR.remove(localRow);
               --localRows;
            } else {
               comment.hR(currentRow);
               ++localRow;
            }
         }
      }
   }

   /**
    * Columns are not the sort key, so every comment is checked. Only those at startColumn or later
    * move, and any pushed below column 0 is removed.
    */
   public void fF(int startColumn, int offset) {
      if(cNR.size() > 0) {
         int localRows = cNR.size();

         int localRow = 0;
         while(localRow < localRows) {
            p comment = (p)cNR.get(localRow);
            short currentColumn = comment.aVU();
            if(currentColumn >= startColumn) {
               int newColumn = currentColumn + offset;
               if(newColumn < 0) {
                  cNR.remove(localRow);
                  --localRows;
               } else {
                  comment.aA((short)newColumn);
                  ++localRow;
               }
            } else {
               ++localRow;
            }
         }
      }
   }

   /**
    * Null is ignored. A comment for a cell that is already taken replaces the old one; otherwise
    * it goes in at its sorted place.
    */
   public void g(p comment) {
      if(comment != null) {
         int commentsLen = cNR.size();
         if(commentsLen <= 0)
            cNR.add(comment);
         else {
            int insertIndex = f(comment);
            if(insertIndex < commentsLen) {
               p testObj = (p)cNR.get(insertIndex);
               if(testObj.e(comment) == 0)
                  cNR.set(insertIndex, comment);
               else
                  cNR.add(insertIndex, comment);
            } else
               cNR.add(comment);
         }
      }
   }

   public int getCount() {
      return cNR.size();
   }
}

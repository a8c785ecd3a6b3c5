/*
 * Holds a note's column eGW, row eGX, visibility and the string eGY. Each change is pushed into
 * the attached NoteRecord, and text set through e goes into the TextObjectRecord, whenever those
 * records exist. e(p) orders notes by row and then column, which q relies on.
 */
package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

public class p extends am {

   private short eGW;
   private short eGX;
   private NoteRecord erT = null;
   private TextObjectRecord eGZ = null;
   private String eHa;
   private boolean visible;
   private String eGY;

   public p(String anAuthor) {
      eHa = null;
      if(anAuthor != null) {
         eHa = anAuthor;
         e(new ae(eHa));
      }
   }

   /**
    * Runs the (ag, e) constructor first so its defaults are in place, then attaches the records.
    */
   protected p(NoteRecord aNote, TextObjectRecord toRecord) {
      this((ag)null, (e)null);
      eGZ = toRecord;
      erT = aNote;
      eHa = null;
   }

   public p(ag aLine, e aSpan) {
      super(aLine, aSpan);
      dB(25);
      eIM = 134217808;
      visible = false;
      eGY = "";
      eHa = null;
   }

   public void a(NoteRecord noteR) {
      erT = noteR;
   }

   public void a(TextObjectRecord tor) {
      eGZ = tor;
   }

   public void aA(short col) {
      eGW = col;
      if(erT != null)
         erT.aA(col);
   }

   public TextObjectRecord aSS() {
      return eGZ;
   }

   public short aVU() {
      return eGW;
   }

   public String baW() {
      return eGY;
   }

   public NoteRecord bkl() {
      return erT;
   }

   // orders by row, then by column
   public int e(p comment) {
      int result = -1;
      if(getRow() >= comment.getRow())
         if(getRow() > comment.getRow()) {
            result = 1;
         } else {
            if(eGW >= comment.eGW)
               if(eGW > comment.eGW)
                  result = 1;
               else
                  result = 0;
         }
      return result;
   }

   @Override
   public void e(ae cellText) {
      if(eGZ != null)
         eGZ.b(cellText);
      super.e(cellText);
   }

   /**
    * Masking removes the sign, so row 40000, stored as -25536, reads back as 40000.
    */
   public int getRow() {
      return eGX & 0xFFFF;
   }

   public void hR(int rw) {
      // Stored as a short; getRow reads it back unsigned.
      eGX = (short)rw;
      if(erT != null)
         erT.ch((short)rw);
   }

   public boolean isVisible() {
      return visible;
   }

   public void mo(String text) {
      eGY = text;
      if(erT != null)
         erT.mo(text);
   }

   /**
    * The note record gets 2 when the note is visible and 0 otherwise.
    */
   public void setVisible(boolean visibility) {
      if(erT != null)
         erT.aB(visibility?(short)2:0);
      visible = visibility;
   }
}

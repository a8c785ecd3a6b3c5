/*
 * Holds one parsed style definition: its name, the names of its base, linked and next styles, a
 * Style object chosen from the type string, and an optional indent. StyleRegistry later fills _id
 * and turns the three name references into ids.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

public class StyleEntry {
   public int _id;
   public String name;
   public String basedOnStyleName;
   public String linkedStyleName;
   public String nextStyleName;
   public Style style;
   public StyleEntry.Indent indent;

   public StyleEntry(String type, String name) {
      // Matching is exact and case-sensitive, so a null type or one such as "Paragraph" falls
      // through to the ParagraphStyle default below.
      if(type != null) {
         if(type.compareTo("paragraph") == 0) {
            this.style = new ParagraphStyle();
         } else if(type.compareTo("character") == 0) {
            this.style = new SpanStyle();
         } else if(type.compareTo("table") == 0) {
            this.style = new TableStyle();
         } else if(type.compareTo("numbering") == 0) {
            this.style = new NumberingStyle();
         }
      }

      if(this.style == null) {
         this.style = new ParagraphStyle();
      }

      this.name = name;
   }

   /**
    * The end value comes first here but Indent takes the start value first, so setIndent(3, 720)
    * stores startValue 720 and endValue 3.
    */
   public void setIndent(int endValue, int startValue) {
      this.indent = new StyleEntry.Indent(startValue, endValue);
   }

   /**
    * StyleRegistry.applyParagraphIndents reads both fields directly and skips any negative value.
    */
   public static class Indent {
      int startValue;
      int endValue;

      protected Indent(int startValue, int endValue) {
         this.startValue = startValue;
         this.endValue = endValue;
      }
   }
}

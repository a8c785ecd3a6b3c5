/*
 * Collects StyleEntry objects by name, keeping the order in which they were first added, then
 * turns them into document styles. registerStyles has to run before getStyleId returns real ids.
 * Its first pass gives each entry an _id, reusing a style already in the document with the same
 * name or adding a new one. Its second pass resolves base, linked and next names to those ids.
 * applyParagraphIndents writes indents into paragraph properties, and writeStyles adds the styles
 * to a Styles in insertion order.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class StyleRegistry implements StyleSink {
   protected HashMap<String, StyleEntry> styleMap = new HashMap();
   /**
    * Holds the insertion order that the HashMap does not keep, so writeStyles can replay entries
    * in the order they were added.
    */
   protected ArrayList<String> styleOrder = new ArrayList();

   /**
    * The element callbacks do nothing here; only addStyle changes state.
    */
   @Override
   public void beginElement(ElementProperties properties) {
   }

   @Override
   public void endElement2(ElementProperties properties) {
   }

   @Override
   public void addStyle(StyleEntry entry) {
      // With a duplicate name the first entry wins and later ones are dropped without notice, so
      // styleOrder never holds a name twice.
      if(!this.styleMap.containsKey(entry.name)) {
         this.styleMap.put(entry.name, entry);
         this.styleOrder.add(entry.name);
      }

   }

   /**
    * Skips entries with no indent and entries whose style is neither a ParagraphStyle nor a
    * NumberingStyle, such as SpanStyle or TableStyle.
    */
   public void applyParagraphIndents(DocxIdResolver resolver) {
      Iterator iterator = this.styleMap.entrySet().iterator();

      while(true) {
         Entry mapEntry;
         StyleEntry entry;
         ParagraphProperties properties;
         do {
            do {
               if(!iterator.hasNext()) {
                  return;
               }

               mapEntry = (Entry)iterator.next();
               entry = (StyleEntry)mapEntry.getValue();
            } while(entry.indent == null);

            properties = null;
            if(entry.style instanceof ParagraphStyle) {
               properties = (ParagraphProperties)((ParagraphStyle)entry.style).getParagraphProperties();
            } else if(entry.style instanceof NumberingStyle) {
               properties = (ParagraphProperties)((NumberingStyle)entry.style).getParagraphProperties();
            }
         } while(properties == null);

         // The start value is converted through resolver.toTwips before being stored as property
         // 209.
         if(entry.indent.startValue >= 0) {
            properties.setProperty(209, IntProperty.create(resolver.toTwips(entry.indent.startValue)));
         }

         // The end value is stored unconverted as property 210, and only when it is 0 to 8; for
         // example 9 or -1 is skipped.
         if(entry.indent.endValue >= 0 && entry.indent.endValue < 9) {
            properties.setProperty(210, IntProperty.create(entry.indent.endValue));
         }
      }
   }

   public void registerStyles(DocumentElements elements) {
      Set entries = this.styleMap.entrySet();
      Iterator iterator = entries.iterator();

      Entry mapEntry;
      while(iterator.hasNext()) {
         mapEntry = (Entry)iterator.next();
         StyleEntry entry = (StyleEntry)mapEntry.getValue();
         Style style = entry.style;
         // Existing styles are matched by the Style object's own name, not by entry.name.
         int id = elements.getDocument().getStyles().indexOfStyle(style.getName());
         if(id == -1) {
            id = elements.addStyle(style);
         } else {
            Styles styles = elements.getDocument().getStyles();
            Style existing = styles.getStyle(id);
            // Only the default flag is copied onto an existing style, and registerDefaultStyle is
            // called whenever that flag changes, whether it is switched on or off.
            if(existing.isDefault() != style.isDefault()) {
               existing.setDefault(style.isDefault());
               styles.registerDefaultStyle(existing, id);
            }
         }

         ((StyleEntry)mapEntry.getValue())._id = id;
      }

      // A second pass is needed because a referenced style may come later in map order and would
      // have no _id yet during the first pass.
      iterator = entries.iterator();

      while(iterator.hasNext()) {
         mapEntry = (Entry)iterator.next();
         StyleEntry entry = (StyleEntry)mapEntry.getValue();
         // A referenced name that is not in the map leaves that link unset rather than failing.
         if(entry.basedOnStyleName != null) {
            StyleEntry basedOn = this.styleMap.get(entry.basedOnStyleName);
            if(basedOn != null) {
               entry.style.setBaseId(basedOn._id);
            }
         }

         // Linked names apply only to SpanStyle entries and next-style names only to
         // ParagraphStyle entries; the same names on other style kinds are ignored.
         if(entry.linkedStyleName != null && entry.style instanceof SpanStyle) {
            StyleEntry linked = this.styleMap.get(entry.linkedStyleName);
            if(linked != null) {
               ((SpanStyle)entry.style).setLinkStyleId(linked._id);
            }
         }

         if(entry.nextStyleName != null && entry.style instanceof ParagraphStyle) {
            StyleEntry next = this.styleMap.get(entry.nextStyleName);
            if(next != null) {
               ((ParagraphStyle)entry.style).setNextStyleId(next._id);
            }
         }
      }

   }

   public void writeStyles(Styles styles) {
      int size = this.styleOrder.size();

      for(int i = 0; i < size; ++i) {
         StyleEntry entry = this.styleMap.get(this.styleOrder.get(i));
         // A name missing from the map trips the assertion when assertions are enabled and is
         // otherwise skipped.
         if(entry != null) {
            styles.addStyle(entry.style);
         } else {
            assert false;
         }
      }

   }

   /**
    * Returns -1 for an unknown name; a known name returns 0 until registerStyles assigns the real
    * id.
    */
   public int getStyleId(String name) {
      StyleEntry entry = this.styleMap.get(name);
      return entry == null?-1:entry._id;
   }
}

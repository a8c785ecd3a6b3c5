/*
 * Container of TimeVariantAtom properties whose record instance is a property id. The two id enums
 * give different meanings to the same numbers, e.g. 0x02 is RuntimeContext for a behavior and
 * Display for a node, so callers choose the meaning when they look a property up or print the
 * list. Properties live in a list; the child array used by writeOut is built from it in getSize
 * and extended by addProperty afterwards.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TimePropertyList extends RecordContainer {
   public enum TimePropertyID4TimeBehavior {
      TL_TBPID_UnknownPropertyList(0x01), TL_TBPID_RuntimeContext(0x02), TL_TBPID_MotionPathEditRelative(0x03), TL_TBPID_ColorColorModel(0x04), TL_TBPID_ColorDirection(0x05), TL_TBPID_Override(0x06), TL_TBPID_PathEditRotationAngle(0x07), TL_TBPID_PathEditRotationX(0x08), TL_TBPID_PathEditRotationY(0x09), TL_TBPID_PointsTypes(0x0A);

      private int _id;

      TimePropertyID4TimeBehavior(int id) {
         this._id = id;
      }

      /**
       * Linear scan; an unlisted id such as 0x0B returns null.
       */
      public static TimePropertyID4TimeBehavior fromId(int id) {
         for (TimePropertyID4TimeBehavior behavior : TimePropertyID4TimeBehavior.values()) {
            if (behavior._id == id) {
               return behavior;
            }
         }
         return null;
      }

      public int getId() {
         return _id;
      }
   }

   public enum TimePropertyID4TimeNode {
      TL_TPID_Display(0x02), TL_TPID_MasterPos(0x05), TL_TPID_SlaveType(0x06), TL_TPID_EffectID(0x09), TL_TPID_EffectDir(0x0A), TL_TPID_EffectType(0x0B), TL_TPID_AfterEffect(0x0D), TL_TPID_SlideCount(0x0F), TL_TPID_TimeFilter(0x10), TL_TPID_EventFilter(0x11), TL_TPID_HideWhenStopped(0x12), TL_TPID_GroupID(0x13), TL_TPID_EffectNodeType(0x14), TL_TPID_PlaceholderNode(0x15), TL_TPID_MediaVolume(0x16), TL_TPID_MediaMute(0x17), TL_TPID_ZoomToFullScreen(0x1A);

      private int _id;

      TimePropertyID4TimeNode(int id) {
         this._id = id;
      }

      /**
       * Returns null for unlisted ids such as 0x01, which only the behavior enum knows.
       */
      public static TimePropertyID4TimeNode fromId(int id) {
         for (TimePropertyID4TimeNode node : TimePropertyID4TimeNode.values()) {
            if (node._id == id) {
               return node;
            }
         }
         return null;
      }

      public int getId() {
         return _id;
      }
   }

   public enum EffectNodeType {
      NONE, CLICK_EFFECT, WITH_PREVIOUS, AFTER_PREVIOUS, MAIN_SEQUENCE,
      INTERACTIVE_SEQUENCE, CLICK_PARALEL, WITH_GROUP, AFTER_GROUP, ROOT_NODE
   }

   private List<VariantAtom> properties;
   private byte[] header;

   public TimePropertyList() {
      properties = new ArrayList<>();

      this.header = createContainerHeader(15, 0, (int) getRecordType());
   }

   /**
    * Only TimeVariantAtom children become properties; other children remain in children and are
    * written out but never searched.
    */
   protected TimePropertyList(byte[] source, int start, int len) {
      properties = new ArrayList<>();
      header = new byte[8];
      System.arraycopy(source, start, header, 0, 8);

      children = Record.findChildRecords(source, start + 8, len - 8);

      for (Record record : children) {
         if (RecordTypes.TimeVariantAtom.typeID== record.getRecordType()) {
            this.properties.add((VariantAtom) record);
         }
      }
   }

   /**
    * Returns the first property whose instance maps to id. Since fromId yields null for unknown
    * instances, a null id matches the first property whose id the behavior enum lacks, e.g.
    * instance 0x0B.
    */
   public VariantAtom a(TimePropertyID4TimeBehavior id) {
      for (int i = 0; i < properties.size(); i++) {
         if (TimePropertyID4TimeBehavior.fromId(properties.get(i).getRecordInstance()) == id) {
            return properties.get(i);
         }
      }
      return null;
   }


   /**
    * Same search under the node meaning, where instance 0x0B gives TL_TPID_EffectType.
    */
   public VariantAtom a(TimePropertyID4TimeNode id) {
      for (int i = 0; i < properties.size(); i++) {
         if (TimePropertyID4TimeNode.fromId(properties.get(i).getRecordInstance()) == id) {
            return properties.get(i);
         }
      }
      return null;
   }

   /**
    * Live list: additions made to it after children exist are left out of writeOut, while
    * addProperty keeps both in step.
    */
   public List<VariantAtom> getProperties() {
      return properties;
   }

   @Override
   public long getRecordType() {
      return RecordTypes.TimePropertyList.typeID;
   }

   @Override
   public int getSize() {
      // With no properties the loop never runs and children stays null, which the next check turns
      // into an empty array.
      if (children == null){
         for (VariantAtom variant : properties) {
            this.appendChild(variant);
         }
      }

      if (children ==  null)
         children = new Record[0];

      return getChildrenSize(children);
   }

   /**
    * Before children exist the next getSize copies the whole list, so appending here is needed
    * only once they do; either way each property appears once.
    */
   public void addProperty(VariantAtom variantAtom){
         properties.add(variantAtom);
         if (children != null) {
            this.appendChild(variantAtom);
         }
   }

   @Override
   public void writeOut(OutputStream o) throws IOException {
      writeOut(this.header[0], this.header[1], this.getRecordType(), this.children, o);
   }

   /**
    * Mode 0 names ids with the node enum, mode 1 with the behavior enum, and any other mode prints
    * just the braces; unknown ids print as null.
    */
   public String toString(int depth, int mode) {
      String tmp = xM(depth);
      tmp += "TimePropertyList {";
      for (VariantAtom property : properties) {
         switch (mode) {
            default:
               break;
            case 0:
               tmp += TimePropertyID4TimeNode.fromId(property.getRecordInstance()) + "=" + property.getValue() + ", ";
               break;
            case 1:
               tmp += TimePropertyID4TimeBehavior.fromId(property.getRecordInstance()) + "=" + property.getValue() + ", ";
               break;
         }
      }
      tmp += "}\n";
      return tmp;
   }
}

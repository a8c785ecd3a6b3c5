/*
 * Container for an animation condition, holding a TimeConditionAtom and an optional
 * TimeClientVisualElement. Parsed containers locate both among their child records; built ones
 * carry the condition type as the header's record instance and gain children through getSize. The
 * setters keep each field and the child array in step, so writeOut emits the current records.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

public class TimeConditionContainer extends RecordContainer {
   private TimeConditionAtom conditionAtom;
   private TimeClientVisualElement clientElement;
   private byte[] header;

   public TimeConditionContainer(ConditionType conditionType) {
      this.header = createContainerHeader(15, conditionType.getRecordInstance(), (int) getRecordType());
   }

   protected TimeConditionContainer(byte[] source, int start, int len) {
      header = new byte[8];
      System.arraycopy(source, start, header, 0, 8);

      children = Record.findChildRecords(source, start + 8, len - 8);

      this.parseChildren();
   }

   /**
    * Children of other types stay in children and are written out but no field refers to them.
    */
   private void parseChildren() {
      for (Record record : children) {
         if (RecordTypes.TimeConditionAtom.typeID == record.getRecordType()) {
            this.conditionAtom = ((TimeConditionAtom) record);
         } else if (RecordTypes.TimeClientVisualElement.typeID == record.getRecordType()) {
            clientElement = ((TimeClientVisualElement) record);
         }
      }
   }

   public void setConditionAtom(TimeConditionAtom conditionAtom) {
      replaceChild(this.conditionAtom, conditionAtom);
      this.conditionAtom = conditionAtom;
   }

   public void setClientElement(TimeClientVisualElement clientElement) {
      replaceChild(this.clientElement, clientElement);
      this.clientElement = clientElement;
   }

   /**
    * Swaps the first child identical to oldRecord for newRecord, or removes it when newRecord is
    * null: removing B from [A,B,C] copies A, then C, giving [A,C]. If oldRecord is absent,
    * newRecord is appended. With no children yet nothing changes, and getSize later builds the
    * array from the fields.
    */
   private void replaceChild(Record oldRecord, Record newRecord) {
      if (children == null) {
         return;
      }
      for (int i = 0; i < children.length; i++) {
         if (oldRecord != null && children[i] == oldRecord) {
            if (newRecord != null) {
               children[i] = newRecord;
            } else {
               Record[] rest = new Record[children.length - 1];
               System.arraycopy(children, 0, rest, 0, i);
               System.arraycopy(children, i + 1, rest, i, rest.length - i);
               children = rest;
            }
            return;
         }
      }
      if (newRecord != null) {
         this.appendChild(newRecord);
      }
   }

   @Override
   public long getRecordType() {
      return RecordTypes.TimeConditionContainer.typeID;
   }

   public TimeConditionAtom getConditionAtom() {
      return conditionAtom;
   }

   public TimeClientVisualElement getClientElement() {
      return clientElement;
   }

   public byte[] getHeader() {
      return header;
   }

   @Override
   public int getSize() {
      // Children are built once, condition atom first and then the client element when present;
      // later setter calls edit this array in place.
      if (children == null) {
         this.appendChild(conditionAtom);
         if (clientElement != null) {
            this.appendChild(clientElement);
         }
      }
      return getChildrenSize(children);
   }

   @Override
   public void writeOut(OutputStream o) throws IOException {
      writeOut(this.header[0], this.header[1], this.getRecordType(), this.children, o);
   }

   /**
    * Requires a non-null condition atom; the client element adds the toString of the record its
    * getElement returns.
    */
   public String toString(int depth) {
      String res = conditionAtom.toString(depth + 1);
      if (clientElement != null) {
         res += clientElement.getElement().toString(depth + 1);
      }
      return res;
   }

   public enum ConditionType {
      TL_CT_None(0), TL_CT_Begin(1), TL_CT_End(2), TL_CT_Next(3), TL_CT_Previous(4), TL_CT_EndSync(5);


      private int _recordInstance;

      ConditionType(int recordInstance) {
         this._recordInstance = recordInstance;
      }

      public int getRecordInstance() {
         return _recordInstance;
      }
   }
}

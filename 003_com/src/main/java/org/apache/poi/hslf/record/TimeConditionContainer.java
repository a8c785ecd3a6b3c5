package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

public class TimeConditionContainer extends RecordContainer {
   private TimeConditionAtom conditionAtom;
   private cn clientElement;
   private byte[] header;

   public TimeConditionContainer(ConditionType conditionType) {
      this.header = R(15, conditionType.getRecordInstance(), (int) getRecordType());
   }

   protected TimeConditionContainer(byte[] source, int start, int len) {
      header = new byte[8];
      System.arraycopy(source, start, header, 0, 8);

      emu = Record.findChildRecords(source, start + 8, len - 8);

      this.parseChildren();
   }

   private void parseChildren() {
      for (Record record : emu) {
         if (RecordTypes.TimeConditionAtom.emy == record.getRecordType()) {
            this.conditionAtom = ((TimeConditionAtom) record);
         } else if (RecordTypes.TimeClientVisualElement.emy == record.getRecordType()) {
            clientElement = ((cn) record);
         }
      }
   }

   public void setConditionAtom(TimeConditionAtom conditionAtom) {
      this.conditionAtom = conditionAtom;
   }

   public void setClientElement(cn clientElement) {
      this.clientElement = clientElement;
   }

   @Override
   public long getRecordType() {
      return RecordTypes.TimeConditionContainer.emy;
   }

   public TimeConditionAtom getConditionAtom() {
      return conditionAtom;
   }

   public cn getClientElement() {
      return clientElement;
   }

   public byte[] getHeader() {
      return header;
   }

   @Override
   public int getSize() {
      if (emu == null) {
         this.g(conditionAtom);
         if (clientElement != null) {
            this.g(clientElement);
         }
      }
      return b(emu);
   }

   @Override
   public void writeOut(OutputStream o) throws IOException {
      writeOut(this.header[0], this.header[1], this.getRecordType(), this.emu, o);
   }

   public String toString(int depth) {
      String res = conditionAtom.toString(depth + 1);
      if (clientElement != null) {
         res += clientElement.aOq().toString(depth + 1);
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

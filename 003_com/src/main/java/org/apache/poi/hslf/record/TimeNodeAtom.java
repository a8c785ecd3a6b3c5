/*
 * Timing node atom whose fields mirror values in a 32-byte payload, each paired with a flag bit
 * saying whether the value is present. Parsing reads a value only when its flag is set; each
 * setter updates the field, stores the value into the payload and sets the flag, so writeOut emits
 * the edited bytes. The Type enum maps stored node-type numbers to node kinds.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class TimeNodeAtom extends RecordAtom {
   public enum Type {
      PARALEL(0), SEQUENTIAL(1),
      BEHAVIOR(3), MEDIA(4);

      private int _value;

      Type(int value) {
         this._value = value;
      }

      /**
       * Linear search over the four declared values; an unlisted number such as 2 returns null.
       */
      public static Type fromValue(int value) {
         for (Type type : Type.values()) {
            if (type._value == value) {
               return type;
            }
         }
         return null;
      }
   }

   private byte[] header;
   private byte[] _data;

   private boolean restartFlag;
   private int restart;

   private boolean groupFlag;
   private Type nodeType;

   private boolean fillFlag;
   private int fillType;

   private boolean durationFlag;
   private int durationMillis;

   /**
    * The payload starts all zero and the fields keep Java defaults, so getNodeType returns null
    * until setNodeType is called.
    */
   public TimeNodeAtom() {
      this.header = createAtomHeader(0, 0, (int) this.getRecordType(), 32);
      this._data = new byte[32];
   }

   protected TimeNodeAtom(byte[] source, int start, int len) {
      header = new byte[8];
      System.arraycopy(source, start, header, 0, 8);

      _data = new byte[len - 8];
      System.arraycopy(source, start + 8, _data, 0, len - 8);

      // The flag bits live in the word at offset 28; each value is only read when its flag is set.
      restartFlag = getFlag(_data, 28, 1);
      if (restartFlag) {
         this.restart = LittleEndian.Q(_data, 4);
      }

      // Without the group flag the node type falls back to the value 0, PARALEL, without
      // consulting offset 8.
      groupFlag = getFlag(_data, 28, 3);
      if (groupFlag) {
         int data8 = LittleEndian.Q(_data, 8);
         this.nodeType = Type.fromValue(data8);
      } else {
         this.nodeType = Type.fromValue(0);
      }

      fillFlag = getFlag(_data, 28, 0);
      if (fillFlag) {
         fillType = LittleEndian.Q(_data, 12);
      }

      durationFlag = getFlag(_data, 28, 4);
      if (durationFlag) {
         durationMillis = LittleEndian.Q(_data, 24);
      }
   }

   public void setFill(int fill) {
      this.fillType = fill;
      this.fillFlag = true;
      LittleEndian.r(_data, 12, this.fillType);
      setFlag(_data, 28, 0, this.fillFlag);
   }

   public void setRestart(int restartType) {
      this.restart = restartType;
      this.restartFlag = true;
      LittleEndian.r(_data, 4, this.restart);
      setFlag(_data, 28, 1, this.restartFlag);
   }

   /**
    * PARALEL never sets the group flag and no type clears one already set, yet the number is
    * stored at offset 8 in every case.
    */
   public void setNodeType(Type type) {
      this.nodeType = type;
      if (!Type.PARALEL.equals(this.nodeType)) {
         this.groupFlag = true;
         setFlag(_data, 28, 3, this.groupFlag);
      }
      LittleEndian.r(_data, 8, this.nodeType._value);
   }

   @Override
   public long getRecordType() {
      return RecordTypes.TimeNodeAtom.typeID;
   }

   public int getRestart() {
      return restart;
   }

   public Type getNodeType() {
      return nodeType;
   }

   /**
    * Maps stored fill 3 to 0 and 4 to 1 and returns any other value unchanged, e.g. 2 stays 2;
    * getFill returns the raw value.
    */
   public int getFillCode() {
      if (fillType == 3) {
         return 0;
      } else if (fillType == 4) {
         return 1;
      }
      return fillType;
   }

   public int getFill() {
      return fillType;
   }

   public boolean isFillFlag() {
      return fillFlag;
   }

   public int getDurationMillis() {
      return durationMillis;
   }

   public boolean isGroupFlag() {
      return groupFlag;
   }

   public boolean isDurationFlag() {
      return durationFlag;
   }

   public boolean isRestartFlag() {
      return restartFlag;
   }

   @Override
   public int getSize() {
      return header.length + _data.length;
   }

   @Override
   public void writeOut(OutputStream out) throws IOException {
      out.write(header);
      out.write(_data);
   }

   /**
    * The long is narrowed to int, so values outside the int range wrap, e.g. 2^32 + 5 ms becomes
    * 5.
    */
   public void setDuration(long duration_ms) {
      this.durationMillis = (int) duration_ms;
      this.durationFlag = true;
      LittleEndian.r(_data, 24, this.durationMillis);
      setFlag(_data, 28, 4, this.durationFlag);
   }

   public String toString(int depth) {
      String tmp = " { _restart=" + restart + ", _durationMillis=" + durationMillis + ", _fill=";
      if (!fillFlag) {
         tmp += "default(0) ";
      } else {
         tmp += fillType;
      }
      tmp += String.format(", fDur=%b, fFill=%b, fGroup=%b, fRestart=%b }\n", durationFlag, fillFlag, groupFlag, restartFlag);
      return xM(depth) + this.getClass().getSimpleName() + tmp;
   }
}

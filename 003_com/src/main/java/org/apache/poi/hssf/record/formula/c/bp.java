package org.apache.poi.hssf.record.formula.c;

public class bp {
   // day of month
   private byte eCR;
   // month, starting at 1
   private byte eCS;
   // year
   private long eCT;
   // number of days of each month in the year
   private byte[] eCU;
   // number of days in the year
   private int eCV;
   // day of the year
   private int eCW;

   public bp(double serial) {
      // The cast drops any fractional part of the serial.
      long serialDay = (long)serial;
      if (serialDay == 60L) {
         // serial day 60 is 29 February 1900, which exists only because 1900 counts as a leap year
         this.eCR = 29;
         this.eCS = 2;
         this.eCT = 1900L;
         this.eCU = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
         this.eCV = 366;
         this.eCW = 60;
      } else {
         // converts the day number into a Gregorian day, month and year
         long base = (serialDay < 60L ? serialDay + 1L : serialDay) + 2483588L;
         long centuries = 4L * base / 146097L;
         long rest = base - (146097L * centuries + 3L) / 4L;
         long years = (1L + rest) * 4000L / 1461001L;
         long days = rest - 1461L * years / 4L + 31L;
         long monthIndex = 80L * days / 2447L;
         long yearCarry = monthIndex / 11L;
         this.eCR = (byte)(days - 2447L * monthIndex / 80L);
         this.eCS = (byte)(2L + monthIndex - 12L * yearCarry);
         this.eCT = yearCarry + years + (centuries - 49L) * 100L;
         // Month lengths and year length follow aJ, so February 1900 gets 29 days here too.
         if (aJ(this.eCT)) {
            this.eCU = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            this.eCV = 366;
         } else {
            this.eCU = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            this.eCV = 365;
         }

         this.eCW = this.eCR;

         // Adds the whole months before eCS to the day. For example, 1 March in a 365-day year
         // gives 31 + 28 + 1 = 60.
         for(int i = 0; i != this.eCS - 1; ++i) {
            this.eCW += this.eCU[i];
         }
      }

   }

   // 1900 is treated as a leap year as well
   public static boolean aJ(long year) {
      return year == 1900L || year % 4L == 0L && year % 100L != 0L || year % 400L == 0L;
   }

   public int bhF() {
      return this.eCR;
   }

   public long bhG() {
      return this.eCT;
   }

   /**
    * eCS starts at 1, so it is reduced by one to index eCU.
    */
   public int bhH() {
      return this.eCU[this.eCS - 1];
   }

   public int bhI() {
      return this.eCV;
   }

   public int bhJ() {
      return this.eCW;
   }

   public int getMonth() {
      return this.eCS;
   }
}

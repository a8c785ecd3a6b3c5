/*
 * Nine consecutive property ids, offsets 0 to 8 from SimpleUnknownDataProperty.BASE_ID, so they
 * form one contiguous block starting at that base.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

public class DocxPropertyIds {
   /**
    * The suffix equals the offset, so unknownPropId8 is BASE_ID + 8 and the block spans nine
    * values.
    */
   public static final int unknownPropId0 = SimpleUnknownDataProperty.BASE_ID + 0;
   public static final int unknownPropId1 = SimpleUnknownDataProperty.BASE_ID + 1;
   public static final int unknownPropId2 = SimpleUnknownDataProperty.BASE_ID + 2;
   public static final int unknownPropId3 = SimpleUnknownDataProperty.BASE_ID + 3;
   public static final int unknownPropId4 = SimpleUnknownDataProperty.BASE_ID + 4;
   public static final int unknownPropId5 = SimpleUnknownDataProperty.BASE_ID + 5;
   public static final int unknownPropId6 = SimpleUnknownDataProperty.BASE_ID + 6;
   public static final int unknownPropId7 = SimpleUnknownDataProperty.BASE_ID + 7;
   public static final int unknownPropId8 = SimpleUnknownDataProperty.BASE_ID + 8;
}

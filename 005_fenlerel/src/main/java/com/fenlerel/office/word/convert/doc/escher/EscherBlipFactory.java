/*
 * Maps blip records to their record classes in both directions: createRecord picks a class from
 * the record id of a header already read, and createFromImage builds a new header and record for
 * an image being written. createFromImage chooses by the blip type that OfficeArtFBSE derives from
 * the image's mime type. Metafile ids and types go to EscherMetafileBlipRecord, and bitmap ones go
 * to EscherBitmapBlipRecord.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFBSE;

public class EscherBlipFactory {
	/**
	 * Never returns null: any id outside the two listed groups yields an EscherUnknownBlipRecord.
	 */
	public static EscherBlipRecord createRecord(EscherHeader header) {
		EscherBlipRecord result=null;
		switch (header.getRecordId()) {
		case -4070:
		case -4069:
		case -4068:
			result=new EscherMetafileBlipRecord(header);
			break;
		case -4067:
		case -4066:
		case -4065:
		case -4055:
		case -4054:
			result=new EscherBitmapBlipRecord(header);
			break;
		default:
			result=new EscherUnknownBlipRecord(header);
		}
		
		return result;		
	}
	
	/**
	 * blipTypeRet is an out parameter that is set only when a record is returned. For PICT or an
	 * unmapped type it is left untouched and null comes back; the asserts fire only when
	 * assertions are enabled.
	 */
	public static EscherBlipRecord createFromImage(IImageSource image, ImageInfo imageInfo, IntRef blipTypeRet) {
		int blipType = OfficeArtFBSE.mimeToBlipType(image.getMimeType());
		
		switch (blipType) {
		default:
			assert false;
			break;
		case 2: // EMF
			{
				EscherHeader h=new EscherHeader((short)980,(short)-4070,0);
				blipTypeRet._value = blipType;
		        // Metafile records also receive imageInfo, while the bitmap cases below pass only
		        // the image.
		        return new EscherMetafileBlipRecord(h, image, imageInfo);				
			}

		case 3: // WMF
			{
				EscherHeader h=new EscherHeader((short)534,(short)-4069,0);
				blipTypeRet._value = blipType;
				return new EscherMetafileBlipRecord(h, image, imageInfo);
			}

		case 4: // PICT
			assert false; // not supported
			break;
			
		case 5: // JPEG
			{
				EscherHeader h=new EscherHeader((short)1130,(short)-4067,0);
				blipTypeRet._value = blipType;
				return new EscherBitmapBlipRecord(h, image);
			}

		case 6: // PNG
			{
				EscherHeader h=new EscherHeader((short)1760,(short)-4066,0);
				blipTypeRet._value = blipType;
				return new EscherBitmapBlipRecord(h, image);
			}

		case 7: // DIB
			{
				EscherHeader h=new EscherHeader((short)1960,(short)-4065,0);
				blipTypeRet._value = blipType;
				return new EscherBitmapBlipRecord(h, image);
			}

		case 17: // TIFF
			{
				EscherHeader h=new EscherHeader((short)1764,(short)-4055,0);
				blipTypeRet._value = blipType;
				return new EscherBitmapBlipRecord(h, image);
			}
		}

		return null;
	}
}

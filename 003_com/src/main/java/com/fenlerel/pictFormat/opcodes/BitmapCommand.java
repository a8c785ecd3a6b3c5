/*
 * Reads a bitmap opcode's header, optional color table and packed rows from a PictReader and turns
 * them into an Android Bitmap that subclasses draw through a PictRenderer. readHeader must run
 * first. It fills info, palette, srcRect, dstRect and mode, then allocates either a whole-image
 * bitmap or a one-row bitmap. The one-row bitmap is used for images of a million pixels or more,
 * or when allocation fails, and it sets rowByRow. render then either decodes everything through
 * decodeBitmap and calls drawBitmap once, or uses renderRows to decode, draw and replace one row
 * at a time through drawBitmapRect. Each row goes through decodeRow into a byte buffer, then
 * through writeRow, which picks a pixel converter by bit depth.
 */
package com.fenlerel.pictFormat.opcodes;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.pictFormat.PictOpCode;
import com.fenlerel.pictFormat.PictReader;
import com.fenlerel.pictFormat.PictRenderer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Subclasses provide execute and the two draw hooks; the protected fields below hold one opcode's
 * decoded state and are refilled by each readHeader.
 */
public abstract class BitmapCommand extends PictOpCode {
	
	/**
	 * One palette slot: the index read from the stream and the color returned by readColor.
	 */
	public static class ColorEntry {
		
		public int index = 0;
		public int color = 0;
	}
	
	public static class ColorTable {
	
		/**
		 * Created on the first add, so a table that was never filled keeps null here and colorAt
		 * falls back to white.
		 */
		protected ArrayList<ColorEntry> entries = null;
		
		public ColorTable() {}
		
		public void clear() {
			if (entries != null)
				entries.clear();
		}
		
		public void add(int index, int color) {
			ColorEntry entry = new ColorEntry();
			entry.index = index;
			entry.color = color;
			if (entries == null)
				entries = new ArrayList<ColorEntry>();
			entries.add(entry);
		}
		
		public int colorAt(int index) {
			
			// The lookup is by position in the list; an empty table or an out-of-range position
			// gives -1, which as ARGB is opaque white.
			if (entries != null && index < entries.size() && index >= 0)
				return entries.get(index).color;
			else
				//white
				return -1;
		}
	}
	
	/*
	 * base information "structs"
	 */
	 
	public static class BitmapHeader {
	
		/**
		 * Filled by readBitmapHeader only when its skipPalette flag is set.
		 */
		public long reserved = 0;
		/**
		 * decodeRow and skipBitmapData use this to choose raw rows (under 8) or length-prefixed
		 * packed rows, and a 1-byte or 2-byte length (over 250).
		 */
		public int rowBytes = 0;
		public Rect bounds = new Rect();
		
		public int planes = 0;
		/**
		 * Zero makes decodeRow pick a default scheme from bitDepth.
		 */
		public int compression = 0;
		public long hRes = 0;
		public long vRes = 0;
		public long resUnit = 0;
		public int colorsUsed = 0;
		/**
		 * Only 8, 16 and 32 produce pixels in writeRow; other depths are decoded but leave the
		 * bitmap untouched.
		 */
		public int bitDepth = 0;
		public int xOffset = 0;
		public int yOffset = 0;
		public long fileSize = 0;
		public long dataOffset = 0;
		public long headerSize = 0;
		
		public BitmapHeader() {}
		
		/**
		 * Returns null for empty or inverted bounds, which readHeader treats like a failed
		 * allocation.
		 */
		public Bitmap createBitmap() {
			return (bounds.width() > 0 && bounds.height() > 0) ?
					Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888) : null;
		}
		
		/**
		 * One row at full width, used as a scratch line when rendering row by row.
		 */
		public Bitmap createLineBitmap() {
			return (bounds.width() > 0 && bounds.height() > 0) ? 
					Bitmap.createBitmap(bounds.width(), 1, Bitmap.Config.ARGB_8888) : null;
		}
	}
	
	protected BitmapHeader info = new BitmapHeader();
	protected ColorTable palette = new ColorTable();
	/**
	 * Set by readHeader; render recycles it and sets it to null afterwards.
	 */
	protected Bitmap bitmap = null;
	/**
	 * After readHeader this is relative to the bitmap's top-left corner, not to the picture.
	 */
	protected Rect srcRect = new Rect();
	protected Rect dstRect = new Rect();
    /**
     * Read as the unsigned short that follows the destination rectangle.
     */
    protected int mode = 0;

    protected boolean noPalette = false; //header starts with a base address and has no color table
    protected boolean rowByRow = false; //decode and draw one row at a time
	
	/*
	 * utility methods
	 */

	//Size of a row buffer large enough for both the packed data and the unpacked pixels
	private static int rowBufferSize(BitmapHeader bitmapInfo) {
		int width = Math.max(0, bitmapInfo.bounds.right - bitmapInfo.bounds.left);
		// Covers the larger of the packed row and four bytes per pixel, plus slack. For example,
		// width 100 and rowBytes 200 give max(200, 400) + 8 = 408 bytes. A negative width counts
		// as zero.
		return Math.max(bitmapInfo.rowBytes, width * 4) + 8;
	}

	private static void checkIndex(byte [] data, long index) throws IOException {
		// Every write in decodeRow is guarded by this, so a row that would overrun the buffer ends
		// decoding with an IOException.
		if (index < 0 || index >= data.length)
			throw new IOException("Corrupt bitmap row data");
	}

	//Decodes one row into pixelData and returns the number of bytes read
    public int decodeRow(PictReader reader, BitmapHeader bitmapInfo, byte [] pixelData) throws IOException {
    	
    	assert reader != null;
    	assert bitmapInfo != null;
    	assert pixelData != null;

    	int bytesStored = 0 ;
    	int nbytes = 0;
    	// Width in pixels; the packed schemes wrap positionInRow back to 0 when it reaches this,
    	// or twice this for 16-bit data.
    	int width = bitmapInfo.bounds.right - bitmapInfo.bounds.left;
    	int compressionType = bitmapInfo.compression;
    	int rowBytes = bitmapInfo.rowBytes;
	
    	//look for defaults
    	if (compressionType == 0) {
    		// Compression 0 picks a scheme from the depth: 16 gives 3, 32 gives 4, 1, 2, 4 and 8
    		// give 5, anything else 1.
    		if (bitmapInfo.bitDepth == 16)
    			compressionType = 3;
    		else if (bitmapInfo.bitDepth == 32)
    			compressionType = 4;
    		else if (bitmapInfo.bitDepth == 8 || bitmapInfo.bitDepth == 1
    				|| bitmapInfo.bitDepth == 2 || bitmapInfo.bitDepth == 4)
    			compressionType = 5;
    		else
    			compressionType = 1;
    	}

    	int nRunLength = 0;
    	int positionInRow = 0;
    	int runByteCount = 0;
	
	
    	// Rows under 8 bytes and scheme 1 are stored raw; all others begin with a byte count that
    	// is 2 bytes when rowBytes exceeds 250, else 1 byte.
    	if (rowBytes >= 8 && compressionType != 1) {
	
    		if (rowBytes > 250) {
    			nRunLength = reader.readUnsignedShort();
    			nbytes = 2;
    		}
    		else {
    			nRunLength = reader.readUnsignedByte();
    			nbytes = 1;
    		}
	    
    		byte runValue = 0;
    		boolean haveCommand = false;
    		int rgbCycle = 0;
    		long rgbBuffer = 0;
    		long runCount = 0;
	    
    		// nRunLength counts bytes, not pixels: each byte read is either a run header or data
    		// for the current run, as tracked by haveCommand.
    		for (int j=0; j<nRunLength; j++) {
    			int nRunCount = reader.readUnsignedByte();
	    
    			// Scheme 2 copies bytes through and inserts a zero byte before every three, so
    			// each pixel takes four bytes: R,G,B becomes 0,R,G,B.
    			if (compressionType == 2) {
    				//unpack each byte 0 to store as 32 bit 
    				if ((positionInRow % 4) == 0) {
    					checkIndex(pixelData, positionInRow);
    					pixelData[positionInRow] = 0;
    					positionInRow++;
    				}
    				checkIndex(pixelData, positionInRow);
    				pixelData[positionInRow] = (byte) nRunCount;
    				positionInRow++;		    
    			}
			
    			else if (compressionType == 3) {
    				if (!haveCommand) {
    					// Sign-extending the header byte gives the run kind. 0x02 becomes 2, a
    					// literal of 3 pixels. 0xFE becomes -2, one pixel repeated 3 times. 0x00
    					// counts as a repeat of 1.
    					runValue = (byte) (0xffffff00 | nRunCount);
	    				haveCommand = true;
	    				rgbCycle = 0;
	    				rgbBuffer = 0;
	    				runCount = (runValue < 0) ? -runValue : runValue;
	    				runCount++;
	    			}
    				else {
    					// Each 16-bit pixel takes two data bytes, high byte first, and is written
    					// only after the second byte arrives.
    					if (rgbCycle == 0) {
    						// msb into first byte
    						rgbBuffer = ((long)nRunCount) << 8;
    						rgbCycle++;
    					}
	    				else {
    						rgbBuffer |= nRunCount;
    						if (runValue <= 0) {
    							// Only the last byte of the run is checked; the earlier bytes lie
    							// below it and positionInRow never goes negative.
    							checkIndex(pixelData, positionInRow + runCount * 2 - 1);
    							for (int i=0; i<runCount; i++) {
    								pixelData[positionInRow + (i*2)] = (byte)((rgbBuffer & 0xFF00) >> 8);
    								pixelData[positionInRow + (i*2) + 1] = (byte)(rgbBuffer & 0xFF);
    							}
    							
    							positionInRow += runCount * 2;
    							haveCommand = false;
    							runCount = 0;
    						}
    						else {
    							checkIndex(pixelData, positionInRow + 1);
    							pixelData[positionInRow] = (byte)((rgbBuffer & 0xFF00) >> 8);
    							pixelData[positionInRow + 1] = (byte)(rgbBuffer & 0xFF);
    							runCount--;
    							positionInRow+=2;
    							if (runCount == 0) {
      								haveCommand = false;
    								runCount = 0;
    							}
    						}
	    					rgbCycle = 0;
    					}
	    				// Position here counts bytes, two per pixel, so the wrap comes at width*2.
	    				if (positionInRow >= width*2) {
	    					positionInRow = 0;
	    				}
    				} 			    		
			  }
    			else if (compressionType == 4) {
    				if (!haveCommand) {
    					runValue  = (byte)(0xffffff00 | nRunCount);
	    				haveCommand = true;
	    				rgbBuffer = 0;
	    				runCount = (runValue < 0) ? -runValue : runValue;
	    				runCount++;
	    			}
    				else {
    					if (runValue <= 0) {
    						for (int i=0; i<runCount; i++) {
    							if ((i+positionInRow) > width) {
    								runCount -= width - positionInRow;
    								positionInRow = 0;
    								i=0;
    								rgbCycle++;	
    							}
						    
    							checkIndex(pixelData, (i + positionInRow) * 4L + 3);
    							// Plane 0 also forces the alpha byte to 0xff; red, green and blue
    							// go to offsets 1, 2 and 3, the layout writeRowRgb reads.
    							if( rgbCycle == 0 ) {
    								pixelData[(i+positionInRow)*4] |= 0xff;
    								pixelData[((i+positionInRow)*4)+1] = (byte)nRunCount;
    							}
    							else if( rgbCycle == 1 )
    								pixelData[((i+positionInRow)*4)+2] = (byte)nRunCount;
    							else if( rgbCycle == 2 )
    								pixelData[((i+positionInRow)*4)+3] = (byte)nRunCount;
    						}
    					
    						positionInRow += runCount;
    						haveCommand = false;
    						runCount = 0;
    					}
    					else {
						    
    						checkIndex(pixelData, positionInRow * 4L + 3);
    						if( rgbCycle == 0 ) {
    							pixelData[positionInRow*4] |= 0xff;
    							pixelData[(positionInRow*4)+1] = (byte)nRunCount;
    						}
    						else if( rgbCycle == 1 )
    							pixelData[(positionInRow*4)+2] = (byte)nRunCount;
    						else if( rgbCycle == 2 ){
    							pixelData[(positionInRow*4)+3] = (byte)nRunCount;
    						}
						    
    						runCount--;
    						positionInRow++;
    						if (runCount == 0) {
    							haveCommand = false;
    							runCount = 0;
    						}
    					}
				    	
    					if( positionInRow >= width ) {
    						rgbCycle++;
    						positionInRow = 0;
    					}
	    			}
			  }
		 else if (compressionType == 5) {
    			// Scheme 5 uses the same run format with one byte per pixel, for 1-, 2-, 4- and
    			// 8-bit depths; for example, header 0xFE followed by 0x07 writes three bytes of 7.
    			if (!haveCommand) {
    				runValue = (byte)(0xffffff00 | nRunCount);
	    			haveCommand = true;
	    			rgbBuffer = 0;
	    			runCount = (runValue < 0) ? -runValue : runValue;
	    			runCount++;
	    		}
    			else {
    				if (runValue <= 0)  {
    					checkIndex(pixelData, positionInRow + runCount - 1);
    					for (int i=0; i<runCount; i++)
    						pixelData[positionInRow + i] = (byte)((0xFF & nRunCount));
	    				positionInRow += runCount;
	    				haveCommand = false;
	    				runCount = 0;
	    			}
	    			else {
					    checkIndex(pixelData, positionInRow);
					    pixelData[positionInRow] = (byte)(0xFF & nRunCount);
	    				runCount--;
	    				positionInRow++;
	    				if (runCount == 0) {
    						haveCommand = false;
	    					runCount = 0;
	    				}
				   }
	 				
    				if (positionInRow >= width)
    					positionInRow = 0;		    
			   }
			}
		}
    		// The returned count includes the length prefix, so callers can total the bytes
    		// consumed for word alignment.
    		bytesStored += nRunLength + nbytes;
	
    	} else {
    		// Raw rows copy exactly rowBytes bytes, whatever the width.
    		for (int j=0; j<rowBytes; j++) {
    			checkIndex(pixelData, positionInRow);
    			pixelData[positionInRow] = (byte) reader.readUnsignedByte();
    			positionInRow++;
    		}
    		bytesStored = rowBytes;
    	}
	
		return bytesStored;
	}
    
    protected void writeRowRgb(BitmapHeader bitmapInfo, Bitmap destBitmap, byte [] pixelData, int rowIndex) {
    	
    	int width = bitmapInfo.bounds.right - bitmapInfo.bounds.left;
    	
		for (int i=0; i<width; i++) {
			// Masking after the shift removes the sign extension of Java's signed bytes; alpha is
			// forced opaque and byte 0 of each pixel is ignored.
			long red = (pixelData[i*4+1]<<16) & 0x00FF0000;
			long green = (pixelData[i*4+2]<<8) & 0x0000FF00;
			long blue = (pixelData[i*4+3]) & 0x000000FF;
			int color = 0xff000000 | (int)(red | green | blue);
			destBitmap.setPixel(i, rowIndex, color);
		}
    }
    
    protected void writeRowIndexed(BitmapHeader bitmapInfo, ColorTable colorTable, Bitmap destBitmap, byte [] pixelData, int rowIndex) {
    	
    	// With no table the row is left unchanged.
    	if (colorTable != null) {
    	
    		int width = bitmapInfo.bounds.right - bitmapInfo.bounds.left;
    		
    		for (int i=0; i<width; i++) {
    			int index = 0x00FF & pixelData[i];
       			int color = colorTable.colorAt(index);
       			destBitmap.setPixel(i, rowIndex, color);
    		}
    	}
    }
    
    public void readPalette(PictReader reader, ColorTable colorTable) throws IOException {
    
    	// A null table means the palette is only skipped, through skipPoints.
    	if (colorTable == null)
    		skipPoints(reader);
    	else {
    		colorTable.clear();
    		
    		//palette seed
    		reader.skip(6);
    		
    		//entry count
    		int count = 0;
    		
    		//add one to count
    		count = reader.readShort() + 1;

    		// The stream stores one less than the entry count, so -1 gives no entries, and any
    		// more negative value also gives none.
    		if (count > 0) {
    			for (int i=0; i<count; i++) {
    				//entries
    				int index = reader.readUnsignedShort();
    				int color = readColor(reader);
    				colorTable.add(index, color);
    			}	
    		}
    	}
    	
    }
	
    public void skipBitmapData(PictReader reader, BitmapHeader bitmapInfo) throws IOException {

    	assert bitmapInfo != null;
		assert bitmapInfo.bounds != null;

		int byteCount = 0;
		int bytes = 0;
		int rowBytes = bitmapInfo.rowBytes;

		// Packed rows are skipped by their length prefixes; a zero length returns at once without
		// the alignment byte.
		if (rowBytes >= 8) {
			int height = bitmapInfo.bounds.bottom - bitmapInfo.bounds.top;
			for (int i=0; i<height; i++) {
				if (rowBytes > 250) {
					bytes = reader.readUnsignedShort();
					byteCount += 2;
				}
				else {
					bytes = reader.readUnsignedByte();
					byteCount++;
				}

				if (bytes > 0) {
					reader.skip(bytes);
					byteCount += bytes;
				}
				else
					return;
			}
		}
		else {
			// Raw rows are skipped as one block; a zero or negative size throws
			// IllegalArgumentException.
			byteCount = rowBytes * (bitmapInfo.bounds.bottom - bitmapInfo.bounds.top);
			if (byteCount > 0)
				byteCount = reader.skip(byteCount);
			else
				throw new IllegalArgumentException();
		}
		
		// Pixel data is padded to an even byte count, so an odd total needs one more byte.
		if (byteCount % 2 > 0)
			reader.skip(1);
	}
	
	public void decodeBitmap(PictReader reader, BitmapHeader bitmapInfo, ColorTable colorTable, Bitmap destBitmap) throws IOException {

		int height = 0;
		int rowBytes = 0;
		int bytesStored = 0;
		byte [] pixelData;
		
		assert reader != null;
		assert bitmapInfo != null;
		assert bitmapInfo.bounds != null;
		
		// Without a destination the data is still consumed, so the reader ends up at the next
		// opcode.
		if (destBitmap != null) {
			height = bitmapInfo.bounds.bottom - bitmapInfo.bounds.top;
			rowBytes = bitmapInfo.rowBytes;
			// One buffer serves every row and decodeRow never clears it, so bytes a row does not
			// write keep the previous row's values.
			pixelData = new byte[rowBufferSize(bitmapInfo)];
		
			for (int i=0; i<height; i++) {
	
				int bytesUsed = decodeRow(reader, bitmapInfo, pixelData);
				writeRow(bitmapInfo, colorTable, destBitmap, pixelData, i);
								
				bytesStored += bytesUsed;
			}
			
			//make sure the data is word aligned
			if (bytesStored%2 >0)
				reader.skip(1);		
		}
		else
			skipBitmapData(reader, bitmapInfo);
	}
	
	public void readBitmapHeader(PictReader reader, BitmapHeader bitmapInfo, boolean skipPalette) throws IOException {

		// A null header only moves the reader past 50 bytes, through skipHeader.
		if (bitmapInfo == null)
			skipHeader(reader);
		else {
			// When set, the header begins with a 4-byte value read into reserved; readHeader
			// passes noPalette here.
			if (skipPalette)
				bitmapInfo.reserved = reader.readUnsignedInt();
			
			bitmapInfo.rowBytes = reader.readUnsignedShort();
			// Dropping the two top bits keeps rowBytes within 0 to 16383, which also bounds the
			// row buffer size.
			bitmapInfo.rowBytes &= 0x3FFF; //14 least significant bits.
			bitmapInfo.bounds = new Rect();
			
			readRect(reader, bitmapInfo.bounds);
			bitmapInfo.planes = reader.readUnsignedShort();
			bitmapInfo.compression = reader.readUnsignedShort();
			bitmapInfo.hRes = reader.readUnsignedInt();
			bitmapInfo.vRes = reader.readUnsignedInt();
			bitmapInfo.resUnit = reader.readUnsignedInt();
			bitmapInfo.colorsUsed = reader.readUnsignedShort();
			bitmapInfo.bitDepth = reader.readUnsignedShort();
			bitmapInfo.xOffset = reader.readUnsignedShort();
			bitmapInfo.yOffset = reader.readUnsignedShort();
			bitmapInfo.fileSize = reader.readUnsignedInt();
			bitmapInfo.dataOffset = reader.readUnsignedInt();
			bitmapInfo.headerSize = reader.readUnsignedInt();
		}
	}

	/**
	 * Called once by render with the whole bitmap, after decodeBitmap has filled it.
	 */
	protected abstract void drawBitmap(PictRenderer renderer);
	
	/**
	 * Called once per row by renderRows with the one-row source span and that row's mapped
	 * destination.
	 */
	protected abstract void drawBitmapRect(PictRenderer renderer, RectF srcRect, RectF dstRect);

	protected void writeRow16(BitmapHeader bitmapInfo, Bitmap destBitmap, byte[] lineBuffer, int rowIndex) {
		
    	int width = bitmapInfo.bounds.right - bitmapInfo.bounds.left;
    	int red, green, blue;
    	
		for (int i=0; i<width; i++) {
			red =   (((0x00FF & lineBuffer[i*2]) >> 2) & 0x1F);
			green = ((((0x00FF & lineBuffer[i*2]) << 3) | ((lineBuffer[(i*2)+1] & 0xE0) >> 5)) & 0x1F);
			blue =  (lineBuffer[(i*2)+1]) & 0x1f;
			// Each 5-bit channel is scaled to 0 to 255. For example, bytes 0x7C,0x00 give red 31,
			// green 0 and blue 0, which is opaque pure red.
			destBitmap.setPixel(i, rowIndex, 255 << 24 | (255 * red/31) << 16 | (255 * green/31) << 8 | (255 * blue/31));
		}
		
	}
	
	protected void writeRow(BitmapHeader bitmapInfo, ColorTable colorTable, Bitmap destBitmap, byte[] lineBuffer, int rowIndex) {
		
		assert bitmapInfo != null;
		assert destBitmap != null;
		assert lineBuffer != null;
		
		// Rows outside the bounds' height are ignored.
		if (rowIndex >=0 && rowIndex < (bitmapInfo.bounds.bottom - bitmapInfo.bounds.top))
		
			switch (bitmapInfo.bitDepth) {
			
				case 16:
					writeRow16(bitmapInfo, destBitmap, lineBuffer, rowIndex);
					break;
			
				case 32:
					writeRowRgb(bitmapInfo, destBitmap, lineBuffer, rowIndex);
					break;
			
				case 8:
					writeRowIndexed(bitmapInfo, colorTable, destBitmap, lineBuffer, rowIndex);
					break;
			}
			
	}
	
	public void render(PictReader reader, PictRenderer renderer) throws IOException {
		
		// rowByRow and bitmap come from readHeader, which must run first.
		if (this.rowByRow) {
			renderRows(reader, renderer);
		} else {
			decodeBitmap(reader, info, palette, bitmap);
			drawBitmap(renderer);
		}
		
		// The bitmap is released after drawing, so each render needs a fresh readHeader.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		
	}

	protected void readHeader(PictReader reader) throws IOException {
		// Stream order: header, then the palette unless noPalette, then the source and destination
		// rectangles, then mode.
		readBitmapHeader(reader, info, noPalette);
		if (!noPalette)
			readPalette(reader, palette);
		readRect(reader, srcRect);
		readRect(reader, dstRect);
		this.mode = reader.readUnsignedShort();
		// Shifts srcRect into bitmap coordinates; for example, bounds at (10,20) and srcRect
		// (10,20,50,60) give (0,0,40,40).
		this.srcRect.top -= this.info.bounds.top;
		this.srcRect.bottom -= this.info.bounds.top;
		this.srcRect.left -= this.info.bounds.left;
		this.srcRect.right -= this.info.bounds.left;
		
		rowByRow = false;

		//use row by row rendering for large images
		bitmap = null;
		// Whole images under 1,048,576 pixels get a full bitmap; an OutOfMemoryError or empty
		// bounds leaves bitmap null and falls through to row mode.
		if (info.bounds.width() * info.bounds.height() < 1048576 /* 1M pixel */) {
			try {
				bitmap = info.createBitmap();
			} catch (OutOfMemoryError ignored) {
			}
		}
		
		if (bitmap == null) {
			rowByRow = true;
			// This can still be null for empty bounds; execute then skips the pixel data.
			bitmap = info.createLineBitmap();			
		}
	}

	/**
	 * Reads one row at a time.
	 */
	public void renderRows(PictReader reader, PictRenderer renderer) throws IOException {
		
		assert reader != null;
		assert info != null;
		assert info.bounds != null;
		
		if (bitmap != null) {
			int height = info.bounds.bottom - info.bounds.top;
			byte [] pixelData = new byte[rowBufferSize(info)];
			
			//FIXME: remove allocations 
			RectF lineSrcRect = new RectF();
			RectF lineDstRect = new RectF();
			RectF imageSrcRect = new RectF();
			
			//each line is extracted to 1 pixel high bitmap
			imageSrcRect.set(this.srcRect);
			// Each draw takes row 0 of the line bitmap, across srcRect's horizontal span.
			imageSrcRect.top = 0;
			imageSrcRect.bottom = 1;
			

			lineSrcRect.set(this.srcRect);
			Matrix dstMatrix = new Matrix();
			// Maps source coordinates to the destination. For example, srcRect (0,0,100,200) to
			// dstRect (0,0,200,400) scales by 2, so row 5, (0,5,100,6), maps to (0,10,200,12).
			dstMatrix.setRectToRect(new RectF(this.srcRect), new RectF(this.dstRect), Matrix.ScaleToFit.FILL);
			
			int bytesStored = 0;
	
			for (int i=0; i<height; i++) {
	
				// Every row is decoded, even rows outside srcRect, so that the reader stays in
				// step with the stream.
				int bytesUsed = decodeRow(reader, info, pixelData);
				writeRow(info, this.palette, this.bitmap, pixelData, 0); //always write the first line
	
				lineSrcRect.top = i;
				lineSrcRect.bottom = i + 1;
				
				dstMatrix.mapRect(lineDstRect, lineSrcRect);
				
				drawBitmapRect(renderer, imageSrcRect, lineDstRect);
				// The drawn line bitmap is recycled and replaced; render recycles the last
				// replacement after this returns.
				bitmap.recycle();
				bitmap = info.createLineBitmap();
				
				bytesStored += bytesUsed;
			}
			
			//make sure the data is word aligned
			if (bytesStored%2 >0)
				reader.skip(1);		
		}
		else
			skipBitmapData(reader, info);
	}
	
	public void skipHeader(PictReader reader) throws IOException {

		// Skips the fixed-size header without parsing it.
		reader.skip(50);
	}
	
	public void skipPoints(PictReader reader) throws IOException {

		//seed
		reader.skip(6);
		
		//count
		int count = reader.readUnsignedShort();
		// Each point entry is skipped as 6 bytes.
		reader.skip(count * 6);
	}

}

/*
 * Fills GraphicsProperties for a predefined shape id from the bundled resource
 * /Resources/ShapesSerial.srl. loadOffsets, run by the constructor when pack is true, reads an
 * index of shape ids to byte offsets into shapeOffsets. applyPredefinedShape then reopens the
 * resource on each call, seeks to the shape's offset and reads a length-prefixed, '~'-separated
 * text record. It hands that record's fields to the inner PredefinedShape, whose parse2 turns them
 * into path commands, formulas, adjustments, text box rectangles and handles. These results are
 * stored as properties on the caller's GraphicsProperties.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.fenlerel.office.word.convert.docx.vml.FormulaHandler;
import com.fenlerel.office.word.convert.docx.vml.PathHandler;
import com.fenlerel.office.word.convert.docx.vml.HandleHandler;
import com.fenlerel.office.word.convert.docx.vml.VmlShapeParser;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.util.HashCodeUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressLint("SdCardPath")
public class DocPredefinedShapeConverter 
{
	private final static String shapesCsvPath=new String("/sdcard/Shapes.csv");
	private final static String shapesSerialPath=new String("/sdcard/ShapesSerial");

	/**
	 * Maps a shape id to the absolute byte offset of that shape's record in the resource. It is
	 * null until loadOffsets runs, and applyPredefinedShape reads it directly, so loadOffsets must
	 * have run before any apply call.
	 */
	protected SparseArray<Long> shapeOffsets;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
		
	/**
	 * Reads the index at the start of the resource: 300 entries, each a 4-byte id plus an 8-byte
	 * offset (12 bytes), for exactly 3600 bytes. Returns false and prints the stack trace if the
	 * resource is missing or shorter than that. shapeOffsets is replaced with a fresh map in
	 * either case.
	 */
	public boolean loadOffsets(boolean pack)
	{
		
		boolean ok=false;
		shapeOffsets=new SparseArray<Long>();
   			try
			{
				
				InputStream resStream=DocPredefinedShapeConverter.class.getResourceAsStream("/Resources/ShapesSerial.srl");
					
				byte[] buf;

					buf=new byte[7200];

					ByteBuffer bb=ByteBuffer.wrap(buf);
					new DataInputStream(resStream).readFully(buf, 0, 3600);
					ByteBuffer bai=ByteBuffer.wrap(buf);
					
					// each entry is a shape id followed by the offset of its data in the resource
					for (int readShapes=0;readShapes<300;++readShapes) {
						// ByteBuffer reads big-endian by default, so both the id and the offset
						// are stored high byte first.
						int id=bb.getInt();
						long offs=bb.getLong();
						shapeOffsets.put(id,offs);
					}
				
				resStream.close();
				ok=true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		return ok;
	}

	/**
	 * With pack false no index is loaded and shapeOffsets stays null.
	 */
	public DocPredefinedShapeConverter(boolean pack)
	{
		if (pack)
		{
			boolean ok=loadOffsets(pack);
			assert ok;
		}
	}

	/**
	 * Returns true only when the shape's record was found and fully applied. An id with no index
	 * entry leaves ok false silently; the assert tolerates this only for id 280. Any read or parse
	 * failure also leaves ok false, and the exception is printed.
	 */
	public boolean applyPredefinedShape(GraphicsProperties graphProps, int shapeId)
	{
		boolean ok=false;
		
		PathProperties pp=null;
		
		
		InputStream resStream=DocPredefinedShapeConverter.class.getResourceAsStream("/Resources/ShapesSerial.srl");
		assert resStream!=null;
 	
			Long offset=shapeOffsets.get(shapeId);
			
			assert shapeId==280 || offset!=null;
            
			if (offset!=null)
			{
				try
				{
					long toSkip=offset;
					// skip may advance less than asked or return 0. When it stalls, a single
					// read() forces progress, and end of stream ends the loop so that readFully
					// below fails instead of spinning.
					while (toSkip>0)
					{
						long s=resStream.skip(toSkip);
						if (s<=0)
						{
							if (resStream.read()<0) break;
							s=1;
						}
						toSkip-=s;
					}
					DataInputStream dis=new DataInputStream(resStream);
					// big-endian length of the shape record
					byte[] len=new byte[4];
					dis.readFully(len);
					// The length prefix is big-endian: bytes 00 00 01 2C give 0x12C, which is 300
					// bytes of record text.
					int length=(len[0]&0xff)<<24;
					length|=(len[1]&0xff)<<16;
					length|=(len[2]&0xff)<<8;
					length|=len[3]&0xff;
					byte[] buf=new byte[length];
					dis.readFully(buf);
					// The text is decoded with the platform default charset and then split on '~'.
					// Fields 0 and 1 are not used here.
					String ser=new String(buf);
					String[] deserialized=ser.split("~");
					
					assert deserialized.length>=3;

					String g=null, gd=null, f=null, j=null, h=null;
					
						// Field 2 is the path, 3 the formulas, 4 the adjustments (h), 7 the text
						// box rectangles (j) and 8 the handles (gd). Optional fields that are
						// absent or empty become null, so parse2 skips them.
						g=deserialized[2];
						if (deserialized.length>=4)
							if (deserialized[3].compareTo("")!=0) f=deserialized[3]; else f=null;
						if (deserialized.length>=5)
							if (deserialized[4].compareTo("")!=0) h=deserialized[4]; else h=null;
						
						if (deserialized.length>=8)
							if (deserialized[7].compareTo("")!=0) j=deserialized[7]; else j=null; 
						if (deserialized.length>=9)
							if (deserialized[8].compareTo("")!=0) gd=deserialized[8]; else gd=null;	
					
					PredefinedShape shape=new PredefinedShape(g, f, h, j, gd, false);

					assert shape._pathCommandsStr!=null;
					
					// parseAll is false in the constructor call above, so this explicit parse2 is
					// what fills the parsed fields read below.
					shape.parse2();
					
					
					graphProps.putProperty(GraphicsProperties.pathList, shape._pathCommands);
					
				    if (shape._formulas!=null) graphProps.putProperty(GraphicsProperties.formulas, shape._formulas);
				    if (shape._adjustments!=null) graphProps.putProperty(GraphicsProperties.adjustments, shape._adjustments);
				    
				    // Text box rectangles travel inside a PathProperties under key 2110, which is
				    // itself stored as a ContainerProperty under path3d. pp is created only when
				    // there is something to store.
				    if (shape._textboxrect!=null)
				    {
				    	if (pp==null)
				    		pp=new PathProperties();
						pp.putProperty(2110, shape._textboxrect);
					}
				    
				    if (shape._handles!=null)
					 graphProps.putProperty(GraphicsProperties.guides, shape._handles);

					if (pp!=null)
						graphProps.putProperty(GraphicsProperties.path3d, new ContainerProperty(pp));

					graphProps.putProperty(GraphicsProperties.shapeType, IntProperty.create(shapeId));
					
					// Shape ids 32, 34 and 38 additionally get SHAPE_SUBTYPE 3, 1 and 0
					// respectively.
					if (shapeId==32)
						graphProps.putProperty(GraphicsProperties.SHAPE_SUBTYPE, IntProperty.create(3));
					if (shapeId==34)
						graphProps.putProperty(GraphicsProperties.SHAPE_SUBTYPE, IntProperty.create(1));
					if (shapeId==38)
						graphProps.putProperty(GraphicsProperties.SHAPE_SUBTYPE, IntProperty.create(0));
					
				  ok=true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

		}
		
		// The stream is closed on every path; a null stream or a failing close is ignored.
		try
		{
			resStream.close();
		}
		catch (Exception e)
		{
			
		}
		
		return ok;
	}

	/**
	 * Value holder for one shape's descriptor strings and their parsed forms. The String fields
	 * keep the raw text, and the parsed fields stay null until parse2 fills them.
	 */
	final class PredefinedShape implements Serializable {
		
		private static final long serialVersionUID = -5545883462853529157L;

		public PredefinedShape(String pathCommands, String formulas,
				String adjustments, String textboxrect, String handles, boolean parseAll) {
			super();
			
			this._pathCommandsStr=pathCommands;
			this._formulasStr=formulas;
			this._adjustmentsStr=adjustments;
			
			this._textboxrectStr=textboxrect;
			this._handlesStr=handles;
			
			if (parseAll)
			{
				parse2();
			}

		}

		//Parses the string descriptors
		public void parse2()
		{
			if (_pathCommandsStr!=null && _pathCommandsStr.compareTo("")!=0)
				this._pathCommands=new ArrayProperty<PathCommand>(PathHandler.parsePathCommands(_pathCommandsStr));
			if (_formulasStr!=null && _formulasStr.compareTo("")!=0)
			{
				ArrayList<FormulaElement> l=new ArrayList<FormulaElement>();
				String[] pieces=_formulasStr.split(",");
				for (int i=0; i<pieces.length ; ++i)
					l.add(FormulaHandler.parseFormula(pieces[i]));
				this._formulas=new ArrayProperty<FormulaElement>(l);
			}

			if (_adjustmentsStr!=null && _adjustmentsStr.compareTo("")!=0)
				this._adjustments=VmlShapeParser.parseAdjustment(_adjustmentsStr);
		
			if (_textboxrectStr!=null && _textboxrectStr.compareTo("")!=0)
			{
				ArrayList<RectElement> l=PathHandler.parseTextBoxRects(_textboxrectStr);
				if (l.size()>0)
					this._textboxrect=new ArrayProperty<RectElement>(l);
			}
			
			if (_handlesStr!=null && _handlesStr.compareTo("")!=0)
			{
				ArrayList<HandleElement> l=new ArrayList<HandleElement>(); 
				// each piece is wrapped into a v:h element so its position attribute can be parsed
				String[] pieces=_handlesStr.split("position=");
				for (int i=0;i<pieces.length;++i)
				{
					// Splitting on "position=" removes that text, so it is added back here. A
					// piece that does not form well-formed XML throws, is printed and is skipped,
					// and so is any piece for which parseHandle returns null.
					String s1="<v:h position="+pieces[i]+"/>";
					try
					{
						// A new DocumentBuilder is created for every piece.
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db;
						db = dbf.newDocumentBuilder();
						org.w3c.dom.Document doc = db.parse(new InputSource(new StringReader(s1)));
						Element el=doc.getDocumentElement();
						String hPos=el.getAttribute("position");
						
						HandleElement he=HandleHandler.parseHandle(hPos,null);
						
						if (he!=null) 
							l.add(he);
						
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				if (l.size()>0)
					this._handles=new ArrayProperty<HandleElement>(l);
			}
			
		}
			

		protected ArrayProperty<PathCommand> _pathCommands;
		protected ArrayProperty<FormulaElement> _formulas;
		protected AdjustmentProperty _adjustments;
		protected String _adjustmentsStr;
		protected String _formulasStr;
		protected String _pathCommandsStr;
		protected ArrayProperty<RectElement> _textboxrect;
		protected String _textboxrectStr;
		protected ArrayProperty<HandleElement> _handles;
		protected String _handlesStr;
				
		@Override
		public boolean equals(Object other) {
			
			return other instanceof PredefinedShape
				&& (_pathCommands == null ? ((PredefinedShape)other)._pathCommands == null : _pathCommands.isEqualTo(((PredefinedShape)other)._pathCommands))
				&& (_formulas == null ? ((PredefinedShape)other)._formulas == null : _formulas.isEqualTo(((PredefinedShape)other)._formulas))
				&& (_textboxrect == null ? ((PredefinedShape)other)._textboxrect == null : _textboxrect.isEqualTo(((PredefinedShape)other)._textboxrect))
				&& (_handles == null ? ((PredefinedShape)other)._handles == null : _handles.isEqualTo(((PredefinedShape)other)._handles));
		}
		@Override
		public int hashCode() {
			int hashCode=23;
			
			hashCode = HashCodeUtil.hash(hashCode, _pathCommands);
			hashCode = HashCodeUtil.hash(hashCode, _formulas);
			
			hashCode = HashCodeUtil.hash(hashCode, _handles);
			
			return hashCode;
		}
		
	}
}

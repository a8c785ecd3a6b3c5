/*
 * Converts shape geometry between the document model and escher property tables. setPathData turns
 * the shape's path commands into a flat point array and a segment array stored under ids 0x145 and
 * 0x146, and buildPathString walks those two arrays back into a path string of letter commands and
 * comma-separated coordinates. setFormulas and readFormulas move formula elements to and from the
 * array under 0x0156, with toEscherValue and toFormulaParam mapping each parameter between its
 * typed form and a single escher value. The static maps and the command table are shared lookups
 * read by these conversions.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import android.graphics.Point;
import android.util.SparseIntArray;

import com.fenlerel.office.util.BooleanRef;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPTE;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.view.fill.GraphicHelper;

import java.util.ArrayList;

public class ShapeGeometryConverter {

	/**
	 * Read by toFormulaParam to turn a property id found in a formula reference into a parameter
	 * type; both 1276 and 1277 give type 13.
	 */
	static final SparseIntArray WORD_TO_ESCHER_PROP;

	/**
	 * Read by toEscherValue for the reverse lookup; the later put for key 13 replaces the earlier
	 * one, so type 13 is written as 1277.
	 */
	static final SparseIntArray ESCHER_TO_WORD_PROP;

	// path command -> segment type (commands 0..7) or escape code (commands 8..18)
	static final byte[] VERB_TO_SEGMENT_TYPE = { 2, 0, 1, 3, 4, 2, 0, 1,
			10, 11, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	static
	{
		// escher property id -> formula parameter type
		WORD_TO_ESCHER_PROP = new SparseIntArray();

		WORD_TO_ESCHER_PROP.put(320, 4);
		WORD_TO_ESCHER_PROP.put(321, 5);
		WORD_TO_ESCHER_PROP.put(322, 2);
		WORD_TO_ESCHER_PROP.put(323, 3);
		WORD_TO_ESCHER_PROP.put(339, 6);
		WORD_TO_ESCHER_PROP.put(340, 7);
		WORD_TO_ESCHER_PROP.put(1271, 10);
		WORD_TO_ESCHER_PROP.put(1272, 11);
		WORD_TO_ESCHER_PROP.put(1273, 12);
		WORD_TO_ESCHER_PROP.put(1276, 13);
		WORD_TO_ESCHER_PROP.put(1277, 13);
		WORD_TO_ESCHER_PROP.put(1278, 15);
		WORD_TO_ESCHER_PROP.put(1279, 16);
	}

	static
	{
		// formula parameter type -> escher property id
		ESCHER_TO_WORD_PROP = new SparseIntArray();

		ESCHER_TO_WORD_PROP.put(4, 320);
		ESCHER_TO_WORD_PROP.put(5, 321);
		ESCHER_TO_WORD_PROP.put(2, 322);
		ESCHER_TO_WORD_PROP.put(3, 323);
		ESCHER_TO_WORD_PROP.put(6, 339);
		ESCHER_TO_WORD_PROP.put(7, 340);
		ESCHER_TO_WORD_PROP.put(10, 1271);
		ESCHER_TO_WORD_PROP.put(11, 1272);
		ESCHER_TO_WORD_PROP.put(12, 1273);
		ESCHER_TO_WORD_PROP.put(13, 1276);
		ESCHER_TO_WORD_PROP.put(13, 1277);
		ESCHER_TO_WORD_PROP.put(15, 1278);
		ESCHER_TO_WORD_PROP.put(16, 1279);
	}

	/**
	 * Each command adds one segment and appends its points in order, so the segment list and the
	 * flat point list stay in step for buildPathString to pair them again. Relative commands have
	 * their points made absolute from the running current point; float coordinates are truncated
	 * toward zero by the int cast.
	 */
	public static void setPathData(Shape shape, OfficeArtFOPT opt)
	{
		GraphicHelper helper		= new GraphicHelper(shape, null, null);
		ArrayProperty listprop		= (ArrayProperty)shape.getProperty(GraphicsProperties.textPathList);

		// With assertions off, a missing list fails with a NullPointerException at the size check
		// in the loop.
		assert(listprop != null && listprop.size() > 0);

		IMsoArray points		= new IMsoArray();
		IMsoArray segments		= new IMsoArray();
		Point currentPoint		= new Point(0,0);

		for(int i = 0; i < listprop.size(); i++)
		{
			PathCommand cmd	= (PathCommand)listprop.getElement(i);
			BooleanRef br	= new BooleanRef();
			PathElement el	= toSegment(cmd, br);

			if(el != null)
			{
				segments.add(el);

				float[] pts	= null;
				
				if(br._value)
					pts		= helper.getAbsolutePoints(cmd, currentPoint.x, currentPoint.y);
				else
					pts		= helper.getPoints(cmd);

				if(pts != null)
					for(int j = 0; j < pts.length - 1; j += 2)
					{
						EscherPoint ep		= new EscherPoint((int)pts[j], (int)pts[j+1]);

						points.add(ep);
					}

				// Runs after the points are taken, because the relative conversion above must use
				// the position from before this command.
				currentPoint = advancePoint(cmd, currentPoint, helper);
			}
		}

		// Both arrays are serialized only after every command is processed and are stored as two
		// separate entries.
		byte[] t	= points.getData();
		byte[] s	= segments.getData();

		opt.addEntry(new OfficeArtFOPTE(0x145, t));
		opt.addEntry(new OfficeArtFOPTE(0x146, s));
	}

	/**
	 * Commands 0 to 7 become plain segments typed by VERB_TO_SEGMENT_TYPE, with count 0 for move
	 * and end and 1 otherwise, so command 1 gives type 0 with count 1 and command 3 gives type 3
	 * with count 1. Commands 8 to 18 become type 5 escapes carrying the table entry as escape
	 * code, so command 10 gives escape 1 with count 3 and command 8 gives escape 10 with count 0.
	 * An instruction outside 0 to 18 throws ArrayIndexOutOfBoundsException at the table read.
	 */
	protected static PathElement toSegment(PathCommand command, BooleanRef isrel)
	{
		PathElement el			= null;
		int segt				= (int)command.getInstruction();
		// commands 5..7 are relative to the current point
		isrel._value			= segt == 5 || segt == 6 || segt == 7;
		Byte seg				= null;

		if(segt >= 0 && segt <= 7)
			seg			= VERB_TO_SEGMENT_TYPE[segt];

		if(seg != null)			// simple line segment
		{
			short count			= 0;

			switch(seg.byteValue())
			{
			case 2:			// moveTo
			case 4:			// end
				break;
			default:
				count	= 1;
				break;
			}

			el	= new PathElement(seg.byteValue(), count, null);
		}else				// escape
		{
			// Escape codes 3 to 6 get count 4, read by buildPathString as one group of four
			// points; codes 7 to 9 get count 1.
			assert(segt >= 8 && segt <= 18);

			Byte type		= VERB_TO_SEGMENT_TYPE[segt];
			short count		= 0;

			switch(type.byteValue())
			{
			case 1:
			case 2:
				count	= 3;
				break;
			case 3:
			case 4:
				count	= 4;
				break;
			case 5:
			case 6:
				count	= 4;
				break;
			case 10:
			case 11:
				break;
			default:
				count	= 1;
				break;
			}

			assert(type != null);

			el			= new PathElement((byte)5, count, type.byteValue());
		}

		return el;
	}

	/**
	 * Writes nothing when the list property is absent; otherwise each element, which must be a
	 * FormulaElement, becomes one entry in list order and the array is stored under 0x0156, where
	 * readFormulas looks for it.
	 */
	public static void setFormulas(Shape shape, OfficeArtFOPT opt)
	{
		ArrayProperty listprop	= (ArrayProperty)shape.getProperty(GraphicsProperties.pathList);

		if(listprop != null)
		{
			IMsoArray array = new IMsoArray();

			for(int i = 0; i < listprop.size(); i++)
			{
				FormulaEntry el	= toFormulaEntry((FormulaElement)listprop.getElement(i));

				array.add(el);
			}

			byte[] t	= array.getData();

			opt.addEntry(new OfficeArtFOPTE(0x0156, t));
		}
	}

	/**
	 * Function 17 is written as operation 0 carrying only param1, which must be present; functions
	 * 0 to 16 keep their number and all three parameters. A parameter is flagged as a reference
	 * unless its type is 17, and a missing one becomes value 0 with no flag. Example: function 3
	 * with param1 of type 0 and value 2 gives operation 3 and param1 1026 flagged as a reference.
	 */
	protected static FormulaEntry toFormulaEntry(FormulaElement element)
	{
		FormulaEntry res		= null;

		if(element.getFunction() == 17)
		{
			boolean ref				= !(element.getParam1().getType().byteValue() == 17);
			int p1					= toEscherValue(element.getParam1().getType(),
					element.getParam1().getValue());

			res						= new FormulaEntry((short)0, p1, 0, 0, ref, false, false);
		}else
		{
			assert(element.getFunction() >= 0 && element.getFunction() <= 16);

			boolean ref1			= false;
			int p1					= 0;

			if(element.getParam1() != null)
			{
				ref1				= !(element.getParam1().getType().byteValue() == 17);
				p1					= toEscherValue(element.getParam1().getType(),
						element.getParam1().getValue());
			}

			boolean ref2			= false;
			int p2					= 0;

			if(element.getParam2() != null)
			{
				ref2				= !(element.getParam2().getType().byteValue() == 17);
				p2					= toEscherValue(element.getParam2().getType(),
						element.getParam2().getValue());
			}

			boolean ref3			= false;
			int p3					= 0;

			if(element.getParam3() != null)
			{
				ref3				= !(element.getParam3().getType().byteValue() == 17);
				p3					= toEscherValue(element.getParam3().getType(),
						element.getParam3().getValue());
			}

			res						= new FormulaEntry((short)element.getFunction(),
					p1, p2, p3, ref1, ref2, ref3);
		}

		return res;
	}

	/**
	 * Type 1 values are offset by 327 (0x147) and type 0 values by 1024 (0x400) so they land in
	 * the ranges toFormulaParam recognises, type 17 stays a literal, and any other type becomes
	 * its property id from ESCHER_TO_WORD_PROP with val ignored. Example: type 1 with value 2
	 * gives 329, which toFormulaParam turns back into type 1, value 2. A type missing from the map
	 * yields -1.
	 */
	protected static int toEscherValue(Byte type, Integer val)
	{
		int value;
		
		if(type.byteValue() == 1)
			value				= val.intValue() + 327;
		else
		if(type.byteValue() == 0)
			value				= val.intValue() + 1024;
		else
		if(type.byteValue() == 17)
			value				= val.intValue();
		else
		{
			Short sval			= (short)ESCHER_TO_WORD_PROP.get(type.byteValue(), -1);

			assert(sval.shortValue() != -1);

			value				= sval.shortValue();
		}

		return value;
	}

	/**
	 * Returns null when entry 0x0156 is absent, not complex, or parses to no element list;
	 * otherwise one FormulaElement per entry in array order. Every item is cast to FormulaEntry,
	 * so the reader must produce that class.
	 */
	public static ArrayList<FormulaElement> readFormulas(OfficeArtFOPT opt)
	{
		ArrayList<FormulaElement> list	= null;
		OfficeArtFOPTE el				= opt.getEntry(0x0156);

		if(el != null && el.isComplex())
		{
			IMsoArray array				= new IMsoArray(FormulaEntry.FORMULA_READER, el.getComplexData());
			ArrayList<MsoArrayElement> items	= array.getElements();

			if(items != null)
			{
				list	= new ArrayList<FormulaElement>();

				for(int i = 0; i < items.size(); i++)
				{
					FormulaEntry entry	= (FormulaEntry)items.get(i);

					assert(entry.operation >= 0 && entry.operation <= 16);

					FormulaElement fel	= new FormulaElement((byte)entry.operation,
							toFormulaParam(entry.param1, entry.param1IsRef),
							toFormulaParam(entry.param2, entry.param2IsRef),
							toFormulaParam(entry.param3, entry.param3IsRef));

					list.add(fel);
				}
			}
		}

		return list;
	}

	/**
	 * A non-empty segment array forces mode 4 whatever referenceType says; otherwise mode 0 draws
	 * an open polyline and mode 1 a closed one from the points alone. Returns null when the needed
	 * points are missing, and an empty string for any other mode. Example: mode 1 with points
	 * (0,0), (10,0), (10,10) gives m0,0l10,0l10,10xe.
	 */
	public static String buildPathString(OfficeArtFOPT opt, int referenceType)
	{
		String pathStr				= null;
		OfficeArtFOPTE selm			= opt.getEntry(0x0146);
		OfficeArtFOPTE spt			= opt.getEntry(0x0145);
		IMsoArray salm				= null;
		IMsoArray spts				= null;

		if(selm != null && selm.isComplex())
			salm					= new IMsoArray(PathElement.factory, selm.getComplexData());

		if(spt != null && spt.isComplex())
			spts					= new IMsoArray(EscherPoint.POINT_READER, spt.getComplexData());

		StringBuilder pbuf			= new StringBuilder();
		int refType					= referenceType;

		if(salm != null && salm.getElements().size() > 0)
			refType					= 4;

		if(refType == 0 || refType == 1)
		{
			if(spts == null)
				return pathStr;

			ArrayList<MsoArrayElement> points	= spts.getElements();
			if(points == null || points.size() == 0)
				return pathStr;
			assert(points.size() >= 2);
			pbuf.append('m');

			appendCoordinate(pbuf, ((EscherPoint)points.get(0)).x);
			pbuf.append(',');
			appendCoordinate(pbuf, ((EscherPoint)points.get(0)).y);

			for(int i = 1; i < points.size(); i++)
			{
				pbuf.append('l');

				appendCoordinate(pbuf, ((EscherPoint)points.get(i)).x);
				pbuf.append(',');
				appendCoordinate(pbuf, ((EscherPoint)points.get(i)).y);
			}

			if(refType == 1)
				pbuf.append('x');

			pbuf.append('e');
		}else
		if(refType == 4)
		{
			// If referenceType is 4 but no segment array exists, salm.getElements() below throws
			// NullPointerException; an empty segment array with points yields just e.
			assert(salm != null && spts != null);
			if(spts == null)
				return pathStr;
			ArrayList<MsoArrayElement> segments	= salm.getElements();
			ArrayList<MsoArrayElement> points	= spts.getElements();
			assert(segments.size() > 0 && points.size() >= 1);
			// pp is the single cursor into the flat point list; each segment reads on from where
			// the previous one stopped.
			int pp					= 0;

			for(int i = 0; i < segments.size(); i++)
			{
				PathElement el 		= (PathElement)segments.get(i);
				short count			= el.getData();

				// Stops at the first segment whose points would run past the list, keeping the
				// path built so far instead of throwing IndexOutOfBoundsException.
				if(pp + pointsNeeded(el) > points.size())
					break;

				switch(el.getType())
				{
				case 0:				// lineTo
					for(int j = 0; j < count; j++, pp++)
					{
						pbuf.append('l');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
						pbuf.append(',');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
					}
					break;
				case 1:				// curveTo
					// Each of count curves writes three consecutive points after one c.
					for(int j = 0; j < count; j++, pp += 3)
					{
						pbuf.append('c');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
						pbuf.append(',');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
						pbuf.append(',');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
						pbuf.append(',');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
						pbuf.append(',');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
						pbuf.append(',');
						appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);
					}
					break;
				// Reads exactly one point whatever the count, matching pointsNeeded and the count
				// 0 that toSegment gives moves.
				case 2:				// moveTo
					pbuf.append('m');
					appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
					pbuf.append(',');
					appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
					pp++;
					break;
				case 3:				// close
					pbuf.append('x');
					break;
				case 4:				// end
					pbuf.append('e');
					break;
				case 6:
					assert(false);
					// falls through to the escape handling
				case 5:				// escape
					// Escape groups are taken whole, so count / 3 or count / 4 drops any
					// remainder, as pointsNeeded does too.
					switch(el.getEscape())
					{
					case 1:
						assert(count % 3 == 0);

						for(int j = 0; j < count / 3; j++)
						{
							pbuf.append("ae");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);

							pp				+= 3;
						}
						break;
					case 2:
						assert(count % 3 == 0);

						for(int j = 0; j < count / 3; j++)
						{
							// Letters alternate per group starting with al, so count 6 gives al
							// then ae over six points.
							pbuf.append((j % 2 == 0) ? "al" : "ae");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);

							pp				+= 3;
						}
						break;
					case 3:
						assert(count % 4 == 0);

						for(int j = 0; j < count / 4; j++)
						{
							pbuf.append("at");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).y);

							pp				+= 4;
						}
						break;
					case 4:
						assert(count % 4 == 0);

						for(int j = 0; j < count / 4; j++)
						{
							pbuf.append((j % 2 == 0) ? "ar" : "at");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).y);

							pp				+= 4;
						}
						break;
					case 5:
						assert(count % 4 == 0);

						for(int j = 0; j < count / 4; j++)
						{
							pbuf.append("wa");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).y);

							pp				+= 4;
						}
						break;
					case 6:
						assert(count % 4 == 0);

						for(int j = 0; j < count / 4; j++)
						{
							pbuf.append((j % 2 == 0) ? "wr" : "wa");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+1)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+2)).y);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp+3)).y);

							pp				+= 4;
						}
						break;
					case 7:
						// One point per step, letters alternating from qx; escape 8 alternates
						// from qy instead.
						for(int j = 0; j < count; j++)
						{
							pbuf.append((j % 2 == 0) ? "qx" : "qy");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);

							pp				+= 1;
						}
						break;
					case 8:
						for(int j = 0; j < count; j++)
						{
							pbuf.append((j % 2 == 0) ? "qy" : "qx");

							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);

							pp				+= 1;
						}
						break;
					// qb is written once and every other point is read, leaving pp 2 * count past
					// where it started.
					case 9:
						pbuf.append("qb");

						for(int j = 0; j < count; j++)
						{
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).x);
							pbuf.append(',');
							appendCoordinate(pbuf, ((EscherPoint)points.get(pp)).y);

							pp				+= 2;
						}
						break;
					case 10:
						pbuf.append("nf");
						break;
					case 11:
						pbuf.append("ns");
						break;
					// Escape codes 12 to 22 add nothing and read no points.
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
						break;

					default:
						assert(false);
						break;
					}
					break;
				
				default:
					assert(false);
					break;
				}
			}

			// Ensures the string ends with e even when the loop stopped early or no end segment
			// was present, without doubling an existing one.
			if(pbuf.length() == 0 || pbuf.charAt(pbuf.length() - 1) != 'e')
				pbuf.append('e');
		}else
			assert(false);

		pathStr						= pbuf.toString();

		return pathStr;
	}

	/**
	 * Mirrors how many points buildPathString reads for each segment so its bounds check matches;
	 * move needs 1 regardless of count, and types or escapes without points need 0.
	 */
	private static int pointsNeeded(PathElement el)
	{
		int count			= el.getData();

		switch(el.getType())
		{
		case 0:
			return count;
		case 1:
			return count * 3;
		case 2:
			return 1;
		case 5:
		case 6:
			switch(el.getEscape())
			{
			case 1:
			case 2:
				return (count / 3) * 3;
			case 3:
			case 4:
			case 5:
			case 6:
				return (count / 4) * 4;
			case 7:
			case 8:
				return count;
			case 9:
				// Count 3 reads offsets 0, 2 and 4, so five points are needed: count * 2 - 1.
				return count > 0 ? count * 2 - 1 : 0;
			default:
				return 0;
			}
		default:
			return 0;
		}
	}

	protected static void appendCoordinate(StringBuilder builder, int value)
	{
		// values in the lowest range refer to formula results ("@n")
		if(value >= Integer.MIN_VALUE && value <= (Integer.MIN_VALUE + 0x7f))
		{
			builder.append('@');
			builder.append(value - Integer.MIN_VALUE);
		}else
			builder.append(value);
	}

	/**
	 * Gives setPathData the position that the next relative command starts from. Absolute moves
	 * and lines take the first point, curves the third (indices 4 and 5); relative kinds add the
	 * same offsets to cur, so cur (10,20) with a relative line point (5,-3) gives (15,17). Other
	 * instructions return cur itself.
	 */
	protected static Point advancePoint(PathCommand cmd, Point cur, GraphicHelper ghelp)
	{
		Point result		= cur;

		switch(cmd.getInstruction())
		{
		case 0:				// moveTo
		case 1:				// lineTo
			{
				float[] points	= ghelp.getPoints(cmd);
				int x			= (int)points[0];
				int y			= (int)points[1];
				result			= new Point(x, y);
			}
			break;
		case 2:				// curveTo
			{
				float[] points	= ghelp.getPoints(cmd);
				int x			= (int)points[4];
				int y			= (int)points[5];
				result			= new Point(x, y);
			}
			break;

		
		case 5:				// relative moveTo
		case 6:				// relative lineTo
			{
				float[] points	= ghelp.getPoints(cmd);
				int x			= cur.x + (int)points[0];
				int y			= cur.y + (int)points[1];
				result			= new Point(x, y);
			}
			break;
		case 7:				// relative curveTo
			{
				float[] points	= ghelp.getPoints(cmd);
				int x			= cur.x + (int)points[4];
				int y			= cur.y + (int)points[5];
				result			= new Point(x, y);
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Non-references become literal type 17 with the raw value; 0x400 to 0x47f become type 0 with
	 * index value - 0x400, so 0x403 gives 3; 0x147 to 0x14e become type 1 with index 0 to 7; other
	 * values take their type from WORD_TO_ESCHER_PROP and get a null value.
	 */
	protected static FormulaParam toFormulaParam(int value, boolean isRef)
	{
		FormulaParam param		= null;

		if(!isRef)
			param				= new FormulaParam((byte)17, value);
		else
		if(value >= 0x0400 && value <= (0x0400 | 0x7f))
			param				= new FormulaParam((byte)0, (short)value - (short)0x0400);
		else
		{
			switch(value)
			{
			case 0x0147:
			case 0x0148:
			case 0x0149:
			case 0x014a:
			case 0x014b:
			case 0x014c:
			case 0x014d:
			case 0x014e:
				param		= new FormulaParam((byte)1, value - 0x0147);
				break;
			case 0x01fc:
				// With assertions off, 0x1fc returns null, which readFormulas passes into the
				// FormulaElement.
				assert(false);
				break;
			default:
				// A value missing from the map gives type -1 after the byte cast.
				Byte tval	= (byte)WORD_TO_ESCHER_PROP.get((short)value, -1);

				assert(tval.byteValue() != -1);

				param		= new FormulaParam(tval, null);
				break;
			}
		}

		return param;
	}
}

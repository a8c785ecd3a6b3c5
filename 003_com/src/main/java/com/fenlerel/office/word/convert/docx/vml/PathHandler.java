/*
 * Parses the attributes of a VML path element into a PathProperties object and passes it to a
 * listener at the end of handleStart. The v attribute is a compact command string. parseCommand
 * reads one mnemonic and looks up its spec in s_commandTable, and parseParameters reads the
 * numbers that follow. parsePathCommands splits repeated parameter runs into one PathCommand per
 * group. Both scanners advance one shared IntRef cursor, so each call starts where the previous
 * one stopped.
 */
package com.fenlerel.office.word.convert.docx.vml;

import android.util.Log;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.IntElement;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PointElement;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ReferenceValue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class PathHandler extends ElementHandler
{
	public static interface PathListener
	{
		void onPathReady(PathProperties properties);
	}
	
	/**
	 * Both the context and the listener are held weakly, so the owner must keep them reachable
	 * while parsing runs.
	 */
	public PathHandler(DocxWriterContext ctx, PathListener listener)
	{
		super (-5, "path");
		
		assert ctx != null;
		this.ctx = new WeakReference<DocxWriterContext> (ctx);
		
		assert listener != null;
		m_listener = new WeakReference<PathHandler.PathListener> (listener);
		
		if(s_pathTypeIds == null)
		{
			// Filled on the first construction only; it gives the enum values stored under 2103
			// for connecttype.
			s_pathTypeIds = new HashMap<String, Integer> ();
			
			s_pathTypeIds.put("custom", 0);
			s_pathTypeIds.put("none", 1);
			s_pathTypeIds.put("rect", 2);
			s_pathTypeIds.put("segments", 3);
		}
	}
	
	/**
	 * Holds a command id, the number of parameters in one group (0 for none, -1 for a
	 * variable-length list), and whether several groups may follow one mnemonic.
	 */
	protected static class PathCommandSpec
	{
		/**
		 * parsePathCommands works on a copy because it may rewrite m_commandId, which keeps the
		 * s_commandTable entry unchanged.
		 */
		public PathCommandSpec(PathCommandSpec spec)
		{
			m_commandId = spec.m_commandId;
			m_paramCount = spec.m_paramCount;
			m_repeating = spec.m_repeating;
		}
		
		public PathCommandSpec(Byte commandId, int paramCount, boolean repeating)
		{
			m_commandId = commandId;
			m_paramCount = paramCount;
			m_repeating = repeating;
		}
		
		protected Byte m_commandId;
		protected int m_paramCount;
		protected boolean m_repeating;
	}
	
	/**
	 * parseCommand tries one letter before two, so a new two-letter key must not start with an
	 * existing one-letter key (m, l, c, x, e, t, r or v).
	 */
	protected static final HashMap<String, PathCommandSpec> s_commandTable = new HashMap<String, PathCommandSpec> ();
	
	static
	{
		s_commandTable.put(new String("m"), new PathCommandSpec((byte) 0, 2, true));
		s_commandTable.put(new String("l"), new PathCommandSpec((byte) 1, 2, true));
		s_commandTable.put(new String("c"), new PathCommandSpec((byte) 2, 6, true));
		s_commandTable.put(new String("x"), new PathCommandSpec((byte) 3, 0, false));
		s_commandTable.put(new String("e"), new PathCommandSpec((byte) 4, 0, false));
		s_commandTable.put(new String("t"), new PathCommandSpec((byte) 5, 2, true));
		s_commandTable.put(new String("r"), new PathCommandSpec((byte) 6, 2, true));
		s_commandTable.put(new String("v"), new PathCommandSpec((byte) 7, 6, true));
		s_commandTable.put(new String("nf"), new PathCommandSpec((byte) 8, 0, false));
		s_commandTable.put(new String("ns"), new PathCommandSpec((byte) 9, 0, false));
		s_commandTable.put(new String("ae"), new PathCommandSpec((byte) 10, 6, true));
		s_commandTable.put(new String("al"), new PathCommandSpec((byte) 11, 6, true));
		s_commandTable.put(new String("at"), new PathCommandSpec((byte) 12, 8, true));
		s_commandTable.put(new String("ar"), new PathCommandSpec((byte) 13, 8, true));
		s_commandTable.put(new String("wa"), new PathCommandSpec((byte) 14, 8, true));
		s_commandTable.put(new String("wr"), new PathCommandSpec((byte) 15, 8, true));
		s_commandTable.put(new String("qx"), new PathCommandSpec((byte) 16, 2, true));
		s_commandTable.put(new String("qy"), new PathCommandSpec((byte) 17, 2, true));
		s_commandTable.put(new String("qb"), new PathCommandSpec((byte) 18, -1, false));
	}
	
	/**
	 * Reads numbers from pos and stops at the first character other than a digit, '-', '@', space
	 * or comma, leaving pos on that character for the next parseCommand. '@' flags the next number
	 * as a reference. Empty comma slots yield a 0 placeholder. Example: "10,,20" gives [10, 0,
	 * 20], and " 5,l" gives [5, 0] with pos left on 'l'. An exception ends the scan, and the
	 * values collected so far are returned.
	 */
	protected static ArrayList<ReferenceValue> parseParameters(char[] buf, IntRef pos)
	{
		ArrayList<ReferenceValue> parameters = new ArrayList<ReferenceValue> ();
		
		// true while an empty parameter is pending (at the start or after a comma)
		boolean isPresent = true;
		
		int start = -1, len = 0;
		boolean isEscaped = false;
		try
		{
			for (;pos._value < buf.length;pos._value++)
			{
				if(Character.isDigit(buf[pos._value]) || (buf[pos._value] == '-'))
				{
					isPresent = false;
					if (start == -1)
						start = pos._value;
					
					len += 1;
				}
				else
				{
					if (start != -1 && len > 0)
					{
						char[] number = new char[len];
						System.arraycopy(buf, start, number, 0, len);
						int value = ValueParser.parseInt(new String(number));
						parameters.add(new ReferenceValue(value, isEscaped));
						
						len = 0;
						start = -1;
						isPresent = false;
						isEscaped = false;
					}
					
					if (buf[pos._value] == '@')
					{
						isEscaped = true;
						isPresent = false;
					}
					else if (!isSeparator(buf[pos._value]))
					{
						// A trailing comma directly before the next command still counts as an
						// empty parameter.
						if (isPresent)
							parameters.add(new ReferenceValue(0, false));
						
						break;
					}
					else
					{
						// A space clears the pending empty slot, so spaces alone never add zeros.
						if(buf[pos._value] == ',')
						{
							if (isPresent)
								parameters.add(new ReferenceValue(0, false));
							
							isPresent = true;
						}
						else
							isPresent = false;
					}
				}
			}

			// Converts a number that runs to the end of the buffer, because no terminating
			// character converted it inside the loop.
			if (len > 0)
			{
				char[] number = new char[len];
				System.arraycopy(buf, start, number, 0, len);
				int value = ValueParser.parseInt(new String(number));
				parameters.add(new ReferenceValue(value, isEscaped));
			}
		}
		catch(Exception e)
		{
			if(DebugFlags.DEBUG)
			{
				Log.w("PathHandler", "parseParameters - buf: " + new String(buf) + " pos:" + pos);
				e.printStackTrace();
			}
		}
			
		return parameters;
	}
	
	/**
	 * Skips spaces, then matches one character and then two. On a match, pos moves past the
	 * mnemonic. The prefixes hd, hc, ha and hh are skipped and the command after them is parsed
	 * instead. Anything else advances pos by one and returns null. Spaces that run to the end of
	 * the buffer index past it and throw; parsePathCommands catches this, and by then pos is at
	 * the end.
	 */
	protected static PathCommandSpec parseCommand(char[] buf, IntRef pos)
	{
		PathCommandSpec spec = null;
		char[] subbuf;
		
		while(buf[pos._value]==' ')
		{
			pos._value++;
		}
		
		subbuf = new char[1];
		System.arraycopy(buf, pos._value, subbuf, 0, subbuf.length);
		
		spec = s_commandTable.get(new String(subbuf));
		if (spec != null)
		{
			pos._value++;
		}
		else
		{
			// At the end of the buffer only the remaining characters are copied, so a last single
			// letter is compared on its own.
			subbuf = new char[Math.min(2, buf.length - pos._value)];
			System.arraycopy(buf, pos._value, subbuf, 0, subbuf.length);
			
			String fundamenta = new String(subbuf);
			spec = s_commandTable.get(fundamenta);
			if (spec != null)
			{
				pos._value += 2;
			}
			else
			{
				if (fundamenta.compareTo("hd") == 0 || fundamenta.compareTo("hc") == 0 || fundamenta.compareTo("ha") == 0 || fundamenta.compareTo("hh") == 0)
				{
					pos._value += 2;
					spec = parseCommand(buf, pos);
				}
				else
				{
					if(DebugFlags.DEBUG)
						Log.w("PathHandler", "parseVAttribute - attrString: " + new String(buf));
					
					pos._value++;
					assert false;
				}
			}
		}
		
		return spec;
	}
	
	/**
	 * parses textboxrect attribute, value is of format:"left,top,right,bottom;left1,top1,right1,bottom1"
	 */
	public static ArrayList<RectElement> parseTextBoxRects(String text)
	{
		// Each ';'-separated group must have exactly four values, as in "0,0,100,50"; a group with
		// any other count is skipped. Null input gives an empty list.
		ArrayList<RectElement> rects = new ArrayList<RectElement> ();
		
		if (text != null)
		{
			String[] elements = text.split(";");
			for (int i = 0; i < elements.length; i++)
			{
				String[] values = elements[i].split(",");
				assert(values.length == 4);
				
				if (values.length == 4)
				{
					rects.add(new RectElement
							(
									parseReference(values[0]),
									parseReference(values[1]),
									parseReference(values[2]),
									parseReference(values[3])
							));
				}
			}
		}
		
		return rects;
	}
	
	/**
	 * Trace of "m0,0l10,0,10,10xe": m becomes one command with [0,0]. l gets four values, split
	 * into [10,0] and [10,10], giving two commands with id 1. x and e become commands with a null
	 * list. A null spec adds nothing, and the loop continues because pos has already moved.
	 */
	public static ArrayList<PathCommand> parsePathCommands(String path)
	{
		ArrayList<PathCommand> result = new ArrayList<PathCommand> ();
		
		IntRef pos = new IntRef();
		pos._value = 0;
		
		char[] buf = path.toCharArray();
		
		while (pos._value < buf.length)
		{
			PathCommandSpec spec = null;
			PathCommandSpec src = null;
			
			try
			{
				src = parseCommand(buf, pos);
				if (src != null)
					spec = new PathCommandSpec(src);
			}
			catch(Exception e)
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace();
				
				spec = null;
			}
			
			if (spec != null)
			{
				if (spec.m_paramCount != 0)
				{
					ArrayList<ReferenceValue> parameters = parseParameters(buf, pos);
					assert parameters.size() > 0;
					
					if (spec.m_paramCount == -1)
					{
						assert spec.m_paramCount >= 4;
						result.add(new PathCommand(spec.m_commandId, parameters));
					}
					else if (spec.m_paramCount == parameters.size())
					{
						//it's a parameters without repeating
						result.add(new PathCommand(spec.m_commandId, parameters));
					}
					else
					{
						assert spec.m_repeating;
						assert parameters.size() % spec.m_paramCount == 0;
						
						// Only whole groups are kept. For l with [1,2,3] there is one group [1,2]
						// and the 3 is dropped. Fewer values than one group, including none,
						// produce no command.
						int groups = parameters.size() / spec.m_paramCount;
						
						for (int i = 0; i < groups; i++)
						{
							ArrayList<ReferenceValue> groupParameters = new  ArrayList<ReferenceValue> ();
							for (int j = 0; j < spec.m_paramCount; j++)
								groupParameters.add(parameters.get(i*spec.m_paramCount + j));
							
							// every second group of a repeated command uses its alternate command
							if (i % 2 != 0)
							{
								if(spec.m_commandId == 16)
									result.add(new PathCommand((byte) 17, groupParameters));
								else if(spec.m_commandId == 17)
									result.add(new PathCommand((byte) 16, groupParameters));
								else if(spec.m_commandId == 15)
								{
									// The spec itself is rewritten, so from the second wr group
									// onward every group has id 14. qx and qy alternate instead:
									// three qx groups give 16, 17, 16.
									spec.m_commandId = (byte) 14;
									result.add(new PathCommand(spec.m_commandId, groupParameters));
								}
								else if(spec.m_commandId == 13)
								{
									spec.m_commandId = (byte) 12;
									result.add(new PathCommand(spec.m_commandId, groupParameters));
								}
								else if(spec.m_commandId == 11)
								{
									spec.m_commandId = (byte) 10;
									result.add(new PathCommand(spec.m_commandId, groupParameters));
								}
								else
									result.add(new PathCommand(spec.m_commandId, groupParameters));
								
							}
							else
							{
								result.add(new PathCommand(spec.m_commandId, groupParameters));
							}
						}
					}
				}
				else
				{
					//it's a command without paramters
					result.add(new PathCommand(spec.m_commandId, null));
				}
			}
		}
		
		return result;
	}
	
	public static ReferenceValue parseReference(String string)
	{
		string = string.trim();
		
		boolean isEscaped = string.startsWith("@");
		
		int value = ValueParser.parseInt (isEscaped ? string.substring(1) : string);
		return new ReferenceValue(value, isEscaped);
	}
	
	protected static boolean isSeparator(char c)
	{
		if (c==' ' || c==',')
			return true;
		
		return false;
	}
	
	protected static HashMap<String, Integer> s_pathTypeIds;
	
	protected WeakReference<DocxWriterContext> ctx;
	protected WeakReference<PathListener> m_listener;
	
	protected PathProperties m_pathProperties;
	protected ArrayList<UnknownDataElement> m_unknownData;
	
	@Override
	public void handleStart(String uri, Attributes attrs, BaseOoxmlHandler docxHandler) throws OOXMLException
	{
		super.handleStart(uri, attrs, docxHandler);
		
		m_pathProperties = new PathProperties ();
		
		// connectangles, connectlocs and connecttype are read in namespace -7; the other
		// attributes are read without one.
		ValueParser.setBooleanProperty(getAttribute (attrs, "arrowok", docxHandler), m_pathProperties, 2100);
		parseConnectAngles (getAttributeValueNS(attrs, "connectangles", -7, docxHandler));
		parseConnectLocs (getAttributeValueNS(attrs, "connectlocs", -7, docxHandler));
		ValueParser.setEnumProperty (getAttributeValueNS(attrs, "connecttype", -7, docxHandler), m_pathProperties, 2103, s_pathTypeIds);
		ValueParser.setBooleanProperty(getAttribute (attrs, "extrusionok", docxHandler), m_pathProperties, 2104);
		ValueParser.setBooleanProperty(getAttribute (attrs, "fillok", docxHandler), m_pathProperties, 2105);
		ValueParser.setBooleanProperty(getAttribute (attrs, "gradientshapeok", docxHandler), m_pathProperties, 2106);
		ValueParser.setBooleanProperty(getAttribute (attrs, "insetpenok", docxHandler), m_pathProperties, 2107);
		ValueParser.setBooleanProperty(getAttribute (attrs, "shadowok", docxHandler), m_pathProperties, 2108);
		ValueParser.setBooleanProperty(getAttribute (attrs, "strokeok", docxHandler), m_pathProperties, 2109);
		
		ArrayList<RectElement> rects = parseTextBoxRects(getAttribute (attrs, "textboxrect", docxHandler));
		if (rects.size() > 0)
			m_pathProperties.setProperty(2110, new ArrayProperty<RectElement> (rects));
		
		ValueParser.setBooleanProperty(getAttribute (attrs, "textpathok", docxHandler), m_pathProperties, 2111);
		
		// Stored under 2113 and 2114 only when toEmu converts both lengths; otherwise neither id
		// is set.
		final String limoString = getAttribute (attrs, "limo", docxHandler);
		if (limoString != null)
		{
			String[] limoTokens = limoString.split(",");
			Integer x = ValueParser.toEmu(limoTokens[0]);
			Integer y = ValueParser.toEmu(limoTokens[1]);
			if(x != null && y != null)
			{
				m_pathProperties.setProperty(2113, IntProperty.valueOf (x));
				m_pathProperties.setProperty(2114, IntProperty.valueOf (y));
			}
		}
		
		final String pathString = getAttribute (attrs, "v", docxHandler);
		if (pathString != null)
			m_pathProperties.setProperty(2112, new ArrayProperty<PathCommand>(parsePathCommands(pathString)));
		
		//unknown parameters
		m_unknownData = new ArrayList<UnknownDataElement> ();
		
		try
		{
			// The context's position is taken before and after it consumes the raw attributes, and
			// the difference is stored under 2115. For example, positions 40 and 72 give offset 40
			// and length 32.
			final int start = ctx.get().getCurrentPosition();
			
			ctx.get().onAttributes(attrs);
			
			final int end = ctx.get().getCurrentPosition();
			
			SimpleUnknownDataProperty element = new SimpleUnknownDataProperty (DocxPropertyIds.unknownPropId8, start, end-start);
			m_pathProperties.setProperty(2115, element);
		}
		catch (IOException e)
		{	
			throw new OOXMLException(e);
		}
		
		m_listener.get().onPathReady(m_pathProperties);
	}
	
	protected void parseConnectLocs(String string)
	{
		ArrayList<PointElement> points = new ArrayList<PointElement> ();
		
		if (string != null)
		{
			String[] elements = string.split(";");
			for (int i = 0; i < elements.length; i++)
			{
				String[] values = elements[i].split(",");
				points.add(new PointElement(parseReference(values[0]), parseReference(values[1])));
			}
		}
		
		if (points.size() > 0)
			m_pathProperties.setProperty(2102, new ArrayProperty<PointElement> (points));
	}
	
	/**
	 * Comma-separated integers such as "270,180" become IntElements, stored under 2101 only when
	 * there is at least one.
	 */
	protected void parseConnectAngles(String string)
	{
		ArrayList<IntElement> values = new ArrayList<IntElement> ();
		
		if (string != null)
		{
			String[] elements = string.split(",");
			for (int i = 0; i < elements.length; i++)
				values.add(new IntElement(ValueParser.parseInt(elements[i])));
		}
		
		if (values.size() > 0)
			m_pathProperties.setProperty(2101, new ArrayProperty<IntElement> (values));
	}
}

/*
 * Collects one list level's definition while the parser is inside a listlevel group. begin creates
 * fresh level, paragraph and span property sets. The control-word handlers and the nested
 * leveltext group fill those sets, either directly or through this object as their property
 * target. end nests the paragraph and span sets into the level set under keys 909 and 910, then
 * hands the whole set to the listener given at construction. Because begin replaces all three
 * sets, one instance can serve successive listlevel groups.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfControlListener;
import com.fenlerel.office.word.convert.rtf.RtfDocumentBuilder;
import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.ListNameHandler;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;
import com.fenlerel.office.word.convert.rtf.control.list.LevelText.TextConsumer;
import com.fenlerel.office.word.convert.rtf.handlers.LevelIntHandler;
import com.fenlerel.office.word.convert.rtf.handlers.LevelNfcHandler;
import com.fenlerel.office.word.convert.rtf.handlers.TextSink;
import com.fenlerel.office.word.convert.rtf.handlers.character.LevelPropertyTarget;
import com.fenlerel.office.word.convert.rtf.handlers.character.ShapeAnchor;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.IndentHandler;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.PropertyTarget;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class LevelHandler extends RtfParserState
	implements TextConsumer, TextSink, PropertyTarget, LevelPropertyTarget
{
	private ParagraphProperties paragraphProps;
	private SpanProperties spanProps;
	private LvlProperties levelProps;
	private RtfDocumentBuilder context;
	/**
	 * Receives each finished level; ListHandler and ListOverrideStartAtHandler pass themselves
	 * here and decide which level slot the level fills.
	 */
	private LevelListener listener;
	
	public LevelHandler(RtfDocumentBuilder context, LevelListener listener)
	{
		this.context = context;
		this.listener = listener;
		
		// Handlers are keyed by the control word without its numeric parameter; the shared handler
		// classes get this object as their target together with the property key they write.
		controlListeners.put("levelstartat", new LevelIntHandler(this, 900));
		controlListeners.put("levelnfc", new LevelNfcHandler(this));
		controlListeners.put("levelnfcn", new LevelNfcHandler(this));
		controlListeners.put("leveljc", new LevelIntHandler(this, 908));
		controlListeners.put("leveljcn", new LevelIntHandler(this, 908));
		controlListeners.put("leveljcn", new LevelIntHandler(this, 908));
		controlListeners.put("levellegal", new LevelLegalHandler());
		controlListeners.put("levelfollow", new LevelFollowHandler());
		controlListeners.put("fi", new IndentHandler(this, 202));
		controlListeners.put("li", new IndentHandler(this, 200));
		controlListeners.put("s", new LevelStyleHandler());
		
		ShapeAnchor.registerShapeHandlers(controlListeners, context, this);
		
		controlListeners.put("f", new LevelFontHandler());
		// Nested listname groups go to a ListNameHandler; leveltext groups go to LevelText, which
		// calls write with the escaped format string when that group closes.
		destinationHandlers.put("listname", new ListNameHandler());
		destinationHandlers.put("leveltext", new LevelText(this));
	}

	@Override
	public void begin()
	{
		// Fresh sets are needed here because the same handler object is reused for every listlevel
		// group, so properties from one level would otherwise leak into the next.
		super.begin();
		levelProps = new LvlProperties();
		spanProps = new SpanProperties();
		paragraphProps = new ParagraphProperties();
	}

	@Override
	public void end()
	{
		super.end();
		// The paragraph and span sets are attached only now, after every control word in the group
		// has been handled, so properties set anywhere in the group are included.
		levelProps.putProperty(909, new ContainerProperty(paragraphProps));
		levelProps.putProperty(910, new ContainerProperty(spanProps));
		
		// Called once per listlevel group, after the nested sets are attached.
		listener.apply(levelProps);
	}

	@Override
	public void write(String text)
	{
		// Receives the already escaped text from LevelText.end.
		levelProps.putProperty(907, new StringProperty(text));
	}

	@Override
	public void setSpanProperty(int index, Property property)
	{
		spanProps.putProperty(index, property);
	}

	@Override
	public void setParagraphProperty(int index, Property property)
	{
		paragraphProps.putProperty(index, property);
	}

	@Override
	public void setLevelProperty(int index, Property property)
	{
		levelProps.putProperty(index, property);
	}

	public static interface LevelListener
	{
		void apply(LvlProperties levelProps);
	}

	/**
	 * Maps the RTF style number given with \s to the builder's style index; a bare \s or an index
	 * of -1 stores nothing under key 904.
	 */
	class LevelStyleHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			if(parameter != null)
			{
				int index = context.getStyleIndex(parameter);
				
				if(index != -1)
					levelProps.putProperty(904, IntProperty.create(index));
			}
		}
	}

	/**
	 * Normalizes \levelfollow to 0, 1 or 2: only 1 and 2 pass through, and any other number, such
	 * as \levelfollow5 or a negative value, stores 0. A bare control word stores nothing.
	 */
	class LevelFollowHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			if(parameter != null)
			{
				int follow = 0;
				
				if(parameter.intValue() != 0)
				{
					if(parameter.intValue() == 1)
						follow = 1;
					else if(parameter.intValue() == 2)
						follow = 2;
				}
				
				levelProps.putProperty(906, IntProperty.create(follow));
			}
		}
	}

	/**
	 * Stores true only for a parameter of exactly 1; \levellegal0 and \levellegal2 both store
	 * false, and a bare control word stores nothing.
	 */
	class LevelLegalHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			if(parameter != null)
				levelProps.putProperty(905, BooleanProperty.valueOf(parameter.intValue() == 1));
		}
	}

	/**
	 * Translates the RTF font number through the builder and writes the resulting index to two
	 * span keys; a bare \f or an index of -1 leaves the span set untouched.
	 */
	class LevelFontHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			if(parameter != null)
			{
				int index = context.getFontIndex(parameter);
				
				if(index != -1)
				{
					spanProps.putProperty(SpanProperties.charStyleId, IntProperty.create(index));
					spanProps.putProperty(SpanProperties.fontSizeComplex, IntProperty.create(index));
				}
			}
		}
	}
}

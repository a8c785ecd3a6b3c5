/*
 * Builds one list definition from a list group and registers it with the document builder under
 * its \listid. Each nested listlevel group is parsed by a LevelHandler, which calls apply here
 * when it closes. apply files the levels into consecutive level slots in the order they appear.
 * begin resets the id, the properties and the slot counter, so the single instance serves every
 * list group. end registers the list only if a \listid was seen.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfControlListener;
import com.fenlerel.office.word.convert.rtf.RtfDocumentBuilder;
import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;
import com.fenlerel.office.word.convert.rtf.control.list.LevelHandler.LevelListener;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

public class ListHandler extends RtfParserState
	implements LevelListener
{
	private RtfDocumentBuilder context;
	
	private ListProperties listProps;
	/**
	 * Next free slot in ListProperties.levelIds; only apply advances it.
	 */
	private int levelIndex;
	/**
	 * Stays null until \listid carries a number; a null id means the list is not registered.
	 */
	private Long listId;
	
	public ListHandler(RtfDocumentBuilder document)
	{
		this.context = document;
		
		controlListeners.put("listsimple", new ListSimpleHandler());
		controlListeners.put("listhybrid", new ListHybridHandler());
		controlListeners.put("listid", new ListIdHandler());
		destinationHandlers.put("listlevel", new LevelHandler(context, this));
	}

	@Override
	public void begin()
	{
		super.begin();
		listId = null;
		listProps = new ListProperties();
		levelIndex = 0;
	}

	@Override
	public void end()
	{
		super.end();
		if(listId != null)
			context.registerList(listId, listProps);
	}

	@Override
	public void apply(LvlProperties levelProps)
	{
		// Levels past the last slot are dropped rather than indexing beyond the array.
		if(levelIndex < ListProperties.levelIds.length)
		{
			listProps.putProperty(
				ListProperties.levelIds[levelIndex],
				new LvlDefinitionProperty(levelProps));
			levelIndex += 1;
		}
	}
	
	/**
	 * Writes key 801 inversely to the parameter: \listsimple0 stores 1, and any other number
	 * stores 0. The else belongs to the inner if, so a bare \listsimple stores nothing.
	 */
	class ListSimpleHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			if(parameter != null)
				if(parameter.intValue() == 0)
					listProps.putProperty(801, IntProperty.create(1));
				else
					listProps.putProperty(801, IntProperty.create(0));
		}
	}

	/**
	 * Stores 2 under the same key 801 and ignores any parameter.
	 */
	class ListHybridHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			listProps.putProperty(801, IntProperty.create(2));
		}
	}

	class ListIdHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			if(parameter != null)
				listId = parameter;
		}
	}
}

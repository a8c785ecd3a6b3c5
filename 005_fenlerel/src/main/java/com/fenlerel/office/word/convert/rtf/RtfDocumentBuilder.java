/*
 * Receives RTF parse callbacks and builds a document model through the host's DocumentEditor.
 * appendText sends text to the editor at once. Span, paragraph and section properties are held in
 * mutable bags and handed over at flushSpan, finishParagraph and finishSection; after each
 * handover the builder continues with a copy. pushState and popState save and restore these bags
 * around groups. ensureTableLevel opens or closes tables when a paragraph's first text arrives.
 * Fonts, styles and lists are first registered in the document, then looked up by their RTF ids.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.listeners.structure.StructureListener;
import com.fenlerel.office.word.convert.rtf.listeners.format.CharacterListener;
import com.fenlerel.office.word.convert.rtf.listeners.format.TabListener;
import com.fenlerel.office.word.convert.rtf.listeners.table.TableListener;
import com.fenlerel.office.word.convert.rtf.listeners.section.SectionListener;
import com.fenlerel.office.word.convert.rtf.writers.RtfWriterContext;
import com.fenlerel.office.word.documentModel.DocumentEditor;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.properties.BookmarkProperties;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class RtfDocumentBuilder 
	implements 
		StructureListener, CharacterListener, TabListener, TableListener, SectionListener,
		RtfWriterContext
	{
		/**
		 * Adds the font's properties to the document, stores the returned index in the entry, then
		 * maps the entry by its RTF id. When the id equals _defaultFontId, the document's default
		 * span properties are set to point at this font. setDefaultFontId therefore has to run
		 * before the default font is registered.
		 */
		public void registerFont(FontEntry font, Long fontUniqueId)
		{
			font.fontIndex = _document.addFont(font.fontProperties);
			
			_fonts.put(fontUniqueId, font);
			
			if(fontUniqueId == _defaultFontId)
			{
			SpanProperties props = new SpanProperties();
	        props.putProperty(SpanProperties.charStyleId, IntProperty.create(font.fontIndex));
			_document.setDefaultSpanProperties(props);	        
			}
		}
		
		/**
		 * Returns -1 for an RTF font id that was never registered.
		 */
		public int getFontIndex(Long rtfFontIndex)
		{
			FontEntry entry = _fonts.get(rtfFontIndex);
			if(entry == null)
				return -1;
			else
				return entry.fontIndex;
		}
		
		/**
		 * Only affects fonts registered after this call and later beginSpan calls.
		 */
		public void setDefaultFontId(long id)
		{
			_defaultFontId = id;
		}
		
		
		/**
		 * The entry keeps the index the document assigns. Its base and link ids stay RTF ids until
		 * resolveStyleLinks runs.
		 */
		public void registerStyle(Long styleUniqueId, StyleEntry entry)
		{
			entry.index = _document.addStyle(entry.style);
			_styles.put(styleUniqueId, entry);
		}
		
		public int getStyleIndex(Long rtfStyleIndex)
		{
			StyleEntry entry = _styles.get(rtfStyleIndex);
			if(entry == null)
				return -1;
			else
				return entry.index;
		}
		
		@Override
		public void setSpanProperty(int id, Property p)
		{
			// Text appended so far is flushed with the old properties before the new one is put,
			// so the change only reaches later text.
			flushSpan();
			
			_spanProps.putProperty(id, p);
		}
		
		/**
		 * Does nothing unless text was appended since the last flush. Otherwise the border state
		 * adds its span values, the bag goes to the editor and redo is called. _textLength then
		 * drops to 0, and the builder continues with a copy, so later property calls do not touch
		 * the bag just handed over.
		 */
		public void flushSpan()
		{
			//flush span
			if(_textLength > 0)
			{
				_charsetState.applySpan(_spanProps);	
				_documentWriter.setSpanProperties(_spanProps);
				_documentWriter.redo();
				_textLength = 0;
				_spanProps = (SpanProperties)_spanProps.copy();
			}
		}
		
		public void endSection()
		{
			// The paragraph is closed first so that its text belongs to the section that is
			// ending.
			finishParagraph();
			finishSection();
		}
		
		protected void finishSection()
		{
			// Columns collected since the last section go into the section bag just before it is
			// handed to the editor. The bag is then copied, so the next section starts with the
			// same settings.
			applyColumns();
			_columns.clear();
			_documentWriter.setSectionProperties(_sectionProps);
			_documentWriter.endSection();
			_sectionProps = (SectionProperties)_sectionProps.copy();
			_sectionCharCount = 0;
		}
		
		public void finishDocument()
		{
			flushSpan();
			// Example: in a document with no text, _totalCharCount is 0, so one paragraph is still
			// written. Its newline makes _sectionCharCount 1, which lets finishSection run below.
			if(_paragraphCharCount > 0 || _totalCharCount==0)
				finishParagraph();
			
			// endTableLevel returns false once the stack is empty, so this loop closes every open
			// table level.
			while(endTableLevel())
				;
			if(_sectionCharCount > 0)
				finishSection();
		}
		
		private void applyColumns()
		{
			// With no columns declared, the section keeps whatever column properties it already
			// had.
			if (_columns.size() == 0) return;
			
			ArrayList<ColumnElement> list = new ArrayList<ColumnElement>();
			for(int i = 0; i < _columns.size(); ++i)
			{
				ColumnEntry col = _columns.get(i);
				list.add(new ColumnElement(col._width, col.spacing));
			}
			_sectionProps.putProperty(317, new ColumnsProperty(list));
			_sectionProps.putProperty(318, BooleanProperty.FALSE);
		}
		
		public void finishParagraph()
		{
			// The newline goes through appendText, so it is counted and can open a pending table
			// level like any other text. It is flushed with the current span properties in the
			// next step.
			appendText("\n");
			flushSpan();
			_charsetState.applyParagraph(_paragraphProps);
			// Tab stops are written only if at least one tab position was given since the last
			// reset.
			if(!_tabState.isEmpty())
			_paragraphProps.putProperty(221, _tabState.getTabsProperty());
			
			_documentWriter.setParagraphProperties(_paragraphProps);
			_documentWriter.insertBreak();
			// The copy carries the properties over to the next paragraph, while the editor keeps
			// the ones just used.
			_paragraphProps = (ParagraphProperties)_paragraphProps.copy();
			_paragraphCharCount = 0;
		}
		
		public void pushState()
		{
			// Flushing first keeps pending text tied to the outer group's properties.
			flushSpan();
			// The saved state holds the current objects themselves. The builder then works on
			// copies, so properties set inside the group go into the copies.
			_stateStack.push(new SavedState(_spanProps, _paragraphProps, _charsetState, _tabState));
			_spanProps = (SpanProperties)_spanProps.copy();
			_paragraphProps = (ParagraphProperties)_paragraphProps.copy();
			_charsetState = (RtfBorderState)_charsetState.clone();
			_tabState = (TabStopState)_tabState.clone();
		}
		
		public void popState()
		{
			flushSpan();
			// Stack.pop throws EmptyStackException if popState is called more often than
			// pushState.
			SavedState s = _stateStack.pop();
			_spanProps = (SpanProperties)s.spanProperties;
			_paragraphProps = (ParagraphProperties)s.paragraphProperties;
			_charsetState = s.charsetState;
			_tabState = s.tabStops;
		}
		
		/**
		 * _tabState, rootTable and the maps are created by their field initializers. The document
		 * properties bag is attached to the document here and filled later through
		 * setDocumentProperty.
		 */
		public RtfDocumentBuilder(DocumentModelHost document)
		{
			_document 	   = document;
			_documentWriter = document.getEditor();
			_spanProps 	   = new SpanProperties();
			_paragraphProps = new ParagraphProperties();
			_charsetState   = new RtfBorderState();
			_tableState		= new RtfParseState(); 
			_documentProps = new DocumentProperties();
			_sectionProps  = new SectionProperties();
			_document.setDocumentProperties(_documentProps);
			_tableStack 	= new Stack<RtfTableBuilder>();
		}
		
		/**
		 * Starts from empty span properties rather than a copy. _currentFont goes back to the
		 * default font entry, which is null if no font was registered under that id.
		 */
		public void beginSpan()
		{
			flushSpan();
			_spanProps = new SpanProperties();
			_currentFont = _fonts.get(_defaultFontId);
		}
		
		public void beginParagraph()
		{
			_paragraphProps = new ParagraphProperties();
			applyDefaultParagraphProperties(_paragraphProps);
			_tabState.reset();
			_charsetState.reset();
			_tableState.reset();
		}
		
		/**
		 * Writes fixed starting values into the bag. Ids 205 and 206 are the same ones that
		 * applyListIndentProperties overwrites.
		 */
		public static void applyDefaultParagraphProperties(ParagraphProperties paragraphProps)
		{
			paragraphProps.putProperty(204, IntProperty.zero);
			paragraphProps.putProperty(203, IntProperty.zero);
			paragraphProps.putProperty(200, IntProperty.zero);
			paragraphProps.putProperty(201, IntProperty.zero);
			paragraphProps.putProperty(202, IntProperty.zero);
			paragraphProps.putProperty(205, IntProperty.create(0));
			paragraphProps.putProperty(206, IntProperty.create(240));
			paragraphProps.putProperty(208, IntProperty.create(0));
			paragraphProps.putProperty(212, ColorProperty.AUTO);
			paragraphProps.putProperty(213, IntProperty.create(1));
			paragraphProps.putProperty(214, BorderProperty.singleBorder);
			paragraphProps.putProperty(215, BorderProperty.singleBorder);
			paragraphProps.putProperty(216, BorderProperty.singleBorder);
			paragraphProps.putProperty(217, BorderProperty.singleBorder);
			paragraphProps.putProperty(218, BorderProperty.singleBorder);
			paragraphProps.putProperty(219, BorderProperty.singleBorder);
		}
	
		/**
		 * An unknown id sets _currentFont to null and leaves the span's font property as it was.
		 */
		public void setCurrentFont(Long charSetIndex)
		{
			flushSpan();
			_currentFont = _fonts.get(charSetIndex);
			if(_currentFont != null)
				_spanProps.putProperty(SpanProperties.charStyleId, IntProperty.create(_currentFont.fontIndex));
		}
		
		
		public FontEntry getCurrentFont(){
			
			return _currentFont;
			}
		
		/**
		 * The table check runs before insertion, so a paragraph's first text lands inside the
		 * table level it was marked for. All four counters grow by the text length: _textLength
		 * tells flushSpan whether it has work, and the others decide when paragraphs, sections and
		 * the document are finished.
		 */
		public void appendText(CharSequence text)
		{
			//ensure table level
			ensureTableLevel();
			
			_documentWriter.insertText(text);
			int len = text.length();
			
			_textLength			+= len;
			_paragraphCharCount += len;
			_sectionCharCount   += len;
			_totalCharCount     += len;
		}
		
		
		//			ParagraphProperties methods
		
		@Override
		public void setParagraphProperty(int id, Property p)
		{
			// No flush happens here. Paragraph properties reach the editor only in
			// finishParagraph, which uses whatever the bag holds at that moment.
			_paragraphProps.putProperty(id, p);
		}
		
		
		/**
		 * Must run after every style is registered, because links to ids not yet in the map are
		 * skipped. Each base, span link or next-paragraph link is turned from an RTF id into the
		 * document index stored by registerStyle.
		 */
		public void resolveStyleLinks()
		{
			for(StyleEntry e : _styles.values())
			{
				//resolve base styles
				if(e.basedOnId != null)
				{
					StyleEntry basedOn = _styles.get(e.basedOnId);
					if(basedOn != null)
						e.style.setBaseID(basedOn.index);
				}
				
				//link span and paragraph styles
				if(e.spanStyleLinkId != null && e.style instanceof SpanStyle)
				{
					StyleEntry linkStyle = _styles.get(e.spanStyleLinkId);
					if(linkStyle != null)
						((SpanStyle)e.style).setLinkStyleID(linkStyle.index);
				}
				if(e.paragraphStyleLinkId != null && e.style instanceof ParagraphStyle)
				{
					StyleEntry nextStyle = _styles.get(e.paragraphStyleLinkId);
					if(nextStyle != null)
						((ParagraphStyle)e.style).setNextID(nextStyle.index);
				}
			}
		}
		
		/**
		 * List ids are looked up among list overrides only, so registerListOverride must have run
		 * first. Only paragraph and table styles are changed; for a table style, the values go
		 * into its whole-table paragraph properties.
		 */
		public void resolveListStyles()
		{
			for(StyleEntry e : _styles.values())
			{
				//resolve list links
				if(e.listId != null)
				{
					ParagraphProperties props = null;
					
					if(e.style instanceof ParagraphStyle)
						props = (ParagraphProperties)((ParagraphStyle)e.style).getParagraphProps();
					else if(e.style instanceof TableStyle)
						props = (ParagraphProperties)((TableStyle)e.style).getWholeTableFormat().getParagraphProps();
					else
						continue;					
		
					// -1 means the override id is unknown, in which case the list id is skipped
					// but the level is still written.
					int listId = getListIndex(e.listId);
					
					if(listId != -1)
						props.putProperty(209, IntProperty.create(listId));
					if(e.listLevel != null)
						props.putProperty(210, IntProperty.create(e.listLevel));
				}
			}
		}
		
		
		public void setDocumentProperty(int id, Property p)
		{
			_documentProps.putProperty(id, p);
		}
		
		//		SectionProperties methods
		
		public void initSectionProperties(){
			
			// Starts a fresh bag filled from the remembered page size and margins, so values given
			// to the setters below carry over to each new section.
			_sectionProps  = new SectionProperties();
			
			if(_pageWidth!=null)
			_sectionProps.putProperty(303, IntProperty.create(_pageWidth.intValue()));
			
			if(_pageHeight!=null)
            _sectionProps.putProperty(302, IntProperty.create(_pageHeight.intValue()));
			
			if(_marginLeft!=null)
            _sectionProps.putProperty(306, IntProperty.create(_marginLeft.intValue()));
			
			if(_marginRight!=null)
			_sectionProps.putProperty(307, IntProperty.create(_marginRight.intValue()));
			
			if(_marginTop!=null)
			_sectionProps.putProperty(304, IntProperty.create(_marginTop.intValue()));
			
			if(_marginBottom!=null)
			_sectionProps.putProperty(305, IntProperty.create(_marginBottom.intValue()));
			
			if(_gutter!=null)
			_sectionProps.putProperty(308, IntProperty.create(_gutter.intValue()));

		}
		
		@Override
		public void setSectionProperty(int id, Property p)
		{
			_sectionProps.putProperty(id, p);
		}
		
		/**
		 * Each page setter remembers the value for later sections and also writes it into the
		 * current section. A null only clears the remembered value and leaves the current section
		 * unchanged.
		 */
		public void setPageWidth(Long pageW){
			
			_pageWidth = pageW;
			
            if(_pageWidth!=null)
    			_sectionProps.putProperty(303, IntProperty.create(_pageWidth.intValue()));
        }

        public void setPageHeight(Long pageH){
        	
        	_pageHeight = pageH;
        	
            if(_pageHeight!=null)
    			_sectionProps.putProperty(302, IntProperty.create(_pageHeight.intValue()));
        }

        public void setMarginLeft(Long marginL){
        	
        	_marginLeft = marginL;
            
            if(_marginLeft!=null)
    			_sectionProps.putProperty(306, IntProperty.create(_marginLeft.intValue()));
        }

        public void setMarginRight(Long marginR){
        	
        	_marginRight = marginR;
            
            if(_marginRight!=null)
    			_sectionProps.putProperty(307, IntProperty.create(_marginRight.intValue()));
        }

        public void setMarginTop(Long marginT){
        	
        	_marginTop = marginT;
            
            if(_marginTop!=null)
    			_sectionProps.putProperty(304, IntProperty.create(_marginTop.intValue()));
        }

        public void setMarginBottom(Long marginB){
        	
        	_marginBottom = marginB;
            
            if(_marginBottom!=null)
    			_sectionProps.putProperty(305, IntProperty.create(_marginBottom.intValue()));
        }

        public void setGutter(Long gutter){
        	
        	_gutter = gutter;
            
            if(_gutter!=null)
    			_sectionProps.putProperty(308, IntProperty.create(_gutter.intValue()));
        }
		
		/**
		 * Nothing changes if the id is unknown or names a style of another kind. Property id 0
		 * receives the style index, for spans here and for paragraphs below.
		 */
		public void applySpanStyle(Long id)
		{
			StyleEntry e = _styles.get(id);
			if(e != null && e.style instanceof SpanStyle)
			_spanProps.putProperty(0, IntProperty.create(e.index)); 
		}
		
		public void applyParagraphStyle(Long id)
		{
			StyleEntry e = _styles.get(id);
			if(e != null && e.style instanceof ParagraphStyle)
			_paragraphProps.putProperty(0, IntProperty.create(e.index)); 
		}
		
		public void setColorTable(ArrayList<ColorProperty> colorTable)
		{
			_colorTable = colorTable;
		}
		
		/**
		 * A missing table and an out-of-range index both return null.
		 */
		public ColorProperty getColor(int index)
		{
			if(_colorTable == null || index < 0 || index >= _colorTable.size())
				return null;
				return _colorTable.get(index);
		}
		
		/**
		 * The text is written with a copy of the span properties that has allCaps set, so
		 * _spanProps itself stays unchanged. The counters grow by one whatever the length of spec.
		 * _textLength stays 0 after the flush, so the next flushSpan does not apply properties
		 * over this text again.
		 */
		public void appendSpecialText(String spec)
		{
			//ensure table level
			ensureTableLevel();
			
			flushSpan();
			SpanProperties props = (SpanProperties)_spanProps.copy();
	        props.putProperty(SpanProperties.allCaps, BooleanProperty.TRUE);
			_charsetState.applySpan(props);
			_documentWriter.setSpanProperties(props);
			_documentWriter.insertText(spec);
			_documentWriter.redo();
			_paragraphCharCount += 1;
			_sectionCharCount += 1;
			_totalCharCount += 1;
		}
		
		/**
		 * Uses the indent stored by setListIndent; if none is stored, nothing changes.
		 */
		public void applyListIndent(Integer listType)
		{
			applyListIndentProperties(listType, _listIndent, _paragraphProps);
		}
		
		
		public void setListIndent(Integer indent)
		{
			_listIndent = indent;
		}
		
		/**
		 * Both plain lists and overrides are added to the document, but getListIndex searches only
		 * overrides and getList searches only plain lists.
		 */
		public void registerList(Long listUniqueId, ListProperties properties)
		{
			int _listId = _document.addList(properties);
			_lists.put(listUniqueId, new ListEntry(_listId, properties));	
		}
		
		public ListEntry getList(Long listUniqueId)
		{
			return _lists.get(listUniqueId); 
		}
		
		
		public void registerListOverride(Long listOverrideUniqueId, ListProperties properties)
		{
			int _listId = _document.addList(properties);
			_listOverrides.put(listOverrideUniqueId, new ListEntry(_listId, properties));
		}
		
		public boolean hasLists()
		{
			return (_lists.size() > 0 || _listOverrides.size() > 0);
		}
		
		/**
		 * Returns -1 for an unknown override id.
		 */
		public int getListIndex(Long listOverrideUniqueId)
		{
			ListEntry entry = _listOverrides.get(listOverrideUniqueId);
			if(entry != null)
				return entry._listId;
			else
				return -1;
		}

		
	        //RtfTableListener implementation
		
		@Override
		public void resetRow()
		{
	        //clear cell border info
	        _charsetState.clearTrailingBorders();
	        
			// Resets the open table's builder and also rootTable, which collects properties for a
			// table that has not been opened yet.
			if(!_tableStack.isEmpty())
				_tableStack.peek().resetTableState();
			rootTable.resetTableState();
		}
		
		@Override
		public void endRow()
		{
			flushTableCell();
		}
		
		@Override
		public void endNestedRow()
		{
			flushTableCell();
		}
		
		/**
		 * Acts only inside a table. At the outermost level, a paragraph that still holds text
		 * means the last cell is open, so that cell is advanced and ended first. The row is then
		 * finished with the border state, and its properties go to the editor before the selection
		 * is cleared.
		 */
		private void flushTableCell()
		{
			if(!_tableStack.isEmpty())
			{
				RtfTableBuilder curTable = _tableStack.peek();
				
				if(_tableStack.size()==1 && _paragraphCharCount>0){
					
				// close the cell that is still open
				  curTable.advanceCell();
				  endCell();
				}
				// end current table row
				
				curTable.finishRow(_charsetState);
						
		        //clear cell border info
		        _charsetState.clearTrailingBorders();
		        
				_documentWriter.setRowProperties(curTable.rowProperties);
				_documentWriter.clearSelection();
			}
			
		} 
		
		@Override
		public void endCell()
		{
			endTableCell();
		}
		
		@Override
		public void endNestedCell()
		{
			endTableCell();
		}
		
		private void endTableCell()
		{
			// The paragraph is always finished, even outside a table. The cell steps that follow
			// need an open table, and the cell properties start empty before the current table
			// builder fills them.
			finishParagraph();
			if(!_tableStack.isEmpty()){
				// copy current cell properties to current row table
					CellProperties cellProps = new CellProperties();
					_tableStack.peek().addCellProperties(cellProps);
					_documentWriter.setCellProperties(cellProps);
				// end current cell
					_documentWriter.endCell();	
			}
		}
		
	        //RtfTableListener implementation
		
		@Override
		public void markInTable()
		{
			// Only marks the state; the table itself opens when ensureTableLevel sees the next
			// paragraph text.
			_tableState.skipContent = true;
		}
		
		@Override
		public void setNestingLevel(int level)
		{
			// Levels of zero or below are ignored, so the previous level is kept.
			if(level > 0)
				_tableState._level = level;
		}
		
		private int getPendingTableLevel()
		{
			// The stored level counts only when the paragraph was marked as in a table.
			return (!_tableState.skipContent)? 0: _tableState._level; 
		}
		
		//returns current table level or 0 if not in a table
		private int getCurrentTableLevel()
		{
			return (_tableStack.isEmpty())? 0 : _tableStack.peek()._level;
		}
		
		/**
		 * Only a paragraph's first text can change the nesting. Example: a pending level of 2 with
		 * no open table runs startTableLevel twice. A pending level of 0 with two open tables ends
		 * both, stopping early if the stack empties.
		 */
		private void ensureTableLevel()
		{
			if(_paragraphCharCount == 0)
			{
				int pendingLevel = getPendingTableLevel();
				int currentLevel = getCurrentTableLevel();
				if(pendingLevel != currentLevel)
				{
					while(pendingLevel > currentLevel)
					{
						startTableLevel();
						++currentLevel;
					}
					while(pendingLevel < currentLevel && endTableLevel())
						--currentLevel;
				}
			}
		}
		
		protected void startTableLevel()
		{
			// The builder that has been collecting properties becomes the opened table, one level
			// deeper than the current top. A fresh rootTable then collects properties for the next
			// table.
			RtfTableBuilder table = rootTable;
			table.setLevel(getCurrentTableLevel() + 1); 
			rootTable = new RtfTableBuilder(1);
			_tableStack.push(table);
			_documentWriter.startTable();
		}
		
		protected boolean endTableLevel()
		{
			if(!_tableStack.empty())
			{
				RtfTableBuilder table = _tableStack.pop();
				// Table properties reach the editor only when the table closes, so everything set
				// while it was open is included.
				_documentWriter.setTableProperties(table.tableProperties);
				_documentWriter.endTable();				
				return true;
			}else{
				return false;
			}
		}
		
		@Override
		public void setRowIndent(int rowIndent)
		{
			currentTableState().setRowIndent(rowIndent);
		}
		
		@Override
		public void setRowLeftIndent(int rowLeftIndent)
		{
			currentTableState().setRowLeftIndent(rowLeftIndent);
		}
		
		@Override
		public void setCellWidth(int cellWidth)
		{
			currentTableState().setPreferredWidth(cellWidth);
		}
		
		@Override
		public void setCellWidthType(int cellWidthType) {
			currentTableState().setPreferredWidthType(cellWidthType);
		}

		@Override
		public void defineCell(int cellBackgroundColor)
		{
			currentTableState().endCell(cellBackgroundColor, _charsetState);
		}
		
		@Override
		public void setCellProperty(int id, Property p)
		{
			currentTableState().setCellProperty(id, p);
		}
		
		@Override
		public void setTableProperty(int id, Property p)
		{
			currentTableState().setTableProperty(id, p);
		}
		
		@Override
		public void setRowProperty(int id, Property p)
		{
			currentTableState().setRowProperty(id, p);
		}
		@Override
		public void setTableWidth(int tableWidth) {
			currentTableState().setTableWidthValue(tableWidth);
		}

		@Override
		public void setTableWidthType(int tableWidthType) {
			currentTableState().setTableWidthType(tableWidthType);
		}

		@Override
		public void setTableIndent(int tableIndent) {
			currentTableState().setTableIndentValue(tableIndent);
		}

		@Override
		public void setTableIndentType(int tableIndentType) {
			currentTableState().setTableIndentType(tableIndentType);
		}
		
		@Override
		public void setTableBidi(int bidi) {
			currentTableState().setTableBidi(bidi);
		}
		
		private RtfTableBuilder currentTableState()
		{
			// Property calls go to the innermost open table, or to rootTable when no table is
			// open.
			return (!_tableStack.isEmpty())? _tableStack.peek() : rootTable;
		}	
		
		/**
		 * Does nothing when either value is null or the indent is 0. A negative indent gives type
		 * 2 with its magnitude, so -360 gives type 2 and 360. Otherwise, list type 1 gives type 0
		 * and any other list type gives type 1, with the indent kept as is.
		 */
		public static void applyListIndentProperties(Integer listType, Integer listIndent, ParagraphProperties pProps)
		{
			if(listIndent != null && listType != null &&listIndent != 0)
			{
				IntProperty indentType = null;
				IntProperty indent = null;
				if(listIndent < 0)
				{
					indentType = IntProperty.create(2);
					indent = IntProperty.create((-listIndent));
				}	
				else if(listType == 1)
				{
					indentType = IntProperty.create(0);
					indent = IntProperty.create(listIndent);
				}
				else
				{
					indentType = IntProperty.create(1);
					indent = IntProperty.create(listIndent);
				}
				
				pProps.putProperty(205, indentType);
				pProps.putProperty(206, indent);
			}
		}
		
		
		public void applyTableStyle(Long id)
		{
			StyleEntry e = _styles.get(id);
			// Unknown ids and styles that are not table styles are ignored.
			if(e != null && e.style instanceof TableStyle)
			currentTableState().setTableFlag(e.index); 
		}
	
		// SectionListener implementation
	
		
		@Override
		public void startColumn(int index)
		{
			// Columns must be declared in order from 1. An index that skips or repeats one is
			// ignored, and later width and spacing calls go to the previous current column.
			// Example: with two columns collected, only index 3 adds a new one.
			if(index == _columns.size() + 1)
			{
				_currentColumn = new ColumnEntry();
				_columns.add(_currentColumn);
			}
		}
	
		@Override
		public void setColumnWidth(int columnWidth)
		{
			// Calls made before any column was started are ignored.
			if(_currentColumn != null)
				_currentColumn._width = columnWidth;
		}
	
		
		@Override
		public void setColumnSpacing(int columnSpacing)
		{
			if(_currentColumn != null)
				_currentColumn.spacing = columnSpacing;
		}
		
	
		//TabListener implementation
		
		@Override
		public void setTabAlignment(int alignment)
		{
			_tabState.setTabAlignment(alignment);
		}
		@Override
		public void setTabPosition(int position)
		{
			_tabState.setTabPosition(position);
		}
		@Override
		public void setTabLeader(int leader)
		{
			_tabState.setTabLeader(leader);
		}
	
	        //CharacterListener implementation
		
		@Override
		public void setBorderStyle(Integer styleId)
		{
			_charsetState.setBorderStyle(styleId);
		}
	
		@Override
		public void selectBorder(int value)
		{
			_charsetState.selectBorder(value);
		}
	
		
		@Override
		public void setBorderWidth(int value)
		{
			_charsetState.setWidth(value);
		}
	
		
		@Override
		public void setBorderColor(ColorProperty color)
		{
			_charsetState.setBorderColor(color);
		}
		
		public void startBookmark(String name)
		{
			BookmarkProperties props = new BookmarkProperties();
			props.putProperty(400, new StringProperty(name));
			// Names starting with an underscore also get property 401 set to true.
			if(name.startsWith("_"))
				props.putProperty(401, BooleanProperty.TRUE);
			
			_documentWriter.startBookmark(props);
			// A second start with the same name replaces the stored entry, so only the latest one
			// is ended.
			_bookmarks.put(name, props);
		}
			
		public void endBookmark(String name)
		{
			// Ending an unknown or already ended name does nothing.
			BookmarkProperties props = _bookmarks.remove(name);
			if(props != null)
			{
				_documentWriter.endBookmark(props);	
			}
		}
		
	// members
	private FontEntry          _currentFont;
	private HashMap<Long,FontEntry>   _fonts      	   = new HashMap<Long,FontEntry>();
	private HashMap<Long,StyleEntry>  _styles     	   = new HashMap<Long,StyleEntry>();
	private long               _defaultFontId  = 0;
	private DocumentModelHost _document;
	private DocumentEditor _documentWriter;
	
	/**
	 * Characters appended since the last flushSpan.
	 */
	private int                _textLength = 0;
	
	/**
	 * These count per paragraph and per section. _totalCharCount is never reset and tells
	 * finishDocument whether any text was written.
	 */
	private int				   _paragraphCharCount = 0;
	private int				   _sectionCharCount = 0;
	private int				   _totalCharCount		= 0;
	private Stack<SavedState>		   _stateStack = new Stack<SavedState>();
	private ArrayList<ColumnEntry>		_columns = new ArrayList<ColumnEntry>();
	private ColumnEntry				_currentColumn;
	
	//document size by default
	private Long _pageWidth     = Long.valueOf("12240"); //8.5 inches
	private Long _pageHeight    = Long.valueOf("15840"); //11 inches 
	private Long _marginLeft    = Long.valueOf("1800");  //1.25 inches
	private Long _marginRight   = Long.valueOf("1800");  //1.25 inches
	private Long _marginTop     = Long.valueOf("1440");  //1 inch
	private Long _marginBottom  = Long.valueOf("1440");  //1 inch
	private Long _gutter        = Long.valueOf("0");     //0 inches
		
	private HashMap<Long, ListEntry> _lists         = new HashMap<Long, ListEntry>();
	private HashMap<Long, ListEntry> _listOverrides = new HashMap<Long, ListEntry>();
	
	
	private TabStopState _tabState = new TabStopState();
	/**
	 * Collects table, row and cell properties before a table opens; startTableLevel pushes this
	 * builder and replaces it with a new one.
	 */
	RtfTableBuilder						rootTable = new RtfTableBuilder(1);
	private Stack<RtfTableBuilder>				_tableStack;
	
	private RtfBorderState					_charsetState;	//current RTF chars state (e.g. border)
	
	/**
	 * Records whether the current paragraph was marked as in a table, and at which nesting level.
	 */
	private RtfParseState					_tableState;
	
	private HashMap<String, BookmarkProperties> _bookmarks = new HashMap<String, BookmarkProperties>();
	
	//common documentModel properties
	private DocumentProperties _documentProps;
	private SectionProperties  _sectionProps; 
	private SpanProperties	   _spanProps;
	private ParagraphProperties  _paragraphProps;
	
	/**
	 * Null until setListIndent is called.
	 */
	private Integer _listIndent;
	
	private ArrayList<ColorProperty> _colorTable;
	
	static class ColumnEntry
	{
		public ColumnEntry()
		{
			// The width stays -1 unless setColumnWidth gives one.
			_width = -1;
			spacing = 0;
		}
		public int _width;
		public int spacing;
	}
	
	static class SavedState
	{
		/**
		 * Holds the objects that were current at pushState so that popState can put them back.
		 */
		public SavedState(ElementProperties sp, ElementProperties pp, RtfBorderState cs, TabStopState paragraphTabs)
		{
			spanProperties = sp;
			paragraphProperties = pp;
			charsetState = cs;
			tabStops = paragraphTabs;
		}
		public ElementProperties spanProperties;
		public ElementProperties paragraphProperties;
		public RtfBorderState charsetState;
		public TabStopState tabStops;
	}
}

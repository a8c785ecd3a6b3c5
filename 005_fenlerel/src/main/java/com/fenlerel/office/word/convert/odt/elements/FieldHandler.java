/*
 * Registers handlers for field elements, bookmarks and page numbers, all keyed by tag name under
 * key -600. FieldHandler adds nothing to its base except an empty child registration. Each plain
 * field tag therefore maps to its own FieldHandler instance, which differs from the others only by
 * the tag string it was built with. registerFields is static: the caller passes its own key-to-map
 * table. The field map is merged into whatever map already sits under -600, or is stored there if
 * there is none.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;

import java.util.HashMap;

/**
 * One instance is created per field tag. The class declares no fields of its own.
 */
public class FieldHandler extends FieldBaseHandler {

	public FieldHandler(String tagInfo) {
		super(tagInfo);
	}	
	
	/**
	 * Left empty, so field elements get no child handlers from this class.
	 */
	@Override
	protected void registerChildHandlers() {
	}
	
	/**
	 * Every call builds fresh handler instances, so two tables filled by this method never share a
	 * handler object. The passed table is changed in place and nothing is returned.
	 */
	public static void registerFields(HashMap<Integer, HashMap<String, MappedElementHandler>> fieldsList) {
		HashMap<String, MappedElementHandler> fieldHandlers = new HashMap<>();
		
		fieldHandlers.put("ruby-text", new FieldHandler("ruby-text"));
		fieldHandlers.put("date", new FieldHandler("date"));
		fieldHandlers.put("time", new FieldHandler("time"));
		
		fieldHandlers.put("page-continuation", new FieldHandler("page-continuation"));
		
		fieldHandlers.put("sender-firstname", new FieldHandler("sender-firstname"));
		fieldHandlers.put("sender-lastname", new FieldHandler("sender-lastname"));
		fieldHandlers.put("sender-initials", new FieldHandler("sender-initials"));
		fieldHandlers.put("sender-title", new FieldHandler("sender-title"));
		fieldHandlers.put("sender-position", new FieldHandler("sender-position"));
		fieldHandlers.put("sender-email", new FieldHandler("sender-email"));
		fieldHandlers.put("sender-phone-private", new FieldHandler("sender-phone-private"));
		fieldHandlers.put("sender-fax", new FieldHandler("sender-fax"));
		fieldHandlers.put("sender-company", new FieldHandler("sender-company"));
		fieldHandlers.put("sender-phone-work", new FieldHandler("sender-phone-work"));
		fieldHandlers.put("sender-street", new FieldHandler("sender-street"));
		fieldHandlers.put("sender-city", new FieldHandler("sender-city"));
		fieldHandlers.put("sender-postal-code", new FieldHandler("sender-postal-code"));
		fieldHandlers.put("sender-country", new FieldHandler("sender-country"));
		fieldHandlers.put("sender-state-or-province", new FieldHandler("sender-state-or-province"));		
		
		fieldHandlers.put("author-name", new FieldHandler("author-name"));
		fieldHandlers.put("author-initials", new FieldHandler("author-initials"));
		
		fieldHandlers.put("chapter", new FieldHandler("chapter"));
		
		fieldHandlers.put("file-name", new FieldHandler("file-name"));
		fieldHandlers.put("template-name", new FieldHandler("template-name"));
		fieldHandlers.put("sheet-name", new FieldHandler("sheet-name"));

		fieldHandlers.put("initial-creator", new FieldHandler("initial-creator"));
		fieldHandlers.put("creation-date", new FieldHandler("creation-date"));
		fieldHandlers.put("creation-time", new FieldHandler("creation-time"));
		fieldHandlers.put("description", new FieldHandler("description"));
		fieldHandlers.put("user-defined", new FieldHandler("user-defined"));			
		
		fieldHandlers.put("print-time", new FieldHandler("print-time"));
		fieldHandlers.put("print-date", new FieldHandler("print-date"));
		fieldHandlers.put("printed-by", new FieldHandler("printed-by"));
		fieldHandlers.put("subject", new FieldHandler("subject"));
		fieldHandlers.put("keywords", new FieldHandler("keywords"));	
		fieldHandlers.put("editing-cycles", new FieldHandler("editing-cycles"));
		fieldHandlers.put("editing-duration", new FieldHandler("editing-duration"));
		fieldHandlers.put("modification-time", new FieldHandler("modification-time"));
		fieldHandlers.put("modification-date", new FieldHandler("modification-date"));
		fieldHandlers.put("creator", new FieldHandler("creator"));
		fieldHandlers.put("page-count", new FieldHandler("page-count"));
		fieldHandlers.put("paragraph-count", new FieldHandler("paragraph-count"));
		fieldHandlers.put("word-count", new FieldHandler("word-count"));
		fieldHandlers.put("character-count", new FieldHandler("character-count"));
		fieldHandlers.put("table-count", new FieldHandler("table-count"));
		fieldHandlers.put("image-count", new FieldHandler("image-count"));
		fieldHandlers.put("object-count", new FieldHandler("object-count"));
		
		fieldHandlers.put("bibliography-mark", new FieldHandler("bibliography-mark"));	
		
		// Both bookmark start tags use BookmarkStartHandler and differ only in the boolean passed:
		// true for the bookmark tag, false for bookmark-start.
		fieldHandlers.put("bookmark", new BookmarkStartHandler("bookmark", true));
		fieldHandlers.put("bookmark-start", new BookmarkStartHandler("bookmark-start", false));
		fieldHandlers.put("bookmark-end", new BookmarkEndHandler());	
		// BookmarkEndHandler and PageNumberHandler take no tag argument, unlike every other entry
		// here.
		fieldHandlers.put("page-number", new PageNumberHandler());
		
		// Merging keeps any other handlers the caller already has under -600. However, putAll
		// replaces a handler whose tag matches a field tag; for example, a caller's own date
		// handler would be overwritten.
		HashMap<String, MappedElementHandler> fieldHandlers2 = fieldsList.get(-600);
		
		if (fieldHandlers2 != null) {
			fieldHandlers2.putAll(fieldHandlers);
		}
		else {
			// With no map under -600 yet, the new map object itself goes into the caller's table.
			fieldsList.put(-600, fieldHandlers);
		}
	} 	

}

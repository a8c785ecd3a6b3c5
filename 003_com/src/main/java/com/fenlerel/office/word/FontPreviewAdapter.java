/*
 * Fills a font-picker list with one entry per span-property set, drawing each row in both the
 * closed and dropdown views through a FontPreview that renders its font. ArrayAdapter inflates and
 * recycles rows from font_preview_item, then bindPreview attaches the document model and default
 * span properties to the row's preview, sets the item's properties, and labels it with the font
 * name looked up in the document by index.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.ui.FontPreview;

import java.util.List;

public class FontPreviewAdapter extends ArrayAdapter<ElementProperties> {
	
	private DocumentModelImpl _document;
	
	public FontPreviewAdapter(Context context, DocumentModelImpl document, List<ElementProperties> list) {
		super(context, AppResources.AppLayouts.font_preview_item, AppResources.AppViewIds.font_name, list);
		_document = document;
		setDropDownViewResource(AppResources.AppLayouts.font_preview_item);
	}
	
	/**
	 * Runs after ArrayAdapter has recycled or inflated the row and set its font_name text from the
	 * item's toString().
	 */
	private void bindPreview(View view, int position) {		
		FontPreview fontPreview = (FontPreview)view.findViewById(AppResources.AppViewIds.font_preview);
		fontPreview.setDocumentModel(_document);
		fontPreview.setDefaultProperties(SpanProperties.DEFAULT_PROPERTIES);
		ElementProperties p = getItem(position);
		fontPreview.setProperties(p);
		int fontNameIdx = p.getIntProperty(SpanProperties.FONT_NAME, -1);
		VersionCompatibilityUtils.getInstance().setLayerType(fontPreview, 1);

		// An item with no FONT_NAME property keeps the label set by ArrayAdapter; otherwise the
		// preview shows, and announces, the name from the document's font table.
		if (fontNameIdx >= 0) {
			fontPreview.setText(_document.getFontNameAt(fontNameIdx));
            fontPreview.setContentDescription(_document.getFontNameAt(fontNameIdx));
        }
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		bindPreview(view, position);
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		bindPreview(view, position);
		return view;
	}

}

/*
 * Supplies both list rows and drop-down rows for ElementProperties items, each inflated by
 * ArrayAdapter from the same layout. Each row's FontPreview gets the document and the item's span
 * properties. Its text and content description become the style name looked up by the item's
 * charStyleId, or the item's toString when no id is set.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.ui.FontPreview;

import java.util.List;

/**
 * Adapter shows each item's style name rendered with that item's span properties.
 */
public class FontPreviewAdapter2 extends ArrayAdapter<ElementProperties> {

    private WordDocument _document;


    public FontPreviewAdapter2(Context context, WordDocument wordDocument, List<ElementProperties> dataList) {
        // The base adapter binds each item's toString into font_preview_text; bindPreview then
        // works on the separate font_preview view in that row.
        super(context, AppResources.LayoutIds.font_preview_list_item, AppResources.IdRes.font_preview_text, dataList);
        _document = wordDocument;
        setDropDownViewResource(AppResources.LayoutIds.font_preview_list_item);
    }

    @Override
    public View getView(int offset, View convertView, ViewGroup parent) {
        View view = super.getView(offset, convertView, parent);
        bindPreview(view, offset);

        return view;
    }

    @Override
    public View getDropDownView(int offset, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(offset, convertView, parent);
        bindPreview(view, offset);

        return view;
    }

    private void bindPreview(View view, int offset){
        // Every field is set on each bind, so a recycled convertView is fully re-initialised for
        // the new position.
        FontPreview fontView = (FontPreview)view.findViewById(AppResources.IdRes.font_preview);
        fontView.setDocument(_document);
        fontView.setSpanDefaults(SpanProperties.defaultSpanProperties);
        ElementProperties itemProps = getItem(offset);
        fontView.setSpan(itemProps);
        // Example: charStyleId 3 shows getStyleName(3) as both text and description, while a
        // missing charStyleId yields -1.
        int styleId = itemProps.getIntProperty(SpanProperties.charStyleId, -1);
        VersionCompatibilityUtils.get().setLayerType(fontView, 1);

        // An item without charStyleId (-1) shows the same text the base adapter bound.
        if(styleId >= 0) {
            fontView.setText(_document.getStyleName(styleId));
            fontView.setContentDescription(_document.getStyleName(styleId));
        } else {
            fontView.setText(itemProps.toString());
            fontView.setContentDescription(itemProps.toString());
        }

    }
}

/*
 * Adapts style items for a drop-down whose rows preview each style name in that style's own
 * formatting. The constructor inserts a no-style item with styleIndex -1 at position 0, previewed
 * with a plain font size of 22, and getItemId returns styleIndex, so that row's id is -1. The
 * closed view and the drop-down rows both go through bindView, which sets up the FontPreview and
 * picks an icon for linked, character or paragraph styles.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStylePropertiesGetter;
import com.fenlerel.office.word.ui.FontPreview;

import java.util.List;

public class StyleDropDownAdapter extends ArrayAdapter<WordEditor.StyleItem> 
{
    /**
     * Fixed font size used only to preview the no-style row.
     */
    private HashMapElementProperties previewProperties;
    private DocumentModelImpl _document;
    
	public StyleDropDownAdapter(Context context, DocumentModelImpl doc, List<WordEditor.StyleItem> items)
	{
	    super(context, AppResources.AppLayouts.style_list_item, AppResources.AppViewIds.style_item_text, items);
	    this._document = doc;
	    setDropDownViewResource(AppResources.AppLayouts.style_list_item);
        previewProperties = new HashMapElementProperties();
        previewProperties.setProperty(SpanProperties.FONT_SIZE, IntProperty.create(22));
	    WordEditor.StyleItem noStyle = new WordEditor.StyleItem();
	    noStyle.styleIndex = -1;
	    // Occupies position 0, which bindView treats as the no-style row.
	    insert(noStyle, 0);
	}

    /**
     * Rows are recycled, so both branches set the icon visibility and the styled flag rather than
     * relying on defaults.
     */
    private void bindView(View view, int position)
    {
        FontPreview preview = (FontPreview)view.findViewById(AppResources.AppViewIds.font_preview);
        preview.setDocumentModel(_document);
        preview.setPreviewProperty(SpanProperties.FONT_NAME);
        VersionCompatibilityUtils.getInstance().setLayerType(preview, 1);
        if(position == 0){
            preview.setProperties(previewProperties);
            preview.setText(getContext().getString(AppResources.AppStrings.no_style));
            preview.setContentDescription(getContext().getString(AppResources.AppStrings.no_style));
            ((ImageView)view.findViewById(AppResources.AppViewIds.style_type_icon)).setVisibility(View.INVISIBLE);
            preview.setStyled(false);
        } else {
            preview.setStyled(true);
            WordEditor.StyleItem item = getItem(position);
            preview.setProperties(new SpanStylePropertiesGetter(_document, item._style));
            preview.setText(item._style.getName());
            preview.setContentDescription(item._style.getName());
            ImageView img = (ImageView)view.findViewById(AppResources.AppViewIds.style_type_icon);
            img.setVisibility(View.VISIBLE);
            // A linked style shows the linked icon whatever its type; types 0 and 1 get the
            // character and paragraph icons.
            if(item._style.getLinkStyleId() != -1) {
                img.setImageResource(AppResources.AppDrawables.ic_style_linked);
            } else if(item._style.getType() == 0) {
                img.setImageResource(AppResources.AppDrawables.ic_style_character);
            } else if(item._style.getType() == 1) {
                img.setImageResource(AppResources.AppDrawables.ic_style_paragraph);
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getDropDownView(position, convertView, parent);
        bindView(view, position);
        return view;
    }

    /**
     * Returns the style index rather than the position, so the no-style row gives -1.
     */
    @Override
    public long getItemId(int position)
    {
        return getItem(position).styleIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        bindView(view, position);
        return view;
    }
}

/*
 * Lists style items for a spinner or list, drawing each row, in both its normal and drop-down
 * forms, as a live preview of the style in the given document. The constructor adds a clear-style
 * entry with id -1 at position 0, and that position is drawn as a fixed label in a 22-size span
 * with no style icon. Every other row previews its style's span properties, shows the style's name
 * as text and content description, and picks an icon from whether the style is linked or from its
 * type. Item ids are the items' own ids rather than their positions.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStylePropertiesGetter;
import com.fenlerel.office.word.ui.FontPreview;

import java.util.List;

public class FontPreviewAdapter extends ArrayAdapter<WordEditor.StyleItem>
{
    private WordDocument _document;
    private HashMapElementProperties clearStyleProps;

    public FontPreviewAdapter(Context context, WordDocument wordDocument, List<WordEditor.StyleItem> objects)
    {
        // The text view id lets ArrayAdapter fill in the item's text, and bindPreview then draws
        // the preview over it.
        super(context, R.layout.font_preview_list_item, R.id.font_preview_text, objects);

        _document = wordDocument;

        setDropDownViewResource(R.layout.font_preview_list_item);

        clearStyleProps = new HashMapElementProperties();
        // Span used only for the clear-style row at position 0, so it has a fixed font size rather
        // than one taken from a style.
        clearStyleProps.putProperty(SpanProperties.fontSize, IntProperty.create(22));
        // Position 0 holds the "clear style" entry
        WordEditor.StyleItem item = new WordEditor.StyleItem();
        item.id = -1;
        // Inserting at index 0 moves every style passed in by one position, so position 0 in
        // bindPreview and getItemId is always this entry.
        this.insert(item, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = super.getView(position, convertView, parent);
        bindPreview(itemView, position);
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View itemView = super.getDropDownView(position, convertView, parent);
        bindPreview(itemView, position);
        return itemView;
    }

    /**
     * Shared by getView and getDropDownView, so both the closed spinner and its drop-down rows
     * show the same preview.
     */
    private void bindPreview(View itemView, int position)
    {
        FontPreview fp = (FontPreview) itemView.findViewById(R.id.font_preview);
        fp.setDocument(_document);
        fp.setSpanDefaults(SpanProperties.defaultSpanProperties);
        VersionCompatibilityUtils.getInstance().setImportantForAccessibility(fp, 1);
        if (position == 0) {
            fp.setSpan(clearStyleProps);
            fp.setText(getContext().getString(R.string.font_preview_list_item_clear_style));
            fp.setContentDescription(getContext().getString(R.string.font_preview_list_item_clear_style));
            ImageView iconPreview = (ImageView) itemView.findViewById(R.id.style_preview_icon);
            // INVISIBLE rather than GONE keeps the icon's space, so the clear-style text lines up
            // with the rows below it.
            iconPreview.setVisibility(View.INVISIBLE);
            fp.setStylePreviewEnabled(false);
        } else {
            fp.setStylePreviewEnabled(true);
            final WordEditor.StyleItem item = getItem(position);
            // The span is read from the style as applied in this document, so the preview shows
            // the style's resolved properties.
            fp.setSpan(new SpanStylePropertiesGetter(_document, item._style));
            fp.setText(item._style.getName());
            fp.setContentDescription(item._style.getName());

            ImageView iconPreview = (ImageView) itemView.findViewById(R.id.style_preview_icon);
            iconPreview.setVisibility(View.VISIBLE);
            // A linked style gets the linked icon whatever its type; otherwise type 0 gets the
            // paragraph icon and type 1 the character icon.
            if (item._style.getLinkedStyleId() != -1)
                iconPreview.setImageResource(R.drawable.style_linked);
            else if (item._style.getType() == 0)
                iconPreview.setImageResource(R.drawable.style_paragraph);
            else if (item._style.getType() == 1)
                iconPreview.setImageResource(R.drawable.style_character);
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Position 0 gives -1 here, which marks the clear-style entry for callers that work with
        // ids.
        return getItem(position).id;
    }
}

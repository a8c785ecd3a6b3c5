/*
 * Bundles a layout type, page metrics, margins and text settings into one value that compares by
 * all four fields, with hashCode built from the same fields, so equal specs can serve as the same
 * map key. The copy constructor makes fresh copies of each part. The registry constructor shares
 * the registry's own objects.
 */
package com.fenlerel.msrmsdk.epub.layout;

public class LayoutSpec {
    public LayoutType layoutType;
    public PageMetrics size;
    public Margins _margins;
    public TextSettings _textSettings;

    /**
     * Each part's copy constructor reads fields from its argument, so copying a spec whose size,
     * margins or text settings is null throws NullPointerException, for example one built with a
     * null layout type.
     */
    public LayoutSpec(LayoutSpec layoutSpec) {
        layoutType = layoutSpec.layoutType;
        size = new PageMetrics(layoutSpec.size);
        _margins = new Margins(layoutSpec._margins);
        _textSettings = new TextSettings(layoutSpec._textSettings);
    }

    /**
     * Stores references, not copies, so later changes to the registry's objects show through. size
     * is null when the registry has no metrics for the type, and a null type gives an all-null
     * spec.
     */
    public LayoutSpec(LayoutRegistry registry, LayoutType layoutType) {
        this.layoutType = layoutType;
        if(layoutType != null) {
            size = registry.getLayout(layoutType);
            _margins = registry.getMargins();
            _textSettings = registry.getTextSettings();
        } else {
            size = null;
            _margins = null;
            _textSettings = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LayoutSpec other = (LayoutSpec) obj;
        // Enum values are compared by identity.
        if (layoutType != other.layoutType)
            return false;
        if (size == null) {
            if (other.size != null)
                return false;
        } else if (!size.equals(other.size))
            return false;
        if (_margins == null) {
            if (other._margins != null)
                return false;
        } else if (!_margins.equals(other._margins))
            return false;
        if (_textSettings == null) {
            if (other._textSettings != null)
                return false;
        } else if (!_textSettings.equals(other._textSettings))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the fields with multiplier 31; a null field counts as 0, and the fields are the
        // same ones equals checks.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((layoutType == null) ? 0 : layoutType.hashCode());
        result = prime * result + ((size == null) ? 0 : size.hashCode());
        result = prime * result + ((_margins == null) ? 0 : _margins.hashCode());
        result = prime * result + ((_textSettings == null) ? 0 : _textSettings.hashCode());

        return result;
    }
}

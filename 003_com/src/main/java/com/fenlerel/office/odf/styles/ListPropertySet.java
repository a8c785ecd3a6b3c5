package com.fenlerel.office.odf.styles;

/**
 * The properties of a list level (style:list-level-properties), with the label alignment that
 * a style:list-level-label-alignment child gives.
 */
public class ListPropertySet extends PropertySet {
    private LabelAlignment labelAlignment;

    public LabelAlignment getLabelAlignment() {
        return labelAlignment;
    }

    public void setLabelAlignment(LabelAlignment labelAlignment) {
        this.labelAlignment = labelAlignment;
    }

    /**
     * Where a list label stands: the values of fo:margin-left, fo:text-indent,
     * text:label-followed-by and text:list-tab-stop-position as written in the document.
     */
    public static class LabelAlignment {
        private String marginLeft;
        private String textIndent;
        private String labelFollowedBy;
        private String tabStopPosition;

        public LabelAlignment(String marginLeft, String textIndent, String labelFollowedBy, String tabStopPosition) {
            this.marginLeft = marginLeft;
            this.textIndent = textIndent;
            this.labelFollowedBy = labelFollowedBy;
            this.tabStopPosition = tabStopPosition;
        }

        public String getMarginLeft() {
            return marginLeft;
        }

        public String getTextIndent() {
            return textIndent;
        }

        public String getLabelFollowedBy() {
            return labelFollowedBy;
        }

        public String getTabStopPosition() {
            return tabStopPosition;
        }
    }
}

package com.fenlerel.office.odf.styles;

/**
 * A page layout (style:page-layout): its page properties and the properties of its header and
 * footer, each null when the layout does not give them.
 */
public class PageLayout extends PropertySet {
    private String name;
    private PageLayoutProperties pageLayoutProperties;
    private HeaderFooterProperties headerProperties;
    private HeaderFooterProperties footerProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PageLayoutProperties getPageLayoutProperties() {
        return pageLayoutProperties;
    }

    public void setPageLayoutProperties(PageLayoutProperties pageLayoutProperties) {
        this.pageLayoutProperties = pageLayoutProperties;
    }

    public HeaderFooterProperties getHeaderProperties() {
        return headerProperties;
    }

    public void setHeaderProperties(HeaderFooterProperties headerProperties) {
        this.headerProperties = headerProperties;
    }

    public HeaderFooterProperties getFooterProperties() {
        return footerProperties;
    }

    public void setFooterProperties(HeaderFooterProperties footerProperties) {
        this.footerProperties = footerProperties;
    }
}

package com.fenlerel.office.odf.styles;

/**
 * A master page (style:master-page): its name and the page layout it uses.
 */
public class StyleComponent extends PropertySet {
    private String name;
    private PageLayout pageLayout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public void setPageLayout(PageLayout pageLayout) {
        this.pageLayout = pageLayout;
    }
}

package com.fenlerel.office.odf.styles;

import java.util.ArrayList;

/**
 * The styles in effect at the element being read, innermost last, with the lists it is nested
 * in. A property is looked up from the innermost style outwards, each style with its parents.
 */
public class StyleStack {
    protected final ArrayList<Style> stack = new ArrayList<Style>();
    protected final ArrayList<ListStyle> listStyles = new ArrayList<ListStyle>();
    protected int listLevel;
    protected boolean listHeader;

    public void pushStyle(Style style) {
        stack.add(style);
    }

    /**
     * Removes the innermost style; the stack must not be empty.
     */
    public void popStyle() {
        stack.remove(stack.size() - 1);
    }

    public void push(Style style) {
        pushStyle(style);
    }

    public Style pop() {
        Style style = peek();
        popStyle();
        return style;
    }

    /**
     * The innermost style, or null when the stack is empty.
     */
    public Style peek() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Style getTopStyle() {
        return peek();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * The value of a style attribute, from the innermost style that has it.
     */
    public String getProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getTextProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getTextProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getParagraphProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getParagraphProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getTableCellProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getTableCellProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Row properties are kept where a style keeps its list properties (see the row handlers).
     */
    public String getTableRowProperty(StyleProperty property) {
        return getListProperty(property);
    }

    public String getTableProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getTableProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getGraphicProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getGraphicProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getListProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getListProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getDrawingPageProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getDrawingPageProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getChartProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getChartProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getSectionProperty(StyleProperty property) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Style style = stack.get(i);
            String value = style == null ? null : style.getSectionProperty(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Enters a list: its style applies to the list's items until popListStyle.
     */
    public void pushListStyle(ListStyle listStyle) {
        listStyles.add(listStyle);
        enterList();
    }

    public void popListStyle() {
        leaveList();
        listStyles.remove(listStyles.size() - 1);
    }

    /**
     * The style of the innermost list, or null outside lists.
     */
    public ListStyle getListStyle() {
        return listStyles.isEmpty() ? null : listStyles.get(listStyles.size() - 1);
    }

    public void enterList() {
        listLevel++;
    }

    public void leaveList() {
        if (listLevel > 0) {
            listLevel--;
        }
    }

    /**
     * The 1-based nesting level of the list being read; 0 outside lists.
     */
    public int getListLevel() {
        return listLevel;
    }

    /**
     * Marks whether the item being read is a list header, which shows no number.
     */
    public void setListHeader(boolean listHeader) {
        this.listHeader = listHeader;
    }

    /**
     * Whether the item being read is numbered: it is in a list and is no list header.
     */
    public boolean isNumbered() {
        return listLevel > 0 && !listHeader;
    }
}

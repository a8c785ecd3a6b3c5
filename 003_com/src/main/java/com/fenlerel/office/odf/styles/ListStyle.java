package com.fenlerel.office.odf.styles;

import java.util.ArrayList;
import java.util.List;

/**
 * A list style (text:list-style): one level style per list level, in document order.
 */
public class ListStyle extends Style {
    private final List<ListLevelStyle> levelStyles = new ArrayList<ListLevelStyle>();

    public void addLevelStyle(ListLevelStyle levelStyle) {
        levelStyles.add(levelStyle);
    }

    public List<ListLevelStyle> getLevelStyles() {
        return levelStyles;
    }

    /**
     * The style of the 0-based level, or null when the list style defines fewer levels.
     */
    public ListLevelStyle getLevel(int level) {
        return level >= 0 && level < levelStyles.size() ? levelStyles.get(level) : null;
    }
}

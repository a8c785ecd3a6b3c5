/*
 * Resolves the definition of one level of a list and answers queries on it, with fixed fallbacks
 * when no definition is found. reset must run before the getters. It looks up the level in the
 * list's own properties; when that definition carries a number format override, it keeps only the
 * override and takes the remaining level properties from the base list. The instance is reused,
 * and each reset discards the previous level.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;

public class ListLevelProperties {
    private ElementProperties properties;
    private IntProperty levelOverride;
    private DocumentModel document;

    public ListLevelProperties(DocumentModel document) {
        this.document = document;
    }

    public int getStartAt() {
        return this.properties != null ? this.properties.getIntProperty(902, 0) : 0;
    }

    public String getLevelText() {
        return this.properties != null ? this.properties.getStringProperty(907, "") : "";
    }

    public boolean isLegalNumbering() {
        return this.properties != null ? this.properties.getBooleanProperty(905, false) : false;
    }

    /**
     * True only when 903 is present and equals 0; an absent value counts as restarting.
     */
    public boolean isNoRestart() {
        return this.properties != null && this.properties.getIntProperty(903, -1) == 0;
    }

    /**
     * The override from the list's own level definition beats the level properties, and with
     * neither the format is 1.
     */
    public int getNumberFormat() {
        return this.levelOverride != null ? this.levelOverride.getValue() :
        				this.properties != null ? this.properties.getIntProperty(900, 1) : 
        				1;
    }

    public int getStyleId() {
        return this.properties != null ? this.properties.getIntProperty(904, -1) : -1;
    }

    public ElementProperties getLevelParagraphProperties() {
        if (this.properties != null) {
            ContainerProperty pProp = (ContainerProperty) this.properties.getProperty(909);
            if (pProp != null)
                return pProp.getProperties();
        }
        return null;
    }

    public ElementProperties getLevelRunProperties() {
        if (this.properties != null) {
            ContainerProperty pProp = (ContainerProperty) this.properties.getProperty(910);
            if (pProp != null)
                return pProp.getProperties();
        }
        return null;
    }

    public int getSuffix() {
        return this.properties != null ? this.properties.getIntProperty(906, 0) : 0;
    }

    public void reset(int listId, int level) {
        this.properties = null;
        this.levelOverride = null;

        ElementProperties lProps = this.document.getElementProperties(listId);
        // level indexes ListProperties.levelIds directly, so it must lie within that array. The
        // looked-up list properties are dereferenced directly, so listId must name an existing
        // list.
        int levelKey = ListProperties.levelIds[level];

        LvlDefinitionProperty lProp = (LvlDefinitionProperty) lProps.getProperty(levelKey);
        if (lProp != null) {
            this.levelOverride = (IntProperty) lProp.getProperties().getProperty(901);
            // Example: list 5, whose level 1 definition holds 901 = 4, keeps 4 for getNumberFormat
            // and reads every other level value from its base list's level 1.
            if (this.levelOverride != null)
                lProp = null;
        }

        // Fall back to the level definition of the base list.
        if (lProp == null) {
            int baseId = lProps.getIntProperty(800, -1);
            if (baseId != -1)
                lProp = (LvlDefinitionProperty) this.document.getElementProperties(baseId).getProperty(levelKey);
        }

        // With no definition in either list, properties stays null and every getter returns its
        // fallback.
        if (lProp != null)
            this.properties = lProp.getProperties();
    }
}

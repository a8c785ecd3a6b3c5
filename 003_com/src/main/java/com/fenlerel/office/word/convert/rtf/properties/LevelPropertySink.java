package com.fenlerel.office.word.convert.rtf.properties;

import com.fenlerel.office.word.documentModel.properties.Property;

/**
 * Receives the properties of a list level (the ids of LvlProperties).
 */
public interface LevelPropertySink
{
    public void setLevelProperty(int id, Property value);
}

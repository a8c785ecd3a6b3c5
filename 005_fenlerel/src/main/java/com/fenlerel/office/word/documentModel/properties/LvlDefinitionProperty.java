/*
 * Wraps a LvlProperties object in a ContainerProperty, so that a whole level definition can be
 * stored as one property value, as ListProperties does under ids 804 to 812.
 */
package com.fenlerel.office.word.documentModel.properties;

public class LvlDefinitionProperty extends ContainerProperty {

    private static final long serialVersionUID = -2627788208698723897L;
    public static final LvlDefinitionProperty defaultValue = new LvlDefinitionProperty(LvlProperties.defaults);
    public LvlDefinitionProperty(LvlProperties value)
    {
        super(value);
    }


    /** The level properties held by this container. */
    public LvlProperties getLvlProperties()
    {
        return (LvlProperties) getProperties();
    }

    /** Same as getLvlProperties. */
    public LvlProperties getLevelProperties()
    {
        return getLvlProperties();
    }
}

package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

/**
 * The built-in "Normal Table" style, the default table style: no borders, 108 twips of cell
 * margin left and right.
 */
public class NormalTable extends TableStyle
{
    private static final long serialVersionUID = 1L;

    public NormalTable()
    {
        setName("Normal Table");
        setDefault(true);
        setPriority(99);
        setSemiHiddenFlag(true);
        setUnhideWhenUsed(true);
        TableProperties tableProperties = new TableProperties();
        tableProperties.setProperty(1016, IntProperty.create(0));
        getWholeTableFormat().setTableProps(tableProperties);
    }
}

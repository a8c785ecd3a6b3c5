package com.fenlerel.office.word.documentModel.styles.internals;

import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

/**
 * The built-in "Table Grid" style: single borders around and between all cells.
 */
public class TableGrid extends TableStyle
{
    private static final long serialVersionUID = 1L;

    public TableGrid(int baseId)
    {
        setName("Table Grid");
        setBaseId(baseId);
        setPriority(59);
        TableProperties tableProperties = new TableProperties();
        // 1007 to 1012 are the table's six borders: the four sides and the inside lines, each
        // a single line of 4 eighths of a point (style 2, as a .docx "single" reads; 1 is none)
        for (int id = 1007; id <= 1012; id++)
            tableProperties.setProperty(id, BorderProperty.create(2, 4, null));
        getWholeTableFormat().setTableProps(tableProperties);
    }
}

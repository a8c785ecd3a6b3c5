/*
 * Undoable change of a list definition stored in the document's element properties. The
 * constructor picks the list entry to change and builds the complete replacement, so undo and redo
 * only store _oldProps or _newProps under _listId. After storing, both walk every paragraph and
 * notify those that use the list. Property 800 is read as a base list id. When property 801 of
 * props is 1, the whole list is replaced; otherwise one level's definition is merged.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class ChangeListPropsUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = -4810327207415016114L;

    private TextDocument _doc;

    private int _listId;

    private int _changedLevel;

    private ElementProperties _oldProps;

    private ElementProperties _newProps;

    public ChangeListPropsUndoCommand(TextDocument doc, int listId, int level, ElementProperties props)
    {
        _doc = doc;
        DocumentModelImpl dmdlImpl = doc.getDocument();
        _listId = listId;
        _oldProps = dmdlImpl.getElementProperties(listId);

        // -1 here means no base list is linked.
        int baseListId = _oldProps.getIntProperty(800, -1);

        if (props.getIntProperty(801, 0) == 1)
        {
            if (baseListId != -1)
            {
                // A list that defines any level of its own keeps its own entry. Its replacement is
                // props copied into new ListProperties with 800 set back to the same base id, so
                // the link is kept.
                boolean containsLevels = false;

                for (int i = 0; i < ListProperties.levelIds.length; i++)
                {
                    if (_oldProps.getProperty(ListProperties.levelIds[i]) != null)
                    {
                        containsLevels = true;
                        break;
                    }
                }

                if (containsLevels)
                {
                    ListProperties newProps = new ListProperties();
                    props.applyTo(newProps);

                    newProps.setProperty(800, IntProperty.create(baseListId));
                    props = newProps;

                }
                else
                {
                    // A list with no levels of its own is changed through its base list instead.
                    _listId = baseListId;
                    _oldProps = dmdlImpl.getElementProperties(_listId);
                }
            }

            // -1 makes updateListParagraphs notify list paragraphs at every level.
            _changedLevel = -1;
            _newProps = props;
        }
        else
        {
            _changedLevel = level;


            // If this list lacks the level but has a base, the base list's entry and level are
            // edited instead.
            Property levelProp = _oldProps.getProperty(ListProperties.levelIds[level]);

            if (baseListId != -1 && levelProp == null)
            {
                _listId = baseListId;
                _oldProps = dmdlImpl.getElementProperties(_listId);
                levelProp = _oldProps.getProperty(ListProperties.levelIds[level]);

            }

            // Both the whole old list and the old level definition are copied, so other levels and
            // unlisted level keys are kept.
            ListProperties newProps = new ListProperties();
            _oldProps.applyTo(newProps);

            LvlProperties newLevelProps = new LvlProperties();
            if (levelProp != null)
                ((ContainerProperty) levelProp).getProperties().applyTo(newLevelProps);

            // When props carries 804, each of 902, 908, 906, 907 and 910 is copied from it if
            // present and removed if absent. Without 804, the copied level stays as it was.
            Property lvlProp = props.getProperty(804);

            if (lvlProp != null)
            {
                ElementProperties levelProps = ((ContainerProperty) lvlProp).getProperties();

                Property prop;

                if ((prop = levelProps.getProperty(902)) != null)
                    newLevelProps.setProperty(902, prop);
                else
                    newLevelProps.removeProperty(902);
                if ((prop = levelProps.getProperty(908)) != null)
                    newLevelProps.setProperty(908, prop);
                else newLevelProps.removeProperty(908);
                if ((prop = levelProps.getProperty(906)) != null)
                    newLevelProps.setProperty(906, prop);
                else
                    newLevelProps.removeProperty(906);
                if ((prop = levelProps.getProperty(907)) != null)
                {
                    // The %1 placeholder is renumbered for the target level; for example, at level
                    // 2, "%1." becomes "%3.".
                    String levelText = ((StringProperty) prop).getValue().replace("%1", "%" + (level + 1));

                    newLevelProps.setProperty(907, new StringProperty(levelText));
                }
                else
                    newLevelProps.removeProperty(907);
                if ((prop = levelProps.getProperty(910)) != null)
                    newLevelProps.setProperty(910, prop);
                else
                    newLevelProps.removeProperty(910);
            }

            // The rebuilt level replaces only its own slot in the copied list.
            newProps.setProperty(ListProperties.levelIds[level], new LvlDefinitionProperty(newLevelProps));

            _newProps = newProps;
        }
    }

    /**
     * A paragraph runs from i up to startOf(i)+1, which serves both as the notify end and as the
     * next i. For example, a paragraph at 0 ending at boundary 9 is notified as (0, 10). A
     * paragraph matches on its own or resolved list id, and a level of -1 matches any level.
     */
    private void updateListParagraphs()
    {
        DocumentModelImpl document = _doc.getDocument();
        int length = _doc.getLength();
        ParagraphPropertiesReader paragraphPropertiesReader = new ParagraphPropertiesReader();
        for (int i = 0; i < length; )
        {
            int paragraphTo = _doc._paragraphsTree.startOf(i) + 1;
            paragraphPropertiesReader.update(document, _doc, i);
            if (paragraphPropertiesReader.getListId() == _listId
                    || paragraphPropertiesReader.getListIdResolved() == _listId)
            {
                if (_changedLevel == -1 || _changedLevel == paragraphPropertiesReader.getListLevel())
                    _doc.notifyParagraphsChanged(i, paragraphTo - i);
            }

            i = paragraphTo;
        }
    }

    @Override
    public void clear()
    {
        _doc = null;
        _oldProps = null;
        _newProps = null;
    }

    @Override
    public void undo()
    {
        DocumentModelImpl dmdlImpl = _doc.getDocument();
        // The properties are stored before the walk, so paragraphs re-read the restored
        // definition.
        dmdlImpl.setElementProperties(_listId, _oldProps);
        updateListParagraphs();
    }

    @Override
    public void redo()
    {
        DocumentModelImpl dmdlImpl = _doc.getDocument();
        dmdlImpl.setElementProperties(_listId, _newProps);
        updateListParagraphs();
    }
}

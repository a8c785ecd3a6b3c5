/*
 * Supplies WordEditor as the editor class that EditorLauncher asks for through getEditorClass.
 */
package com.fenlerel.office.word;

import com.fenlerel.office.EditorLauncher;

public class WordEditorLauncher extends EditorLauncher
{

    public WordEditorLauncher()
    {
    }

    @Override
    protected Class<?> getEditorClass()
    {
        return WordEditor.class;
    }
}

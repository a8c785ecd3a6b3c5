package com.fenlerel.office.word.view;

import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public abstract class View
{
    /**
     * The span properties a field keeps when its anchor takes the field style: the marks of the
     * objects the anchor may hold (pictures, equations, note references, symbols).
     */
    public static final int[] FIELD_MASK = {
        SpanProperties.graphicId, SpanProperties.rawPictureId, SpanProperties.mathId,
        SpanProperties.footnoteReference, SpanProperties.endnoteReference,
        SpanProperties.specialCharacter, SpanProperties.symbol, SpanProperties.symbolFont,
    };

    public interface Host
    {
    }

    public interface SearchCallback
    {
    }

    public interface EditorListener
    {
    }

    public interface ChangeListener
    {
    }

    public interface ViewCallback
    {
    }

    public enum NavigationUnit
    {
    }
}

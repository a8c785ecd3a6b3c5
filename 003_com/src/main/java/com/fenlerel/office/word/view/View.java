package com.fenlerel.office.word.view;

public abstract class View
{
    public static final int FIELD_MASK = 0;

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

/*
 * Groups child elements under one shape and keeps them in a list that may hold nested groups.
 * Counting and path clearing walk this list and recurse into child groups.
 */
package com.fenlerel.office.word.documentModel.graphics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class represent MS Word Group Shape.
 */
public class Group extends Shape
{
    /**
     * Transient, so the list is not written when the group is serialized.
     */
    protected transient ArrayList<Element> _elements;
    private static final long serialVersionUID = -3172055162710174736L;

    public Group()
    {
        _elements = new ArrayList<Element>();
    }

    public void addElement(Element element)
    {
        _elements.add(element);
    }

    public Iterator<Element> iterator()
    {
        return _elements.iterator();
    }

    public void setElements(ArrayList<Element> list)
    {
        _elements = list;
    }

    /**
     * Counts every element below this group: a nested group counts once for itself plus its own
     * descendants. A group holding a shape and a group of two shapes gives 1 + (1 + 2) = 4.
     */
    public int countDescendants()
    {
        int cnt = 0;
        int len = _elements.size();
        for (int i = 0; i < len; i++)
        {
            Element element = _elements.get(i);
            if (element instanceof com.fenlerel.office.word.documentModel.graphics.Group)
            {
                com.fenlerel.office.word.documentModel.graphics.Group g =
                    (com.fenlerel.office.word.documentModel.graphics.Group)element;
                cnt += 1 + g.countDescendants();
            }
            else
            {
                cnt++;
            }
        }
        return cnt;
    }

    public Object clone() throws CloneNotSupportedException
    {
        Object result = super.clone();
        com.fenlerel.office.word.documentModel.graphics.Group gr =
            (com.fenlerel.office.word.documentModel.graphics.Group)result;

        if (_elements != null)
            gr._elements = (ArrayList<Element>)_elements.clone();
        else
            gr._elements = null;

        return result;
    }

    @Override
    public void clearPath()
    {
        int len = _elements.size();
        for (int i = 0; i < len; i++)
        {
            // Every child must be a Shape or this cast throws ClassCastException; nested groups
            // clear their own children through this override.
            Shape shape = (Shape)_elements.get(i);
            shape.clearPath();
        }
    }
}

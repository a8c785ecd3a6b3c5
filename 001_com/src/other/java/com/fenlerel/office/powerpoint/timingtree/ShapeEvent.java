/*
 * Animation event carrying a shape id, -1 by default. AnimationPlayer resends unconsumed shape
 * events with id -1.
 */
package com.fenlerel.office.powerpoint.timingtree;

public class ShapeEvent extends AnimationEvent
{
    private int _shapeId = -1;

    public ShapeEvent()
    {
        super();
    }

    public ShapeEvent(int shapeId)
    {
        super();
        this._shapeId = shapeId;
    }

    public int getShapeId()
    {
        return _shapeId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (super.equals(o))
        {
            ShapeEvent other = (ShapeEvent) o;
            return _shapeId == other._shapeId;
        }
        return false;
    }
}

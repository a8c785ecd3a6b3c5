/*
 * Wraps another ElementProperties so that unset ids read as the null property: a value set in the
 * wrapped object wins, ids in the protected list stay unset, and every other id reads as
 * NullProperty.instance. copyTo gives a target the same shape.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.util.ArrayUtils;

public class NullElementProperties extends ElementProperties
{
    private static final long serialVersionUID = 5851727172693339481L;
	protected ElementProperties _props;
    protected int[] _protected;
    
    public NullElementProperties(ElementProperties props, int[] protect)
    {
        this._props = props;
        this._protected = protect;
    }

    @Override
    public Property getRawProperty(int id)
    {
        Property p;
        if(_props != null)
        {
            p = _props.getPropertyIfSet(id);
            if(p != null)
                return p;
        }
        
        // protected ids stay unset, all others read as the null property
        if(_protected != null && ArrayUtils.contains(_protected, id))
            p = null;
        else
            p = NullProperty.instance;
        return p;
    }
    
    @Override
    public boolean isEmpty()
    {
        // Always false, since any id that is not protected reads as the null property.
        return false;
    }
    
    @Override
    public void copyTo(HashMapElementProperties res)
    {
        // Example: target {5:a, 7:b} with protected {7} keeps only 7:b, and the wrapped object's
        // values are then written over it.
        if(_protected != null)
            res.retainKeys(_protected);
        else
            res.removeAll();    
        
        if(_props != null)
            _props.copyTo(res);
    }

}

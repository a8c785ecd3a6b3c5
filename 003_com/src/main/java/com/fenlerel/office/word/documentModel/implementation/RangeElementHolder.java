/*
 * Holds an ordered list of shared elements. contains, equals and intersection compare them by
 * reference, while containsAll and remove compare by equals. Copies duplicate only the list, so
 * both holders keep pointing at the same elements.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.io.Serializable;
import java.util.ArrayList;

class RangeElementHolder<T extends Serializable> implements  Serializable,Cloneable
{
	private static final long	serialVersionUID	= 6480428802953514153L;
	private ArrayList<T> _rangeProperties;

	public RangeElementHolder()
	{
		_rangeProperties=new ArrayList();
	}
	
	/**
	 * Keeps this holder's elements that the other holder holds by reference, in this holder's
	 * order, with duplicates included.
	 */
	public RangeElementHolder<T> intersection(RangeElementHolder<T> holder)
	{
		RangeElementHolder<T> newHolder=new RangeElementHolder();
		int sz=_rangeProperties.size();
		for(int i=0;i<sz;++i)
		{
			T item=_rangeProperties.get(i);
			if(holder.contains(item))
				newHolder.add(item);
		}
		return newHolder;
	}
	
	public RangeElementHolder<T> copyHolder()
	{
		RangeElementHolder<T> result=null;
		try
		{
			// super.clone copies only the field. The list is cloned next so that adding to the
			// copy leaves this holder untouched.
			result=(RangeElementHolder<T>)super.clone();
			result._rangeProperties=(ArrayList<T>)_rangeProperties.clone();
		}
		catch (CloneNotSupportedException e)
		{
			assert false;
			throw new RuntimeException(e);
		}
		return result;
	}
	
	public boolean containsAll(RangeElementHolder<T> holder)
	{
		return _rangeProperties.containsAll(holder._rangeProperties);
	}
	
	public boolean contains(T e)
	{
		boolean containsEl=false;
		for(int i=0,sz=_rangeProperties.size();i<sz;++i)
		{
			if(_rangeProperties.get(i)==e)
			{
				containsEl=true;
				break;
			}
		}
		return containsEl;
	}
	
	public Object clone(){
		return copyHolder();
	}

	/**
	 * Two holders are equal when both lists hold the same references in the same order.
	 */
	public boolean equals(Object o)
	{
		if(this==o)
			return true;
		if(!(o instanceof RangeElementHolder))
			return false;
		RangeElementHolder<T> holder=(RangeElementHolder<T>)o;
		int sz=_rangeProperties.size();
		if(sz!=holder._rangeProperties.size())
			return false;
		for(int i=0;i<sz;++i)
			if(_rangeProperties.get(i)!=holder._rangeProperties.get(i))
				return false;
		return true;
	}

	public boolean isEmpty()
	{
		return _rangeProperties.isEmpty();
	}
	
	public void add(T e) 
	{
		_rangeProperties.add(e);
	}

	void remove(T e) 
	{
		// Removes the first element equal to e, and the assertion requires it to be present.
		boolean result=_rangeProperties.remove(e);
		assert result==true;
	}

	public T get(int index)
	{
		return _rangeProperties.get(index);
	}

	public int size()
	{
		return _rangeProperties.size();
	}
	
	public String toString()
	{
		return _rangeProperties.toString();
	}
}

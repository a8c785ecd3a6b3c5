/*
 * Holds the cell, row and table properties attached at one place in the tables tree, plus nesting
 * levels. _beginElementLevel counts table elements starting here and decides which property kinds
 * may be set. clear and seekVersion pass a version on to each property holder present. Copies
 * collapse each holder's history into a single entry.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

import java.io.Serializable;

public class TablePropertiesHolder implements Serializable, Cloneable 
{
	private static final long serialVersionUID = -3444512853962857304L;
	/**
	 * Raised and lowered by StartTableUndoCommand. A value above zero means a table element begins
	 * here.
	 */
	int _beginElementLevel=0;
	int _tableLevel=0;
	ElementProperties _cellPropertiesHolder=null;
	ElementProperties _rowPropertiesHolder=null;
	ElementProperties _tablePropertiesHolder=null;
	public TablePropertiesHolder(){}
	
	public int getLevel()
	{
		// Falls back to _tableLevel when no element begins here.
		return (_beginElementLevel>0) ? _beginElementLevel : _tableLevel;
	}
	
	protected TablePropertiesHolder copyHolder()
	{
		TablePropertiesHolder result=new TablePropertiesHolder();
		result._beginElementLevel=_beginElementLevel;
		result._tableLevel=_tableLevel;
		if(_cellPropertiesHolder!=null)
			result._cellPropertiesHolder=new PropertiesHolder(_cellPropertiesHolder.copy(),0);
		if(_rowPropertiesHolder!=null)
			result._rowPropertiesHolder=new PropertiesHolder(_rowPropertiesHolder.copy(),0);
		if(_tablePropertiesHolder!=null)
			result._tablePropertiesHolder=new PropertiesHolder(_tablePropertiesHolder.copy(),0);
			
		return result;
	}
	
	public final boolean isApplicable(ElementPropertiesType type)
	{
		boolean res;
		if(type==ElementPropertiesType.cellProperties)
		{
			// Cell properties are allowed only where no table properties are set.
			res = (_tablePropertiesHolder==null);
		}
		else if(type==ElementPropertiesType.tableRowProperties)
		{
			// Row properties are allowed where an element begins, or where row properties already
			// exist without table properties.
			res = (_beginElementLevel > 0)||((_rowPropertiesHolder!=null) && (_tablePropertiesHolder==null));
		}
		else if(type==ElementPropertiesType.tableProperties)
		{
			res = (_beginElementLevel > 0);
		}
		else
		{
			// Only the three table kinds are accepted, and any other type throws.
			throw new IllegalArgumentException("Not a table element.");
		}
		return res;
	}
	public final boolean hasProperties(ElementPropertiesType type)
	{
		boolean res;
		if(type==ElementPropertiesType.cellProperties)
		{
			res = (_cellPropertiesHolder!=null);
		}
		else if(type==ElementPropertiesType.tableRowProperties)
		{
			res = _rowPropertiesHolder!=null;
		}
		else if(type==ElementPropertiesType.tableProperties)
		{
			res = _tablePropertiesHolder!=null ;
		}
		else
		{
			throw new IllegalArgumentException("Not a table element.");
		}
		return res;
	}	
	
	public void clear(int documentVersion)
	{
		if(_cellPropertiesHolder!=null)
			((PropertiesHolder)_cellPropertiesHolder).clear(documentVersion);
		if(_rowPropertiesHolder!=null)
			((PropertiesHolder)_rowPropertiesHolder).clear(documentVersion);
		if(_tablePropertiesHolder!=null)
			((PropertiesHolder)_tablePropertiesHolder).clear(documentVersion);
	}
	
	protected Object clone()
	{
		return copyHolder();
	}
	
	public ElementProperties getProperties(ElementPropertiesType type)
	{
		if(type==ElementPropertiesType.cellProperties)
			return _cellPropertiesHolder;
		else if(type==ElementPropertiesType.tableRowProperties)
			return _rowPropertiesHolder;
		else if(type==ElementPropertiesType.tableProperties)
			return _tablePropertiesHolder;
		else
		{
			throw new IllegalArgumentException("Not a table element.");
		}
	}
	
	void setBeginElementLevel(int level)
	{
		_beginElementLevel=level;
	}

	void seekVersion(int version)
	{
		if(_cellPropertiesHolder!=null)
			((PropertiesHolder)_cellPropertiesHolder).seekVersion(version);
		if(_rowPropertiesHolder!=null)
			((PropertiesHolder)_rowPropertiesHolder).seekVersion(version);
		if(_tablePropertiesHolder!=null)
			((PropertiesHolder)_tablePropertiesHolder).seekVersion(version);
	}
}

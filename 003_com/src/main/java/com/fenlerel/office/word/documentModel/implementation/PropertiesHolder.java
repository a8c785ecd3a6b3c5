/*
 * Keeps a stack of property sets, each tagged with a document version, and reads them as one
 * layered set up to a selected entry. Entries are added in non-decreasing version order.
 * seekVersion picks the newest entry not past a given version, and lookups, copies and emptiness
 * checks look only at entries up to that one. clear drops entries from a version on, so later
 * additions can take their place.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;

public class PropertiesHolder extends ElementProperties
{
	private static final long serialVersionUID = 4857380947329078040L;
	
	/**
	 * Parallel to _properties. Only the first _size slots are in use, and they stay in
	 * non-decreasing order so the binary searches work.
	 */
	int[] _versions;
	ElementProperties[] _properties;	
	int _size;
	/**
	 * Index of the newest visible entry. addVersion does not move it, so a new entry stays hidden
	 * until seekVersion runs. It becomes -1 when clear removes every entry.
	 */
	int _currentDocVerIndex;
	/**
	 * One reusable scratch map per thread, so copyTo allocates only on a thread's first call.
	 */
	private static final ThreadLocal<HashMapElementProperties> threadScratch=new ThreadLocal();
	
	public PropertiesHolder(ElementProperties property1,int version)
	{
		_versions=new int[1];
		_properties=new ElementProperties[1];
		_properties[0]=property1;
		_versions[0]=version;
		_size=1;
		_currentDocVerIndex=0;
	}
	
	/**
	 * Grows to exactly the required size, so each addVersion past capacity reallocates both
	 * arrays.
	 */
	private void ensureCapacity(int requiredCapacity) {
		if(_versions.length<requiredCapacity){
			int[] newVer=new int[requiredCapacity];
			ElementProperties[] nprops=new ElementProperties[requiredCapacity];
			System.arraycopy(_versions,0,newVer,0,_size);
			System.arraycopy(_properties,0,nprops,0,_size);
			_versions=newVer;
			_properties=nprops;
		}
	}

	public void copyTo(HashMapElementProperties result)
	{
		HashMapElementProperties tmpResult = threadScratch.get();
		if(tmpResult==null)
		{
			tmpResult=new HashMapElementProperties();
			threadScratch.set(tmpResult);
		}
		tmpResult.removeAll();
		// Entries are applied oldest first, up to the selected one.
		for(int i=0;i<=_currentDocVerIndex;i++)
		{
			_properties[i].applyTo(tmpResult);
		}
		tmpResult.applyTo(result);
		
	}
	
	public ElementProperties copy()
	{
		HashMapElementProperties result = new HashMapElementProperties();
		if(_size>0)
		{
			for(int i=0;i<=_currentDocVerIndex;i++)
			{
				_properties[i].applyTo(result);
			}
		}
		return result;
	}
	
	public void clear(int minVersion)
	{
				// Everything from the returned index on is dropped, and the current index is
				// pulled back if it now points past the end.
				int index=com.fenlerel.util.ArrayUtils.binarySearch(_versions,minVersion,0,_size);
				for(int i=index;i<_size;++i)
					_properties[i]=null;
				_size=index;
				if(_currentDocVerIndex>=_size)
					_currentDocVerIndex=_size-1;
	}
	
	public Object clone(){
		return copy();
	}
	
	public boolean isEmpty()
	{
		if(_size==0)
		{
			return true;
		}
		for(int i=_currentDocVerIndex;i>=0;--i)
		{
			if(!_properties[i].isEmpty())
				return false;
		}
		return true;
	}

	public void addVersion(ElementProperties elementProps, int versionNo) {
		int pos=_size;
		assert pos==0 || _versions[pos-1]<=versionNo;
		ensureCapacity(pos+1);
		_properties[pos]=elementProps;
		_versions[pos]=versionNo;
		_size++;
	}

	public Property getRawProperty(int propertyId)
	{
		if(_size==0)
		{
			return null;
		}
		// Searches newest to oldest, so a newer entry's property hides an older one with the same
		// id.
		for(int i=_currentDocVerIndex;i>=0;--i)
		{
			Property result = _properties[i].getProperty(propertyId);
			if(result!=null)
				return result;
		}
		return null;
	}

	// selects the last entry whose version is not newer than the given one
	void seekVersion(int version)
	{
		int index=com.fenlerel.util.ArrayUtils.binarySearch(_versions,version,0,_size);
		// Steps back when the index is past the end or holds a newer version. For example, with
		// versions {1,3,3,5}, seeking 4 with index 3 (holding 5) ends at 2.
		if(index==_size || _versions[index]>version)
		{
			--index;
		}
		// Moves forward over equal versions so the last of them is chosen. With {1,3,3,5}, seeking
		// 3 from index 1 ends at 2.
		while((index<(_size-1))&&(_versions[index+1]==version))
			++index;
		_currentDocVerIndex=index;
	}
	
	public String toString()
	{
		return copy().toString();
	}
}

package com.fenlerel.office.word.documentModel.properties;

public class EmptyProperties extends ElementProperties 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared single instance; the constructor is private.
	 */
	public static EmptyProperties empty = new EmptyProperties(); 
	
	private EmptyProperties() { }
	
	@Override
	public void copyTo(HashMapElementProperties props) {
	}

	/**
	 * Returns the shared instance itself, since there is no state to copy.
	 */
	@Override
	public ElementProperties copy() {
		// never copied, since no state
		return empty;
	}
	
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public boolean equals(Object obj) {
		// true only if it is also empty properties (and not null)
		return obj instanceof EmptyProperties;
	}
	
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	@Override
	public Property getRawProperty(int PropertyName) {
		return null;
	}
	
	@Override
	public String toString() {
		return "{no properties}";
	}
}

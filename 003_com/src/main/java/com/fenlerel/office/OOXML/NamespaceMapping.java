package com.fenlerel.office.OOXML;

/**
 * One entry of a parser's namespace map: the URI and the fixed id the handlers know it by. A map
 * ends with an entry whose uri is null.
 */
public class NamespaceMapping
{
	public String uri;
	public int id;

	public NamespaceMapping(String uri, int id)
	{
		super();
		this.uri = uri;
		this.id = id;
	}
}

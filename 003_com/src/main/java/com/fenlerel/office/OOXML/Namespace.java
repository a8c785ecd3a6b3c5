package com.fenlerel.office.OOXML;

/**
 * A namespace declared in a part. The prefix is kept with its colon ("w:"), so it can be compared
 * with the start of a qualified name; the default namespace has the empty prefix. The id is the
 * number the handlers use to find it (see NamespaceMapping).
 */
public class Namespace
{
	public String uri;
	public int id;
	protected String prefix;

	public Namespace()
	{
		super();
		this.prefix = "";
	}

	public Namespace(String uri, int id)
	{
		this();
		this.uri = uri;
		this.id = id;
	}

	public void setPrefix(String prefix)
	{
		if (prefix == null || prefix.length() == 0)
			this.prefix = "";
		else
			this.prefix = prefix + ':';
	}

	public String getPrefix()
	{
		return this.prefix;
	}

	public String getUri()
	{
		return this.uri;
	}

	public int getId()
	{
		return this.id;
	}
}

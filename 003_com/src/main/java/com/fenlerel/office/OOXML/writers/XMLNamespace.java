package com.fenlerel.office.OOXML.writers;

import java.io.Serializable;

/**
 * A namespace to declare in written XML: its prefix (_nsShortcut, empty for the default
 * namespace) and its URI (_name), both as bytes.
 */
public class XMLNamespace implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte[] _nsShortcut;
	public byte[] _name;

	public XMLNamespace(String shortcut, String name)
	{
		super();
		this._nsShortcut = shortcut != null ? shortcut.getBytes() : null;
		this._name = name != null ? name.getBytes() : null;
	}

	public XMLNamespace(byte[] shortcut, byte[] name)
	{
		super();
		this._nsShortcut = shortcut;
		this._name = name;
	}

	public String getPrefix()
	{
		return this._nsShortcut != null ? new String(this._nsShortcut) : null;
	}

	public String getUri()
	{
		return this._name != null ? new String(this._name) : null;
	}
}

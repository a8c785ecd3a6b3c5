package com.fenlerel.office.OOXML;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * One Relationship entry of a .rels part: Id, Type, Target and TargetMode (null when absent).
 */
public class XMLRelationship implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String _Id;
	public XMLOfficePrefixedString _Type;
	public String _Target;
	public String _TargetMode;

	public XMLRelationship(String id, String target, XMLOfficePrefixedString type, String targetMode)
	{
		super();
		this._Id = id;
		this._Target = target;
		this._Type = type;
		this._TargetMode = targetMode;
	}

	public XMLRelationship(String id, String target, String type, String targetMode)
	{
		this(id, target, XMLOfficePrefixedString.fromTypeString(type), targetMode);
	}

	/**
	 * Reads the attributes of a Relationship element.
	 */
	public XMLRelationship(Attributes attributes)
	{
		this(attributes.getValue("Id"), attributes.getValue("Target"), attributes.getValue("Type"),
				attributes.getValue("TargetMode"));
	}
}

/*
 * Holds tokens the OOXML writers put out often, as byte arrays built once when the class loads, so
 * writers can copy them out without encoding strings each time. Several fields are further names
 * for one array, not copies, so changing the bytes behind one name changes them under every name.
 */
package com.fenlerel.office.OOXML;

/**
 * Names and values that the OOXML writers put out often, as bytes. Attribute names carry no
 * prefix; the writer adds the element's one.
 */
public class OoxmlAttributes
{
	public static final byte[] COLON = ":".getBytes();
	public static final byte[] XMLNS = "xmlns".getBytes();
	/**
	 * The prolog declares UTF-8 and standalone; the line break written after it is the separate
	 * XML_PROLOG_END, and xmlDeclaration and lineSeparator are these same two arrays.
	 */
	public static final byte[] XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>".getBytes();
	public static final byte[] XML_PROLOG_END = "\r\n".getBytes();
	public static final byte[] xmlDeclaration = XML_PROLOG;
	public static final byte[] lineSeparator = XML_PROLOG_END;
	public static final byte[] XML_NAMESPACE = "xml".getBytes();
	public static final byte[] SPACE = "space".getBytes();
	public static final byte[] PRESERVE = "preserve".getBytes();

	/**
	 * The five names below and defaultTabStop are all this one array, so each of them puts out the
	 * attribute name val.
	 */
	public static final byte[] VAL = "val".getBytes();
	public static final byte[] val = VAL;
	public static final byte[] valAttr = VAL;
	public static final byte[] ATTR_VAL = VAL;
	public static final byte[] ATTR_VAL_NUM = VAL;
	public static final byte[] defaultTabStop = VAL;
	public static final byte[] id = "id".getBytes();
	public static final byte[] idAttr = id;
	public static final byte[] name = "name".getBytes();
	public static final byte[] namezero = "".getBytes();

	public static final byte[] TRUE_VALUE = "true".getBytes();
	public static final byte[] FALSE_VALUE = "false".getBytes();
	public static final byte[] FLAG_ON = "1".getBytes();
	public static final byte[] FLAG_OFF = "0".getBytes();

	/**
	 * Element and attribute names of a relationships part, which are capitalized, unlike the names
	 * above.
	 */
	public static final byte[] RELATIONSHIPS = "Relationships".getBytes();
	public static final byte[] RELATIONSHIP = "Relationship".getBytes();
	public static final byte[] ID = "Id".getBytes();
	public static final byte[] TYPE = "Type".getBytes();
	public static final byte[] TARGET = "Target".getBytes();
	public static final byte[] TARGET_MODE = "TargetMode".getBytes();
	public static final byte[] NAME = "Name".getBytes();
}

package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

/**
 * An element of an ArrayProperty: it is stored with the document and copied with clone.
 */
public interface IArrayPropertyElement extends Serializable, Cloneable
{
	Object clone();
}

package com.fenlerel.office;

/**
 * What the paste shows in its progress dialog: the preparing stage, or the item being pasted and
 * the progress units done out of all (see PersistentPasteState.pushFrame).
 */
class PasteProgress
{
	boolean preparing;
	String currentItemName;
	long _currentProgress;
	long maxProgress;
}

/*
 * Resolves one level of a list definition in the document model and answers numbering questions
 * about it. reset picks the list and level, looking first at the list's own level entry and
 * falling back to the list named by its property 800; the getters then read from the resolved
 * level's properties, or return fixed defaults when nothing was resolved. Call reset before any
 * getter, since both fields start null.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;

public class ListLevelReader {
	private DocumentModel document;

	/**
	 * Properties of the resolved level; null when neither the list nor its template defines it,
	 * which makes every getter return its default.
	 */
	private ElementProperties levelProperties;
	/**
	 * Start value taken from the list's own level (property 901); kept even when levelProperties
	 * comes from the template.
	 */
	private IntProperty levelStart;

	public ListLevelReader(DocumentModel document) {
		this.document = document;
	}

	/**
	 * level must be a valid index into ListProperties.levelIds, or the array access throws.
	 * Example: if list 5 level 2 sets 901 to 3 and property 800 of list 5 is 7, levelStart is 3
	 * and the other values come from list 7 level 2.
	 */
	public void reset(int listId, int level) {
		levelProperties = null;
		levelStart = null;

		ElementProperties props = document.getElementProperties(listId);
		LvlDefinitionProperty lvlDefinitionProperty = (LvlDefinitionProperty) props
				.getPropertyIfSet(ListProperties.levelIds[level]);
		if (lvlDefinitionProperty != null) {
			levelStart = (IntProperty) lvlDefinitionProperty.getProperties()
					.getPropertyIfSet(901);

			// A level that carries its own start value takes the rest from the template list
			if (levelStart != null) {
				lvlDefinitionProperty = null;
			}
		}

		if (lvlDefinitionProperty == null) {
			int templateId = props.getIntProperty(800, -1);
			if (templateId != -1) {
				props = document.getElementProperties(templateId);
				lvlDefinitionProperty = (LvlDefinitionProperty) props
						.getPropertyIfSet(ListProperties.levelIds[level]);
			}
		}

		if (lvlDefinitionProperty != null) {
			levelProperties = lvlDefinitionProperty.getProperties();
		}
	}

	/**
	 * A start from the list itself beats property 900 of the resolved level; with neither, the
	 * start is 1. If the list sets 901 but has no template, only this getter returns a non-default
	 * value.
	 */
	public int getStart() {
		int start = 1;
		if (levelStart != null)
			start = levelStart.getValue();
		else if (levelProperties != null)
			start = levelProperties.getIntProperty(900, 1);
		return start;
	}

	public int getLevelId() {
		return levelProperties != null ? levelProperties.getIntProperty(
				904, -1) : -1;
	}

	public ElementProperties getNumberingProperties() {
		if (levelProperties != null) {
			ContainerProperty numberingProperty = (ContainerProperty) levelProperties
					.getPropertyIfSet(909);
			if (numberingProperty != null)
				return numberingProperty.getProperties();
		}
		return null;
	}

	public ElementProperties getRunProperties() {
		if (levelProperties != null) {
			ContainerProperty runProperty = (ContainerProperty) levelProperties
					.getPropertyIfSet(910);
			if (runProperty != null)
				return runProperty.getProperties();
		}
		return null;
	}

	public int getNumberSuffix() {
		return levelProperties != null ? levelProperties.getIntProperty(
				906, 0) : 0;
	}

	public int getAlignment() {
		return levelProperties != null ? levelProperties.getIntProperty(
				902, 0) : 0;
	}

	public String getLevelText() {
		return levelProperties != null ? levelProperties.getStringProperty(
				907, "") : "";
	}

	public boolean isLegal() {
		return levelProperties != null ? levelProperties.getBooleanProperty(
				905, false) : false;
	}

	/**
	 * True only when property 903 is set to 0; an unset value reads as -1 and gives false.
	 */
	public boolean isNumberRestart() {
		return null != levelProperties
				&& levelProperties.getIntProperty(903, -1) == 0;
	}
}

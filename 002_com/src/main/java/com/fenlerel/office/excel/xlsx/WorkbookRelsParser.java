/*
 * Reads the workbook's relationships part, whose path comes from the RootRelsParser, and records
 * each Relationship element that has Id, Target and Type as a relation whose target is resolved
 * against baseDirectory. Along the way it remembers the Ids of the styles, shared strings, theme
 * and VBA project relations. The getters turn a remembered Id into its target through findTarget
 * and return null until parsing has seen a matching relation.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class WorkbookRelsParser extends RelationshipsParser {
	protected RootRelsParser relationship;

	protected String stylesPath = null;
	protected String sharedStringsPath = null;
	protected String themePath = null;
	protected String vbaProjectPath = null;

	@Override
	protected boolean openSource() {
		boolean result = false;

		if (zipStream != null && relationship != null) {
			String relPath = relationship.getOfficeDocumentRelsPath();
			result = zipStream.openEntry(relPath);
		}

		return result;
	}

	@Override
	protected boolean handleStartTag(String uri, String localName,
			Attributes attrs) {
		if (attrs != null && peekElement().name.compareTo("Relationship") == 0) {
			int index;

			String id;
			index = attrs.getIndex("Id");
			if (-1 != index) {
				String value = attrs.getValue(index);
				id = value;
			} else
				id = null;

			String target;
			index = attrs.getIndex("Target");
			if (-1 != index) {
				String value = attrs.getValue(index);
				target = value;
			} else
				target = null;

			WorkbookRelsType type;
			index = attrs.getIndex("Type");
			if (-1 != index) {
				String typeValue = attrs.getValue(index);
				type = parseRelType(typeValue);
			} else
				type = null;

			if (id != null && target != null && type != null) {
				// If a type appears more than once, the last Relationship of that type wins.
				if (type == WorkbookRelsType.EStyles)
					stylesPath = id;
				if (type == WorkbookRelsType.ESStrings)
					sharedStringsPath = id;
				if (type == WorkbookRelsType.ETheme)
					themePath = id;
				if (type == WorkbookRelsType.EVBAProject)
					vbaProjectPath = id;

				Relationship relation = new Relationship();
				relation.setId(id);
				relation.setTarget(target, baseDirectory);

				addRelation(relation);
			}
		}

		return true;
	}

	public WorkbookRelsType parseRelType(String type) {
		WorkbookRelsType value;

		if (type == null)
			value = WorkbookRelsType.EOther;
		else {
			String prefix = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

			// Types under the Microsoft prefix are still matched against styles, sharedStrings and
			// theme after the vbaProject check, while vbaProject under the OOXML prefix yields
			// EOther.
			if (!type.startsWith(prefix)) {
				prefix = "http://schemas.microsoft.com/office/2006/relationships/";

				if (!type.startsWith(prefix))
					return WorkbookRelsType.EOther;

				if (type.substring(prefix.length()).compareTo("vbaProject") == 0)
					return WorkbookRelsType.EVBAProject;
			}

			String val = type.substring(prefix.length());
			if (val.compareTo("styles") == 0)
				value = WorkbookRelsType.EStyles;
			else if (val.compareTo("sharedStrings") == 0)
				value = WorkbookRelsType.ESStrings;
			else if (val.compareTo("theme") == 0)
				value = WorkbookRelsType.ETheme;
			else
				value = WorkbookRelsType.EOther;
		}

		return value;
	}

	public WorkbookRelsParser(RootRelsParser relationship) {
		this.relationship = relationship;
	}

	public String getStylesPath() {
		// Each getter resolves the stored Id through the relations added during parsing.
		return stylesPath == null ? null : findTarget(stylesPath);
	}

	public String getSharedStringsPath() {
		return sharedStringsPath == null ? null : findTarget(sharedStringsPath);
	}

	public String getThemePath() {
		return themePath == null ? null : findTarget(themePath);
	}

	public String getVbaProjectPath() {
		return vbaProjectPath == null ? null : findTarget(vbaProjectPath);
	}
}

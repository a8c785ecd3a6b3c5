package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

/**
 * Builds the list of groups read from an xlsx file.
 */
public class OutlineBuilder {

	/**
	 * All Groups loaded from file. They are ordered by priority.
	 */
	protected ArrayList<CfRule> groups = null;

	/**
	 * Current group. It is used as short lived variable to set information
	 * needed to construct new Group.
	 */
	protected CfRule currentGroup = null;

	/**
	 * Default constructor
	 * 
	 */
	public OutlineBuilder() {
	}

	/**
	 * Adds new Group into Groups. Groups are sorted by group priority.
	 */
	protected void addGroup(final CfRule newGroup) {
		// safe policy: can't add null group to list
		if (newGroup == null) {
			return;
		}

		// create a new array in the case we need it
		if (groups == null) {
			groups = new ArrayList<CfRule>();
		}

		// The new group goes before the first group it compares less than, so a group that ties
		// with existing ones goes after them. An empty list takes it at index 0.
		final int nGroups = groups.size();
		int i = 0;
		for (; i < nGroups; i++) {
			CfRule group = groups.get(i);
			// order groups by priority: insert before the first group that compares greater
			if (newGroup.compareTo(group) < 0) {
				break;
			}
		}

		groups.add(i, newGroup);
	}

	/*
	 * Returns the group name
	 */
	public String getName() {
		// Returns null when no group is pending.
		return currentGroup == null ? null : currentGroup.text;
	}

	/*
	 * Sets the group name
	 */
	public void setName(final String name) {
		// A null name neither creates a pending group nor changes the current one.
		if (name == null) {
			return;
		}

		if (currentGroup == null) {
			currentGroup = new CfRule();
		}
		currentGroup.setText(name);
	}

	/**
	 * Sets the formula and adds the group once it also has a name
	 */
	public void commitGroup(final String f) {
		if (f == null) {
			return;
		}
		// The group is added only if a name is already set at this call. setName never adds, so a
		// name set after the formula needs another commitGroup call.
		if (currentGroup == null) {
			currentGroup = new CfRule();
		}
		currentGroup.setFormula(f);
		if (currentGroup.text != null) {
			addGroup(currentGroup);
			currentGroup = null;
		}
	}

	/**
	 * Set group level
	 */
	public void setScope(final int scope) {
		// Negative values are ignored. This setter does not create a group, so with none pending
		// the value is dropped.
		if (scope >= 0 && currentGroup != null) {
			currentGroup.setPriority(scope);
		}
	}

	/**
	 * Get group level
	 */
	public int getScope() {
		return currentGroup == null ? 0 : currentGroup._scope;
	}

	/**
	 * Set visibility of the group
	 */
	public void setHidden(final boolean visible) {
		// Only true is stored. False returns early, so this setter cannot clear a flag already set
		// on the pending group. The setters below follow the same rule.
		if (!visible || currentGroup == null) {
			return;
		}

		currentGroup.setStopIfTrue(visible);
	}

	/**
	 * Get visibility of the group
	 */
	public boolean isHidden() {
		return currentGroup == null ? false : currentGroup.stopIfTrue;
	}

	/**
	 * Set collapsed state
	 */
	public void setCollapsed(final boolean collapsed) {
		if (!collapsed || currentGroup == null) {
			return;
		}

		currentGroup.setPercent(collapsed);
	}

	/**
	 * Get collapsed state
	 */
	public boolean isCollapsed() {
		return currentGroup == null ? false : currentGroup.percent;
	}

	/**
	 * Set Summary position
	 */
	public void setSummaryBelow(final boolean sumBelow) {
		if (!sumBelow || currentGroup == null) {
			return;
		}

		currentGroup.setBottom(sumBelow);
	}

	/**
	 * Get Summary position
	 */
	public boolean isSummaryBelow() {
		return currentGroup == null ? false : currentGroup.bottom;
	}

	/**
	 * Set Summary position
	 */
	public void setSummaryRight(final boolean sumRight) {
		if (!sumRight || currentGroup == null) {
			return;
		}

		currentGroup.setAboveAverage(sumRight);
	}

	/**
	 * Get Summary position
	 */
	public boolean isSummaryRight() {
		return currentGroup == null ? false : currentGroup.aboveAverage;
	}
}

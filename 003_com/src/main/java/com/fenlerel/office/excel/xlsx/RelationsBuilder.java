/*
 * Collects name and path pairs into a list kept sorted by name. startRelation sets the name of the
 * pending entry and endRelation sets its path; the entry is added, and the pending slot cleared,
 * only once both are known, so the name must be set before the path. getTarget returns the pending
 * name, or null when nothing is pending.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

public class RelationsBuilder {
	protected ArrayList<NamedEntry> relations;
	protected NamedEntry  current;

	public RelationsBuilder() {
		super();
		relations = null;
		current = null;
	}

	public String getTarget() {
		return ((null==current) ? null : current.name);
	}

	/**
	 * Inserts the new entry after every entry that compares less than or equal to it, so equal
	 * names keep their arrival order. Example: [a, c] plus b gives [a, b, c].
	 */
	protected void addRelation(NamedEntry newRelation) {
		if (null!=newRelation) {
			if (null==relations) {
				relations = new  ArrayList<NamedEntry>();
			}
			int insertPos = 0;
			int itemsCount = relations.size();
			for (int itemInd=0; itemInd<itemsCount; itemInd++) {
				NamedEntry r = relations.get(itemInd);
				boolean afterCurrent = (newRelation.compareByName(r)>=0);
				if (!afterCurrent) {
					break;
				}
				insertPos = itemInd + 1;
			}
			relations.add(insertPos, newRelation);
		}
	}

	public void startRelation(String  name) {
		if (null!=name) {
			if (null==current) {
				current = new NamedEntry();
			}
			current.setName(name);
		}
	}

	public void endRelation(String  path) {
		if (null!=path) {
				if (null==current) {
					current = new NamedEntry();
				}
				current.setPath(path);
			if (null!=current.name) {
					addRelation(current);
					current = null;
				}
		}
	}
}

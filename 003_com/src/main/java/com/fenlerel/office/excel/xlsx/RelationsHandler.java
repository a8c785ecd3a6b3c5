/*
 * Parses a relationships part into a lookup from relationship id to target path. Each Relationship
 * element with both Id and Target becomes a Relationship whose target is resolved against
 * basePath, and it is inserted in id order. When the document ends, the sorted list is copied into
 * the parallel relationIds and relationTargets lists and then dropped, after which findTarget
 * searches the ids. basePath is used as it stands, and is null unless setBasePath ran before
 * parsing.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class RelationsHandler extends BaseSaxHandler {
	/**
	 * Number of entries in relationIds and relationTargets; 0 until commitRelations runs with at
	 * least one relation.
	 */
	protected int relationCount;
	protected String basePath;
	protected ArrayList<String> relationIds;
	protected ArrayList<String> relationTargets;
	protected ArrayList<Relationship> relations;

	public RelationsHandler() {
		super();
		relationIds = null;
		relationTargets = null;
		relations = null;
	}

	protected void clearRelations() {
		if (null!=relations) {
			relations.clear();
			relations = null;
		}
	}

	protected void commitRelations() {
		// An empty or absent list leaves the earlier lookup and count unchanged.
		if (null!=relations && relations.size()!=0) {
			relationIds = new ArrayList<String>();
			relationTargets = new ArrayList<String>();

			int itemsCount = relations.size();
			for (int itemInd=0; itemInd<itemsCount; itemInd++) {
				Relationship r = relations.get(itemInd);
				relationIds.add(r.id);
				relationTargets.add(r.resolvedTarget);
			}

			relationCount = itemsCount;
			clearRelations();
		}
	}

	@Override
	protected boolean validateEndTag(String namespace, String tagName) {
		return true;
	}

	@Override
	protected boolean checkStartTag(String namespace, String tagName, Attributes atts) {
		if (null!=atts) {
			// The top of the stack is the element being started, because startElement pushes it
			// before calling this.
			TagName t = peekTag();
			if (t.name.compareTo("Relationship")==0) {
				int ind1 = atts.getIndex("Id");
				if (-1!=ind1) {
					String relationId = atts.getValue(ind1);

					int ind4 = atts.getIndex("Target");
					if (-1!=ind4) {
						String target = atts.getValue(ind4);

						if (null!=relationId && null!=target) {
							Relationship relation = new Relationship();
							relation.setId(relationId);
							relation.resolveTarget(target, basePath);
							addRelation(relation);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Keeps relations sorted by compareById and places a new entry after any equal ids, so that
	 * findTarget can search the copied ids.
	 */
	protected void addRelation(Relationship newRelation) {
		if (null==relations) {
			relations = new ArrayList<Relationship>();
		}

		int insertPos = 0;
		int itemsCount = relations.size();
		for (int itemInd=0; itemInd<itemsCount; itemInd++) {
			Relationship r = relations.get(itemInd);
			boolean afterCurrent = (newRelation.compareById(r)>=0);
			if (!afterCurrent) {
				break;
			}
			insertPos = itemInd + 1;
		}
		relations.add(insertPos, newRelation);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#endDocument()
	 */
	@Override
	public void endDocument() {
		super.endDocument();
		commitRelations();
	}

	/**
	 * Narrows [L, R] by halves until the range cannot be split further, then compares both ends
	 * directly. Example: ids [a, b, c], searching c: m is 1 and index 1 holds b, so L becomes 1;
	 * then m is 0, L stays 1 and the loop ends; L holds b and R holds c, so the target at index 2
	 * is returned. A null id or an empty lookup returns null.
	 */
	String findTarget(String relationId) {
		String resultTarget = null;
		if (null==relationId) {
			return resultTarget;
		}

		boolean targetFound = false;
		if (relationCount>0) {
			// Binary search over the sorted relation ids
			int arrayIndex = 0;
			int L = 0;
			int R = relationCount-1;
			int m;
			do {
				m = (R-L)/2;
				arrayIndex = L + m;

				String compId = relationIds.get(arrayIndex);
				int compRes = compId.compareTo(relationId);
				if (compRes<0) {
					L = arrayIndex;
				} else if (compRes>0) {
					R = arrayIndex;
				} else {
					targetFound = true;
					break;
				}
			} while (m>0);

			if (!targetFound && R-L<=1) {
				String firstItem = relationIds.get(L);
				int compRes = firstItem.compareTo(relationId);
				if (0==compRes) {
					arrayIndex = L;
				} else {
					String lastItem = relationIds.get(R);
					compRes = lastItem.compareTo(relationId);
					if (0==compRes) {
						arrayIndex = R;
					} else {
						return resultTarget;
					}
				}
			}

			resultTarget = relationTargets.get(arrayIndex);
		}

		return resultTarget;
	}

	/*package*/
	void setBasePath(String path) {
		basePath = null;
		if (null!=path) {
			basePath = path;
		}
	}
}

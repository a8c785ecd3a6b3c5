/*
 * Holds one element name for the handlers' tag stack and compares it with another name by exact
 * string equality.
 */
package com.fenlerel.office.excel.xlsx;

/*package*/
class TagName {
	public String name;

	public TagName() {
		name = null;
	}

	public TagName(String n) {
		this.name = null;
		if (n!=null) {
			name = n;
		}
	}

	public boolean matches(String n) {
		return name.compareTo(n)==0;
	}
}

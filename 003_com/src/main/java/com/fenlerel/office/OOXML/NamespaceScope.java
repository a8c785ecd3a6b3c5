/*
 * Collects the namespaces declared in one scope, finds them by numeric id and keeps the default
 * namespace. A depth counter is moved by callers through the increment and decrement methods.
 */
package com.fenlerel.office.OOXML;

import java.util.Enumeration;
import java.util.Vector;

public class NamespaceScope
{
	protected Vector<Namespace> namespaces;
	protected int depth;
	protected Namespace defaultNamespace;

	public NamespaceScope() {
		super();
		this.namespaces = new Vector<>();
	}

	public void addNamespace(final Namespace namespace) {
		// An empty prefix marks the default namespace. A later empty-prefix declaration replaces
		// it, but both stay in the list.
		if (namespace.getPrefix().length() == 0) {
			this.defaultNamespace = namespace;
		}
		this.namespaces.addElement(namespace);
	}

	Namespace findNamespaceById(final int namespaceId) {
		for (final Enumeration<Namespace> namespaces = this.namespaces.elements(); namespaces.hasMoreElements(); ) {
			final Namespace namespace = namespaces.nextElement();
			// Linear search: the first namespace added with this id wins, and null comes back if
			// none has it.
			if (namespace.id == namespaceId) {
				return namespace;
			}
		}
		return null;
	}

	public void incrementDepth() {
		++this.depth;
	}

	public void decrementDepth() {
		--this.depth;
	}

	public Namespace getDefaultNamespace() {
		return this.defaultNamespace;
	}
}

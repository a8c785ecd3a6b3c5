package com.fenlerel.list;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose iterators stay usable while the list changes through other
 * iterators: an iterator can be kept as the position of its element and removes that element
 * later, whatever was added or removed around it in the meantime.
 */
public class StableLinkedList<E> implements Iterable<E> {
	private final Node<E> head;

	public StableLinkedList() {
		head = new Node<E>(null);
		head.prev = head;
		head.next = head;
	}

	@Override
	public Iterator<E> iterator() {
		return new Itr(head.next);
	}

	/**
	 * An iterator placed after the last element, so that add appends.
	 */
	public ListIterator<E> endListIterator() {
		return new Itr(head);
	}

	private static class Node<E> {
		E value;
		Node<E> prev;
		Node<E> next;
		boolean removed;

		Node(E value) {
			this.value = value;
		}
	}

	private class Itr implements ListIterator<E> {
		/** The node after the cursor; head when the cursor is at the end. */
		private Node<E> next;
		private Node<E> lastReturned;

		Itr(Node<E> next) {
			this.next = next;
		}

		/**
		 * A removed node keeps its links, so a cursor left on it moves on to the first node that
		 * is still in the list.
		 */
		private Node<E> current() {
			while (next.removed) {
				next = next.next;
			}
			return next;
		}

		@Override
		public boolean hasNext() {
			return current() != head;
		}

		@Override
		public E next() {
			Node<E> node = current();
			if (node == head)
				throw new NoSuchElementException();
			next = node.next;
			lastReturned = node;
			return node.value;
		}

		@Override
		public boolean hasPrevious() {
			return current().prev != head;
		}

		@Override
		public E previous() {
			Node<E> node = current().prev;
			if (node == head)
				throw new NoSuchElementException();
			next = node;
			lastReturned = node;
			return node.value;
		}

		@Override
		public int nextIndex() {
			int index = 0;
			for (Node<E> node = head.next; node != current(); node = node.next)
				index++;
			return index;
		}

		@Override
		public int previousIndex() {
			return nextIndex() - 1;
		}

		@Override
		public void remove() {
			if (lastReturned == null)
				throw new IllegalStateException();
			if (lastReturned.removed)
				throw new ConcurrentModificationException();
			Node<E> node = lastReturned;
			node.prev.next = node.next;
			node.next.prev = node.prev;
			node.removed = true;
			if (next == node)
				next = node.next;
			lastReturned = null;
		}

		@Override
		public void set(E e) {
			if (lastReturned == null || lastReturned.removed)
				throw new IllegalStateException();
			lastReturned.value = e;
		}

		@Override
		public void add(E e) {
			Node<E> after = current();
			Node<E> node = new Node<E>(e);
			node.prev = after.prev;
			node.next = after;
			after.prev.next = node;
			after.prev = node;
			lastReturned = null;
		}
	}
}

/*
 * A two-value tuple with public final fields. equals compares both slots with null allowed, and
 * hashCode XORs the slots' hashes, so equal pairs always hash alike.
 */
package com.fenlerel.util;

import java.io.Serializable;

/**
 * An immutable pair of two values; either may be null. Two pairs are equal when both values are.
 */
public class Pair2<F, S> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final F first;
	public final S second;

	public Pair2(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair2<A, B> create(A first, B second) {
		return new Pair2<A, B>(first, second);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair2)) {
			return false;
		}
		Pair2<?, ?> p = (Pair2<?, ?>) o;
		return equal(first, p.first) && equal(second, p.second);
	}

	private static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	@Override
	public int hashCode() {
		// XOR gives (a, b) and (b, a) the same hash, and gives (x, x) a hash of 0.
		return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}

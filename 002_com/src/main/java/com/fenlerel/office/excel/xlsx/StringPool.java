/*
 * Interns names as ElementName entries in an open-addressing hash table with linear probing, so
 * equal strings come back as the same entry. init must run before intern or addEntry, since the
 * table starts null. Both insert paths double the table once more than half the slots are used.
 * resize then reinserts the old entries through addEntry into the new, larger table.
 */
package com.fenlerel.office.excel.xlsx;

public class StringPool {
	protected ElementName[] table = null;
	protected int size = 0;
	protected int data = 0;

	protected void init() {
		size = 200;
		table = new ElementName[size];

		clear();
	}

	protected void resize(int newSize) {
		ElementName[] prevTable = table;
		table = new ElementName[newSize];

		int prevSize = size;
		size = newSize;

		for (int i = 0; i < size; ++i)
			table[i] = null;

		data = 0;
		for (int i = 0; i < prevSize; ++i) {
			if (prevTable[i] != null)
				addEntry(prevTable[i]);
		}
	}

	protected void clear() {
		for (int i = 0; i < size; ++i)
			table[i] = null;

		data = 0;
	}

	public long hash(String s) {
		long word1 = 0;
		long word2 = 0;
		long word3 = 0;

		long length = s.length();

		int i = 0;

		// characters are packed four at a time and the packs xor-ed together
		while (i < length) {
			word1 = 0;

			for (int j = 0; j < 4 && i < length; ++j, ++i) {
				word2 = word2 + s.charAt(i);
				word1 = (word1 | s.charAt(i)) << 8;
			}
			word3 = word3 ^ word1;
		}

		return mixHash(length ^ word1, word2, word3);
	}

	public ElementName intern(String s) {
		ElementName entry;

		// Keeps the table at most about half full, so the probe loop below reaches an empty slot;
		// with 200 slots, the 102nd insert first grows the table to 400.
		if (data > size / 2)
			resize(size * 2);

		long hash_value = hash(s);
		int tableIndex = (int) (hash_value % size);

		int i = tableIndex;

		while (table[i] != null) {
			if (table[i].matchesName(s)) {
				entry = table[i];

				return entry;
			}

			i = i + 1;
			if (i >= size)
				i = 0;
		}

		entry = new ElementName(s);
		table[i] = entry;
		++data;

		return entry;
	}

	public ElementName addEntry(ElementName entry) {
		ElementName entry2;

		if (data > size / 2)
			resize(size * 2);

		long hash_value = hash(entry.name);

		int tableIndex = (int) (hash_value % size);
		int index = tableIndex;

		while (table[index] != null) {
			if (table[index].matchesName(entry.name)) {
				entry2 = table[index];

				return entry2;
			}

			index = index + 1;
			if (index >= size)
				index = 0;
		}

		table[index] = entry;
		++data;

		return entry;
	}

	protected long mixHash(long x, long y, long z) {
		// Mixes the three words through subtract, xor and shift rounds so small changes in the
		// text spread across the bits; the result is then made non-negative for use with %.
		long x1 = (x - y - z) ^ (z >> 13);
		long z1 = (z - x1 - y) ^ (y >> 13);
		long y1 = (y - z1 - x1) ^ (x1 << 16);
		long x2 = (x1 - y1 - z1) ^ (z1 >> 3);
		long z2 = (z1 - x2 - y1) ^ (y1 >> 15);

		long result;
		if (z2 < 0)
			result = -z2;
		else
			result = z2;

		return result;
	}
};

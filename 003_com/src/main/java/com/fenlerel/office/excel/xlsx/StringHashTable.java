/*
 * Interns tag name strings in an open-addressing table with linear probing, so each distinct name
 * maps to a single TagName. init must run before add or intern, since it allocates the 200 slots
 * that both need for the modulo. Before inserting, both double the table once more than half the
 * slots are used, and resize reinserts the old entries through add.
 */
package com.fenlerel.office.excel.xlsx;

public class StringHashTable
{
    protected TagName[] table;
    protected int size;
    protected int count;
    
    public StringHashTable() {
        this.table = null;
        this.size = 0;
        this.count = 0;
    }
    
    // Mixes the three hash parts; the result is never negative.
    protected long mixHash(long a, long b, long c) {
        a = (a - b - c) ^ (c >> 13);
        c = (c - a - b) ^ (b >> 13);
        b = (b - c - a) ^ (a << 16);
        a = (a - b - c) ^ (c >> 3);
        c = (c - a - b) ^ (b >> 15);
        return (c < 0L) ? (-c) : c;
    }
    
    public TagName add(TagName value) {
        // With 200 slots the check fires when count is 101, so the 102nd insertion first doubles
        // the table to 400.
        if (this.count > this.size / 2) {
            this.resize(this.size * 2);
        }
        int index = (int)(this.hashString(value.name) % this.size);
        while (this.table[index] != null) {
            // A matching name already stored is returned instead of the argument, so duplicates
            // are never inserted.
            if (this.table[index].matches(value.name)) {
                value = this.table[index];
                return value;
            }
            ++index;
            if (index >= this.size) {
                index = 0;
            }
        }
        this.table[index] = value;
        ++this.count;
        return value;
    }
    
    protected void clear() {
        for (int i = 0; i < this.size; ++i) {
            this.table[i] = null;
        }
        this.count = 0;
    }
    
    public long hashString(final String str) {
        long hash = 0L;
        final long len = str.length();
        int i = 0;
        long b = 0L;
        long a = 0L;
        while (i < len) {
            a = 0L;
            // Characters are taken four at a time: b sums their codes and a shifts them in 8 bits
            // apart; each group's a is XORed into hash, and the last group's a and the length feed
            // the final mix.
            for (int bytesDone = 0; bytesDone < 4 && i < len; ++bytesDone, ++i) {
                b += str.charAt(i);
                a = (a | str.charAt(i)) << 8;
            }
            hash ^= a;
        }
        return this.mixHash(len ^ a, b, hash);
    }
    
    public TagName intern(final String name) {
        if (this.count > this.size / 2) {
            this.resize(this.size * 2);
        }
        int index = (int)(this.hashString(name) % this.size);
        while (this.table[index] != null) {
            if (this.table[index].matches(name)) {
                return this.table[index];
            }
            ++index;
            if (index >= this.size) {
                index = 0;
            }
        }
        final TagName value = new TagName(name);
        this.table[index] = value;
        ++this.count;
        return value;
    }
    
    protected void resize(final int newSize) {
        final TagName[] oldTable = this.table;
        this.table = new TagName[newSize];
        final int oldSize = this.size;
        this.size = newSize;
        for (int i = 0; i < this.size; ++i) {
            this.table[i] = null;
        }
        // count restarts at zero because add counts each reinserted entry again.
        this.count = 0;
        for (int i = 0; i < oldSize; ++i) {
            if (oldTable[i] != null) {
                this.add(oldTable[i]);
            }
        }
    }
    
    protected void init() {
        this.size = 200;
        this.table = new TagName[this.size];
        this.clear();
    }
}

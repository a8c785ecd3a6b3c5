/*
 * Keeps notes in a list sorted by row, then column, with at most one note per cell, and finds
 * positions by binary search. Insertion replaces a note already at the same cell. Removal, lookup
 * and row shifting reuse the single probe note fzC, setting its row and column before each search,
 * so every such call changes fzC. Row and column shifts move notes and drop any note whose new
 * position would be negative.
 */
package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;

public class u {
    private ArrayList<t> dqK = new ArrayList<>();
    private t fzC = new t((aj) null, (i) null);

    // Binary search for the first note not ordered before the given one
    protected int f(t note) {
        int mid = 0;
        int min = 0;
        int max = this.dqK.size() - 1;
        // An empty list skips the search and returns 0.
        if (max >= 0) {
            mid = max >> 1;
            while (min < max) {
                if (this.dqK.get(mid).e(note) < 0) {
                    min = mid + 1;
                } else {
                    max = mid;
                }
                mid = (min + max) >> 1;
            }
            // After the loop, mid can still point at a smaller note, so it moves one past it; the
            // result is size() when every note sorts before the probe. Example: with rows 1, 3 and
            // 5 and a probe at row 6, mid ends at 2 and then becomes 3.
            if (this.dqK.get(mid).e(note) < 0) {
                mid++;
            }
        }
        return mid;
    }

    public void g(t note) {
        if (note != null) {
            int count = this.dqK.size();
            if (count <= 0) {
                this.dqK.add(note);
                return;
            }
            int index = f(note);
            if (index < count) {
                // A note already at the same cell is replaced; otherwise the new note is inserted
                // at the found position so the order holds.
                if (this.dqK.get(index).e(note) == 0) {
                    this.dqK.set(index, note);
                } else {
                    this.dqK.add(index, note);
                }
            } else {
                this.dqK.add(note);
            }
        }
    }

    public void df(int row, int column) {
        int count = this.dqK.size();
        if (count > 0) {
            this.fzC.lO(row);
            this.fzC.aA((short) column);
            int index = f(this.fzC);
            // Only an exact cell match is removed; otherwise the list is left unchanged.
            if (index < count && this.dqK.get(index).e(this.fzC) == 0) {
                this.dqK.remove(index);
            }
        }
    }

    public t gs(int row, int column) {
        if (this.dqK.size() <= 0) {
            return null;
        }
        this.fzC.lO(row);
        this.fzC.aA((short) column);
        int index = f(this.fzC);
        if (index >= this.dqK.size()) {
            return null;
        }
        t note = this.dqK.get(index);
        if (note.e(this.fzC) != 0) {
            return null;
        }
        return note;
    }

    public void gt(int startRow, int offset) {
        if (this.dqK.size() > 0) {
            this.fzC.lO(startRow);
            this.fzC.aA((short) 0);
            // The probe at column 0 finds the first note in startRow or later, so every note from
            // there to the end shifts by offset. A note whose row would drop below zero is
            // removed, and the index stays put because the removal moves the next note into that
            // slot.
            int index = f(this.fzC);
            int count = this.dqK.size();
            while (index < count) {
                t note = this.dqK.get(index);
                int newRow = note.getRow() + offset;
                if (newRow < 0) {
                    this.dqK.remove(index);
                    count--;
                } else {
                    note.lO(newRow);
                    index++;
                }
            }
        }
    }

    public void gu(int startColumn, int offset) {
        if (this.dqK.size() > 0) {
            int count = this.dqK.size();
            int index = 0;
            while (index < count) {
                t note = this.dqK.get(index);
                short column = note.bBd();
                // Every note is scanned because the list is ordered by row first; notes at or past
                // startColumn shift, and the list is not re-sorted afterward.
                if (column >= startColumn) {
                    int newCol = column + offset;
                    if (newCol < 0) {
                        this.dqK.remove(index);
                        count--;
                    } else {
                        note.aA((short) newCol);
                        index++;
                    }
                } else {
                    index++;
                }
            }
        }
    }

    public int getCount() {
        return this.dqK.size();
    }

    public t KN(int index) {
        return this.dqK.get(index);
    }
}

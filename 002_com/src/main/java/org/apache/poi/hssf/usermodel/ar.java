package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;

/**
 * Maintains XLS tables.
 */
public class ar {

    /**
     * Stays null until the first successful add.
     */
    private ArrayList<ap> bHL = null;

    /** Highest table id added so far. */
    private int fBU = 0;


    /**
     * Creates an instance.
     */
    public ar() {

    }


    /**
     * Returns the XLS table with the specified ID, or null.
     */
    public ap Ly(int id) {

        if (bHL == null) {
            return null;
        }

        ap matchingTable = null;

        int end = bHL.size();
        for (int i = 0; i < end; i++) {
            ap table = bHL.get(i);
            // Compares the _id field directly, the same value bSn() returns.
            if (table != null && table._id == id) {
                matchingTable = table;
                break;
            }
        }

        return matchingTable;
    }


    /**
     * Returns the XLS table with the specified name, or null.
     */
    public ap rY(String name) {

        if (name == null || bHL == null) {
            return null;
        }

        ap matchingTable = null;

        int end = bHL.size();
        for (int i = 0; i < end; i++) {
            ap table = bHL.get(i);
            if (table != null) {
                String tableName = table.getName();
                if (tableName != null) {
                    // The match is exact and case-sensitive, and the first match wins.
                    if (tableName.compareTo(name) == 0) {
                        matchingTable = table;
                        break;
                    }
                }
            }
        }

        return matchingTable;
    }


    /**
     * Adds the specified table into the registry if a table with the same ID does not exist
     * in it.
     *
     * @return true if the table is added, false otherwise or on error
     */
    public boolean a(ap table) {

        boolean added = false;
        if (table == null) {
            return added;
        }

        // Any exception is swallowed and reported as false.
        try {
            // A table whose id is already registered is rejected. fBU is raised only for tables
            // actually added.
            ap matchingTable = Ly(table._id);
            if (matchingTable == null) {
                if (bHL == null) {
                    bHL = new ArrayList<ap>();
                }

                int tableId = table._id;
                if (tableId > fBU) {
                    fBU = tableId;
                }

                bHL.add(table);
                added = true;
            }

        } catch (Throwable th) {
            // noop
        }

        return added;
    }


    /**
     * Returns the maximum table ID in the registry.
     */
    public int bSq() {

        // Stays 0 for an empty registry or when all added ids are zero or negative.
        return fBU;
    }
}

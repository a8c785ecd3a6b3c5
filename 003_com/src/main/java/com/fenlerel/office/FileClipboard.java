/*
 * Keeps a file clipboard in shared preferences: a list of URIs, a cut flag and a base URI. A
 * writer calls resetItems, then addItem and the setters, then saveItems, which replaces every
 * stored key with the current state and drops the in-memory list. isEmpty, loadItems, isCut and
 * getBaseUri read only from preferences, so they see just what was last saved.
 */
package com.fenlerel.office;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class FileClipboard {
    
    /**
     * Pending list. It is null until resetItems runs and null again after saveItems, so each batch
     * of addItem calls needs a resetItems first.
     */
    ArrayList<String> items;
    boolean cut;
    String baseUri;
    Context context;

    public FileClipboard(Context context) {
        this.context = context;
    }
    
    public void setCut(boolean cut) {
        this.cut = cut;
    }
    
    public void clear() {
        resetItems();
        setCut(false);
        saveItems();
    }
    
    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }
    
    public void addItem(String uri) {
        items.add(uri);
    }
    
    public boolean isEmpty() {
        SharedPreferences prefs = context.getSharedPreferences("fileBroserClipboard", 0);
        // Empty means no value is stored under key "0", the index key of the first item; a save
        // with no items leaves that key absent.
        return !prefs.contains("0");
    }
    
    public void resetItems() {
        items = new ArrayList<String>();
    }
    
    public void saveItems() {
        SharedPreferences prefs = context.getSharedPreferences("fileBroserClipboard", 0);
        SharedPreferences.Editor prefsEd = prefs.edit();
        // Clearing first removes index keys left by a longer earlier list, e.g. keys 2 and 3 when
        // two items are saved after four.
        prefsEd.clear();
        
        prefsEd.putBoolean("cut", cut);
        prefsEd.putString("base_uri", baseUri);
        
        // Items are stored under their index as key
        for (int i = 0; i < items.size(); ++i)
            prefsEd.putString(String.valueOf(i), items.get(i));
        
        prefsEd.commit();
        items = null;
    }

    public ArrayList<String> loadItems() {
        ArrayList<String> result = new ArrayList<String>();
        SharedPreferences prefs = context.getSharedPreferences("fileBroserClipboard", 0);
        Map<String, ?> map = prefs.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object e = entry.getValue();
            // Every String value except the base URI counts as an item, while the cut flag is a
            // boolean and is dropped by the type test; items come in the map's iteration order.
            if (!key.equals("base_uri") && e instanceof String)
                result.add((String) e);
        }
        return result;
    }
    
    public boolean isCut() {
        SharedPreferences prefs = context.getSharedPreferences("fileBroserClipboard", 0);
        return prefs.getBoolean("cut", false);
    }
    
    public String getBaseUri() {
        SharedPreferences prefs = context.getSharedPreferences("fileBroserClipboard", 0);
        return prefs.getString("base_uri", null);
    }

}

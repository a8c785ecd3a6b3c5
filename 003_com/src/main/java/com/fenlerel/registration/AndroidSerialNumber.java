package com.fenlerel.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Vector;

/**
 * Registration state of this device. The key records live in the app's preferences, and the
 * device is told apart by its Android id, which is the serial number the user quotes when buying
 * a code.
 */
public class AndroidSerialNumber extends RegistrationState {
    private static final String PREFERENCES_NAME = "com.fenlerel.registration";
    
    private static final String RECORDS_KEY = "records";
    
    private static final String SERIAL_KEY = "serial";
    
    private static final String FIRST_DAY_KEY = "first_day";
    
    private Context context;
    
    public AndroidSerialNumber(Context context) {
        super();
        this.context = context.getApplicationContext();
        loadRecords();
    }
    
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the key records again, so that a code entered in another process counts here too.
     */
    public synchronized void reloadState(Context context) {
        this.context = context.getApplicationContext();
        loadRecords();
        recheckRegistration();
    }
    
    /**
     * Checks the stored keys once more against the selected product.
     */
    public synchronized void register() {
        loadRecords();
        recheckRegistration();
    }
    
    /**
     * Each record is stored as "product,version,level,lastDay,key0,key1,key2,key3"; records are
     * separated by ';'.
     */
    private void loadRecords() {
        String stored = getPreferences().getString(RECORDS_KEY, null);
        
        records = null;
        if (stored == null || stored.length() == 0)
            return;
        
        records = new Vector<KeyRecord>(3, 3);
        for (String recordText : stored.split(";")) {
            String[] fields = recordText.split(",");
            if (fields.length != 8)
                continue;
            
            try {
                KeyRecord rec = new KeyRecord();
                rec.productId = Short.parseShort(fields[0]);
                rec.versionCode = Short.parseShort(fields[1]);
                rec.level = Short.parseShort(fields[2]);
                rec.lastDay = Integer.parseInt(fields[3]);
                for (int f = 0; f < 4; f++)
                    rec.key.words[f] = Short.parseShort(fields[4 + f]);
                records.addElement(rec);
            } catch (NumberFormatException e) {
                // a damaged record is dropped
            }
        }
    }
    
    @Override
    synchronized void persist() {
        StringBuilder stored = new StringBuilder();
        
        if (records != null) {
            for (int f = 0, n = records.size(); f < n; f++) {
                KeyRecord rec = records.elementAt(f);
                if (rec == null)
                    continue;
                
                if (stored.length() > 0)
                    stored.append(';');
                stored.append(rec.productId).append(',').append(rec.versionCode).append(',')
                    .append(rec.level).append(',').append(rec.lastDay);
                for (int w = 0; w < 4; w++)
                    stored.append(',').append(rec.key.words[w]);
            }
        }
        
        getPreferences().edit().putString(RECORDS_KEY, stored.toString()).commit();
    }
    
    /**
     * Returns the serial number of this device. It is taken from the Android id once and then kept.
     */
    @Override
    public synchronized String getSavedKey() {
        SharedPreferences prefs = getPreferences();
        String serial = prefs.getString(SERIAL_KEY, null);
        
        if (serial == null) {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (serial == null)
                serial = "";
            prefs.edit().putString(SERIAL_KEY, serial).commit();
        }
        
        return serial;
    }
    
    /**
     * Other flags accept other keys, so the registration is decided again by the next check.
     */
    @Override
    void onFlagsChanged() {
        registered = false;
    }
    
    /**
     * A key with 0 days is valid without end. Otherwise it is valid for that many days counted
     * from the first start on this device.
     */
    @Override
    boolean isKeyValidFor(int daysValid) {
        if (daysValid == 0)
            return true;
        
        SharedPreferences prefs = getPreferences();
        int firstDay = prefs.getInt(FIRST_DAY_KEY, -1);
        if (firstDay == -1) {
            firstDay = getCurrentDay();
            prefs.edit().putInt(FIRST_DAY_KEY, firstDay).commit();
        }
        
        return currentDay >= firstDay && currentDay < firstDay + daysValid;
    }
}

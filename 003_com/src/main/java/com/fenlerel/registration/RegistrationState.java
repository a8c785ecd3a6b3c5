/*
 * Keeps the trial and license status for one selected product, version and level; storage and key
 * expiry checks are left to subclasses through persist, getSavedKey, onFlagsChanged and
 * isKeyValidFor. configure sets the accepted flags, the trial length and today's day number. It
 * should run before selectRecord, because selectRecord compares the record's lastDay with
 * currentDay. selectRecord finds or creates the KeyRecord and sets startDay. applyKey and
 * recheckRegistration decode stored keys through RegistrationKeys and set registered. Its public
 * non-abstract methods are synchronized on the instance.
 */
package com.fenlerel.registration;

import com.fenlerel.SelectionRequest;

import java.util.Vector;

abstract public class RegistrationState {
    /**
     * One stored entry per product, version and level. lastDay is the day number the trial counts
     * from, and key is the last accepted key for that entry.
     */
    static class KeyRecord {
        short productId;
        
        short versionCode;
        
        short level;
        
        int lastDay;
        
        com.fenlerel.registration.RegistrationKeys.KeyBlock key = new RegistrationKeys.KeyBlock();
    }
    
    short keyProduct;
    
    short keyVersion;
    
    short keyLevel;
    
    boolean registered;
    
    int startDay;
    
    int currentDay;
    
    short trialDays;
    
    short flags;
    
    /**
     * Packed ids of other products whose keys are also accepted, laid out as (version << 12) |
     * (level << 8) | product; only the first seenKeyCount entries are read.
     */
    short [] seenKeys;
    
    int seenKeyCount;
    
    Vector<com.fenlerel.registration.RegistrationState.KeyRecord> records;
    
    public RegistrationState() {
        super();
    }
    
    /**
     * Returns index in the seenKeys[] array if present, -1 otherwise.
     */
    int indexOfSeenKey(short keyProductId) {
        for (int f = 0; f < seenKeyCount; f++)
            if (keyProductId == seenKeys[f])
                return f;
        return -1;
    }
    
    /**
     * A key is accepted only if its flags overlap the configured flags and the subclass accepts
     * its days-valid field. It is then stored on the selected record, when product and version
     * match and its level is at least the selected level, or else on the record of a product
     * listed in seenKeys. Nothing changes when no matching record exists.
     */
    public synchronized void applyKey(com.fenlerel.registration.RegistrationKeys.KeyBlock key) {
        com.fenlerel.SelectionRequest product = new SelectionRequest();
        com.fenlerel.SelectionRequest version = new SelectionRequest();
        com.fenlerel.SelectionRequest level = new SelectionRequest();
        com.fenlerel.SelectionRequest flags = new SelectionRequest();
        com.fenlerel.SelectionRequest daysValid = new SelectionRequest();
        
        // decode key
        if (com.fenlerel.registration.RegistrationKeys.decodeKey(key, product, version, level, flags, daysValid) &&
            // only register if flags match
            (this.flags & flags.value) != 0 &&
            // only if the key's expiration is valid
            isKeyValidFor(
                (int)daysValid.value)) {
            // Example of the packed id checked in the else branch: version 1, level 2 and product
            // 5 pack to 0x1205; recheckRegistration unpacks the same layout.
            if (// same product and version
            product.value == keyProduct && version.value == keyVersion &&
                level.value >= keyLevel) {
                // own product, same or higher tier
                int index = findRecord(keyProduct, keyVersion, keyLevel);
                if (index != -1) {
                    records.elementAt(index).key = key;
                    persist();
                    registered = true;
                }
            } else if (indexOfSeenKey((short) ((version.value << 12) | (level.value << 8) | product.value)) != -1) {
                // product was seen before. accept
                int index = findRecord((short) product.value,
                    (short) version.value, (short) level.value);
                if (index != -1) {
                    records.elementAt(index).key = key;
                    persist();
                    registered = true;
                }
            }
        }
    }
    
    /**
     * Reads today's day number here, and selectRecord and getDaysRemaining later compare against
     * it; onFlagsChanged lets the subclass react.
     */
    public synchronized void configure(short flags, short trialDays) {
        this.flags = flags;
        this.trialDays = trialDays;
        this.currentDay = getCurrentDay();
        
        onFlagsChanged();
    }
    
    /**
     * Selecting clears registered, so applyKey or recheckRegistration must run afterwards to set
     * it again. It also empties seenKeys, leaving room for 17 entries.
     */
    public synchronized void selectRecord(short productId, short version, short level) {
        keyProduct = productId;
        keyVersion = version;
        keyLevel = level;
        registered = false;
        boolean justCreated = false;
        
        int index = findRecord(productId, version, level);
        if (index == -1) {
            index = addRecord(productId, version, level);
            justCreated = true;
        }
        
        KeyRecord rec = records.elementAt(index);
        
        getSavedKey();
        // clock was turned back
        if (currentDay < rec.lastDay ||
            // or the trial period has passed since the last start
            rec.lastDay + trialDays < currentDay) {
            // Setting lastDay to 1 makes the trial count from day 1, so the elapsed days far
            // exceed trialDays and the trial reads as expired. Example: with trialDays 30, lastDay
            // 100 and currentDay 131, 100 + 30 < 131, so the reset applies.
            rec.lastDay = 1;
            persist();
        }
        
        // A new record is saved even when the reset above did not apply.
        if (justCreated)
            persist();
        
        startDay = rec.lastDay;
        
        seenKeys = new short[16 + 1];
        seenKeyCount = 0;
    }
    
    abstract void persist();
    
    abstract public String getSavedKey();
    
    /**
     * Acts only when the day number has changed since the last call. It applies the same reset
     * rule as selectRecord and also moves startDay.
     */
    public synchronized void checkDayChanged() {
        int newDay = getCurrentDay();
        
        if (newDay != currentDay) {
            currentDay = newDay;
            
            int index = findRecord(keyProduct, keyVersion, keyLevel);
            if (index != -1) {
                KeyRecord rec = records.elementAt(index);
                
                // clock was turned back
                if (currentDay < rec.lastDay ||
                    // or the trial period has passed since the last start
                    rec.lastDay + trialDays < currentDay) {
                    rec.lastDay = 1;
                    
                    startDay = rec.lastDay;
                    
                    persist();
                }
            }
        }
    }
    
    /**
     * Sets registered to true at the first stored key that still matches, checking the selected
     * record first and then each record named in seenKeys. It never sets registered to false.
     */
    public synchronized void recheckRegistration() {
        com.fenlerel.SelectionRequest product = new SelectionRequest();
        com.fenlerel.SelectionRequest version = new SelectionRequest();
        com.fenlerel.SelectionRequest level = new SelectionRequest();
        com.fenlerel.SelectionRequest flags = new SelectionRequest();
        com.fenlerel.SelectionRequest daysValid = new SelectionRequest();
        
        // check the primary product first
        int index = findRecord(keyProduct, keyVersion, keyLevel);
        if (index != -1 &&
            com.fenlerel.registration.RegistrationKeys.decodeKey(records.elementAt(index).key, product, version, level, flags, daysValid)) {
            if (keyProduct == product.value && keyVersion == version.value &&
                keyLevel <= level.value && (this.flags & flags.value) != 0 &&
                isKeyValidFor(
                    (int)daysValid.value)) {
                registered = true;
                return;
            }
        }
        
        // then check the rest of keys
        for (int f = 0; f < seenKeyCount; f++) {
            // Unpacks the seen-list id: the low 8 bits are the product, bits 8 to 11 the level,
            // and the top 4 bits the version.
            short fullKey = seenKeys[f];
            
            short prod = (short) (fullKey & 255);
            short vers = (short) (fullKey >> 12);
            short level_ = (short) ((fullKey >> 8) & 15);
            
            index = findRecord(prod, vers, level_);
            if (index != -1 &&
                com.fenlerel.registration.RegistrationKeys.decodeKey(records.elementAt(index).key, product, version, level, flags, daysValid)) {
                if (prod == product.value && vers == version.value &&
                    level_ <= level.value && (this.flags & flags.value) != 0 &&
                    isKeyValidFor(
                        (int)daysValid.value)) {
                    registered = true;
                    return;
                }
            }
        }
    }
    
    public synchronized boolean isRegistered() {
        return registered;
    }
    
    /**
     * Expired means not registered and at least trialDays days since startDay; with 30 trial days,
     * the 30th day after the start already counts as expired.
     */
    public synchronized boolean isTrialExpired() {
        return !registered && getDaysRemaining() >= trialDays;
    }
    
    /**
     * Returns the days from startDay to currentDay. A clock set before startDay gives trialDays +
     * 1, which isTrialExpired treats as expired.
     */
    public synchronized int getDaysRemaining() {
		if (currentDay < startDay)
			return trialDays + 1;
		else
			return currentDay - startDay;
    }
    
    
    
    public synchronized int getTrialDays() {
    	return this.trialDays;
    }
    
    /**
     * trialDays minus the elapsed days, e.g. 30 - 10 = 20; it goes negative once the elapsed days
     * exceed trialDays.
     */
    public synchronized int getDaysUsed() {
    	
    	return this.getTrialDays() - this.getDaysRemaining();
    }
    
    
    // virtual
    int getCurrentDay() {
        // Whole days since the Unix epoch in UTC, at 86,400,000 ms per day. It is package-private
        // and non-final, so subclasses may supply another clock.
        return (int)(java.lang.System.currentTimeMillis() / 86400000);
    }
    
    abstract void onFlagsChanged();
    
    /**
     * Searches the list of key records by product id, version and level
     * 
     *  @return Index of the record in records[]
     *  @return -1 if not found
     */
    int findRecord(short productId, short version, short level) {
        // records is created lazily by addRecord, so null means no records yet; null entries are
        // skipped.
        if (records == null)
            return -1;
        
        for (int f = 0, n = records.size(); f < n; f++) {
            if (records.elementAt(f) == null)
                continue;
            
            KeyRecord rec = records.elementAt(f);
            if (rec.productId == productId && rec.versionCode == version &&
                rec.level == level)
                return f;
        }
        
        return -1;
    }
    
    /**
     * Creates a new key record and initializes it for
     * [product id]+[version]+[level]
     * 
     * @return records[] index of the newly created record
     */
    int addRecord(short productId, short versionCode, short level) {
        // The trial for a new record starts today. The vector starts with room for three records
        // and grows by three.
        KeyRecord rec = new KeyRecord();
        
        rec.productId = productId;
        rec.versionCode = versionCode;
        rec.level = level;
        rec.lastDay = getCurrentDay();
        
        if (records == null)
            records = new Vector<KeyRecord>(3, 3);
        
        records.addElement(rec);
        
        // The new record is always last, so its index is size - 1.
        return records.size() - 1;
    }
    
    abstract boolean isKeyValidFor(int daysValid);
}

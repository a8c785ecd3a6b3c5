/*
 * Plain holder for a Dropbox account's name and stored access token pair.
 */
package com.fenlerel.dropbox;

public class DropBoxAccount {
    public String accountId = null;
    /**
     * Kept scrambled; DropBoxManager.getKey and getSecret unscramble it.
     */
    public String _key = null;
    public String _secret = null;
    public String _name = null;
}

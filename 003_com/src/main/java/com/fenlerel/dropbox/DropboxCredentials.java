/*
 * Plain mutable holder for one Dropbox account's id, token key, token secret and name.
 */
package com.fenlerel.dropbox;

public class DropboxCredentials {
    public String userId = null;
    public String _key = null;
    public String _secret = null;
    public String _name = null;

}

/*
 * Google account that keeps named tokens in a map serialized with it and lazily builds a connected
 * Drive client for the account.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;

import com.fenlerel.gdrive.GoogleDriveClient;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class GoogleAccount extends GDocsAccount {
    private static final long serialVersionUID = 1L;

    protected Map<String, String> _tokens = new HashMap<String, String>();
    /**
     * Transient and soft, so the client is dropped on serialization or under memory pressure, and
     * getDriveClient then rebuilds it.
     */
    private transient volatile SoftReference<GoogleDriveClient> _gdrive;

    public GoogleAccount(String name) {
        super(name);
    }

    /**
     * A repeated name replaces the earlier token.
     */
    public void putToken(String name, String token) {
        _tokens.put(name, token);
    }

    public String getToken(String name) {
        return _tokens.get(name);
    }

    /**
     * Reuses the cached client while it is still reachable; otherwise it creates one for this
     * account, connects it and caches it.
     */
    public GoogleDriveClient getDriveClient(Activity activity) {
        GoogleDriveClient ret = _gdrive == null ? null : _gdrive.get();

        if (ret == null) {
            ret = GoogleDriveClient.newInstance(this, activity);
            ret.connect();
            _gdrive = new SoftReference<GoogleDriveClient>(ret);
        }

        return ret;
    }
}

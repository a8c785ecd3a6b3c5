// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: one purchase, read from its JSON ("type": "01" one-time, "02" subscription; "subscriptionEndDate" in ms).
package com.sec.android.iap.lib.c;

import org.json.JSONException;
import org.json.JSONObject;

public class c {
    private String type;
    private long subscriptionEndDate;

    public c(String json) {
        try {
            JSONObject object = new JSONObject(json);
            type = object.optString("type", null);
            subscriptionEndDate = object.optLong("subscriptionEndDate", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getType() {
        return type;
    }

    public long bip() {
        return subscriptionEndDate;
    }
}

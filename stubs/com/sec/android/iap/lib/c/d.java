// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: one item of a group, read from its JSON ("itemId", "itemPriceString").
package com.sec.android.iap.lib.c;

import org.json.JSONException;
import org.json.JSONObject;

public class d {
    private String itemId;
    private String itemPriceString;

    public d(String json) {
        try {
            JSONObject object = new JSONObject(json);
            itemId = object.optString("itemId", "");
            itemPriceString = object.optString("itemPriceString", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String bil() {
        return itemId;
    }

    public String bim() {
        return itemPriceString;
    }
}

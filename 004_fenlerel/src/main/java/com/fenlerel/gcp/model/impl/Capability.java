/*
 * Builds a printer capability from one cloud print JSON object, keeps which of its options is
 * selected, and writes that selection back out as JSON for a job ticket. parseJson reads the name,
 * display name, type and options and presets the selection from the option flagged default.
 * selectOption changes the selection, and toJson emits only the selected option.
 */
package com.fenlerel.gcp.model.impl;

import com.fenlerel.gcp.PrinterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A printer capability as cloud print describes it (name, type and options), with the option that
 * the user chose.
 */
public class Capability implements PrinterItem {
    private static final long serialVersionUID = 1L;

    /**
     * One choice within a capability. Its display name falls back to its name when the JSON gives
     * none, and toString shows that display name.
     */
    public static class CapabilityOption implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String displayName;

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    private String name;
    private String displayName;
    private String type;
    private List<CapabilityOption> options = new ArrayList<CapabilityOption>();
    /**
     * An index into options. It stays 0 when no option is flagged default; if several are flagged,
     * the last one wins because the loop overwrites it.
     */
    private int selectedIndex;

    public static Capability parseJson(JSONObject json) throws JSONException {
        Capability c = new Capability();
        c.name = json.getString("name");
        c.displayName = json.optString("displayName", c.name);
        c.type = json.optString("type", null);
        JSONArray optionsJson = json.optJSONArray("options");
        if (optionsJson != null) {
            for (int i = 0; i < optionsJson.length(); i++) {
                JSONObject o = optionsJson.getJSONObject(i);
                CapabilityOption option = new CapabilityOption();
                option.name = o.getString("name");
                option.displayName = o.optString("displayName", option.name);
                if (o.optBoolean("default", false))
                    c.selectedIndex = i;
                c.options.add(option);
            }
        }
        return c;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<CapabilityOption> getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns true when the choice changed.
     */
    public boolean selectOption(int index) {
        boolean changed = index != selectedIndex;
        selectedIndex = index;
        return changed;
    }

    /**
     * The chosen option in the form the job ticket of the given format takes: "ppd" names the
     * value, other formats list the option.
     */
    public JSONObject toJson(String format) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", name);
            // With no options the chosen option is null. For "ppd", JSONObject.put with null
            // leaves "value" out; other formats get an empty options array. For example, with
            // options [A4, Letter] and index 1, "ppd" gives {"name":…,"value":"Letter"} and other
            // formats give {"name":…,"type":…,"options":[{"name":"Letter"}]}.
            String option = options.isEmpty() ? null : options.get(selectedIndex).getName();
            if ("ppd".equals(format)) {
                jo.put("value", option);
            } else {
                if (type != null)
                    jo.put("type", type);
                JSONArray selected = new JSONArray();
                if (option != null)
                    selected.put(new JSONObject().put("name", option));
                jo.put("options", selected);
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return jo;
    }
}

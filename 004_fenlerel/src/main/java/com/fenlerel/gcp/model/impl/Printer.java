/*
 * Models one cloud printer. parseJson fills it from the server's JSON, keeping the raw
 * capabilities array as text in details and parsing it into Capability objects. setAccount ties
 * the printer to an account, from which the email, account id and cloudprint uri are derived.
 * Settings chosen for the printer live in items, where applyCapability keeps one entry per
 * capability name, and equality and hashing use the id alone.
 */
package com.fenlerel.gcp.model.impl;

import com.fenlerel.gcp.IPrinter;
import com.fenlerel.gcp.PrinterItem;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud printer of an account: what the server says of it, its capabilities and the settings
 * (items) chosen for it.
 */
public class Printer implements IPrinter {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String displayName;
    private String description;
    private String proxy;
    private String status;
    private String capabilityFormat;
    private String details;
    private String location;
    private String model;
    private int jobCount;
    private int pageCount;
    private BaseAccount account;
    private List<Capability> capabilities;
    private List<PrinterItem> items;

    public void parseJson(JSONObject json) throws JSONException {
        // The id is the one required key, so a missing id throws JSONException. The name falls
        // back to the id and the display name to the name: {"id":"p1"} gives name and displayName
        // "p1".
        id = json.getString("id");
        name = json.optString("name", id);
        displayName = json.optString("displayName", name);
        description = json.optString("description", "");
        proxy = json.optString("proxy", null);
        // connectionStatus takes precedence over status. With neither present the status is "",
        // which getStatus reads as 0.
        status = json.optString("connectionStatus", json.optString("status", ""));
        capabilityFormat = json.optString("capsFormat", null);
        location = json.optString("location", "");
        model = json.optString("model", "");
        jobCount = json.optInt("queuedJobsCount", 0);
        pageCount = json.optInt("pageCount", 0);
        // Without a capabilities array, details and capabilities keep their earlier values. When
        // the array is present, details holds it as JSON text and capabilities is parsed back from
        // that same text, as setDetails also does.
        JSONArray capsJson = json.optJSONArray("capabilities");
        if (capsJson != null) {
            details = capsJson.toString();
            capabilities = parseCapabilities(details);
        }
    }

    private static List<Capability> parseCapabilities(String details) {
        List<Capability> list = new ArrayList<Capability>();
        try {
            JSONArray capsJson = new JSONArray(details);
            for (int i = 0; i < capsJson.length(); i++)
                list.add(Capability.parseJson(capsJson.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getProviderName() {
        return "Google Cloud Print";
    }

    public String getProviderId() {
        return proxy;
    }

    public int getStatus() {
        // Returns 1 for a status of "ONLINE" matched without regard to case, so "online" also
        // counts. Any other status, including "", gives 0.
        return "ONLINE".equalsIgnoreCase(status) ? 1 : 0;
    }

    /**
     * The connection status as the server says it (ONLINE, OFFLINE...).
     */
    public String getConnectionStatus() {
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getModel() {
        return model;
    }

    public int getJobCount() {
        return jobCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getEmail() {
        return (account != null) ? account.getName() : null;
    }

    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    public BaseAccount getAccount() {
        return account;
    }

    public void setAccount(BaseAccount account) {
        this.account = account;
    }

    public String getAccountId() {
        return (account != null) ? account.toString() : null;
    }

    public String getUri() {
        return "cloudprint://" + getEmail() + "/" + id;
    }

    public List<PrinterItem> getItems() {
        return items;
    }

    public void addItem(PrinterItem item) {
        // items is created lazily. Until the first addItem or a setItems call, getItems returns
        // null while getItemCount reports 0.
        if (items == null)
            items = new ArrayList<PrinterItem>();
        items.add(item);
    }

    public void setItems(List<PrinterItem> printerItems) {
        items = printerItems;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSubtitle() {
        return getEmail();
    }

    public String getId() {
        return id;
    }

    public String getCapabilityFormat() {
        return capabilityFormat;
    }

    public String getDetails() {
        return details;
    }

    /**
     * The capabilities are read again from the new details.
     */
    public void setDetails(String details) {
        this.details = details;
        // Null details clear the capabilities as well, so the two fields stay in step.
        capabilities = (details != null) ? parseCapabilities(details) : null;
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<Capability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * The capability's chosen option replaces any earlier choice of the same name; it goes with
     * every job.
     */
    public void applyCapability(Capability capability) {
        // Items are matched by capability name. A match is replaced in place, keeping its
        // position, and the early return keeps a second entry from being appended.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (((Capability) items.get(i)).getName().equals(capability.getName())) {
                    items.set(i, capability);
                    return;
                }
            }
        }
        addItem(capability);
    }

    @Override
    public boolean equals(Object o) {
        // Two printers are equal only when they have the same non-null id; hashCode matches this
        // by using the id's hash, or 0 when there is none.
        return (o instanceof Printer) && id != null && id.equals(((Printer) o).id);
    }

    @Override
    public int hashCode() {
        return (id != null) ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

/*
 * Holds one print job read from a server job-list JSON object and turns its fields into display
 * text. Times become localized date-time strings, and the title's extension picks the
 * document-type icon.
 */
package com.fenlerel.gcp.model.impl;

import com.fenlerel.office.filesList.LocalFileItem;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * A job of a cloud printer, as the server's job list describes it.
 */
public class PrintJob implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String printerName;
    private String status;
    private String message;
    private long createTime;
    private long updateTime;
    private int numberOfPages;

    /**
     * Every key is optional. The title falls back to the id, the text fields to "", and the times
     * and page count to 0; the id itself becomes "" when absent, because optString without a
     * fallback returns an empty string.
     */
    public void parseJson(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title", id);
        printerName = json.optString("printerName", "");
        status = json.optString("status", "");
        message = json.optString("message", "");
        createTime = json.optLong("createTime", 0);
        updateTime = json.optLong("updateTime", 0);
        numberOfPages = json.optInt("numberOfPages", 0);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return title;
    }

    /**
     * The printer the job was sent to.
     */
    public String getLocation() {
        return printerName;
    }

    /**
     * QUEUED, IN_PROGRESS, DONE or ERROR.
     */
    public String getState() {
        return status;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCreateTime() {
        return formatTime(createTime);
    }

    public String getUpdateTime() {
        return formatTime(updateTime);
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * The small icon of the printed document's type.
     */
    public int getIconRes() {
        // The extension is taken from the title, so a title such as "report.pdf" gives the small
        // icon for "pdf".
        return LocalFileItem.getSmallIconForExtension(LocalFileItem.extractExtension(title));
    }

    private static String formatTime(long time) {
        // A time of 0, which is the default when the server sent none, shows as an empty string
        // rather than as the epoch date.
        return (time != 0) ? DateFormat.getDateTimeInstance().format(new Date(time)) : "";
    }

    @Override
    public String toString() {
        return title;
    }
}

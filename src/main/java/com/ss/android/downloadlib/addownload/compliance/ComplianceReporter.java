package com.ss.android.downloadlib.addownload.compliance;

import com.ss.android.downloadlib.database.AdEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/** Events of the compliance dialog and app-detail screen, keyed by the ad's id. */
public class ComplianceReporter {

    public static void reportEvent(String label, long id) {
        AdEventReporter.getInstance().sendEventById(label, new JSONObject(), id);
    }

    /** A status code of the compliance flow, e.g. 8 no icon bitmap, 12 no icon url. */
    public static void reportStatus(int code, long id) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("status_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdEventReporter.getInstance().sendEventById("compliance_status", extra, id);
    }
}

package com.lanlazo.misnap.params;

import org.json.JSONObject;

/**
 * Reads the job settings that the caller passes as JSON; a missing or out-of-range value gives the
 * default.
 */
public class BaseParamMgr {
    protected final JSONObject jobData;
    protected DocType docType;

    public BaseParamMgr(JSONObject jobData) {
        this.jobData = jobData;
        this.docType = new DocType(jobData.optString("MiSnapDocumentType"));
    }

    public int getIntValue(String key, int min, int max, int defaultValue) {
        // Numbers may come as JSON numbers or as strings ("1").
        int value = jobData.optInt(key, defaultValue);
        return value < min || value > max ? defaultValue : value;
    }
}

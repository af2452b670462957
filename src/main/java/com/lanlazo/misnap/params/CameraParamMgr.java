package com.lanlazo.misnap.params;

import org.json.JSONObject;

/**
 * Camera settings of a job: facing (0 back, 1 front), orientation lock (0 none; 1 and 4 keep the
 * preview landscape, 2 and 3 portrait) and whether the preview must be at least 600 pixels high.
 */
public class CameraParamMgr extends BaseParamMgr {

    public CameraParamMgr(JSONObject jobData) {
        super(jobData);
    }

    public int getCameraFacing() {
        return getIntValue("MiSnapCameraFacing", 0, 1, 0);
    }

    public int getCameraOrientation() {
        return getIntValue("MiSnapOrientation", 0, 4, 0);
    }

    public boolean requiresHighResPreview() {
        return getIntValue("MiSnapRequireHighResPreview", 0, 1, 0) == 1;
    }
}

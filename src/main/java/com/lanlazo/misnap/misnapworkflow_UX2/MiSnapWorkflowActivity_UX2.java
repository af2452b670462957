package com.lanlazo.misnap.misnapworkflow_UX2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanlazo.imaging.JPEGProcessor;
import com.lanlazo.imaging.PreviewFrameConverter;
import com.lanlazo.misnap.camera.AutoFocusCallback;
import com.lanlazo.misnap.camera.CameraParametersWrapper;
import com.lanlazo.misnap.camera.CameraSize;
import com.lanlazo.misnap.camera.CameraUtils;
import com.lanlazo.misnap.camera.CameraWrapper;
import com.lanlazo.misnap.camera.PreviewCallback;
import com.lanlazo.misnap.params.CameraParamMgr;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MiSnap SDK's capture workflow screen (the vendor's activity is on no package
 * registry; its document analysis is not rebuilt). It runs the camera through CameraWrapper: once
 * the camera has focused, the next preview frame is the picture. The caller's contract stays:
 * extra misnap.lanlazo.com.JobSettings (JSON) in; RESULT_OK with com.lanlazo.misnap.ResultCode
 * "SuccessVideo", .PICTURE (JPEG), .MIBI_DATA (the job settings used) and MiSnapResultWarnings out,
 * or RESULT_CANCELED with a ResultCode when the camera cannot be used.
 */
public class MiSnapWorkflowActivity_UX2 extends Activity implements SurfaceHolder.Callback, PreviewCallback, AutoFocusCallback {
    private JSONObject jobSettings;
    private CameraParamMgr paramMgr;
    private CameraWrapper camera;
    private CameraSize previewSize;
    private boolean focusing;
    private boolean focused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            jobSettings = new JSONObject(getIntent().getStringExtra("misnap.lanlazo.com.JobSettings"));
        } catch (JSONException | NullPointerException e) {
            jobSettings = new JSONObject();
        }
        paramMgr = new CameraParamMgr(jobSettings);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        camera = new CameraWrapper(this, paramMgr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera.open();
            CameraParametersWrapper parameters = camera.getParameters();
            DisplayMetrics display = getResources().getDisplayMetrics();
            CameraUtils cameraUtils = new CameraUtils();
            // Preview frames are landscape: match them against the landscape screen size.
            CameraSize size = cameraUtils.selectPreviewSize(Math.max(display.widthPixels, display.heightPixels),
                    Math.min(display.widthPixels, display.heightPixels), paramMgr, camera,
                    parameters.getSupportedPreviewSizes(), false, false, camera.getRequirements());
            if (size == null) {
                throw new Exception("MiSnap: no preview size fits");
            }
            parameters.setPreviewSize(size.getWidth(), size.getHeight());
            camera.applyParameters(parameters);
            previewSize = size;
            cameraUtils.applyDisplayOrientation(this, camera, camera.getCameraId());
            camera.setPreviewCallback(this);
            // The display may come later (surfaceCreated): the camera allows that once.
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED, new Intent().putExtra("com.lanlazo.misnap.ResultCode", "CameraNotSufficient"));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        focusing = false;
        focused = false;
    }

    @Override
    public void onPreviewData(byte[] frame) {
        if (!focused) {
            if (!focusing) {
                focusing = true;
                camera.autoFocus(this);
            }
            return;
        }
        camera.setPreviewCallback(null);
        Intent result = new Intent();
        result.putExtra("com.lanlazo.misnap.ResultCode", "SuccessVideo");
        result.putExtra("com.lanlazo.misnap.PICTURE", JPEGProcessor.compress(
                PreviewFrameConverter.toBitmap(frame, previewSize.getWidth(), previewSize.getHeight()), camera.getParameters().getJpegQuality()));
        result.putExtra("com.lanlazo.misnap.MIBI_DATA", jobSettings.toString());
        result.putStringArrayListExtra("MiSnapResultWarnings", new ArrayList<String>());
        setResult(RESULT_OK, result);
        finish();
    }

    // A failed focus is tried again on the next frame.
    @Override
    public void onFocusResult(boolean success) {
        focusing = false;
        focused = success;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

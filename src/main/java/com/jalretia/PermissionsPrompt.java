package com.jalretia;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import org.sacu.mobile.R;

public class PermissionsPrompt
{
    String tag = "ProminentDisclosureDlg";

    Activity activity;
    String title;
    String message;
    String[] permissions;
    int requestCode;
    PermissionPromptCallbackInterface callback;

    /** Constructor
     * @param activity activity where prompting for permissions should be displayed
     * @param title title of dialog
     * @param message message to display
     * @param permissions permission to obtain
     */
    public PermissionsPrompt(Activity activity, String title, String message, String[] permissions, int requestCode) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /** Constructor
     * @param activity activity where prompting for permissions should be displayed
     * @param title title of dialog
     * @param message message to display
     * @param permissions permission to obtain
     * @param requestCode code to identify permissions request
     * @param callback to be called on completing user interaction
     */
    public PermissionsPrompt(Activity activity, String title, String message, String[] permissions, int requestCode, PermissionPromptCallbackInterface callback) {
        this (activity, title, message, permissions, requestCode);
        this.callback = callback;
    }

    /**
     * display the promt (if it can be displayed)
     * @throws Exception can be thrown
     */
    public void showPrompt() throws Exception
    {
        boolean bShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);

        Log.info(tag, "shouldShowRequestPermissionRationale: " + bShowRationale);
        if ( !bShowRationale ) {
            Log.trace(tag, "calling requestPermissions()");
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        if (activity==null) throw new Exception("activity cannot be null");
        if (title==null || title.length()==0) throw new Exception("title cannot be empty");
        if (message==null || message.length()==0) throw new Exception("msg cannot be empty");
        if (permissions==null || permissions.length==0) throw new Exception("permissions cannot be empty");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,0);  //2nd param makes stylable, 0 for default
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.trace(tag, String.format("promptForPermission() user clicked Agree"));

                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                if (callback!=null)  callback.onPermissionsGranted(permissions);
            }
        });

        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (callback!=null)  callback.onPermissionsSkipped(permissions);
                dialog.dismiss();
            }
        });

        try
        {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        catch (Exception ex)
        {
            Log.error(tag,ex.getLocalizedMessage());
        }
    }
}

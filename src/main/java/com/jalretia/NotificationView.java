/*
 * Activity that only shows the notification layout and holds no logic of its own.
 */
package com.jalretia;

import android.app.Activity;
import android.os.Bundle;

import org.sacu.mobile.R;

public class NotificationView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);
    }
}

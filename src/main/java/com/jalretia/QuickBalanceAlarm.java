/*
 * Schedules, checks and cancels the widget's repeating refresh. Every method builds the same
 * broadcast PendingIntent, with the same request code and intent, so they all act on one alarm.
 */
package com.jalretia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The widget's periodic refresh: a repeating alarm that broadcasts "<package>.APPWIDGET_UPDATE"
 * to QuickBalanceWidget.
 */
public class QuickBalanceAlarm {
    private final Context context;

    public QuickBalanceAlarm(Context context) {
        this.context = context;
    }

    private PendingIntent getPendingIntent(int flags) {
        Intent intent = new Intent(context, QuickBalanceWidget.class);
        intent.setAction(context.getPackageName() + ".APPWIDGET_UPDATE");
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean isAlarmSet() {
        // FLAG_NO_CREATE returns null instead of creating one, so this is true only while the
        // PendingIntent exists.
        return getPendingIntent(PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void startAlarm(int minutes) {
        // Minutes to milliseconds: 15 gives 900,000. The first broadcast comes one interval from
        // now; ELAPSED_REALTIME does not wake a sleeping device.
        long interval = minutes * 60 * 1000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval,
                getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelAlarm() {
        PendingIntent pendingIntent = getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // Cancelling the PendingIntent itself is what makes isAlarmSet false afterwards.
        pendingIntent.cancel();
    }
}

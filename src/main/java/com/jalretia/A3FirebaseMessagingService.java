/*
 * Receives Firebase Cloud Messaging events and turns them into app actions: token refreshes are
 * forwarded to MainActivity, and incoming data messages are routed by their string fields.
 * onMessageReceived reads the data map, ignores nudges, and switches on messageType. A PUSH_AUTH
 * message is either answered directly through PushAuthService, when autoRespond is true, or handed
 * to PushAuthActivity as intent extras. Any other message becomes a local notification that
 * reopens MainActivity with the sent actionPage. Each handler catches and logs its own exceptions,
 * so a malformed payload never escapes the service callback.
 */
package com.jalretia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

public class A3FirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "A3FirebaseMsgService";

    /**
     * The token request is asynchronous, so this returns at once and the listener runs later. On
     * failure it only logs and leaves the stored token unchanged. On success the token goes to the
     * same MainActivity.setFirebaseToken sink that onNewToken uses.
     */
    public static void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.warnThrowable(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.info(TAG, "Refreshed token: ** redacted **");

                        MainActivity.setFirebaseToken(token);
                    }
                });
    }

    private void handleNewToken(String token) {
    }

    /**
     * Builds an authorization reply entirely from the push payload plus this device's id and a
     * fresh timestamp. Keys missing from the map become null fields in the response. The push id
     * is read from the transactionId key, and the action is always AUTHORIZE.
     */
    private void handlePushAuth(Map<String, String> data2) {
        String deviceId = MainActivity.getOrCreateDeviceId(this.getApplicationContext());
        String userId = data2.get("userId");
        String nonce = data2.get("nonce");
        String sessionId = data2.get("sessionId");
        String eventType = data2.get("eventType");
        String pushId = data2.get("transactionId");
        String action = "AUTHORIZE";
        String timestamp = Utils.getTimestamp();

        PushAuthResponse response = new PushAuthResponse(
                deviceId,
                sessionId,
                userId,
                eventType,
                pushId,
                nonce,
                action,
                timestamp
        );

        // The three trailing arguments are passed as null, so no further values are supplied for
        // this automatic reply.
        PushAuthService service = new PushAuthService();
        service.sendResponse2(response, null, null, null);
    }

    /**
     * Posts one local notification; tapping it opens MainActivity with the actionPage extra so the
     * app can navigate there.
     */
    private void sendNotification(String title, String messageBody, String actionPage) {
        try {
            Log.debug(TAG, "sendNotification: "+ messageBody);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("actionPage", actionPage);
            int requestCode = 1;
            // FLAG_ONE_SHOT lets the tap fire only once. A mutability flag such as FLAG_IMMUTABLE
            // is required when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            String channelId = getString(org.sacu.mobile.R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(org.sacu.mobile.R.drawable.ic_stat_name)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(messageBody))
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setSound(defaultSoundUri);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The id is fixed, so each new notification replaces the previous one instead of
            // stacking.
            int notificationId = 100;
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Forwards every payload entry to PushAuthActivity as a string extra, marked with
     * appInForeground=true. Nothing is launched while MainActivity.getAppContext() returns null.
     */
    public void launchPushAuthActivity(Map<String, String> data2) {
        String action = "com.jalretia."+data2.get("click_action");
        try {
            if (MainActivity.getAppContext() != null) {
                Intent intent = new Intent(this,PushAuthActivity.class);
                // NEW_TASK is required to start an activity from a Service context. CLEAR_TOP
                // reuses an existing PushAuthActivity on the stack rather than adding another
                // copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Iterator<Map.Entry<String, String>> it = data2.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    intent.putExtra(pair.getKey(),pair.getValue());
                    Log.debug(TAG, pair.getKey() +":"+pair.getValue());
                }
                intent.putExtra("appInForeground", true);
                this.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.debug(TAG, "onMessageReceived(From: " + message.getFrom()+")");
        try {
            // Check if message contains a data payload.
            if (message.getData() != null && message.getData().size() > 0) {
                Log.debug(TAG, "Message data payload keys: " + message.getData().keySet());
                Map<String, String> data2 = message.getData();

                // parseBoolean is true only for "true" in any letter case; a missing key gives
                // false.
                boolean isNudge = Boolean.parseBoolean(data2.get("isNudge"));
                if(isNudge) {
                    Log.debug(TAG, "nudge notification received" );
                } else {
                    // Fetch data2 map from push notification and place in variables
                    String actionPage = data2.get("actionPage");
                    Log.debug(TAG, "Push Notification ActionPage: " + actionPage);
                    String messageType2 = "messageType: "+ data2.get("messageType");
                    Log.debug(TAG, messageType2);
                    String otp = "otp: ** redacted **";
                    Log.debug(TAG, otp);
                    String messageType = data2.get("messageType");
                    // The switch below would throw on a null string, so a missing messageType is
                    // mapped to the default branch.
                    if (messageType == null) {
                        messageType = "default";
                    }
                    String autoRespond = data2.get("autoRespond");
                    Log.debug(TAG, "autoRespond: "+ autoRespond);
                    switch (messageType) {
                        case "PUSH_AUTH":
                            Log.debug(TAG, "PushAuth handled in onMessageRecieved");
                            // With autoRespond="true" the reply is sent without user interaction.
                            // Any other value, or a missing key, shows PushAuthActivity so the
                            // user can decide.
                            if (Boolean.parseBoolean(autoRespond)) {
                                handlePushAuth(data2);
                            } else {
                                // The visible title and body are copied into the data map so that
                                // PushAuthActivity receives them as extras alongside the payload
                                // fields.
                                if (message.getNotification() != null) {
                                    data2.put("title",message.getNotification().getTitle());
                                    data2.put("body",message.getNotification().getBody());
                                }
                                launchPushAuthActivity(data2);
                            }
                            break;
                        default:
                            // A default-type message with no notification part produces nothing.
                            if (message.getNotification() != null) {
                                Log.debug(TAG, "Message Notification Body: " + message.getNotification().getBody());
                                sendNotification(message.getNotification().getTitle(),message.getNotification().getBody(), actionPage);
                            }
                    }
                }
            }
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.debug(TAG, "Refreshed new token: ** redacted **");

        MainActivity.setFirebaseToken(token);

        // MainActivity receives the token before handleNewToken runs.
        handleNewToken(token);
    }
}

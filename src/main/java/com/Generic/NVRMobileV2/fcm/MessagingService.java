/*
 * Turns each incoming Firebase message into a system notification that opens MainActivity when
 * tapped. Sound and vibration follow the application's notification settings. On Android 8.0 and
 * later, the notification is posted to a channel with the same fixed ID that the builder uses.
 */
package com.Generic.NVRMobileV2.fcm;

import android.app.NotificationChannel;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.RentavelApplication;
import com.Generic.NVRMobileV2.app.activity.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "Rentavel_FCM";
    public MessagingService(){
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"監聽到推播");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "From: " + message.getFrom());
        sendNotification(message);
    }



    private void sendNotification(RemoteMessage message) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed instead of
        // another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A mutability flag is mandatory when targeting Android 12 or later; immutable fits
        // because nothing fills in this intent later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        boolean sound = RentavelApplication.getInstance().getNotificationSound();
        boolean vibrate = RentavelApplication.getInstance().getNotificationVibrate();

        String channelId = "999";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Hello word!")
                        .setContentText(message.getNotification().getBody())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //綁定頻道、建立頻道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Notification";
            String channelDescription = "Game Notifications";
            int importance = NotificationManager.IMPORTANCE_MAX;
            // Android keeps the sound, vibration and importance of the first channel created with
            // an ID, so later setting changes do not alter an existing channel 999; only its name
            // and description update.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            // Pattern in milliseconds: no delay, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(vibrate);
            if (!sound) channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // Every message uses notification ID 0, so each new one replaces the one shown before.
        notificationManager.notify(0, notificationBuilder.build());
    }


}

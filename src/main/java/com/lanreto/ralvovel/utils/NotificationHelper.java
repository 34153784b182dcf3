/*
 * Posts download progress, completion and failure notifications on one low-importance channel.
 * Every notification uses id 1001, so each call replaces the one shown before, and
 * cancelNotification removes whichever is showing. The constructor creates the channel, which must
 * exist before notify on Android 8 and later.
 */
package com.lanreto.ralvovel.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lanreto.ralvovel.R;

public class NotificationHelper {

    private static final String CHANNEL_ID = "download_channel";
    private static final int NOTIFICATION_ID = 1001;

    private Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context, String channelName, String channelDescription) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(channelName, channelDescription);
    }

    /**
     * Creating a channel with an existing id only updates its name and description; the system
     * keeps the importance that was first set.
     */
    private void createNotificationChannel(String channelName, String channelDescription) {
        // 适配 Android 8.0+ 必须创建 NotificationChannel
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(channel);
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void showCompleteNotification(String title, Intent intent) {
        // setProgress(0, 0, false) removes the bar left by an earlier progress notification with
        // the same id, and auto-cancel dismisses the notification when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText("下载完成")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);

        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means later calls update this
            // PendingIntent's extras instead of creating a new one; FLAG_IMMUTABLE is required
            // when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void showErrorNotification(String title) {
        // Has no content intent, so tapping only dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_close)
                .setContentTitle(title)
                .setContentText("下载失败")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void showProgressNotification(String title, int progress, Intent intent) {
        // progress is a percentage from 0 to 100. Ongoing means the user cannot swipe it away
        // until a completion or error notification replaces it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText("下载中...")
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setAutoCancel(false);

        if (intent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}

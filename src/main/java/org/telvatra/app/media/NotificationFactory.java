/*
 * Builds the ongoing notification shown while audio plays in the foreground. create first makes a
 * PendingIntent that reopens MediaInfoActivity with the item's extras, then picks a builder by
 * platform version. From Android O it registers a notification channel and uses NotificationCompat
 * with that channel; older versions use Notification.Builder without one. Both notifications show
 * a fixed title, the item's title as text and the same small icon.
 */
package org.telvatra.app.media;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.telvatra.app.MediaInfoActivity;
import org.telvatra.app.R;

public class NotificationFactory {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildNotification(Notification.Builder builder) {
        return builder.build();
    }

    /**
     * setOngoing keeps the notification from being swiped away while the service plays.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildLegacyNotification(Context context, MediaItem mediaInfo, PendingIntent contentIntent) {
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle("Northwind Audio")
                .setContentText(mediaInfo.getTitle())
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setOngoing(true)
                .setContentIntent(contentIntent);
        return buildNotification(builder);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildOreoNotification(Context context, MediaItem mediaInfo, PendingIntent contentIntent) {
        String channelId = createChannel(context, mediaInfo);
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle("Northwind Audio")
                .setContentText(mediaInfo.getTitle())
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, so
     * tapping the notification opens the most recently passed item. FLAG_ACTIVITY_REORDER_TO_FRONT
     * brings an existing MediaInfoActivity forward instead of stacking another.
     */
    private PendingIntent createContentIntent(Context context, MediaItem mediaInfo) {
        Intent notificationIntent = new Intent(context, MediaInfoActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mediaInfo.writeToIntent(notificationIntent);
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs on every build on Android O and later. Creating a channel with an id that already
     * exists does not add a second channel. The returned id must match the one given to the
     * NotificationChannel constructor.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createChannel(Context context, MediaItem mediaInfo) {
        String channelName = "Northwind Group Audio";
        NotificationChannel notificationChannel = new NotificationChannel("org.telvatra.AudioChannel", channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(notificationChannel);
        return "org.telvatra.AudioChannel";
    }

    /**
     * Android O and later require a channel for each notification, so the version check picks the
     * channel-based builder there.
     */
    public Notification create(Context context, MediaItem mediaInfo) {
        PendingIntent contentIntent = createContentIntent(context, mediaInfo);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = buildOreoNotification(context, mediaInfo, contentIntent);
        } else {
            notification = buildLegacyNotification(context, mediaInfo, contentIntent);
        }
        return notification;
    }
}

/*
 * Builds the app's persistent notification; tapping it sends a broadcast with ACTION_APP rather
 * than opening a screen. On Android 8+ it first registers a high-importance channel whose id is
 * NOTIFICATION_MAIN_ID as text, and on every version the built notification's flags are set to
 * FLAG_NO_CLEAR alone.
 */
package com.telvitor.ble_light.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telvitor.ble_light.R;

public class NotificationUtil {
  public static final String ACTION_APP = "com.telvitor.ble_light.utils.NotificationUtil.ACTION_APP";
  public static final int NOTIFICATION_MAIN_ID = 1;

  public static Notification getMainNotification(Context context) {
    Notification.Builder builder = new Notification.Builder(context);
    builder.setSmallIcon(R.mipmap.ic_launcher);
    builder.setAutoCancel(false);
    builder.setContentTitle(context.getResources().getString(R.string.app_name));
    builder.setContentText(context.getResources().getString(R.string.notification_content));
    builder.setWhen(System.currentTimeMillis());
    Intent intent = new Intent(ACTION_APP);
    // FLAG_IMMUTABLE is added from API 23; FLAG_UPDATE_CURRENT lets a later call refresh the same
    // broadcast PendingIntent with request code 0.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE
        | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
    builder.setContentIntent(pendingIntent);
    Notification notification = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel id is "1"; creating a channel with an id that already exists adds no second
      // channel, so repeat calls reuse it.
      String channelId = String.valueOf(NotificationUtil.NOTIFICATION_MAIN_ID);
      NotificationChannel notificationChannel = new NotificationChannel(channelId,
          context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
      nm.createNotificationChannel(notificationChannel);
      builder.setChannelId(channelId);
      notification = builder.build();
      // Plain assignment drops any flag the builder set and keeps only FLAG_NO_CLEAR, so clearing
      // all notifications leaves this one.
      notification.flags = Notification.FLAG_NO_CLEAR;// 不可清除
      Log.e("NotificationUtil", "areNotificationsEnabled=" + nm.areNotificationsEnabled());
    } else {
      notification = builder.build();
      notification.flags = Notification.FLAG_NO_CLEAR;// 不可清除
    }

    return notification;
  }
}

/*
 * onReceive loads the reminder switch through AppUtils, creates the notification channel where the
 * platform requires one, and posts a single notification with a fixed id. Tapping the notification
 * starts SplashPage in a new task.
 */
package com.mitero.smartlookmanface.other;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.page.SplashPage;

/**
 * Receives the daily alarm that BasePage sets. While reminders are enabled it posts a
 * notification whose tap opens the app.
 */
public class MyRemainder extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_reminder";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver may run when no page is open, so AppUtils is constructed here only to load
        // the preferences that the static isReminderEnabled reads.
        new AppUtils(context);
        if (!AppUtils.isReminderEnabled()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (O) on, and creating a channel with an
        // existing id keeps that channel, so this step can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Daily reminder", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A receiver's context is not an activity, so starting SplashPage from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent open = new Intent(context, SplashPage.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Give your photo a new look today")
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        // Because the id is fixed, a new reminder replaces the previous one instead of adding a
        // second notification.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

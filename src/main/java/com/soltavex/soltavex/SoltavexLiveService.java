/*
 * Keeps a foreground notification up while a TaskRunnable runs once on a single background thread.
 * The static liveActive flag tells SoltavexAlertJob to stand down while this service runs. The
 * STOP_LIVE action comes from the notification's own stop button. It records livePaused in
 * preferences and stops the service. Missing notification permission or no stored alert key also
 * stop it before it enters the foreground.
 */
package com.soltavex.soltavex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.NotificationAlerts;
import unnamed.NotificationBuilder;
import unnamed.StringUtils;
import unnamed.TaskRunnable;

public final class SoltavexLiveService extends Service {
    public final ExecutorService executor =Executors.newSingleThreadExecutor();
    /**
     * Guards against repeat starts: each start command posts the notification again, but the task
     * is queued only once per service instance.
     */
    public volatile boolean liveStarted;
    /**
     * Static and volatile because SoltavexAlertJob reads it from another component and thread.
     */
    public static volatile boolean liveActive;

    @Override public final IBinder onBind(Intent intent) { return null; }
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, is treated as having no action.
        if (StringUtils.areEqual(intent == null ? null : intent.getAction(),
                "com.soltavex.soltavex.STOP_LIVE")) {
            getSharedPreferences("soltavex_alerts", MODE_PRIVATE).edit().putBoolean("livePaused", true).apply();
        }
        if (StringUtils.areEqual(intent == null ? null : intent.getAction(),
                "com.soltavex.soltavex.STOP_LIVE")
                || !NotificationAlerts.canPostNotifications(this)
                || NotificationAlerts.instance.loadAlertKey(this) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel("soltavex_live", "ارتباط پس‌زمینهٔ Nexa",
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The stop action goes straight back to this service. FLAG_IMMUTABLE is required for
        // PendingIntents when targeting API 31 and above.
        PendingIntent stop = PendingIntent.getService(
                this, 24,
                new Intent(this, SoltavexLiveService.class)
                        .setAction("com.soltavex.soltavex.STOP_LIVE"),
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(this, "soltavex_live");
        builder.notification.icon = R.drawable.ic_soltavex_notification;
        builder.contentTitle = NotificationBuilder.toStyledText("ارتباط پس‌زمینهٔ NEXA");
        builder.contentText = NotificationBuilder.toStyledText(
                "دریافت اعلان پیام و تماس از سرور Nexa فعال است.");
        builder.addFlag(Notification.FLAG_ONGOING_EVENT);
        builder.silent = true;
        builder.addAction(0, stop, "توقف");
        startForeground(7306, builder.build());
        // Both flags are set before the task is queued, so they are already true when it starts.
        if (!liveStarted) {
            liveStarted = true;
            liveActive = true;
            executor.execute(new TaskRunnable(27, this));
        }
        return START_NOT_STICKY;
    }
    @Override
    public final void onDestroy() {
        // shutdownNow interrupts the running task, and the flags are cleared so alert jobs may run
        // again.
        liveStarted = false;
        liveActive = false;
        executor.shutdownNow();
        super.onDestroy();
    }
}

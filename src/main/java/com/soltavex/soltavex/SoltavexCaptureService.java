/*
 * Runs a foreground service for screen sharing. It posts an ongoing low-importance notification
 * and enters the foreground state. It then reports success or failure to the one-shot static
 * pendingStartCallback. If entering the foreground failed, the service stops itself so it does not
 * linger without a notification.
 */
package com.soltavex.soltavex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kotlin.Result;
import kotlin.Unit;

import unnamed.Callback;
import unnamed.ForegroundHelper;
import unnamed.NotificationUtils;

public final class SoltavexCaptureService extends Service {

    /**
     * Read and cleared on each start command, so a given callback is completed at most once. Later
     * starts find null.
     */
    public static Callback pendingStartCallback;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Holds a Kotlin Result: Unit on success, or a failure that wraps any Throwable, including
        // one thrown by startForeground.
        Object result;
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            int sdk = Build.VERSION.SDK_INT;
            Notification.Builder builder;
            // Notification channels exist only from API 26. Creating an existing channel again has
            // no effect.
            if (sdk >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(
                        "soltavex_screen_sharing",
                        "اشتراک صفحهٔ Nexa",
                        NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, "soltavex_screen_sharing");
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder
                    .setSmallIcon(android.R.drawable.ic_menu_share)
                    .setContentTitle("اشتراک صفحه در جلسهٔ Nexa")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build();
            if (sdk >= Build.VERSION_CODES.Q) {
                ForegroundHelper.startForegroundCompat(this, notification);
            } else {
                startForeground(2661, notification);
            }
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            result = NotificationUtils.toFailure(e);
        }
        boolean started = Result.isSuccess_impl(result);
        Callback callback = pendingStartCallback;
        pendingStartCallback = null;
        if (callback != null) {
            callback.accept(started);
        }
        if (!started) {
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            stopSelf(startId);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}

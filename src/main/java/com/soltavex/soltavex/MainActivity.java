/*
 * Hosts the Flutter UI and connects it to Android through two method channels, "soltavex/device" and
 * "soltavex/updates", which configureFlutterEngine rebuilds every time it runs. Some Dart requests
 * wait on platform callbacks. Their PendingResult objects are kept in fields until
 * onRequestPermissionsResult or onActivityResult sees the matching request code. The fields are
 * then cleared, so each result is answered at most once. Intents that arrive later are passed to
 * Dart as openAlert, openChat, openRoom or openUpdate calls, but only after the channels exist.
 * The update manager registers a PackageInstaller session callback and the static
 * UpdateChecker.checkTask listener, and both onDestroy and reconfiguration must undo them.
 */
package com.soltavex.soltavex;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CallbackDispatcher;
import unnamed.Callback;
import unnamed.CheckTask;
import unnamed.CloseHelper;
import unnamed.EmptySequence;
import unnamed.EngineConfigurator;
import unnamed.EngineMessenger;
import unnamed.FlutterBaseActivity;
import unnamed.FlutterBinding;
import unnamed.FlutterEngineHost;
import unnamed.FlutterFragment;
import unnamed.LocationApi;
import unnamed.LocationCallback;
import unnamed.LocationResultHolder;
import unnamed.LocationTimeout;
import unnamed.MapBuilder;
import unnamed.Pair;
import unnamed.MethodChannel;
import unnamed.ModeArraySequence;
import unnamed.ModeIterator;
import unnamed.ModeSequence;
import unnamed.NotificationAlerts;
import unnamed.PendingResult;
import unnamed.PluginContext;
import unnamed.ShortcutHelper;
import unnamed.SessionCallback;
import unnamed.SmsReceiver;
import unnamed.StringUtils;
import unnamed.UpdateChecker;

public final class MainActivity extends FlutterBaseActivity {

    /**
     * Each request code ties a system dialog to the PendingResult field that must answer it. The
     * codes must differ from each other and from smsConsentRequestCode.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST = 2302;
    public static final int LOCATION_PERMISSION_REQUEST = 2304;
    public static final int SAVE_FILE_REQUEST = 2303;
    public final int smsConsentRequestCode = 2301;
    /**
     * activeRequestId starts at -1 and smsRequestId at 0, so onActivityResult accepts no SMS
     * consent result until both hold the same value.
     */
    public int smsRequestId;
    public int activeRequestId = -1;
    public PendingResult notificationPermissionResult;
    public PendingResult saveFileResult;
    /**
     * Holds the bytes to write once the user picks a destination for SAVE_FILE_REQUEST. It is kept
     * together with saveFileResult, and both are cleared before writing.
     */
    public byte[] pendingFileBytes;
    public MethodChannel deviceChannel;
    public PendingResult locationPermissionResult;
    /**
     * Guards unregisterSmsReceiver, because unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    public boolean receiverRegistered;
    public PluginContext updateManager;
    /**
     * Shut down with shutdownNow in onDestroy, so any queued work is dropped.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * SoltavexAlertJob and SoltavexUpdateJob both decline to run while liveMode is true, which is the
     * whole time this activity is started.
     */
    @Override
    public final void onStart() {
        super.onStart();
        NotificationAlerts.liveMode = true;
    }
    @Override
    public final void onStop() {
        NotificationAlerts.liveMode = false;
        super.onStop();
    }
    /**
     * Chooses the window's preferred refresh rate. When power saving is off, the supported modes
     * are filtered using the current mode, and the highest refresh rate left wins. For example, if
     * 60, 90 and 120 Hz survive the filter, the result is 120. With power saving on, or with
     * nothing left, best stays 0, which LayoutParams treats as no preference.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        Display display;
        // Activity.getDisplay exists only from API 30. Older versions fall back to the deprecated
        // default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = getDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        if (display == null) {
            return;
        }
        Display.Mode current = display.getMode();
        float best = 0f;
        PowerManager power = getSystemService(PowerManager.class);
        // A missing PowerManager is treated the same as power saving being off.
        if (power == null || !power.isPowerSaveMode()) {
            Display.Mode[] supportedModes = display.getSupportedModes();
            Object modes = supportedModes.length == 0 ? EmptySequence.INSTANCE : new ModeArraySequence(0, supportedModes);
            Callback sameMode = new Callback(5, current);
            ModeSequence filtered = new ModeSequence(modes, sameMode, 1);
            ModeIterator iterator = new ModeIterator(filtered);
            Float maxRate;
            // If the filter leaves no mode, maxRate stays null and best keeps its default of 0.
            if (!iterator.hasNext()) {
                maxRate = null;
            } else {
                float refreshRate = ((Display.Mode) iterator.next()).getRefreshRate();
                while (iterator.hasNext()) {
                    refreshRate = Math.max(refreshRate, ((Display.Mode) iterator.next()).getRefreshRate());
                }
                maxRate = refreshRate;
            }
            if (maxRate != null) {
                best = maxRate;
            }
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Attributes are set only when the rate changed, so regaining focus does not push
        // identical layout parameters each time.
        if (params.preferredRefreshRate != best) {
            params.preferredRefreshRate = best;
            getWindow().setAttributes(params);
        }
    }
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent, so the room lookup below reads the
        // same extras as the other checks.
        setIntent(intent);
        // The alert, chat and room forwards need deviceChannel, the update forward updateManager.
        // Before configureFlutterEngine has run nothing is forwarded, and the intent keeps its
        // extras and action for the initial calls.
        MethodChannel channel = deviceChannel;
        if (channel != null) {
            String alertKey = NotificationAlerts.instance.verifyEventIntent(this, intent);
            if (alertKey != null) {
                channel.invokeMethod("openAlert", alertKey, null);
            }
        }
        if (intent.getBooleanExtra("soltavex_chat", false)) {
            MethodChannel chatChannel = deviceChannel;
            if (chatChannel != null) {
                chatChannel.invokeMethod("openChat", null, null);
            }
        }
        String roomId = getIntent().getStringExtra("soltavex_room");
        // A room id that is missing or fails ShortcutHelper.isValidRoom is not sent at all.
        if (roomId == null || !ShortcutHelper.isValidRoom(roomId)) {
            roomId = null;
        }
        if (roomId != null) {
            MethodChannel roomChannel = deviceChannel;
            if (roomChannel != null) {
                roomChannel.invokeMethod("openRoom", roomId, null);
            }
        }
        PluginContext updates = updateManager;
        if (updates != null && StringUtils.areEqual(intent.getAction(), "com.soltavex.soltavex.OPEN_UPDATE")) {
            // The action is cleared so a later look at this same intent no longer matches the
            // update action.
            intent.setAction(null);
            ((MethodChannel) updates.channel).invokeMethod("openUpdate", null, null);
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is added before super.onCreate, so from the first frame the window is
        // excluded from screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
    }
    /**
     * The old update manager is torn down with the same steps as onDestroy, then a new manager and
     * channels are built. The PackageInstaller callback and static listener are registered exactly
     * once per configured engine.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngineHost flutterEngine) {
        FlutterBinding dartExecutor = flutterEngine.binding;
        FlutterFragment fragment = this.fragment;
        if (fragment == null) {
            fragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }
        // The engine is configured here only when no Flutter fragment is found or its host is not
        // ready yet.
        if (fragment == null || !fragment.delegate.isHostReady) {
            EngineConfigurator.configure(flutterEngine);
        }
        PluginContext old = updateManager;
        if (old != null) {
            ((PackageInstaller) old.packageInstaller).unregisterSessionCallback((SessionCallback) old.sessionCallback);
            // The static listener is cleared only if it still points at this manager's listener,
            // so a newer registration is left alone.
            if (UpdateChecker.checkTask == (CheckTask) old.installListener) {
                UpdateChecker.checkTask = null;
            }
            ((MethodChannel) old.channel).setMethodCallHandler(null);
        }
        EngineMessenger messenger = (EngineMessenger) dartExecutor.messenger;
        PluginContext updates = new PluginContext(0);
        updates.activity = this;
        MethodChannel updateChannel = new MethodChannel(messenger, "soltavex/updates");
        updates.channel = updateChannel;
        Context applicationContext = getApplicationContext();
        updates.context = applicationContext;
        // Reading a static field initialises UpdateChecker first.
        ExecutorService updateExecutor = UpdateChecker.checkExecutor;
        updates.preferences = applicationContext.getSharedPreferences("soltavex_updates", MODE_PRIVATE);
        CheckTask listener = new CheckTask(updates, 0);
        updates.installListener = listener;
        PackageInstaller packageInstaller = applicationContext.getPackageManager().getPackageInstaller();
        updates.packageInstaller = packageInstaller;
        SessionCallback sessionCallback = new SessionCallback(updates);
        updates.sessionCallback = sessionCallback;
        // Session events are delivered on UpdateChecker.mainHandler.
        packageInstaller.registerSessionCallback(sessionCallback, UpdateChecker.mainHandler);
        UpdateChecker.checkTask = listener;
        JobScheduler scheduler = applicationContext.getSystemService(JobScheduler.class);
        // The periodic job (id 2385, every 1800000 ms, which is 30 minutes, on any network,
        // persisted across reboots) is scheduled only when the app was not installed from the Play
        // Store and no job with that id is pending. This keeps an existing schedule from being reset on every launch.
        if (UpdateChecker.isInstalledOutsidePlayStore(applicationContext) && scheduler.getPendingJob(2385) == null) {
            ComponentName component = new ComponentName(applicationContext, SoltavexUpdateJob.class);
            scheduler.schedule(new JobInfo.Builder(2385, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(1800000L).setPersisted(true).build());
        }
        updateChannel.setMethodCallHandler(new CallbackDispatcher(17, updates));
        // updateManager is published only after full setup, so onDestroy and onNewIntent never see
        // a half-built manager.
        updateManager = updates;
        deviceChannel = new MethodChannel((EngineMessenger) dartExecutor.messenger, "soltavex/device");
        deviceChannel.setMethodCallHandler(new CallbackDispatcher(14, this));
    }
    /**
     * Undoes what configureFlutterEngine registered, stops the executor and removes the SMS
     * receiver, all before super.onDestroy.
     */
    @Override
    public final void onDestroy() {
        PluginContext manager = updateManager;
        if (manager != null) {
            ((PackageInstaller) manager.packageInstaller).unregisterSessionCallback((SessionCallback) manager.sessionCallback);
            if (UpdateChecker.checkTask == (CheckTask) manager.installListener) {
                UpdateChecker.checkTask = null;
            }
            ((MethodChannel) manager.channel).setMethodCallHandler(null);
        }
        executor.shutdownNow();
        unregisterSmsReceiver();
        MethodChannel channel = deviceChannel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        super.onDestroy();
    }
    /**
     * Answers Dart with a {lat, lon} map, or null. A network fix younger than two hours (7,200,000
     * ms) is returned at once. For example, a fix 90 minutes old is returned, while a 3-hour-old
     * fix leads to a fresh request. Any exception, such as a SecurityException when permission is
     * missing, yields null.
     */
    public final void replyWithLastLocation(PendingResult result) {
        LocationManager manager = getSystemService(LocationManager.class);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null && System.currentTimeMillis() - location.getTime() < 2 * 3600_000L) {
                result.success(MapBuilder.of(new Pair[]{new Pair("lat", location.getLatitude()), new Pair("lon", location.getLongitude())}));
                return;
            }
            // The single-update path is used only on API 30 and above with the network provider
            // enabled. Otherwise the reply is null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                result.success(null);
                return;
            }
            // The callback and the 7-second timeout share the same LocationResultHolder,
            // CancellationSignal and result.
            LocationResultHolder delivered = new LocationResultHolder();
            CancellationSignal signal = new CancellationSignal();
            Handler handler = new Handler(Looper.getMainLooper());
            LocationTimeout timeout = new LocationTimeout(delivered, signal, result, 4);
            LocationApi.requestSingleUpdate(manager, signal, getMainExecutor(), new LocationCallback(delivered, handler, timeout, result));
            handler.postDelayed(timeout, 7000);
        } catch (Exception e) {
            result.success(null);
        }
    }
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            PendingResult result = notificationPermissionResult;
            if (result != null) {
                // Grant state is read from the actual permission rather than from grantResults.
                // Before API 33 the permission is treated as granted, and notifications must also
                // be enabled in system settings.
                boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                result.success(granted && getSystemService(NotificationManager.class).areNotificationsEnabled());
            }
            // Cleared even when no result was pending.
            notificationPermissionResult = null;
        }
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            PendingResult result = locationPermissionResult;
            // The field is cleared before replying, so a repeated callback cannot answer the same
            // result twice.
            locationPermissionResult = null;
            if (result == null) {
                return;
            }
            // An empty grantResults array, such as from an interrupted dialog, counts as denied
            // and yields null.
            Integer firstResult = grantResults.length == 0 ? null : grantResults[0];
            if (firstResult != null && firstResult == PackageManager.PERMISSION_GRANTED) {
                replyWithLastLocation(result);
            } else {
                result.success(null);
            }
        }
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SAVE_FILE_REQUEST) {
            PendingResult result = saveFileResult;
            byte[] bytes = pendingFileBytes;
            saveFileResult = null;
            pendingFileBytes = null;
            // A cancelled picker, a missing URI or missing bytes all answer false rather than an
            // error.
            if (resultCode != RESULT_OK || data == null || data.getData() == null || bytes == null) {
                if (result != null) {
                    result.success(false);
                }
                return;
            }
            try {
                ContentResolver resolver = getContentResolver();
                Uri uri = data.getData();
                // "wt" truncates, so a picked document that already exists keeps no old bytes.
                OutputStream output = resolver.openOutputStream(uri, "wt");
                if (output == null) {
                    throw new IllegalStateException("No output");
                }
                try {
                    output.write(bytes);
                } catch (Throwable t) {
                    CloseHelper.closeFinally(output, t);
                    throw t;
                }
                output.close();
                if (result != null) {
                    result.success(true);
                }
                return;
            } catch (Exception e) {
                if (result != null) {
                    // Dart receives error code "save" with a localized message.
                    result.error("save",
                            "ذخیرهٔ فایل انجام نشد",
                            null);
                }
            }
            return;
        }
        // An SMS consent result counts only when both the request code and the request id match.
        if (requestCode != smsConsentRequestCode || activeRequestId != smsRequestId) {
            return;
        }
        // The receiver is removed before the result is checked, so it goes away even when the user
        // declines.
        unregisterSmsReceiver();
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // This is the SMS User Consent API extra that carries the full message text.
        String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
        if (message != null && deviceChannel != null) {
            deviceChannel.invokeMethod("otpMessage", message, null);
        }
    }
    /**
     * Can be called repeatedly, because the flag is reset on every call.
     */
    public final void unregisterSmsReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(smsReceiver);
        }
        receiverRegistered = false;
    }
    public final SmsReceiver smsReceiver = new SmsReceiver(1, this);
}

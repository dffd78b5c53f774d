/*
 * Routes callbacks from several asynchronous sources through one class whose integer kind picks
 * the behaviour and whose payload holds the target object. A task success hands the task result to
 * a PendingResult, and a task failure resumes a PendingContinuation with an error value that
 * depends on kind. dispatch forwards a value to one of several forwarder types, key-event replies
 * unpack a JSON handled flag, and video frames go to the payload VideoSource. onMethodCall serves
 * two method channels: kind 14 handles activity-level calls on a MainActivity, and any other kind
 * handles update calls on a PluginContext. Every payload is cast only when it is used, so each
 * kind must be paired with a payload of the matching type when the instance is built.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.SoltavexAlertJob;
import com.soltavex.soltavex.SoltavexCaptureService;
import com.soltavex.soltavex.SoltavexLiveService;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;

/**
 * Shared callback implementation; {@code kind} selects which behaviour a given instance performs
 * and {@code payload} holds the object it forwards to.
 */
public final class CallbackDispatcher implements SuccessListener, ResultCallback, ReplyHandler, ErrorListener, VideoSink {
    /**
     * Selects the branch in onFailure, dispatch and onMethodCall. onFailure knows 7 and 9,
     * dispatch knows 0 to 6 and 8, and onMethodCall knows 14. Every other value falls to the
     * default branch of each switch.
     */
    public final int kind;
    /**
     * Target object for the chosen kind. Its static type is Object, so a mismatched payload shows
     * up only as a ClassCastException when a callback runs.
     */
    public final Object payload;

    /**
     * Stores both values unchanged; nothing checks that the payload type fits the kind.
     */
    public CallbackDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Replies on the payload PendingResult with whatever task.result() returns. This path ignores
     * kind, so any instance registered as a success listener must carry a PendingResult.
     */
    @Override
    public void onSuccess(Task task) {
        PendingResult result = (PendingResult) this.payload;
        result.success(task.result());
    }

    /**
     * Turns a task failure into a resumed continuation instead of a thrown exception. Kinds 7 and
     * 9 wrap the exception message in a PluginError named after the failing operation, inside
     * Result.Failure, so the awaiting side sees a failed Result. Every other kind passes an
     * AuthResultError with AUTHORIZE_FAILURE directly to Result.constructor_impl, so that error
     * arrives as an ordinary value.
     */
    @Override
    public void onFailure(Exception e) {
        PendingContinuation continuation = (PendingContinuation) this.payload;
        switch (this.kind) {
            case 7: {
                // getMessage may be null; it is passed on as is in every branch.
                String message = e.getMessage();
                PluginError error = new PluginError("clearAuthorizationToken failed", message);
                continuation.resume(Result.box_impl(Result.constructor_impl(new Result.Failure(error))));
                return;
            }
            case 9: {
                String message = e.getMessage();
                PluginError error = new PluginError("revokeAccess failed", message);
                continuation.resume(Result.box_impl(Result.constructor_impl(new Result.Failure(error))));
                return;
            }
            default: {
                String message = e.getMessage();
                AuthResultCode code = AuthResultCode.AUTHORIZE_FAILURE;
                continuation.resume(Result.box_impl(Result.constructor_impl(new AuthResultError(code, message, null))));
                return;
            }
        }
    }

    /**
     * Forwards value to the payload and picks the receiver type by kind. Kinds 0 and 1 go to a
     * ResultForwarder, 2 to 4 go to static helpers with a typed callback, 5 goes to a
     * ReplyForwarder, 6 and 8 go to a Callback, and anything else goes to a Listener. Nothing is
     * caught here, so an exception from a receiver propagates to the caller.
     */
    public void dispatch(Object value) {
        int i = this.kind;
        Object obj = this.payload;
        Object obj2 = value;
        switch (i) {
            case 0: {
                ((ResultForwarder) obj).forward(obj2);
                return;
            }
            case 1: {
                ((ResultForwarder) obj).forward(obj2);
                return;
            }
            case 2: {
                // Kinds 2, 3 and 4 each cast the payload to the callback type that their helper
                // expects and pass the raw value along with it.
                CredentialProviderPlayServicesImpl.$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc((CredentialSuccessCallback) obj, obj2);
                return;
            }
            case 3: {
                CredentialProviderPlayServicesImpl.$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8((CredentialResponseCallback) obj, obj2);
                return;
            }
            case 4: {
                CredentialProviderPlayServicesImpl.$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y((CredentialStateCallback) obj, obj2);
                return;
            }
            case 5: {
                ((ReplyForwarder) obj).reply(obj2);
                return;
            }
            case 6: {
                ((Callback) obj).accept(obj2);
                return;
            }
            case 8: {
                ((Callback) obj).accept(obj2);
                return;
            }
            // Default covers kind 7 and every value from 9 upward, so any such instance routes
            // here when dispatch is called on it.
            default: {
                ((Listener) obj).onResult(obj2);
                return;
            }
        }
    }

    /**
     * The payload is another CallbackDispatcher, and that dispatcher's own payload is the
     * KeyEventResponder; the code relies on this two-level nesting. A null reply, or a JSON object
     * whose handled field cannot be read, leaves handled false, so respond is still called once
     * with false.
     */
    @Override
    public void handleKeyEventReply(Object value) {
        boolean handled = false;
        CallbackDispatcher dispatcher = (CallbackDispatcher) this.payload;
        if (value != null) {
            try {
                handled = ((JSONObject) value).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) dispatcher.payload).respond(handled);
    }

    /**
     * Passes every frame, together with the payload source, to the static VideoSource.b; kind is
     * not consulted.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        VideoSource.b((VideoSource) this.payload, frame);
    }

    /**
     * Answers a method channel call by name through result, which every branch casts to
     * PendingResult. Each handled name returns either after replying or after handing result to
     * work that replies later. An unknown name leaves the inner switch and gets notImplemented.
     * Package lookup and digest failures are declared rather than caught.
     */
    @Override
    public void onMethodCall(ArgumentMap call, PendingResult result) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        switch (this.kind) {
            case 14: {
                MainActivity activity = (MainActivity) this.payload;
                String method = call.method;
                // Shared by reminderSettings and biometricSettings, which fill it only on newer
                // SDKs and fall back to a general settings screen while it is still null.
                Intent intent = null;
                switch (method) {
                    // Clears shown alerts through the shared NotificationAlerts instance and
                    // replies null at once.
                    case "stopAlerts": {
                        NotificationAlerts.instance.clearAlerts(activity);
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Rejects missing bytes, more than 10485760 bytes (10 MiB), or a second save
                    // while saveFileResult is still set. Otherwise it parks the result and bytes
                    // on the activity and opens a document-creation picker with request code 2303.
                    // No reply is sent here, and while saveFileResult stays non-null every further
                    // save is refused.
                    case "saveFile": {
                        byte[] bytes = (byte[]) call.argument("bytes");
                        if (bytes == null || bytes.length > 10485760 || activity.saveFileResult != null) {
                            ((PendingResult) result).error("save", "\u0641\u0627\u06cc\u0644 \u0642\u0627\u0628\u0644 \u0630\u062e\u06cc\u0631\u0647 \u0646\u06cc\u0633\u062a", null);
                            return;
                        }
                        activity.saveFileResult = (PendingResult) result;
                        activity.pendingFileBytes = bytes;
                        Intent create = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/octet-stream");
                        String name = (String) call.argument("name");
                        // The suggested title falls back to soltavex-file when there is no name
                        // argument.
                        activity.startActivityForResult(create.putExtra("android.intent.extra.TITLE", name != null ? name : "soltavex-file"), MainActivity.SAVE_FILE_REQUEST);
                        return;
                    }
                    // FLAG_SECURE is cleared only when the call value is exactly
                    // Boolean.FALSE. True, null or any other value adds it, so a missing value
                    // turns it on.
                    case "captureProtection": {
                        if (StringUtils.areEqual(call.value, Boolean.FALSE)) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Null room or name arguments become empty strings before pinChatShortcut is
                    // called, and its Boolean is the reply.
                    case "pinChatShortcut": {
                        String room = (String) call.argument("room");
                        String name = (String) call.argument("name");
                        ((PendingResult) result).success(ShortcutHelper.pinChatShortcut(activity, room == null ? "" : room, name == null ? "" : name));
                        return;
                    }
                    // Replies with the static liveActive field of the live service class as it
                    // stands; no running service is queried.
                    case "liveAlertsActive": {
                        ((PendingResult) result).success(SoltavexLiveService.liveActive);
                        return;
                    }
                    // Increments smsRequestId and unregisters the SMS receiver. otpStart performs
                    // the same two steps, in the other order, before registering again, so each
                    // start begins with no receiver and a fresh id.
                    case "otpStop": {
                        activity.smsRequestId++;
                        activity.unregisterSmsReceiver();
                        ((PendingResult) result).success(null);
                        return;
                    }
                    case "notify": {
                        NotificationAlerts.showChatNotification(activity);
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Runs ActionTask action 19 on the activity executor; that task holds result
                    // and sends the reply.
                    case "pollAlerts": {
                        activity.executor.execute(new ActionTask(activity, 19, (PendingResult) result));
                        return;
                    }
                    // Accepts only a byte[] value of at most 10485760 bytes. Any other value gets
                    // a null success rather than an error. Valid data goes to the shared
                    // WorkerPool executor as ActionTask action 27, with a ResultForwarder of kind
                    // 3 carrying the activity and result so that the outcome is delivered later.
                    case "voiceWave": {
                        byte[] voiceWave = call.value instanceof byte[] ? (byte[]) call.value : null;
                        if (voiceWave == null || voiceWave.length > 10485760) {
                            ((PendingResult) result).success(null);
                            return;
                        }
                        PendingResult pendingResult = (PendingResult) result;
                        WorkerPool.executor.execute(new ActionTask(new ResultForwarder(activity, 3, pendingResult), 27, voiceWave));
                        return;
                    }
                    // Registers the SMS receiver for the SMS_RETRIEVED broadcast, choosing the
                    // registration call by SDK level. SDK 33 and up and SDK 26 and up use
                    // CompatCalls helpers, and older devices the registerReceiver overload. Each
                    // passes the permission, so only senders holding it reach the receiver. The
                    // code then builds an SMS client and submits one of two calls, and the reply
                    // comes later from the attached listener.
                    case "otpStart": {
                        activity.unregisterSmsReceiver();
                        activity.smsRequestId++;
                        SmsReceiver smsReceiver = activity.smsReceiver;
                        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt >= 33) {
                            CompatCalls.registerReceiverApi33(activity, smsReceiver, intentFilter);
                        } else if (sdkInt >= 26) {
                            CompatCalls.registerReceiverApi26(activity, smsReceiver, intentFilter);
                        } else {
                            activity.registerReceiver(smsReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
                        }
                        // Set after registration whichever SDK branch ran.
                        activity.receiverRegistered = true;
                        ApiSpec api = new ApiSpec("SmsRetriever.API", SmsCodeClient.clientBuilder, SmsCodeClient.clientKey);
                        ApiClient smsClient = new SmsCodeClient(activity, activity, api, ClientFactories.noOptions, ClientSettings.defaults);
                        Task task;
                        // A retriever argument of exactly TRUE selects method key 1567 with
                        // featureOne and a MapResultHolder of kind 22. Anything else, null
                        // included, selects 1568 with featureTwo and a ByteResultHolder of kind
                        // 25.
                        if (StringUtils.areEqual(call.argument("retriever"), Boolean.TRUE)) {
                            TaskBuilder builder = TaskBuilder.create();
                            builder.call = new MapResultHolder(22, smsClient);
                            builder.features = new ApiFeature[]{StringUtils.featureOne};
                            builder.methodKey = 1567;
                            task = smsClient.submit(1, builder.build());
                        } else {
                            TaskBuilder builder = TaskBuilder.create();
                            builder.call = new ByteResultHolder(25, smsClient);
                            builder.features = new ApiFeature[]{StringUtils.featureTwo};
                            builder.methodKey = 1568;
                            task = smsClient.submit(1, builder.build());
                        }
                        // A dispatcher of kind 15 wrapping the result is added to the task's
                        // listener queue on the main-thread executor. notifyIfComplete is called
                        // only after the entry is queued, so the entry is in place before any
                        // completion is delivered.
                        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(15, (PendingResult) result);
                        CompletionListenerEntry entry = new CompletionListenerEntry(TaskThreads.main, callbackDispatcher);
                        ((ListenerQueue) task.listeners).add(entry);
                        task.notifyIfComplete();
                        return;
                    }
                    // Replies with whatever verifyEventIntent returns for the launch intent. Like
                    // initialRoom and initialNotification, it answers once per launch intent, since
                    // verifyEventIntent removes the event extras.
                    case "initialAlert": {
                        NotificationAlerts alerts = NotificationAlerts.instance;
                        ((PendingResult) result).success(alerts.verifyEventIntent(activity, activity.getIntent()));
                        return;
                    }
                    // The name falls back to a fixed literal, the image bytes may be null, and pin
                    // is true only for an exact TRUE argument. ShortcutTask runs on the activity
                    // executor and sends the reply itself.
                    case "brandShortcut": {
                        String name = (String) call.argument("name");
                        String shortcutName = name == null ? "SOLTAVEX" : name;
                        activity.executor.execute(new ShortcutTask(activity, shortcutName, (byte[]) call.argument("image"), StringUtils.areEqual(call.argument("pin"), Boolean.TRUE), (PendingResult) result));
                        return;
                    }
                    // Strips spaces, dots, parentheses and hyphens from the phone argument, then
                    // requires an optional leading plus and 7 to 15 digits. For example, "+1 (555)
                    // 123-4567" becomes "+15551234567", which matches with 11 digits. A match
                    // opens SMS compose or the dialer depending on sms. A non-match, a null phone
                    // or a throwing startActivity all reply false, so the caller learns only
                    // whether a screen opened.
                    case "contactAction": {
                        String phone = (String) call.argument("phone");
                        String digits;
                        if (phone != null) {
                            Pattern separators = Pattern.compile("[ .()-]");
                            digits = separators.matcher(phone).replaceAll("");
                        } else {
                            digits = "";
                        }
                        boolean sms = StringUtils.areEqual(call.argument("sms"), Boolean.TRUE);
                        Pattern phonePattern = Pattern.compile("\\+?[0-9]{7,15}");
                        boolean started = false;
                        if (phonePattern.matcher(digits).matches()) {
                            Object outcome;
                            try {
                                String action = sms ? "android.intent.action.SENDTO" : "android.intent.action.DIAL";
                                Uri uri = Uri.fromParts(sms ? "smsto" : "tel", digits, null);
                                activity.startActivity(new Intent(action, uri));
                                outcome = Result.constructor_impl(Boolean.TRUE);
                            } catch (Throwable th) {
                                outcome = NotificationUtils.toFailure(th);
                            }
                            // The Result holds TRUE on success, and FALSE is used whenever it
                            // holds a failure.
                            started = (Boolean) (Result.isFailure_impl(outcome) ? Boolean.FALSE : outcome);
                        }
                        ((PendingResult) result).success(started);
                        return;
                    }
                    // Enabling needs a stored alert key and notification permission; otherwise an
                    // alerts error is sent and nothing starts. The service starts in the
                    // foreground on SDK 26 and up. Any value other than exactly TRUE stops the
                    // service and replies false, so disabling is also the default.
                    case "liveAlerts": {
                        Intent service = new Intent(activity, SoltavexLiveService.class);
                        if (StringUtils.areEqual(call.argument("enabled"), Boolean.TRUE)) {
                            if (NotificationAlerts.instance.loadAlertKey(activity) == null || !NotificationAlerts.canPostNotifications(activity)) {
                                ((PendingResult) result).error("alerts", "\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.", null);
                                return;
                            }
                            // An explicit start lifts the pause that the live notification's stop
                            // button stored, so liveAlertsAuto starts the service again.
                            activity.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE).edit().remove("livePaused").apply();
                            if (Build.VERSION.SDK_INT >= 26) {
                                CompatCalls.startForegroundService(activity, service);
                            } else {
                                activity.startService(service);
                            }
                            ((PendingResult) result).success(Boolean.TRUE);
                            return;
                        }
                        activity.stopService(service);
                        ((PendingResult) result).success(Boolean.FALSE);
                        return;
                    }
                    // When coarse location is already granted, replyWithLastLocation sends the
                    // reply. Otherwise only one permission request may be outstanding: a call made
                    // while locationPermissionResult is set gets null at once, and the first
                    // call's result is parked for request code 2304.
                    case "weatherLocation": {
                        if (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            activity.replyWithLastLocation((PendingResult) result);
                            return;
                        } else {
                            if (activity.locationPermissionResult != null) {
                                ((PendingResult) result).success(null);
                                return;
                            }
                            activity.locationPermissionResult = (PendingResult) result;
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, MainActivity.LOCATION_PERMISSION_REQUEST);
                            return;
                        }
                    }
                    // Prompts only when all of these hold: SDK 33 or higher, notifications not yet
                    // allowed, no request pending, permission not granted, and either explicit is
                    // TRUE or permissionAsked was never stored. Every other case replies at once
                    // with the current canPostNotifications value. For example, SDK 32 always
                    // replies at once, and on SDK 33 after an earlier prompt, a call without
                    // explicit also replies at once.
                    case "notificationPermission": {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE);
                        boolean explicit = StringUtils.areEqual(call.argument("explicit"), Boolean.TRUE);
                        if (Build.VERSION.SDK_INT < 33 || NotificationAlerts.canPostNotifications(activity) || activity.notificationPermissionResult != null || (!explicit && sharedPreferences.getBoolean("permissionAsked", false)) || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            Boolean granted = NotificationAlerts.canPostNotifications(activity);
                            ((PendingResult) result).success(granted);
                            return;
                        } else {
                            // The flag is written before the prompt, so a later non-explicit call
                            // will not prompt again even if this prompt is dismissed.
                            sharedPreferences.edit().putBoolean("permissionAsked", true).apply();
                            activity.notificationPermissionResult = (PendingResult) result;
                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.NOTIFICATION_PERMISSION_REQUEST);
                            return;
                        }
                    }
                    // Unless volume is TRUE, on SDK 26 and up the reminder channel is created
                    // first and its channel settings page is targeted. With volume TRUE, or on
                    // older SDKs, the sound settings open instead. The reply is true only if
                    // startActivity did not throw.
                    case "reminderSettings": {
                        if (!StringUtils.areEqual(call.argument("volume"), Boolean.TRUE) && Build.VERSION.SDK_INT >= 26) {
                            NotificationAlerts.createReminderChannel(activity);
                            intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "soltavex_reminders");
                        }
                        if (intent == null) {
                            intent = new Intent("android.settings.SOUND_SETTINGS");
                        }
                        Object outcome;
                        try {
                            activity.startActivity(intent);
                            outcome = Result.constructor_impl(Boolean.TRUE);
                        } catch (Throwable th3) {
                            outcome = NotificationUtils.toFailure(th3);
                        }
                        Boolean opened = (Boolean) (Result.isFailure_impl(outcome) ? Boolean.FALSE : outcome);
                        ((PendingResult) result).success(opened);
                        return;
                    }
                    // Only one start may be pending: a non-null pendingStartCallback makes the
                    // call reply false at once. Otherwise the Callback of kind 6 is stored in
                    // that static field before the service starts. If the start throws, the field
                    // is cleared again and the reply is false. On success, a DeferredAction of
                    // kind 4 with the same callback, activity, intent and result is posted to the
                    // main looper to run 4000 ms later, and no reply is sent here.
                    case "startScreenShareService": {
                        Intent service = new Intent(activity, SoltavexCaptureService.class);
                        PendingResult pendingResult = (PendingResult) result;
                        Callback startCallback = new Callback(6, pendingResult);
                        if (SoltavexCaptureService.pendingStartCallback != null) {
                            pendingResult.success(Boolean.FALSE);
                            return;
                        }
                        SoltavexCaptureService.pendingStartCallback = startCallback;
                        Object started;
                        try {
                            if (Build.VERSION.SDK_INT >= 26) {
                                CompatCalls.startForegroundService(activity, service);
                            } else {
                                activity.startService(service);
                            }
                            started = Result.constructor_impl(Unit.INSTANCE);
                        } catch (Throwable th4) {
                            started = NotificationUtils.toFailure(th4);
                        }
                        if (!Result.isSuccess_impl(started)) {
                            SoltavexCaptureService.pendingStartCallback = null;
                            pendingResult.success(Boolean.FALSE);
                            return;
                        } else {
                            Looper mainLooper = Looper.getMainLooper();
                            new Handler(mainLooper).postDelayed(new DeferredAction(startCallback, activity, service, pendingResult, 4), 4000L);
                            return;
                        }
                    }
                    // A room extra that fails isValidRoom is replaced by null. The extra is
                    // removed after the reply, so the value is returned only once per launch
                    // intent.
                    case "initialRoom": {
                        String room = activity.getIntent().getStringExtra("soltavex_room");
                        if (room != null && !ShortcutHelper.isValidRoom(room)) {
                            room = null;
                        }
                        ((PendingResult) result).success(room);
                        activity.getIntent().removeExtra("soltavex_room");
                        return;
                    }
                    // SDK 30 and up opens biometric enrollment for BIOMETRIC_WEAK authenticators, and
                    // older devices open security settings. A throwing startActivity is caught and
                    // discarded, and the reply is null either way.
                    case "biometricSettings": {
                        if (Build.VERSION.SDK_INT >= 30) {
                            intent = new Intent("android.settings.BIOMETRIC_ENROLL").putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", BiometricManager.Authenticators.BIOMETRIC_WEAK);
                        }
                        if (intent == null) {
                            intent = new Intent("android.settings.SECURITY_SETTINGS");
                        }
                        try {
                            activity.startActivity(intent);
                            Result.constructor_impl(Unit.INSTANCE);
                        } catch (Throwable th5) {
                            Result.constructor_impl(new Result.Failure(th5));
                        }
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Starts the live service only when it is not marked active, livePaused is
                    // false, an alert key is stored and notifications can be posted. Start
                    // failures are swallowed, and the reply is null whether or not the service
                    // started.
                    case "liveAlertsAuto": {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE);
                        boolean livePaused = sharedPreferences.getBoolean("livePaused", false);
                        if (!SoltavexLiveService.liveActive && !livePaused && NotificationAlerts.instance.loadAlertKey(activity) != null && NotificationAlerts.canPostNotifications(activity)) {
                            try {
                                Intent service = new Intent(activity, SoltavexLiveService.class);
                                if (Build.VERSION.SDK_INT >= 26) {
                                    CompatCalls.startForegroundService(activity, service);
                                } else {
                                    activity.startService(service);
                                }
                                Result.constructor_impl(Unit.INSTANCE);
                            } catch (Throwable th6) {
                                Result.constructor_impl(new Result.Failure(th6));
                            }
                        }
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Replies with the chat flag, false when absent, and then removes it, so a
                    // repeat call in the same launch gets false.
                    case "initialNotification": {
                        Boolean booleanExtra = activity.getIntent().getBooleanExtra("soltavex_chat", false);
                        ((PendingResult) result).success(booleanExtra);
                        activity.getIntent().removeExtra("soltavex_chat");
                        return;
                    }
                    case "stopScreenShareService": {
                        activity.stopService(new Intent(activity, SoltavexCaptureService.class));
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Needs a token string and a numeric cursor. The cursor is read with
                    // longValue, so a fractional number is truncated; for example, 12.9 becomes
                    // 12. The key update and the job check run while holding the
                    // NotificationAlerts instance lock.
                    case "startAlerts": {
                        String token = (String) call.argument("token");
                        Number cursor = (Number) call.argument("cursor");
                        if (token == null || cursor == null) {
                            ((PendingResult) result).error("alerts", "\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0628\u0631\u0631\u0633\u06cc \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.", null);
                            return;
                        }
                        NotificationAlerts alerts = NotificationAlerts.instance;
                        // Starts true and is cleared by any failing step; it alone decides the
                        // final reply.
                        boolean scheduled = true;
                        synchronized (alerts) {
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE);
                            // A new token must be a 64-digit hex key; it is stored sealed together with the cursor.
                            if (!StringUtils.areEqual(alerts.loadAlertKey(activity), token)) {
                                // A token equal to the loaded key skips validation and storage and
                                // goes straight to scheduling. The pattern accepts only lowercase
                                // hex, so an uppercase token is refused.
                                Pattern keyPattern = Pattern.compile("[a-f0-9]{64}");
                                if (!keyPattern.matcher(token).matches()) {
                                    scheduled = false;
                                } else {
                                    Object sealed;
                                    try {
                                        sealed = Result.constructor_impl(StringUtils.sealKey(token));
                                    } catch (Throwable th7) {
                                        sealed = Result.constructor_impl(new Result.Failure(th7));
                                    }
                                    // sealKey throwing and sealKey returning null both leave
                                    // scheduled false.
                                    String sealedKey = (String) (Result.isFailure_impl(sealed) ? null : sealed);
                                    if (sealedKey == null) {
                                        scheduled = false;
                                    } else {
                                        // Removes key and rich, writes the sealed key and the
                                        // cursor, and drops lastCall in a single apply, then
                                        // updates the static decryptedKey. The cursor is written only
                                        // here, so an unchanged token leaves the stored cursor as
                                        // it was.
                                        sharedPreferences.edit().remove("key").remove("rich").putString("sealed_key", sealedKey).putLong("cursor", cursor.longValue()).remove("lastCall").apply();
                                        NotificationAlerts.decryptedKey = token;
                                    }
                                }
                            }
                            if (scheduled) {
                                // Schedules job 7305 only when none is pending, so repeated calls
                                // keep an existing schedule. The job needs any network, repeats
                                // every 900000 ms (15 minutes) and is persisted. A schedule result
                                // other than RESULT_SUCCESS counts as failure.
                                JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
                                if (scheduler.getPendingJob(7305) == null) {
                                    ComponentName component = new ComponentName(activity, SoltavexAlertJob.class);
                                    if (scheduler.schedule(new JobInfo.Builder(7305, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000L).setPersisted(true).build()) != JobScheduler.RESULT_SUCCESS) {
                                        scheduled = false;
                                    }
                                }
                            }
                        }
                        // A refused token and a failed schedule produce the same alerts error.
                        if (!scheduled) {
                            ((PendingResult) result).error("alerts", "\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0628\u0631\u0631\u0633\u06cc \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.", null);
                            return;
                        } else {
                            ((PendingResult) result).success(null);
                            return;
                        }
                    }
                }
                ((PendingResult) result).notImplemented();
                return;
            }
            // Update channel: the payload supplies the preferences, the activity and a context,
            // each cast here.
            default: {
                PluginContext pluginContext = (PluginContext) this.payload;
                SharedPreferences preferences = (SharedPreferences) pluginContext.preferences;
                MainActivity activity = (MainActivity) pluginContext.activity;
                Context context = pluginContext.context;
                switch (call.method) {
                    // Reports whether updates are supported, whether the activity was opened with
                    // the update-open action, and the stored autoInstall flag. The action is
                    // cleared once seen, so only the first initialize after such a launch reports
                    // open as true.
                    case "initialize": {
                        Pair pair = new Pair("supported", UpdateChecker.isInstalledOutsidePlayStore(context));
                        Intent launch = activity.getIntent();
                        boolean open = false;
                        if (StringUtils.areEqual(launch != null ? launch.getAction() : null, "com.soltavex.soltavex.OPEN_UPDATE")) {
                            launch.setAction(null);
                            open = true;
                        }
                        ((PendingResult) result).success(MapBuilder.of(pair, new Pair("open", open), new Pair("autoInstall", preferences.getBoolean("autoInstall", false))));
                        return;
                    }
                    // autoInstall is stored as true only for an exact TRUE value; anything else
                    // stores false.
                    case "configure": {
                        preferences.edit().putBoolean("autoInstall", StringUtils.areEqual(call.value, Boolean.TRUE)).apply();
                        ((PendingResult) result).success(null);
                        return;
                    }
                    // Picks the first entry of Build.SUPPORTED_ABIS that is also in
                    // SupportedAbis.supported, so the device's own order decides; abi stays null
                    // when nothing matches. getPackageInfo may throw NameNotFoundException, which
                    // this method declares.
                    case "installedInfo": {
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        boolean supported = UpdateChecker.isInstalledOutsidePlayStore(context);
                        String abi = null;
                        for (String candidate : Build.SUPPORTED_ABIS) {
                            if (SupportedAbis.supported.contains(candidate)) {
                                abi = candidate;
                                break;
                            }
                        }
                        Pair pair2 = new Pair("version", info.versionName);
                        Pair pair3 = new Pair("build", UpdateChecker.versionCodeOf(info));
                        Pair pair4 = new Pair("lastUpdate", info.lastUpdateTime);
                        Pair pair5 = new Pair("abi", abi);
                        Pair pair6 = new Pair("supported", supported);
                        // When supported is true, the label joins a fixed prefix with the ABI, or
                        // with a fixed fallback word if no ABI matched. Otherwise the label is one
                        // fixed string.
                        String platform;
                        if (supported) {
                            if (abi == null) {
                                abi = "\u0639\u0645\u0648\u0645\u06cc";
                            }
                            platform = "\u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u00b7 ".concat(abi);
                        } else {
                            platform = "\u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u00b7 Google Play";
                        }
                        ((PendingResult) result).success(MapBuilder.of(pair2, pair3, pair4, pair5, pair6, new Pair("platform", platform)));
                        return;
                    }
                    // The check runs on the update executor inside an InstallTask with flag false,
                    // and that task sends the reply.
                    case "check": {
                        UpdateChecker.checkExecutor.execute(new InstallTask(new CheckTask(pluginContext, 1), (PendingResult) result, false, 0));
                        return;
                    }
                    case "permission": {
                        Boolean canInstallPackages = UpdateChecker.canInstallPackages(context);
                        ((PendingResult) result).success(canInstallPackages);
                        return;
                    }
                    // Below SDK 26 the reply is always false. Otherwise the reply is whether the
                    // unknown-sources settings screen for this package started without throwing.
                    case "openPermission": {
                        boolean started = false;
                        if (Build.VERSION.SDK_INT >= 26) {
                            Object opened;
                            try {
                                Uri uri = Uri.parse("package:" + activity.getPackageName());
                                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri));
                                opened = Result.constructor_impl(Unit.INSTANCE);
                            } catch (Throwable th8) {
                                opened = NotificationUtils.toFailure(th8);
                            }
                            started = Result.isSuccess_impl(opened);
                        }
                        ((PendingResult) result).success(started);
                        return;
                    }
                    // Download is delegated to a TaskDispatcher of kind 8 that carries the call,
                    // wrapped in an InstallTask with flag false.
                    case "download": {
                        UpdateChecker.checkExecutor.execute(new InstallTask(new TaskDispatcher(pluginContext, 8, call), (PendingResult) result, false, 0));
                        return;
                    }
                    // The static status acts as a guard: while it is installing or confirm, the
                    // current status is returned and nothing new starts. Without install
                    // permission, the reply is permission. Otherwise status becomes installing
                    // before the task is queued, so an install arriving in the meantime is
                    // answered with installing.
                    case "install": {
                        if (StringUtils.areEqual(UpdateChecker.status, "installing") || StringUtils.areEqual(UpdateChecker.status, "confirm")) {
                            ((PendingResult) result).success(UpdateChecker.status);
                            return;
                        }
                        if (!UpdateChecker.canInstallPackages(context)) {
                            ((PendingResult) result).success("permission");
                            return;
                        }
                        UpdateChecker.status = "installing";
                        // code is optional, and a missing value reaches InstallRequest as null.
                        // autoInstall is read now, when the task is queued.
                        Number code = (Number) call.argument("code");
                        Long versionCode = code != null ? Long.valueOf(code.longValue()) : null;
                        boolean autoInstall = preferences.getBoolean("autoInstall", false);
                        UpdateChecker.checkExecutor.execute(new InstallTask(new InstallRequest(pluginContext, versionCode, autoInstall), (PendingResult) result, true, 0));
                        return;
                    }
                    // Starts the stored pendingIntent if there is one. Only a start that does not
                    // throw clears the intent and sets status to installing, so a failed start
                    // keeps the intent for a later confirm. With no intent stored, the reply is
                    // false.
                    case "confirm": {
                        Intent intent = UpdateChecker.pendingIntent;
                        boolean started = false;
                        if (intent != null) {
                            Object opened;
                            try {
                                activity.startActivity(intent);
                                opened = Result.constructor_impl(Unit.INSTANCE);
                            } catch (Throwable th9) {
                                opened = NotificationUtils.toFailure(th9);
                            }
                            started = Result.isSuccess_impl(opened);
                        }
                        if (started) {
                            UpdateChecker.pendingIntent = null;
                            UpdateChecker.status = "installing";
                        }
                        ((PendingResult) result).success(started);
                        return;
                    }
                }
                ((PendingResult) result).notImplemented();
                return;
            }
        }
    }
}

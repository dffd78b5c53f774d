/*
 * Stands in for the Android device and the Flutter engine's Dart side around MainActivity, on
 * Robolectric: it starts the activity, plays Dart on the two method channels (calls the app's
 * handlers, records what the app invokes on Dart), runs the services the app starts and the jobs
 * it schedules, and delivers what the system would: new intents, notification taps, permission
 * answers, activity results, broadcasts and the passing of time. Between steps pump() runs the
 * main looper and waits for the app's background executors. Used by host.Console and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.common.api.Status;
import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.SoltavexAlertJob;
import com.soltavex.soltavex.SoltavexUpdateJob;

import java.io.File;
import java.lang.reflect.Array;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ArgumentMap;
import unnamed.EngineMessenger;
import unnamed.PendingResult;
import unnamed.ResultCallback;
import unnamed.UpdateChecker;
import unnamed.WorkerPool;

public final class Host {
    public static final String DEVICE = "soltavex/device";
    public static final String UPDATES = "soltavex/updates";
    public static final String SMS_RETRIEVED = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    /** How long pump() waits for background work before it gives up. */
    private static final long PUMP_LIMIT_MS = 120_000L;

    /** The reply to one call from Dart; kind stays null until the app answers. */
    public static final class Reply implements PendingResult {
        public final String channel;
        public final String method;
        /** "success", "error" or "notImplemented". */
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;
        private final Consumer<Reply> listener;

        Reply(String channel, String method, Consumer<Reply> listener) {
            this.channel = channel;
            this.method = method;
            this.listener = listener;
        }

        public boolean answered() {
            return kind != null;
        }

        private void answer(String answerKind, Object answerValue, String errorCode, String errorMessage, Object errorDetails) {
            synchronized (this) {
                // As in Flutter, a second reply to the same call is a bug of the caller.
                if (kind != null) {
                    throw new IllegalStateException("Reply already submitted: " + channel + " " + method);
                }
                value = answerValue;
                code = errorCode;
                message = errorMessage;
                details = errorDetails;
                kind = answerKind;
            }
            if (listener != null) {
                listener.accept(this);
            }
        }

        @Override
        public void success(Object result) {
            answer("success", result, null, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error", null, errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null, null, null, null);
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "pending";
            }
            if (kind.equals("success")) {
                return "success " + format(value);
            }
            if (kind.equals("error")) {
                return "error " + code + " " + format(message) + (details != null ? " " + format(details) : "");
            }
            return "notImplemented";
        }
    }

    /** A call the app made to Dart. */
    public static final class DartCall {
        public final String channel;
        public final String method;
        public final Object args;

        DartCall(String channel, String method, Object args) {
            this.channel = channel;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + format(args);
        }
    }

    /** A posted notification as the status bar holds it. */
    public static final class Posted {
        public final int id;
        public final String tag;
        public final String channel;
        public final String title;
        public final String text;
        public final String bigText;
        public final List<String> messages;
        public final Notification notification;

        Posted(StatusBarNotification sbn) {
            Notification n = sbn.getNotification();
            Bundle extras = n.extras;
            id = sbn.getId();
            tag = sbn.getTag();
            channel = n.getChannelId();
            title = string(extras.getCharSequence(Notification.EXTRA_TITLE));
            text = string(extras.getCharSequence(Notification.EXTRA_TEXT));
            bigText = string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            messages = new ArrayList<>();
            Parcelable[] list = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (list != null) {
                for (Parcelable item : list) {
                    if (item instanceof Bundle) {
                        messages.add(string(((Bundle) item).getCharSequence("text")));
                    }
                }
            }
            notification = n;
        }

        private static String string(CharSequence value) {
            return value == null ? null : value.toString();
        }

        @Override
        public String toString() {
            return "id=" + id + " tag=" + tag + " channel=" + channel + " title=" + format(title)
                    + " text=" + format(text)
                    + (bigText != null ? " bigText=" + format(bigText) : "")
                    + (messages.isEmpty() ? "" : " messages=" + format(messages));
        }
    }

    /** What running a job gave: onStartJob's answer and whether jobFinished was called. */
    public static final class JobRun {
        public final int jobId;
        public final boolean started;
        public final boolean finished;
        public final boolean reschedule;

        JobRun(int jobId, boolean started, boolean finished, boolean reschedule) {
            this.jobId = jobId;
            this.started = started;
            this.finished = finished;
            this.reschedule = reschedule;
        }

        @Override
        public String toString() {
            return "job " + jobId + " started=" + started + " finished=" + finished + " reschedule=" + reschedule;
        }
    }

    public final Application app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** True while the activity is stopped (in the background). */
    public boolean stopped;
    /** Every call the app made to Dart, in order. */
    public final List<DartCall> dartCalls = new CopyOnWriteArrayList<>();
    /** Every service start the app asked for, in order. */
    public final List<Intent> startedServices = new ArrayList<>();
    /** Running services by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Told of each call to Dart as it happens, and of each reply as it arrives. */
    public volatile Consumer<DartCall> onDartCall;
    public volatile Consumer<Reply> onReply;
    private final List<ServiceController<? extends JobService>> runningJobs = new ArrayList<>();
    private int nextStartId = 1;

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Installs the keystore, starts the server and launches MainActivity. */
    public static Host start() throws Exception {
        return start(null);
    }

    public static Host start(Intent launch) throws Exception {
        KeyStoreProvider.install();
        AppServer.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            app.getPackageManager().getInstallSourceInfo(app.getPackageName());
        } catch (PackageManager.NameNotFoundException notYetSet) {
            // Unless a test chose another installer, the app was installed from an APK file.
            setInstaller("com.android.packageinstaller");
        }
        Host host = new Host();
        host.launch(launch);
        return host;
    }

    /** Records which package installed the app (com.android.vending: Google Play). */
    public static void setInstaller(String installer) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), installer, installer);
    }

    /** Launches MainActivity with the given intent (null: the launcher's), replacing a running one. */
    public void launch(Intent intent) {
        if (activity != null) {
            destroy();
        }
        controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        activity = controller.get();
        stopped = false;
        messenger();
        pump();
    }

    /** Finishes the activity: pause, stop and destroy. */
    public void destroy() {
        if (activity == null) {
            return;
        }
        if (!stopped) {
            controller.pause().stop();
        }
        controller.destroy();
        activity = null;
        controller = null;
        stopped = false;
        pump();
    }

    /** The user leaves the app: the activity is paused and stopped. */
    public void background() {
        if (activity != null && !stopped) {
            controller.pause().stop();
            stopped = true;
        }
        pump();
    }

    /** The user comes back: the activity restarts and resumes. */
    public void foreground() {
        if (activity != null && stopped) {
            controller.restart().resume();
            stopped = false;
        }
        pump();
    }

    /** The engine's messenger, with the Dart side's handlers registered on both channels. */
    public EngineMessenger messenger() {
        EngineMessenger messenger = (EngineMessenger) activity.engine.binding.messenger;
        messenger.dartHandlers.putIfAbsent(DEVICE, new DartSide(DEVICE));
        messenger.dartHandlers.putIfAbsent(UPDATES, new DartSide(UPDATES));
        return messenger;
    }

    /** Calls a method from Dart, pumps, and returns the reply (still pending if the app waits on something). */
    public Reply call(String channel, String method, Object args) {
        Reply reply = new Reply(channel, method, onReply);
        messenger().send(channel, method, args, reply);
        pump();
        return reply;
    }

    public Reply device(String method, Object args) {
        return call(DEVICE, method, args);
    }

    public Reply updates(String method, Object args) {
        return call(UPDATES, method, args);
    }

    /** The Dart side of a channel: records the call and answers it. */
    final class DartSide implements ResultCallback {
        final String channel;

        DartSide(String channel) {
            this.channel = channel;
        }

        @Override
        public void onMethodCall(ArgumentMap call, PendingResult result) {
            DartCall recorded = new DartCall(channel, call.method, call.value);
            dartCalls.add(recorded);
            Consumer<DartCall> listener = onDartCall;
            if (listener != null) {
                listener.accept(recorded);
            }
            if (result != null) {
                result.success(null);
            }
        }
    }

    /**
     * Runs the main looper and waits for the background executors until nothing is left to do:
     * main-thread tasks due now, queued executor work, services to start or stop.
     */
    public void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + PUMP_LIMIT_MS;
        while (true) {
            main.idle();
            boolean changed = runServices();
            for (ExecutorService executor : executors()) {
                changed |= waitFor(executor, main, deadline);
            }
            if (!changed && main.isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The app's background work did not settle in " + PUMP_LIMIT_MS + " ms");
            }
        }
    }

    /** The executors that run bounded work; the live service's endless polling loop is left out. */
    private List<ExecutorService> executors() {
        List<ExecutorService> list = new ArrayList<>();
        if (activity != null) {
            list.add(activity.executor);
        }
        list.add(UpdateChecker.checkExecutor);
        list.add(WorkerPool.executor);
        for (ServiceController<? extends JobService> job : runningJobs) {
            JobService service = job.get();
            if (service instanceof SoltavexAlertJob) {
                list.add(((SoltavexAlertJob) service).executor);
            } else if (service instanceof SoltavexUpdateJob) {
                list.add(((SoltavexUpdateJob) service).executor);
            }
        }
        return list;
    }

    /**
     * Waits until the executor has run what was queued before now, running the main looper
     * meanwhile (background work may wait for the main thread). True if it had work queued.
     */
    private static boolean waitFor(ExecutorService executor, ShadowLooper main, long deadline) {
        Future<?> marker;
        try {
            marker = executor.submit(() -> { });
        } catch (RejectedExecutionException shutDown) {
            return false;
        }
        boolean hadWork = false;
        while (true) {
            try {
                marker.get(20, TimeUnit.MILLISECONDS);
                return hadWork;
            } catch (TimeoutException busy) {
                hadWork = true;
                main.idle();
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The app's background work did not settle in " + PUMP_LIMIT_MS + " ms");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the services the app asked for and destroys those stopped. True if anything changed. */
    private boolean runServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent);
            startService(intent);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && services.containsKey(component.getClassName())) {
                services.remove(component.getClassName()).destroy();
                changed = true;
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) load(name), intent).create();
            services.put(name, service);
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, nextStartId++);
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No such component: " + name, e);
        }
    }

    /**
     * Runs the job scheduled under this id as JobScheduler would: a fresh JobService, onStartJob
     * with the job's parameters, then pump; the service is destroyed once the job is over.
     */
    @SuppressWarnings("unchecked")
    public JobRun runJob(int jobId) {
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(jobId);
        if (info == null) {
            throw new IllegalStateException("No job " + jobId + " is scheduled");
        }
        ServiceController<? extends JobService> job =
                Robolectric.buildService((Class<? extends JobService>) load(info.getService().getClassName())).create();
        JobParameters params = new JobParameters(null, null, jobId, info.getExtras(), info.getTransientExtras(),
                info.getClipData(), info.getClipGrantFlags(), false, info.isExpedited(), false, null, null, null);
        boolean started = job.get().onStartJob(params);
        runningJobs.add(job);
        pump();
        boolean finished = shadowOf(job.get()).getIsJobFinished();
        boolean reschedule = shadowOf(job.get()).getIsRescheduleNeeded();
        if (!started || finished) {
            runningJobs.remove(job);
            job.destroy();
        }
        return new JobRun(jobId, started, finished, reschedule);
    }

    /** Delivers a new intent to the running activity (singleTop), or launches it with the intent. */
    public void newIntent(Intent intent) {
        if (activity == null) {
            launch(intent);
            return;
        }
        controller.newIntent(intent);
        if (stopped) {
            foreground();
        }
        pump();
    }

    /** The notifications in the status bar, as posted. */
    public List<Posted> notifications() {
        List<Posted> list = new ArrayList<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            list.add(new Posted(sbn));
        }
        return list;
    }

    /** The posted notification whose tag, or else id, is this; null if none. */
    public Posted notification(String tagOrId) {
        for (Posted posted : notifications()) {
            if (tagOrId.equals(posted.tag)) {
                return posted;
            }
        }
        for (Posted posted : notifications()) {
            if (tagOrId.equals(String.valueOf(posted.id))) {
                return posted;
            }
        }
        return null;
    }

    /** The user taps a notification: its content intent fires and auto-cancel removes it. */
    public void tap(String tagOrId) {
        Posted posted = requireNotification(tagOrId);
        if ((posted.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(posted.tag, posted.id);
        }
        fire(posted.notification.contentIntent);
    }

    /** The app is closed, then opened from this notification: its content intent launches MainActivity. */
    public void launchFrom(String tagOrId) {
        requireNotification(tagOrId);
        destroy();
        tap(tagOrId);
    }

    /** The user taps the notification's action button at this index. */
    public void tapAction(String tagOrId, int index) {
        Posted posted = requireNotification(tagOrId);
        fire(posted.notification.actions[index].actionIntent);
    }

    private Posted requireNotification(String tagOrId) {
        Posted posted = notification(tagOrId);
        if (posted == null) {
            throw new IllegalStateException("No notification " + tagOrId);
        }
        return posted;
    }

    /** Sends a PendingIntent as the system would; activity intents for MainActivity arrive as new intents. */
    public void fire(PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            throw new IllegalStateException("No intent to send");
        }
        Intent saved = shadowOf(pendingIntent).getSavedIntent();
        ComponentName target = saved.getComponent();
        if (shadowOf(pendingIntent).isActivity() && target != null
                && target.getClassName().equals(MainActivity.class.getName())) {
            newIntent(new Intent(saved));
            return;
        }
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        pump();
    }

    /**
     * The network provider is on and has this fix, taken minutesOld minutes ago: it becomes the
     * last known location and a waiting single-update request receives it.
     */
    public void location(double lat, double lon, long minutesOld) {
        LocationManager manager = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis() - minutesOld * 60_000L);
        fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - minutesOld * 60_000L) * 1_000_000L);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        pump();
    }

    /** Sets a runtime permission as the user left it in settings. */
    public void setPermission(String permission, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        } else {
            shadowOf(app).denyPermissions(permission);
        }
    }

    /**
     * The user answers a permission prompt. The answer comes back the way the system sends it,
     * through the activity's result dispatch, which also ends the pending request.
     */
    public void answerPermission(int requestCode, String permission, boolean grant) {
        setPermission(permission, grant);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer);
        pump();
    }

    /** An activity started for a result returns it. */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
        pump();
    }

    /** The activities the app started since the last call, with their request codes (-1: none). */
    public List<ShadowActivity.IntentForResult> takeStartedActivities() {
        List<ShadowActivity.IntentForResult> list = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            list.add(0, next);
        }
        // Robolectric hands them out newest first, hence add(0, ...); both views of the same
        // starts are emptied.
        shadowOf(app).clearNextStartedActivities();
        return list;
    }

    /** A broadcast from outside the app, delivered to its receivers. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        pump();
    }

    /**
     * Play services' SMS_RETRIEVED broadcast: with a message (SMS Retriever), a consent intent
     * (User Consent) or neither, and the given status code.
     */
    public void smsRetrieved(int statusCode, String message, Intent consent) {
        Intent intent = new Intent(SMS_RETRIEVED)
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(statusCode));
        if (message != null) {
            intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message);
        }
        if (consent != null) {
            intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent);
        }
        // Play services holds the permission the app's receiver asks of the sender.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        broadcast(intent);
    }

    /**
     * Publishes a release on the update server. The device reads the downloaded file as that
     * version of this app, signed by the same signer as the installed app (Robolectric's package
     * manager cannot parse the APK itself): the file's path is the one the app downloads to.
     */
    public void release(File apk, long versionCode, String versionName) throws Exception {
        AppServer.setRelease(apk, versionCode, versionName);
        PackageManager pm = app.getPackageManager();
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        if (installed.signingInfo == null) {
            Signature signer = new Signature(AppServer.certificate().getEncoded());
            installed.signingInfo = new SigningInfo();
            shadowOf(installed.signingInfo).setSignatures(new Signature[]{signer});
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = versionName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = installed.signingInfo;
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "soltavex-update.apk").getPath(), archive);
    }

    /** Whether the user let this app install packages (the unknown-sources setting). */
    public void allowInstalls(boolean allowed) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * The package installer reports on the app's last committed session with a
     * PackageInstaller.STATUS_* code; a pending user action carries the confirmation intent.
     */
    public void installResult(int status, Intent confirm) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
        if (sessions.isEmpty()) {
            throw new IllegalStateException("No install session");
        }
        int sessionId = Collections.max(sessions.keySet());
        Object session = Shadow.extract(sessions.get(sessionId));
        if (!(session instanceof InstallSessionShadow)) {
            throw new IllegalStateException("Install sessions need shadows=host.InstallSessionShadow in the Robolectric config");
        }
        IntentSender receiver = ((InstallSessionShadow) session).statusReceiver;
        if (receiver == null) {
            throw new IllegalStateException("Session " + sessionId + " was not committed");
        }
        Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) {
            fillIn.putExtra(Intent.EXTRA_INTENT, confirm);
        }
        receiver.sendIntent(app, 0, fillIn, null, null);
        pump();
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The session is over: its watchers hear how it ended.
            for (PackageInstaller.SessionCallback callback : shadowOf(installer).getAllSessionCallbacks()) {
                callback.onFinished(sessionId, status == PackageInstaller.STATUS_SUCCESS);
            }
            pump();
        }
    }

    /** Lets time pass: delayed main-thread tasks that fall due run, then the rest settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Stops everything this host started: services, jobs and the activity. */
    public void close() {
        for (ServiceController<? extends JobService> job : runningJobs) {
            job.destroy();
        }
        runningJobs.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        if (activity != null) {
            destroy();
        }
    }

    /** A short printable form of a value passed over a channel. */
    public static String format(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof CharSequence) {
            return JSONObject.quote(value.toString());
        }
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() > 1 ? ", " : "").append(format(String.valueOf(entry.getKey())))
                        .append(": ").append(format(entry.getValue()));
            }
            return text.append("}").toString();
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            StringBuilder text = new StringBuilder("[");
            for (Object item : items) {
                text.append(text.length() > 1 ? ", " : "").append(format(item));
            }
            return text.append("]").toString();
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return JSONObject.quote(value.toString());
    }
}

/*
 * Robolectric tests of the app's update flow, driven over the updates method channel through Host
 * against AppServer's local HTTPS server. setUp writes 300,000 seeded random bytes to a temp APK
 * and resets the static state of UpdateChecker and AppServer, which otherwise carries over between
 * tests in one JVM. Each test calls start(), which starts the host and publishes that APK as
 * version code 2, "1.0.1". Tests then check replies from the native side, the calls it made to
 * Dart, and the soltavex-update.* files it leaves in the app's cache directory.
 */
package com.soltavex.soltavex;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import host.AppServer;
import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SupportedAbis;
import unnamed.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Argument for download and install naming version code 2, the same code start() publishes.
     */
    static final Map<String, Object> V2 = Map.of("code", 2);
    Host h;
    File apk;
    /**
     * Seeded with 7 in setUp, so every run serves identical bytes; sha holds their lowercase hex
     * SHA-256, which the manifest must match exactly.
     */
    byte[] data = new byte[300_000];
    String sha;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test, so each one is reset to the state a fresh app and server
        // would have; cutNextAfter of -1 means downloads are not cut.
        UpdateChecker.status = "idle";
        UpdateChecker.availableUpdate = null;
        UpdateChecker.pendingUpdate = null;
        UpdateChecker.pendingIntent = null;
        AppServer.cutNextAfter = -1;
        AppServer.manifestChanges.clear();
        AppServer.notes = "";
        new Random(7).nextBytes(data);
        apk = File.createTempFile("release", ".apk");
        Files.write(apk.toPath(), data);
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @After
    public void tearDown() {
        // h stays null when a test fails before start().
        if (h != null) {
            h.close();
        }
        apk.delete();
        AppServer.manifestChanges.clear();
    }

    /**
     * Fails unless the reply kind is "success", with the whole reply as the failure message, and
     * returns its value.
     */
    Object ok(String method, Object args) {
        Host.Reply r = h.updates(method, args);
        assertEquals(r.toString(), "success", r.kind);
        return r.value;
    }

    /**
     * Fails unless the reply is an error with code "update", and returns its message.
     */
    String err(String method, Object args) {
        Host.Reply r = h.updates(method, args);
        assertEquals(r.toString(), "update", r.code);
        return r.message;
    }

    /**
     * Arguments of every call the native side made to Dart with this method name, oldest first.
     */
    List<Object> dart(String method) {
        List<Object> values = new ArrayList<>();
        for (Host.DartCall call : h.dartCalls) {
            if (call.method.equals(method)) {
                values.add(call.args);
            }
        }
        return values;
    }

    File cached(String suffix) {
        return new File(h.app.getCacheDir(), "soltavex-update." + suffix);
    }

    /** A partial download of the release's first bytes, recorded as belonging to its hash. */
    void partial(int length, boolean corrupt) throws Exception {
        // Byte 10 is XORed with 1 when corrupt and with 0 otherwise, so a corrupt partial differs
        // from the release in one bit. The release's hash is still recorded beside it, so a
        // download resumes from it.
        byte[] part = Arrays.copyOf(data, length);
        part[10] ^= corrupt ? 1 : 0;
        Files.write(cached("partial").toPath(), part);
        Files.writeString(cached("partial.sha256").toPath(), sha);
    }

    void start() throws Exception {
        h = Host.start();
        h.release(apk, 2, "1.0.1");
    }

    @Test
    public void answersByInstallSourceAndSchedulesJob() throws Exception {
        // With this installer package, initialize reports updates unsupported and check returns
        // null.
        Host.setInstaller("com.android.vending");
        start();
        JobScheduler jobs = h.app.getSystemService(JobScheduler.class);
        assertNull(jobs.getPendingJob(2385));
        assertEquals(Map.of("supported", false, "open", false, "autoInstall", false), ok("initialize", null));
        assertEquals("اندروید · Google Play", ((Map<?, ?>) ok("installedInfo", null)).get("platform"));
        assertNull(ok("check", null));

        Host.setInstaller("com.android.packageinstaller");
        h.launch(null);
        // Only after relaunching under the other installer is job 2385 scheduled, every 1,800,000
        // ms.
        assertEquals(1800000L, jobs.getPendingJob(2385).getIntervalMillis());
        ok("configure", true);
        assertEquals(Map.of("supported", true, "open", false, "autoInstall", true), ok("initialize", null));
        Map<?, ?> info = (Map<?, ?>) ok("installedInfo", null);
        assertTrue(SupportedAbis.supported.contains(info.get("abi")));
        assertEquals(Arrays.asList("1.0.0", 1L, true, "اندروید · " + info.get("abi")),
                Arrays.asList(info.get("version"), info.get("build"), info.get("supported"), info.get("platform")));
        // The permission reply stays false until the host allows installs from unknown sources.
        assertEquals(false, ok("permission", null));
        h.allowInstalls(true);
        assertEquals(true, ok("permission", null));
        assertEquals(true, ok("openPermission", null));
        // openPermission opens the unknown-sources settings screen for this package.
        Intent settings = h.takeStartedActivities().get(0).intent;
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.soltavex.soltavex", settings.getDataString());
    }

    @Test
    public void checksDownloadsAndInstalls() throws Exception {
        start();
        AppServer.notes = "Fixes";
        // The manifest's byte count, 300,000, is the APK's real length, and the notes come from
        // AppServer.notes.
        assertEquals(Map.of("code", 2L, "versionName", "1.0.1", "bytes", 300_000L, "notes", "Fixes"), ok("check", null));
        assertNull(ok("download", V2));
        assertArrayEquals(data, Files.readAllBytes(cached("apk").toPath()));
        assertSame(UpdateChecker.availableUpdate, UpdateChecker.pendingUpdate);
        List<Object> progress = dart("downloadProgress");
        // A finished download reports 0 first, reports 100 at some point, and sends more than
        // three progress values in all.
        assertTrue(progress.toString(), progress.size() > 3 && progress.get(0).equals(0) && progress.contains(100));
        // A completed download leaves no partial file and no hash record.
        assertFalse(cached("partial").exists() || cached("partial.sha256").exists());

        h.allowInstalls(true);
        // A second check, as when the update screen opens again, leaves the download installable.
        ok("check", null);
        // install opens a PackageInstaller session for this package and answers "installing".
        assertEquals("installing", ok("install", V2));
        SessionInfo session = h.app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.soltavex.soltavex", session.getAppPackageName());
        // The installer can add its status to the result intent only when that is mutable.
        PendingIntent result = PendingIntent.getBroadcast(h.app, session.getSessionId(),
                new Intent(h.app, SoltavexUpdateResult.class), PendingIntent.FLAG_NO_CREATE);
        assertNotEquals(0, shadowOf(result).getFlags() & PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result carrying the confirm intent turns the next install reply
        // into "confirm", and confirm starts that intent.
        h.installResult(STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("confirm", ok("install", V2));
        assertEquals(true, ok("confirm", null));
        assertEquals(confirm.getAction(), h.takeStartedActivities().get(0).intent.getAction());
        h.installResult(STATUS_SUCCESS, null);
        // Dart sees each installer outcome, and a successful install deletes the cached APK.
        assertEquals(List.of("confirm", "installed"), dart("installStatus"));
        assertFalse(cached("apk").exists());
    }

    @Test
    public void resumesPartialOfSameHashOnly() throws Exception {
        start();
        ok("check", null);
        // The server sends 100,000 bytes and drops the connection, so the download fails but keeps
        // that many bytes as a partial.
        AppServer.cutNextAfter = 100_000;
        err("download", V2);
        assertEquals(100_000L, cached("partial").length());
        h.dartCalls.clear();
        assertNull(ok("download", V2));
        // The retry resumes with a Range request, so its first report is 33: 100,000 of 300,000
        // bytes, rounded down.
        assertEquals(33, dart("downloadProgress").get(0));
        assertArrayEquals(data, Files.readAllBytes(cached("apk").toPath()));

        // A partial file of another download is started over.
        cached("apk").delete();
        partial(150_000, true);
        // A hash record that differs from the manifest's marks the partial as another download's,
        // so its corrupted bytes are ignored and progress starts at 0.
        Files.writeString(cached("partial.sha256").toPath(), sha.replace(sha.charAt(0), 'x'));
        h.dartCalls.clear();
        assertNull(ok("download", V2));
        assertEquals(0, dart("downloadProgress").get(0));
    }

    @Test
    public void rejectsResponsesOfAnotherLength() throws Exception {
        start();
        // The manifest announces one byte more than the server sends.
        AppServer.manifestChanges.put("bytes", 300_001);
        ok("check", null);
        assertEquals("Check failed.", err("download", V2));
        partial(1000, false);
        assertEquals("Check failed.", err("download", V2));
        // Even with a partial present the length mismatch fails the download, and the partial is
        // kept rather than discarded.
        assertEquals(1000L, cached("partial").length());
    }

    @Test
    public void discardsCorruptOrForeignApk() throws Exception {
        start();
        ok("check", null);
        partial(1000, true);
        // Resuming from a partial with one flipped bit yields an APK whose hash mismatches, and
        // all three cached files are deleted.
        assertEquals("APK integrity check failed", err("download", V2));
        assertFalse(cached("partial").exists() || cached("partial.sha256").exists() || cached("apk").exists());

        PackageInfo foreign = new PackageInfo();
        foreign.packageName = "com.soltavex.soltavex";
        foreign.versionName = "1.0.1";
        foreign.setLongVersionCode(2);
        foreign.signingInfo = new SigningInfo();
        shadowOf(foreign.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        // Robolectric's package manager now reports the downloaded APK as signed with a different
        // signature, so the download fails and leaves no APK or pending update.
        shadowOf(h.app.getPackageManager()).setPackageArchiveInfo(cached("apk").getPath(), foreign);
        assertEquals("Check failed.", err("download", V2));
        assertFalse(cached("apk").exists());
        assertNull(UpdateChecker.pendingUpdate);

        // An install that fails before its commit does not leave the status at "installing".
        h.allowInstalls(true);
        assertEquals("Update not downloaded", err("install", V2));
        assertEquals("Update not downloaded", err("install", V2));
    }

    @Test
    public void rejectsBadManifests() throws Exception {
        start();
        // Each entry alone makes check fail: wrong schema, package, uppercase hash, version name,
        // oversize byte count, unknown ABI, version code 0 or notes of 8,200 characters.
        Object[][] bad = {{"schema", 2}, {"package", "com.other"}, {"sha256", sha.toUpperCase()},
                {"versionName", "1.4"}, {"bytes", 314_572_801L}, {"abi", "mips"}, {"versionCode", 0},
                {"notes", "n".repeat(8200)}};
        for (Object[] change : bad) {
            AppServer.manifestChanges.clear();
            AppServer.manifestChanges.put((String) change[0], change[1]);
            assertEquals(change[0].toString(), "Check failed.", err("check", null));
        }
        // A version code no higher than the installed build 1, or a minSdk above the device's, is
        // no update: check answers null, not an error.
        Object[][] notNewer = {{"versionCode", 1}, {"minSdk", 99}};
        for (Object[] change : notNewer) {
            AppServer.manifestChanges.clear();
            AppServer.manifestChanges.put((String) change[0], change[1]);
            assertNull(ok("check", null));
        }
    }

    @Test
    public void mapsInstallerStatus() throws Exception {
        start();
        int[] codes = {STATUS_SUCCESS, STATUS_PENDING_USER_ACTION, STATUS_FAILURE_BLOCKED, STATUS_FAILURE_ABORTED,
                STATUS_FAILURE_INVALID, STATUS_FAILURE_CONFLICT, STATUS_FAILURE_STORAGE, STATUS_FAILURE_INCOMPATIBLE, STATUS_FAILURE};
        List<String> names = List.of("installed", "failed", "failedBlocked", "cancelled", "failedInvalid",
                "failedConflict", "failedStorage", "failedIncompatible", "failed");
        NotificationManager nm = h.app.getSystemService(NotificationManager.class);
        // Notification 2385 is posted first so the test can see the result receiver cancel it.
        nm.notify(2385, new Notification.Builder(h.app, "u").setSmallIcon(R.drawable.ic_soltavex_notification).build());
        for (int i = 0; i < codes.length; i++) {
            // The APK is rewritten before each broadcast because some statuses delete it.
            Files.write(cached("apk").toPath(), data);
            h.broadcast(new Intent(h.app, SoltavexUpdateResult.class).putExtra(EXTRA_STATUS, codes[i]));
            // Only the success and invalid-APK statuses delete the cached APK. Pending user action
            // arrives here without an intent and is reported as "failed".
            assertEquals(names.get(i), cached("apk").exists(), i != 0 && i != 4);
        }
        assertEquals(names, dart("installStatus"));
        assertNull(h.notification("2385"));
    }

    /** Job 2385 runs while the app is in the background. */
    void runUpdateJob() {
        // Background first, so the job runs as it would with the app closed, and it must report
        // that it finished.
        h.background();
        assertTrue(h.runJob(2385).finished);
    }

    @Test
    public void jobNotifiesOncePerVersion() throws Exception {
        start();
        // Without this permission the job could not post its notification.
        h.setPermission("android.permission.POST_NOTIFICATIONS", true);
        runUpdateJob();
        assertTrue(h.notification("2385").text.contains("1.0.1"));
        h.tap("2385");
        assertEquals(1, dart("openUpdate").size());
        // A second run for the same version posts nothing, and a new release notifies again.
        runUpdateJob();
        assertNull(h.notification("2385"));
        h.release(apk, 3, "1.0.2");
        runUpdateJob();
        assertTrue(h.notification("2385").text.contains("1.0.2"));

        // After the activity is destroyed, a tap is remembered: the next initialize reports open
        // true, and the one after reports false.
        h.destroy();
        h.tap("2385");
        assertEquals(true, ((Map<?, ?>) ok("initialize", null)).get("open"));
        assertEquals(false, ((Map<?, ?>) ok("initialize", null)).get("open"));
    }
}

/*
 * Checks a fixed HTTPS server for a newer build of the running app, checks a downloaded APK, and
 * posts a one-time notification about it. checkForUpdate fetches a small JSON manifest, rejects
 * any malformed field with IllegalStateException and returns an UpdateInfo only for a newer
 * version whose minSdk the device meets. sha256Of and verifyApk then check a downloaded file's
 * hash, and its package, version and signers, against that UpdateInfo. showUpdateNotification
 * stores the last announced version code in shared preferences so each version is announced once.
 * Checked exceptions are rethrown unchanged through sneakyThrow.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class UpdateChecker {

    /**
     * Below API 26 this is always true; from 26 on the package manager decides whether this app
     * may request installs.
     */
    public static boolean canInstallPackages(Context context) {
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Returns null when the installer is com.android.vending or no newer compatible version is
     * offered; network, JSON and validation failures propagate as the original exception.
     */
    public static UpdateInfo checkForUpdate(Context context) {
        try {

            if (!isInstalledOutsidePlayStore(context)) {
                return null;
            }
            // First ABI of the device that has its own build on the server
            String chosenAbi = null;
            for (String candidate : Build.SUPPORTED_ABIS) {
                if (SupportedAbis.supported.contains(candidate)) {
                    chosenAbi = candidate;
                    break;
                }
            }
            // For example, if Build.SUPPORTED_ABIS lists arm64-v8a first and SupportedAbis.supported
            // contains it, the path ends in ?abi=arm64-v8a; with no match the query is left off
            // and chosenAbi stays null.
            String path = "/app/update.json" + (chosenAbi != null ? "?abi=" + chosenAbi : "");
            HttpsURLConnection connection = openUpdateConnection(path);
            UpdateInfo update = null;
            Object buffered;
            try {
                // Redirects are disabled in openUpdateConnection, so a 3xx answer also lands here
                // and fails the check.
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("Check failed.");
                }

                InputStream input = connection.getInputStream();
                // Wrapping is skipped when the stream is already buffered; either way one stream
                // is read and closed below.
                if (input instanceof BufferedInputStream) {
                    buffered = (BufferedInputStream) input;
                } else {
                    buffered = new BufferedInputStream(input, 8192);
                }

                InputStream in = (InputStream) buffered;
                JSONObject object;
                try {
                    byte[] data = new byte[8192];
                    int total = 0;
                    // The loop reads until the 8192-byte buffer is full or the stream ends, since
                    // one read may return fewer bytes than asked.
                    while (total < 8192) {
                        int read = in.read(data, total, 8192 - total);
                        if (read < 0) {
                            break;
                        }
                        total = total + read;
                    }
                    // A manifest that fills the whole buffer is treated as too large
                    if (total >= 8192) {
                        // Hence at most 8191 bytes of manifest are accepted; a body of exactly
                        // 8192 bytes also fails, since the loop stops once the buffer is full.
                        throw new IllegalStateException("Check failed.");
                    }
                    object = new JSONObject(new String(data, 0, total, Charsets.UTF_8));
                } catch (Throwable th) {
                    // On failure the stream is closed through CloseHelper.closeFinally together
                    // with the original error, which is then rethrown; on success it is closed
                    // right after parsing.
                    CloseHelper.closeFinally(in, th);
                    throw th;
                }
                in.close();

                // The manifest must declare schema 1 and name this app's own package; getInt,
                // getLong and getString throw JSONException when a key is missing.
                if (object.getInt("schema") != 1 || !StringUtils.areEqual(object.getString("package"), context.getPackageName())) {
                    throw new IllegalStateException("Check failed.");
                }

                long versionCode = object.getLong("versionCode");
                String versionName = object.getString("versionName");

                long bytes = object.getLong("bytes");
                String sha256 = object.getString("sha256");
                String abi = null;
                // isNull is true for a missing key as well as a JSON null, so abi is optional and
                // a null abi matches any device.
                if (!object.isNull("abi")) {
                    abi = object.getString("abi");
                }
                // Each nested check throws the same IllegalStateException: versionCode must be
                // positive, versionName three dot-separated digit groups such as 1.4.0 (1.4
                // fails), bytes between 1 and 314572800, and sha256 exactly 64 lowercase hex
                // digits.
                if (versionCode > 0) {
                    Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
                    if (pattern.matcher(versionName).matches()) {
                        if (1 <= bytes && bytes < 314572801) {
                            pattern = Pattern.compile("[0-9a-f]{64}");
                            // A manifest abi that differs from the ABI this device asked for fails
                            // the check instead of being skipped.
                            if (pattern.matcher(sha256).matches() && (abi == null || abi.equals(chosenAbi))) {
                                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                // Only newer versions that run on this device are offered
                                if (versionCode > versionCodeOf(info) && object.getInt("minSdk") <= Build.VERSION.SDK_INT) {
                                    // optString tolerates a missing notes key, unlike the getters
                                    // above, and the text is cut with StringTruncate.take at 400.
                                    String opt = object.optString("notes");
                                    String notes = StringTruncate.take(400, opt);
                                    update = new UpdateInfo(versionCode, versionName, bytes, sha256, notes, abi);
                                }
                            } else {
                                throw new IllegalStateException("Check failed.");
                            }
                        } else {
                            throw new IllegalStateException("Check failed.");
                        }
                    } else {
                        throw new IllegalStateException("Check failed.");
                    }
                } else {
                    throw new IllegalStateException("Check failed.");
                }
            } finally {
                // The connection is released on every path, including each failed check.
                connection.disconnect();
            }
            // update is still null here when the offered version isn't newer or needs a higher
            // SDK, a normal no-update result rather than an error.
            return update;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static long versionCodeOf(PackageInfo packageInfo) {
        // From API 28 the long version code is used; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Builds, without connecting, an HTTPS connection to the update host plus the given path; the
     * cast holds because the prefix is always an HTTPS URL.
     */
    public static HttpsURLConnection openUpdateConnection(String path) throws IOException {

        URLConnection urlConnection = new URL("https://app.example" + path).openConnection();
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
        // Timeouts are 10 s to connect and 15 s per read, and redirects, caches and compressed
        // encodings are turned off, so the body is the server's raw response.
        httpsURLConnection.setConnectTimeout(10000);
        httpsURLConnection.setReadTimeout(15000);
        httpsURLConnection.setInstanceFollowRedirects(false);
        httpsURLConnection.setUseCaches(false);
        httpsURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
        return httpsURLConnection;
    }

    /**
     * Streams the file through SHA-256 in 128 KiB chunks and returns the digest as lowercase hex,
     * the same form the manifest's sha256 must take, so the two strings can be compared directly.
     */
    public static String sha256Of(File file) throws IOException, NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[131072];
            while (true) {
                int read = fis.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }

        } catch (Throwable th) {
            // A read failure closes the stream with the error attached and rethrows it; the normal
            // path closes it after the loop.
            CloseHelper.closeFinally(fis, th);
            throw th;
        }

        fis.close();
        byte[] hash = digest.digest();
        return toHex(hash);
    }

    /**
     * Formats each byte as two lowercase hex digits; %02x treats a Byte as unsigned, so -1 becomes
     * ff and 10 becomes 0a, and a 32-byte digest gives 64 characters.
     */
    public static String toHex(byte[] bytes) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns normally only if every check passes and otherwise calls Logger.fail; the file's hash
     * is not checked here.
     */
    public static void verifyApk(Context context, File file, UpdateInfo updateInfo) throws PackageManager.NameNotFoundException {
        int flags;
        // The flags differ by API level so that the signer data signaturesOf reads, signingInfo
        // from 28 on and signatures before, is filled for both the installed app and the archive.
        if (Build.VERSION.SDK_INT >= 28) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), flags);

        // getPackageArchiveInfo yields null for a file it can't parse, which leads to the
        // unreadable-APK failure.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getPath(), flags);
        if (archiveInfo != null) {
            // With an empty installed signer set the check below can never pass, so an archive
            // without signers can't match an installed app that also has none.
            Set signaturesOf = signaturesOf(packageInfo);
            // The APK must be the announced, newer version of this app, signed by the same signers
            if (StringUtils.areEqual(archiveInfo.packageName, context.getPackageName()) && StringUtils.areEqual(archiveInfo.versionName, updateInfo.versionName) && versionCodeOf(archiveInfo) == updateInfo.versionCode && updateInfo.versionCode > versionCodeOf(packageInfo) && !signaturesOf.isEmpty() && signaturesOf.equals(signaturesOf(archiveInfo))) {
                return;
            }
            Logger.fail("Check failed.");

        } else {
            Logger.fail("Unreadable APK");

        }
    }

    /**
     * Gathers the APK-contents signers on API 28+ or the signatures array before it into a set, so
     * order doesn't matter; missing signing data or a null result from SignatureSet.toSet gives
     * EmptySet.INSTANCE.
     */
    public static Set signaturesOf(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = null;
            }
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures != null) {
            Set set = SignatureSet.toSet(signatures);
            if (set == null) {
                return EmptySet.INSTANCE;
            }
            return set;
        }
        return EmptySet.INSTANCE;
    }

    /**
     * From API 30 the installer comes from getInstallSourceInfo, before that from
     * getInstallerPackageName; any installer other than com.android.vending counts as outside, and
     * NameNotFoundException is rethrown unchanged.
     */
    public static boolean isInstalledOutsidePlayStore(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return !StringUtils.areEqual(Build.VERSION.SDK_INT >= 30 ? packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName() : packageManager.getInstallerPackageName(context.getPackageName()), "com.android.vending");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    public static final ExecutorService checkExecutor = Executors.newSingleThreadExecutor();

    public static void showUpdateNotification(Context context, UpdateInfo updateInfo) {
        long versionCode = updateInfo.versionCode;
        SharedPreferences sharedPreferences = context.getSharedPreferences("soltavex_updates", 0);
        // The stored value starts at 0, so the first positive version code always qualifies; with
        // notified at 12, version 12 is skipped while 13 is shown and then stored.
        boolean shouldNotify = false;
        // Notify once per version, and only when notifications are allowed
        if ((Build.VERSION.SDK_INT < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) && context.getSystemService(NotificationManager.class).areNotificationsEnabled() && sharedPreferences.getLong("notified", 0) < versionCode) {
            shouldNotify = true;
        }
        if (shouldNotify) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                String channelId = "soltavex_app_updates";
                // From API 26 a channel is needed before posting; creating it again with the same
                // id doesn't add a second channel.
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u0645\u0648\u0646\u0647", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
            // A tap opens MainActivity with the OPEN_UPDATE action.
            Intent intent = new Intent(context, MainActivity.class).setAction("com.soltavex.soltavex.OPEN_UPDATE").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same number is the request code and the notification id, so a later notify
            // replaces the shown notification instead of stacking another.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2385, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationManager.notify(2385, builder.setSmallIcon(R.drawable.ic_soltavex_notification).setContentTitle("\u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f \u0646\u0645\u0648\u0646\u0647 \u0645\u0646\u062a\u0634\u0631 \u0634\u062f").setContentText("\u0646\u0633\u062e\u0647\u0654 " + updateInfo.versionName + " \u0622\u0645\u0627\u062f\u0647\u0654 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0633\u062a").setContentIntent(contentIntent).setAutoCancel(true).build());
            // The version is stored only after notify returns, and apply writes it in the
            // background.
            sharedPreferences.edit().putLong("notified", versionCode).apply();
        }
    }
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String status = "idle";
    /**
     * availableUpdate and cachedVersionCode are volatile, so a write on one thread is seen by
     * reads on another; the other fields here are not.
     */
    public static volatile UpdateInfo availableUpdate;
    public static volatile Integer cachedVersionCode;
    public static UpdateInfo pendingUpdate;
    public static Intent pendingIntent;
    public static CheckTask checkTask;

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at runtime, so the original throwable leaves
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

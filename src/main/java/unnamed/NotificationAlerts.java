/*
 * Polls an alerts HTTP endpoint with a bearer key and turns the returned events into chat,
 * reminder and incoming-call notifications. fetchEvents gets the key from loadAlertKey, which
 * decrypts it once and caches it in static fields. It then requests events after a stored cursor.
 * Under the object lock it checks that nothing changed, posts each event through
 * postEventNotification and moves the cursor forward. Each event notification carries its JSON
 * without the avatar, plus an HMAC of that JSON made by signPayload, and verifyEventIntent checks
 * that HMAC when the activity opens. A 401 answer leads to clearAlerts, which erases the stored
 * state, stops the live service, cancels the job and removes every posted notification.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.core.graphics.drawable.IconCompat;

import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.R;
import com.soltavex.soltavex.SoltavexLiveService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationAlerts {
    /**
     * Read without a lock in fetchEvents and compared with its silent argument twice: before the
     * request and again after the response. A change in between makes that fetch discard its
     * result.
     */
    public static volatile boolean liveMode;

    /**
     * Shared instance through which fetchEvents calls the key, notification and reset methods.
     */
    public static final NotificationAlerts instance = new NotificationAlerts();

    /**
     * Cached result of loadAlertKey. It is null when no sealed key is stored or decryption fails,
     * and clearAlerts sets it to null.
     */
    public static String decryptedKey;
    /**
     * Set to true after the first load attempt, even when that attempt yields null, and also by
     * clearAlerts. Nothing shown here sets it back to false, so later calls return the cached
     * value without reading preferences.
     */
    public static boolean keyLoaded;

    /**
     * On API 33 and above, the runtime notification permission must be granted. On every level,
     * notifications must also be enabled for the app.
     */
    public static boolean canPostNotifications(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Builds a focus request whose attributes carry the given usage and content type. It accepts
     * delayed focus gain, so a request the system cannot grant at once can be granted later
     * through the listener.
     */
    public static AudioFocusRequest buildAudioFocusRequest(
            AudioManager.OnAudioFocusChangeListener listener,
            int focusGain, int usage, int contentType) {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(contentType)
                .build();
        AudioFocusRequest.Builder builder = FocusRequestBuilder.create(focusGain);
        builder.setAudioAttributes(attrs);
        builder.setAcceptsDelayedFocusGain(true);
        builder.setOnAudioFocusChangeListener(listener);
        return builder.build();
    }

    /**
     * Rings for an incoming call under fixed id 2, so a newer call replaces the previous one.
     * clearAlerts cancels it by that id.
     */
    public static void showCallNotification(Context ctx) {
        Uri soundUri;
        if (!instance.canPostNotifications(ctx)) {
            return;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel on every call is harmless. For an existing channel id the
            // platform keeps the user's settings, so the sound set here only applies when the
            // channel is first made.
            NotificationChannel ch = new NotificationChannel("soltavex_calls",
                    "\u062a\u0645\u0627\u0633\u200c\u0647\u0627\u06cc \u0646\u0648\u0627", NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes.Builder attributes = new AudioAttributes.Builder();
            attributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
            ch.setSound(soundUri, attributes.build());
            nm.createNotificationChannel(ch);
        }
        Intent launch = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("soltavex_chat", true);
        // Request code 22 differs from the chat notification's 0. The two launch intents are
        // otherwise identical, and without it they would share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 22, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder b = new NotificationBuilder(ctx, "soltavex_calls");
        b.notification.icon = R.drawable.ic_soltavex_notification;
        b.contentTitle = NotificationBuilder.toStyledText("\u062a\u0645\u0627\u0633 \u0648\u0631\u0648\u062f\u06cc NOVA");
        b.contentText = NotificationBuilder.toStyledText("\u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u062a\u0645\u0627\u0633\u060c \u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.");
        b.contentIntent = pi;
        b.priority = 0;
        b.addFlag(Notification.FLAG_AUTO_CANCEL);
        // The notification is dismissed automatically 35,000 ms, or 35 seconds, after it is
        // posted.
        b.timeoutAfter = 35000L;
        b.category = "call";
        b.importance = 1;
        // These sound fields on the notification itself serve platforms without channels. On API
        // 26 and above the channel's sound is used.
        b.notification.sound = soundUri;
        b.notification.audioStreamType = Notification.STREAM_DEFAULT;
        AudioAttributes.Builder callBuilder = new AudioAttributes.Builder();
        callBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        callBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
        b.notification.audioAttributes = callBuilder.build();
        nm.notify(2, b.build());
    }

    /**
     * Only reminders posted by postEventNotification use this channel. Vibration is turned on here
     * because the channel owns that setting on API 26 and above.
     */
    public static void createReminderChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel("soltavex_reminders",
                    "\u06cc\u0627\u062f\u0622\u0648\u0631\u0647\u0627\u06cc \u0646\u0648\u0627", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Posts a generic new-message notification under untagged id 1. Event notifications use a tag,
     * so they stay separate from it, and clearAlerts cancels id 1.
     */
    public static void showChatNotification(Context ctx) {
        if (!instance.canPostNotifications(ctx)) {
            return;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("soltavex_chat",
                    "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0646\u0648\u0627", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
        Intent launch = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("soltavex_chat", true);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder b = new NotificationBuilder(ctx, "soltavex_chat");
        b.notification.icon = R.drawable.ic_soltavex_notification;
        b.contentTitle = NotificationBuilder.toStyledText("NOVA");
        b.contentText = NotificationBuilder.toStyledText("\u067e\u06cc\u0627\u0645 \u062a\u0627\u0632\u0647 \u062f\u0631 \u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646");
        b.contentIntent = pi;
        b.priority = 0;
        b.importance = 1;
        b.addFlag(Notification.FLAG_AUTO_CANCEL);
        nm.notify(1, b.build());
    }

    /**
     * Decrypts the sealed bearer key at most once per process and returns the cached value
     * afterwards. Every decryption failure, from bad Base64 to a missing key or a failed tag
     * check, ends as a null key rather than an exception.
     */
    public synchronized String loadAlertKey(Context ctx) {
        if (!keyLoaded) {
            Object result;
            SharedPreferences prefs = ctx.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE);
            String sealed = prefs.getString("sealed_key", null);
            String decrypted = null;
            if (sealed != null) {
                try {
                    SecretKey secretKey = StringUtils.loadKey(false);
                    if (secretKey != null) {
                        byte[] sealedBytes = Base64.decode(sealed, Base64.NO_WRAP);
                        // 12-byte IV followed by ciphertext and tag
                        if (sealedBytes.length == 92) {
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // The 92 bytes are a 12-byte IV, 64 bytes of key text and a 16-byte
                            // tag, since 128 tag bits are expected. A blob of any other length is
                            // ignored and leaves the key null.
                            GCMParameterSpec spec = new GCMParameterSpec(128, sealedBytes, 0, 12);
                            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                            byte[] decryptedBytes = cipher.doFinal(sealedBytes, 12, sealedBytes.length - 12);
                            decrypted = new String(decryptedBytes, Charsets.UTF_8);
                        }
                    }
                    result = Result.constructor_impl(decrypted);
                } catch (Throwable t) {
                    result = Result.constructor_impl(new Result.Failure(t));
                }
                // A failed Result becomes null here, so the catch above never lets an error out of
                // this method.
                if (Result.isFailure_impl(result)) {
                    result = null;
                }
                decrypted = (String) result;
            }
            // The key is cached even when it is null, so a missing key is not looked up again on
            // later calls.
            decryptedKey = decrypted;
            keyLoaded = true;
        }
        return decryptedKey;
    }

    /**
     * Returns the events it handled, or an empty array when it does not run, has no key, gets a
     * 401 or finds the state changed meanwhile. Network errors and other non-200 codes are thrown
     * to the caller.
     */
    public JSONArray fetchEvents(Context ctx, boolean silent, Condition condition) throws IOException, URISyntaxException, JSONException {
        JSONObject json;
        JSONArray events;
        // The request runs only when liveMode equals silent and the caller's condition currently
        // reports true.
        if (liveMode == silent && ((Boolean) condition.check()).booleanValue()) {
            SharedPreferences prefs = ctx.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE);
            String key = loadAlertKey(ctx);
            if (key == null) {
                return new JSONArray();
            }
            // With no stored cursor the value is 0, so the first poll asks for every event after
            // 0.
            long cursor = prefs.getLong("cursor", 0L);
            String urlStr = "https://alerts.example/api/app-alerts?after=" + cursor;
            HttpURLConnection conn = (HttpURLConnection) new URI(urlStr).toURL().openConnection();
            BufferedReader bufReader;
            try {
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // Redirects are not followed, so the bearer header is never sent to another
                // location. A 3xx reply counts as a non-200 code and ends in the exception below.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Authorization", "Bearer " + key);
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                if (code != 200) {
                    if (code == 401) {
                        // the key was rejected; drop it unless it has been replaced meanwhile
                        synchronized (this) {
                            if (key.equals(instance.loadAlertKey(ctx))) {
                                instance.clearAlerts(ctx);
                            }
                        }
                        JSONArray empty = new JSONArray();
                        conn.disconnect();
                        return empty;
                    }
                    // Any status other than 200 or 401 reaches the caller as this exception. The
                    // catch just below disconnects before it propagates.
                    throw new IllegalStateException("Notification service not reachable");
                }
                InputStream stream = conn.getInputStream();
                bufReader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
            } catch (Throwable th5) {
                conn.disconnect();
                throw th5;
            }
            String body;
            try {
                try {
                    body = StringUtils.readAll(bufReader);
                } catch (Throwable readError) {
                    // The reader is closed on the error path too, before the read error is
                    // rethrown.
                    CloseHelper.closeFinally(bufReader, readError);
                    throw readError;
                }
                bufReader.close();
                json = new JSONObject(body);
            } catch (Throwable th) {
                conn.disconnect();
                throw th;
            }
            conn.disconnect();
            // Posting and cursor advance happen under this lock, after the recheck below. Of two
            // fetches that started from the same cursor, only the first to get here posts; the
            // second finds the cursor moved and returns an empty array.
            synchronized (this) {
                // discard the response if the state changed while it was loading
                if (!((Boolean) condition.check()).booleanValue() || liveMode != silent || !key.equals(instance.loadAlertKey(ctx)) || cursor != prefs.getLong("cursor", 0L)) {
                    return new JSONArray();
                }
                events = json.optJSONArray("events");
                if (events == null) {
                    return new JSONArray();
                }
                // In silent mode, or without notification permission, no notifications are posted.
                // The cursor still advances and the events are still returned.
                if (!silent && instance.canPostNotifications(ctx)) {
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.optJSONObject(i);
                        if (event != null) {
                            instance.postEventNotification(ctx, event);
                        }
                    }
                    // A missing call field gives 0 and rings nothing. A value equal to the stored
                    // lastCall is skipped, so a server repeating the same call time in later
                    // replies rings only once.
                    long callAt = json.optLong("call");
                    if (callAt > 0 && callAt != prefs.getLong("lastCall", 0L)) {
                        prefs.edit().putLong("lastCall", callAt).apply();
                        instance.showCallNotification(ctx);
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                // The cursor never moves backwards. With a stored 120 and a server value of 100,
                // it stays 120. With no server value, it stays at the value the request was sent
                // with.
                long nextCursor = json.optLong("cursor", cursor);
                if (nextCursor < cursor) {
                    nextCursor = cursor;
                }
                editor.putLong("cursor", nextCursor).apply();
            }
            return events;
        }
        return new JSONArray();
    }

    /**
     * Builds one notification per event and posts it under a tag derived from the room. Chat
     * events merge the last earlier messages of the same tag into a conversation; reminders get a
     * big-text layout.
     */
    public void postEventNotification(Context ctx, JSONObject ev) throws JSONException {
        int smallRes;
        String channelId;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        String type = ev.optString("type");
        boolean isReminder = StringUtils.areEqual(type, "reminder");
        String title = ev.optString("title");
        String sender = ev.optString("sender");
        String preview = ev.optString("preview");
        String roomId = ev.optString("room");
        // The event time arrives in seconds and is converted to milliseconds. A missing time gives
        // 0.
        long tsMs = ev.optLong("time") * 1000;
        // type label
        String typeLabel;
        if (type != null) {
            switch (type) {
                case "server":
                    typeLabel = "\u0633\u0631\u0648\u0631";
                    break;
                case "reminder":
                    typeLabel = "\u06cc\u0627\u062f\u0622\u0648\u0631 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0631\u06cc\u0632";
                    break;
                case "dm":
                    typeLabel = "\u067e\u06cc\u0627\u0645 \u0634\u062e\u0635\u06cc";
                    break;
                case "board":
                    typeLabel = "\u0627\u0646\u062c\u0645\u0646";
                    break;
                case "forum":
                    typeLabel = "\u0641\u0631\u0648\u0645";
                    break;
                case "group":
                    typeLabel = "\u06af\u0631\u0648\u0647";
                    break;
                case "topic":
                    typeLabel = "\u0645\u0648\u0636\u0648\u0639";
                    break;
                case "hashtag":
                    typeLabel = "\u0647\u0634\u062a\u06af";
                    break;
                case "channel":
                    typeLabel = "\u06a9\u0627\u0646\u0627\u0644";
                    break;
                case "department":
                    typeLabel = "\u062f\u067e\u0627\u0631\u062a\u0645\u0627\u0646";
                    break;
                default:
                    typeLabel = "\u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646";
                    break;
            }
        } else {
            typeLabel = "\u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646";
        }
        // small icon
        if (type != null) {
            switch (type) {
                case "channel":
                    smallRes = R.drawable.ic_soltavex_channel;
                    break;
                case "reminder":
                    smallRes = R.drawable.ic_soltavex_reminder;
                    break;
                case "dm":
                    smallRes = R.drawable.ic_soltavex_direct;
                    break;
                default:
                    smallRes = R.drawable.ic_soltavex_space;
                    break;
            }
        } else {
            smallRes = R.drawable.ic_soltavex_space;
        }
        // channel id + channel creation
        if (isReminder) {
            channelId = "soltavex_reminders";
        } else {
            channelId = "soltavex_chat";
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel("soltavex_chat",
                        "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0646\u0648\u0627", NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(ch);
            }
        }
        if (isReminder) {
            createReminderChannel(ctx);
        }
        // tag/identity/intent
        String tag = "soltavex:event:" + (roomId.length() == 0 ? ev.optString("id") : roomId);
        // signed intent extras, without the avatar
        // Copies the event so removing the avatar leaves ev intact. This keeps the Base64 image
        // out of the intent extras and the signed text. verifyEventIntent still rejects payloads
        // longer than 2048 characters.
        JSONObject stripped = new JSONObject(ev.toString());
        stripped.remove("avatar");
        String signedPayload = stripped.toString();
        // data URI for the tag
        Uri.Builder uriBuilder = new Uri.Builder();
        // Data is part of intent equality, so each tag gets its own PendingIntent even though
        // every event uses request code 0 and the same activity.
        uriBuilder.scheme("soltavex-alert");
        uriBuilder.authority("open");
        uriBuilder.appendPath(tag);
        Uri dataUri = uriBuilder.build();
        Intent launch = new Intent(ctx, MainActivity.class)
                .setData(dataUri)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("soltavex_event", signedPayload)
                .putExtra("soltavex_signature", signPayload(ctx, signedPayload));
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // avatar decode
        String avatarB64 = ev.optString("avatar");
        int avatarLen = avatarB64.length();
        // Only avatar strings of 1 to 80,000 characters are decoded; empty or longer ones are
        // ignored.
        if (avatarLen < 1 || avatarLen >= 80001) {
            avatarB64 = null;
        }
        Bitmap avatarBitmap = null;
        if (avatarB64 != null) {
            Object decResult;
            try {
                // Invalid Base64 becomes a failed Result and then null. decodeByteArray also
                // returns null for bytes that are not an image, so either case simply means no
                // large icon.
                decResult = Result.constructor_impl(Base64.decode(avatarB64, Base64.DEFAULT));
            } catch (Throwable th) {
                decResult = NotificationUtils.toFailure(th);
            }
            byte[] bytes = (byte[]) (Result.isFailure_impl(decResult) ? null : decResult);
            avatarBitmap = bytes != null
                    ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                    : null;
        }
        // date
        String dateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(tsMs));
        // main notification builder
        NotificationBuilder b = new NotificationBuilder(ctx, channelId);
        b.notification.icon = smallRes;
        IconCompat largeIcon;
        if (avatarBitmap == null) {
            largeIcon = null;
        } else {
            Bitmap scaledAvatar;
            if (Build.VERSION.SDK_INT < 27) {
                // older platforms need the large icon shrunk to the maximum size
                Resources res = b.context.getResources();
                int maxWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                int maxHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                if (avatarBitmap.getWidth() > maxWidth || avatarBitmap.getHeight() > maxHeight) {
                    // Scales by the tighter of the two ratios and keeps the aspect ratio;
                    // Math.max(1, ...) avoids dividing by zero. With a 100x100 limit, a 400x200
                    // avatar gives min(0.25, 0.5) = 0.25 and becomes 100x50. Math.ceil stops a
                    // side from rounding down to 0.
                    double scale = Math.min((double) maxWidth / Math.max(1, avatarBitmap.getWidth()),
                            (double) maxHeight / Math.max(1, avatarBitmap.getHeight()));
                    scaledAvatar = Bitmap.createScaledBitmap(avatarBitmap,
                            (int) Math.ceil(avatarBitmap.getWidth() * scale),
                            (int) Math.ceil(avatarBitmap.getHeight() * scale), true);
                } else {
                    scaledAvatar = avatarBitmap;
                }
            } else {
                scaledAvatar = avatarBitmap;
            }
            largeIcon = new IconCompat(1);
            largeIcon.mObj1 = scaledAvatar;
        }
        b.largeIcon = largeIcon;
        b.contentTitle = NotificationBuilder.toStyledText(title);
        b.contentText = NotificationBuilder.toStyledText(preview);
        // Sub text is the type label and the date, joined by a middle dot.
        b.subText = NotificationBuilder.toStyledText(new StringBuilder(typeLabel).append(" \u00b7 ").append(dateStr).toString());
        // when is set to the event time rather than the posting time, and showWhen displays it.
        b.notification.when = tsMs;
        b.showWhen = true;
        b.contentIntent = pi;
        b.addFlag(Notification.FLAG_AUTO_CANCEL);
        b.category = isReminder ? "reminder" : "msg";
        b.priority = 0;
        b.importance = 1;
        // public version
        NotificationBuilder pb = new NotificationBuilder(ctx, channelId);
        pb.notification.icon = smallRes;
        pb.contentTitle = NotificationBuilder.toStyledText(isReminder
                ? "\u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u062c\u062f\u06cc\u062f"
                : "\u067e\u06cc\u0627\u0645 \u062c\u062f\u06cc\u062f");
        pb.priority = 1;
        b.publicVersion = pb.build();
        // conversation style for chat messages
        if (!isReminder) {
            // When the event has no sender, the title names the sender of the message.
            if (sender.length() == 0) {
                sender = title;
            }
            String senderUri = ev.optString("senderId");
            IconCompat senderIcon;
            if (avatarBitmap != null) {
                senderIcon = new IconCompat(1);
                senderIcon.mObj1 = avatarBitmap;
            } else {
                senderIcon = null;
            }
            // MessagingStyle needs a person for the device user. Only a display name is set for
            // it.
            Person mePerson = new Person();
            mePerson.mName = "\u0634\u0645\u0627";
            mePerson.mIcon = null;
            mePerson.mUri = null;
            mePerson.mKey = null;
            mePerson.mIsBot = false;
            mePerson.mIsImportant = false;
            MessagingStyle ms = new MessagingStyle(mePerson);
            // Direct messages are one-to-one with no conversation title. Every other type is shown
            // as a group titled with the event title.
            ms.mIsGroupConversation = !StringUtils.areEqual(type, "dm");
            if (!StringUtils.areEqual(type, "dm")) {
                ms.mConversationTitle = title;
            }
            // find existing notification in tray
            StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
            StatusBarNotification existing = null;
            for (StatusBarNotification sbn : activeNotifications) {
                if (StringUtils.areEqual(sbn.getTag(), tag)) {
                    existing = sbn;
                    break;
                }
            }
            Notification existingNotification = existing != null ? existing.getNotification() : null;
            ArrayList<ChatMessage> msgList = ms.mMessages;
            if (existingNotification != null) {
                NotificationStyle existingStyle = null;
                Bundle extras = existingNotification.extras;
                if (extras != null) {
                    // The existing style is recognised first from the compat template name, then
                    // from known extras keys, and finally from the platform template name. Only a
                    // recognised MessagingStyle is used further.
                    String template = extras.getString("androidx.core.app.extra.COMPAT_TEMPLATE");
                    if (template != null) {
                        switch (template) {
                            case "androidx.core.app.NotificationCompat$DecoratedCustomViewStyle": existingStyle = new DecoratedCustomViewStyle(); break;
                            case "androidx.core.app.NotificationCompat$InboxStyle": existingStyle = new TextStyle(1); break;
                            case "androidx.core.app.NotificationCompat$ProgressStyle": existingStyle = new ProgressStyle(); break;
                            case "androidx.core.app.NotificationCompat$MessagingStyle": existingStyle = new MessagingStyle(); break;
                            case "androidx.core.app.NotificationCompat$BigTextStyle": existingStyle = new TextStyle(0); break;
                            case "androidx.core.app.NotificationCompat$BigPictureStyle": existingStyle = new BigPictureStyle(); break;
                            case "androidx.core.app.NotificationCompat$CallStyle": existingStyle = new CallStyle(); break;
                            default: existingStyle = null;
                        }
                    }
                    if (existingStyle == null) {
                        if (extras.containsKey("android.selfDisplayName") || extras.containsKey("android.messagingStyleUser")) {
                            existingStyle = new MessagingStyle();
                        } else if (extras.containsKey("android.picture") || extras.containsKey("android.pictureIcon")) {
                            existingStyle = new BigPictureStyle();
                        } else if (extras.containsKey("android.bigText")) {
                            existingStyle = new TextStyle(0);
                        } else if (extras.containsKey("android.textLines")) {
                            existingStyle = new TextStyle(1);
                        } else if (extras.containsKey("android.callType")) {
                            existingStyle = new CallStyle();
                        } else if (extras.containsKey("android.progressSegments") || extras.containsKey("android.progressPoints")) {
                            existingStyle = new ProgressStyle();
                        } else {
                            // fall back to the platform template name
                            String platformTemplate = extras.getString("android.template");
                            if (platformTemplate == null) {
                                existingStyle = null;
                            } else if (platformTemplate.equals(Notification.BigPictureStyle.class.getName())) {
                                existingStyle = new BigPictureStyle();
                            } else if (platformTemplate.equals(Notification.BigTextStyle.class.getName())) {
                                existingStyle = new TextStyle(0);
                            } else if (platformTemplate.equals(Notification.InboxStyle.class.getName())) {
                                existingStyle = new TextStyle(1);
                            } else if (Build.VERSION.SDK_INT >= 36
                                    && platformTemplate.equals("android.app.Notification$ProgressStyle")) {
                                existingStyle = new ProgressStyle();
                            } else if (platformTemplate.equals(Notification.MessagingStyle.class.getName())) {
                                existingStyle = new MessagingStyle();
                            } else if (platformTemplate.equals(Notification.DecoratedCustomViewStyle.class.getName())) {
                                existingStyle = new DecoratedCustomViewStyle();
                            } else {
                                existingStyle = null;
                            }
                        }
                    }
                    if (existingStyle != null) {
                        try {
                            existingStyle.restoreFromExtras(extras);
                        } catch (ClassCastException unused) {
                            existingStyle = null;
                        }
                    }
                }
                MessagingStyle existingMs = existingStyle instanceof MessagingStyle ? (MessagingStyle) existingStyle : null;
                if (existingMs != null) {
                    // carry over at most the last four earlier messages
                    ArrayList<ChatMessage> existingMsgs = existingMs.mMessages;
                    int size = existingMsgs.size();
                    Iterable<?> messages;
                    // Keeps at most four earlier messages. For example, seven existing messages
                    // keep indices 3 to 6. With the new one added, the conversation shows at most
                    // five entries.
                    if (4 >= size) {
                        messages = CollectionUtils.toList(existingMsgs);
                    } else {
                        ArrayList<ChatMessage> lastMessages = new ArrayList<>(4);
                        for (int i = size - 4; i < size; i++) {
                            lastMessages.add(existingMsgs.get(i));
                        }
                        messages = lastMessages;
                    }
                    for (Object element : messages) {
                        ChatMessage m = (ChatMessage) element;
                        if (m != null) {
                            msgList.add(m);
                            if (msgList.size() > 25) {
                                msgList.remove(0);
                            }
                        }
                    }
                }
            }
            Person senderPerson = new Person();
            senderPerson.mName = sender;
            senderPerson.mIcon = senderIcon;
            senderPerson.mUri = null;
            senderPerson.mKey = senderUri;
            senderPerson.mIsBot = false;
            senderPerson.mIsImportant = false;
            // The new message is added last, stamped with the event time and the sender's avatar.
            // The senderId value serves as the person's key.
            msgList.add(new ChatMessage(preview, tsMs, senderPerson));
            if (msgList.size() > 25) {
                msgList.remove(0);
            }
            b.setStyle(ms);
        } else {
            // Reminders show the sender on a line above the preview, or only the preview when the
            // sender is empty.
            TextStyle bt = new TextStyle(0);
            String bigText = sender.length() == 0
                    ? preview
                    : NotificationUtils.joinWith(sender, "\n", preview);
            bt.bigText = NotificationBuilder.toStyledText(bigText);
            b.setStyle(bt);
        }
        // post
        nm.notify(tag, 1, b.build());
    }

    /**
     * Returns the HMAC-SHA256 of the payload's UTF-8 bytes, keyed with the alert key's UTF-8
     * bytes, or null when no key is loaded. Any crypto failure is rethrown unchecked through
     * sneakyThrow.
     */
    public byte[] signPayload(Context ctx, String payload) {
        try {
            String key = loadAlertKey(ctx);
            if (key == null) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(Charsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(payload.getBytes(Charsets.UTF_8));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Resets everything tied to the current key. The stored key and cursor are gone, so the next
     * fetch returns an empty array and sends no request.
     */
    public synchronized void clearAlerts(Context ctx) {
        ctx.stopService(new Intent(ctx, SoltavexLiveService.class));
        ctx.getSharedPreferences("soltavex_alerts", Context.MODE_PRIVATE).edit()
                .remove("key").remove("sealed_key").remove("cursor").remove("lastCall").remove("rich")
                .apply();
        decryptedKey = null;
        // Leaves the cache marked as loaded with a null key, so loadAlertKey returns null without
        // rereading preferences.
        keyLoaded = true;
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        // Cancels the scheduled job with this fixed id.
        scheduler.cancel(7305);
        // Ids 1 and 2 are the untagged chat and call notifications. Event notifications are tagged
        // and are removed by the loop below.
        ctx.getSystemService(NotificationManager.class).cancel(1);
        ctx.getSystemService(NotificationManager.class).cancel(2);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        StatusBarNotification[] active = nm.getActiveNotifications();
        ArrayList<StatusBarNotification> soltavexNotifs = new ArrayList<>();
        for (StatusBarNotification sbn : active) {
            String tag = sbn.getTag();
            if (tag != null && tag.startsWith("soltavex:event:")) {
                soltavexNotifs.add(sbn);
            }
        }
        // Each event notification is cancelled by its own tag and id, because untagged cancels do
        // not reach tagged ones.
        for (StatusBarNotification sbn : soltavexNotifs) {
            nm.cancel(sbn.getTag(), sbn.getId());
        }
    }

    /**
     * Returns the event JSON only when its signature matches an HMAC recomputed with the current
     * key; otherwise it returns null. The extras are removed from the intent before the checks, so
     * even a failed or oversized payload is not left on it.
     */
    public String verifyEventIntent(Context ctx, Intent intent) {
        String payload = intent.getStringExtra("soltavex_event");
        if (payload == null) {
            return null;
        }
        byte[] sig = intent.getByteArrayExtra("soltavex_signature");
        intent.removeExtra("soltavex_event");
        intent.removeExtra("soltavex_signature");
        // Payloads over 2048 characters, or intents without a signature, are rejected before any
        // HMAC is computed.
        if (payload.length() > 2048 || sig == null) {
            return null;
        }
        byte[] expected = signPayload(ctx, payload);
        // A null expected value means no key is loaded, as after clearAlerts. Notifications signed
        // before the reset then no longer verify.
        if (expected == null || !MessageDigest.isEqual(expected, sig)) {
            return null;
        }
        return payload;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

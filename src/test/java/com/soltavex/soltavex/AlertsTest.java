/*
 * Robolectric tests for the alert feature, driven through the "soltavex/device" channel of a
 * started Host against a stub server whose accepted key and served events are static fields. Each
 * test starts alerts with a 64-character token and a cursor, sets the server's events, and then
 * runs the alert job (id 7305) or the live service. It then checks posted notifications, the
 * stored prefs and the pending job. setUp resets NotificationAlerts' static key cache so that a
 * key decrypted in one test cannot carry over into the next.
 */
package com.soltavex.soltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import host.AppServer;
import host.Host;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.NotificationAlerts;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * 64 lowercase hex characters; the first test shows that a short or upper-case token is
     * refused.
     */
    static final String TOKEN = "0123456789abcdef".repeat(4);
    /**
     * Event time in seconds; assertPosted multiplies it by 1000 to get the millisecond Date that
     * the notification's sub text is formatted from.
     */
    static final long TIME = 1700000000L;
    Host h;

    @Before
    public void setUp() throws Exception {
        // Both cache fields are cleared, so the first loadAlertKey in a test reads the sealed blob
        // from prefs instead of a key left by an earlier test.
        NotificationAlerts.decryptedKey = null;
        NotificationAlerts.keyLoaded = false;
        AppServer.alertKey = TOKEN;
        AppServer.eventsText = null;
        h = Host.start();
        h.setPermission("android.permission.POST_NOTIFICATIONS", true);
    }

    @After
    public void tearDown() {
        h.close();
    }

    SharedPreferences prefs() {
        return h.app.getSharedPreferences("soltavex_alerts", 0);
    }

    JobScheduler jobs() {
        return h.app.getSystemService(JobScheduler.class);
    }

    Host.Reply start(Object token, Object cursor) {
        // A HashMap is used because Map.of rejects null values, and the tests pass a null cursor.
        Map<String, Object> args = new HashMap<>();
        args.put("token", token);
        args.put("cursor", cursor);
        return h.device("startAlerts", args);
    }

    Host.Reply live(boolean enabled) {
        return h.device("liveAlerts", Map.of("enabled", enabled));
    }

    /**
     * The title is "T"+id and the sender is "S"+id, so the assertions can predict each
     * notification's title from the event id alone.
     */
    static String ev(int id, String type, String room, String preview) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("room", room).put("title", "T" + id)
                .put("sender", "S" + id).put("preview", preview).put("time", TIME).toString();
    }

    /** Starts alerts, serves these events and runs the alert job with the app in the background. */
    Host.JobRun poll(String events) {
        // Starting from cursor 0 lets every served event id count as new, and leaves the cursor
        // free to rise to the highest id.
        assertEquals("success", start(TOKEN, 0).kind);
        AppServer.eventsText = events;
        h.background();
        return h.runJob(7305);
    }

    void assertPosted(String tag, String channel, int icon, String title, String text, String label) {
        Host.Posted p = h.notification(tag);
        assertEquals(channel, p.channel);
        assertEquals(icon, p.notification.getSmallIcon().getResId());
        assertEquals(title, p.title);
        assertEquals(text, p.text);
        // The date uses the default locale's SHORT format, so the expected sub text is "label ·
        // date" in whatever locale the test runs under.
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(TIME * 1000));
        assertEquals(label + " · " + date, p.notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void startAlertsSealsTokenSchedulesJobAndStopAlertsClears() {
        // "ABC" is too short, the upper-cased token is refused, and a null cursor is refused; each
        // fails with code "alerts" and schedules no job.
        assertEquals("alerts", start("ABC", 5).code);
        assertEquals("alerts", start(TOKEN.toUpperCase(), 5).code);
        assertEquals("alerts", start(TOKEN, null).code);
        assertNull(jobs().getPendingJob(7305));

        assertEquals("success", start(TOKEN, 5).kind);
        // The stored sealed key is Base64 without line wraps, and the test pins the decoded blob
        // at 92 bytes.
        assertEquals(92, Base64.decode(prefs().getString("sealed_key", null), Base64.NO_WRAP).length);
        assertEquals(5, prefs().getLong("cursor", 0));
        assertNotNull(jobs().getPendingJob(7305));
        // The sealed blob opens to the token once the cached key is gone.
        NotificationAlerts.keyLoaded = false;
        assertEquals(TOKEN, NotificationAlerts.instance.loadAlertKey(h.app));

        h.device("stopAlerts", null);
        // stopAlerts removes both pref keys, cancels the job, and leaves loadAlertKey returning
        // null.
        assertFalse(prefs().contains("sealed_key") || prefs().contains("cursor"));
        assertNull(jobs().getPendingJob(7305));
        assertNull(NotificationAlerts.instance.loadAlertKey(h.app));
    }

    @Test
    public void alertJobPostsEventNotificationsAndRingsTheCall() throws Exception {
        // Conversations show as the platform's MessagingStyle titles them: "title: sender" in groups.
        Host.JobRun run = poll("{\"call\":55,\"events\":[" + ev(1, "group", "r1", "hi") + "," + ev(2, "dm", "r2", "yo") + ","
                + ev(3, "reminder", "r3", "at 5") + "," + ev(4, "other", "", "hey") + "]}");
        assertTrue(run.started && run.finished);
        // A group event titles itself "title: sender"; the dm on the next line shows only the
        // sender.
        assertPosted("soltavex:event:r1", "soltavex_chat", R.drawable.ic_soltavex_space, "T1: S1", "hi", "گروه");
        assertPosted("soltavex:event:r2", "soltavex_chat", R.drawable.ic_soltavex_direct, "S2", "yo", "پیام شخصی");
        assertPosted("soltavex:event:r3", "soltavex_reminders", R.drawable.ic_soltavex_reminder, "T3", "at 5",
                "یادآور برنامه‌ریز");
        // A reminder's expanded text puts the sender on one line and the preview on the next.
        assertEquals("S3\nat 5", h.notification("soltavex:event:r3").bigText);
        // With an empty room the tag falls back to the event id, so event 4 gets
        // "soltavex:event:4" instead of a room tag.
        assertPosted("soltavex:event:4", "soltavex_chat", R.drawable.ic_soltavex_space, "T4: S4", "hey", "پیام‌رسان");
        // The response's "call" field posts a separate notification with tag "2" on the calls
        // channel.
        assertEquals("soltavex_calls", h.notification("2").channel);
        // The cursor ends at 4, the highest event id served.
        assertEquals(4, prefs().getLong("cursor", 0));
    }

    @Test
    public void cursorNeverGoesBackAndACallRingsOnce() throws Exception {
        poll("{\"call\":55,\"events\":[" + ev(7, "group", "r1", "hi") + "]}");
        assertEquals(7, prefs().getLong("cursor", 0));
        // Cancelling the call notification first means its absence afterwards shows that call 55
        // was not rung a second time, rather than merely still being shown.
        h.app.getSystemService(NotificationManager.class).cancel(2);
        AppServer.eventsText = "{\"call\":55,\"cursor\":3,\"events\":[" + ev(8, "group", "r1", "again") + "]}";
        h.runJob(7305);
        // The response sends its own cursor of 3, which is below the stored 7, so 7 stays even
        // though event 8 is still shown.
        assertEquals(7, prefs().getLong("cursor", 0));
        assertEquals(List.of("hi", "again"), h.notification("soltavex:event:r1").messages);
        assertNull(h.notification("2"));
    }

    @Test
    public void conversationCarriesOverAtMostFourEarlierMessages() throws Exception {
        StringBuilder events = new StringBuilder("[");
        for (int i = 1; i <= 6; i++) {
            events.append(i > 1 ? "," : "").append(ev(i, "group", "r1", "m" + i));
        }
        poll(events + "]");
        // The six messages to room r1 leave m2 to m6: the newest message plus four earlier ones,
        // with m1 dropped.
        assertEquals(List.of("m2", "m3", "m4", "m5", "m6"), h.notification("soltavex:event:r1").messages);
    }

    @Test
    public void unauthorizedClearsKeyCursorJobAndAlerts() throws Exception {
        poll("{\"call\":9,\"events\":[" + ev(1, "dm", "r1", "hi") + "]}");
        // Two notifications are posted: one for the dm and one for call 9.
        assertEquals(2, h.notifications().size());
        // Once the server accepts only a different key, the stored token is refused on the next
        // job run, and that refusal clears everything.
        AppServer.alertKey = "revoked";
        h.runJob(7305);
        assertTrue(h.notifications().isEmpty());
        assertFalse(prefs().contains("sealed_key") || prefs().contains("cursor"));
        assertNull(jobs().getPendingJob(7305));
        assertNull(NotificationAlerts.instance.loadAlertKey(h.app));
    }

    @Test
    public void tappedAlertOpensInDartAndInitialAlertAnswersTheLaunch() throws Exception {
        // The extra "avatar" field lets the test check below that it is stripped before the event
        // reaches Dart.
        poll("[" + new JSONObject(ev(1, "group", "r1", "hi")).put("avatar", "x") + "]");
        Intent signed = shadowOf(h.notification("soltavex:event:r1").notification.contentIntent).getSavedIntent();
        String payload = signed.getStringExtra("soltavex_event");
        // The bit is flipped in a clone, so the change cannot reach the signed intent that the
        // later tap and launch reuse.
        byte[] sig = signed.getByteArrayExtra("soltavex_signature").clone();
        // Two intents are sent, one with a changed payload under the old signature and one with a
        // flipped signature bit; neither may reach Dart.
        h.newIntent(new Intent(signed).putExtra("soltavex_event", payload.replace("hi", "ho")));
        sig[0] ^= 1;
        h.newIntent(new Intent(signed).putExtra("soltavex_signature", sig));
        assertTrue(h.dartCalls.isEmpty());

        h.tap("soltavex:event:r1");
        Host.DartCall call = h.dartCalls.get(0);
        assertEquals("openAlert", call.method);
        JSONObject event = new JSONObject((String) call.args);
        assertEquals("hi", event.getString("preview"));
        assertFalse(event.has("avatar"));

        h.launch(new Intent(signed));
        // initialAlert answers with the exact payload string carried by the launching intent.
        assertEquals(payload, h.device("initialAlert", null).value);
    }

    @Test
    public void alertsFollowTheForeground() throws Exception {
        assertEquals("success", start(TOKEN, 0).kind);
        AppServer.eventsText = "[" + ev(1, "group", "r1", "hi") + "]";
        // In the foreground pollAlerts reads the events for Dart without notifying; the job stands down.
        JSONArray events = new JSONArray((String) h.device("pollAlerts", null).value);
        assertEquals(1, events.getJSONObject(0).getInt("id"));
        assertTrue(h.notifications().isEmpty());
        // Reading the events in the foreground still advances the cursor to 1, so the job would
        // not show them again.
        assertEquals(1, prefs().getLong("cursor", 0));
        // While the app is in the foreground, the job returns without starting.
        assertFalse(h.runJob(7305).started);
        // In the background pollAlerts gets nothing.
        AppServer.eventsText = "[" + ev(2, "group", "r1", "yo") + "]";
        h.background();
        assertEquals("[]", h.device("pollAlerts", null).value);
        // The background read returns nothing and leaves the cursor where it was.
        assertEquals(1, prefs().getLong("cursor", 0));
    }

    @Test
    public void liveServicePollsUntilStopped() throws Exception {
        // Live alerts cannot start before startAlerts has stored a key; they fail with code
        // "alerts".
        assertEquals("alerts", live(true).code);
        assertEquals("success", start(TOKEN, 0).kind);
        AppServer.eventsText = "[" + ev(1, "dm", "r1", "hi") + "]";
        h.background();
        assertEquals(true, live(true).value);
        assertEquals(true, h.device("liveAlertsActive", null).value);
        // Tag "7306" is the live service's own notification, posted on the live channel.
        Host.Posted fg = h.notification("7306");
        assertEquals("soltavex_live", fg.channel);
        // The live poll posts on its own time rather than on the host's pump, so the test waits
        // for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && h.notification("soltavex:event:r1") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("hi", h.notification("soltavex:event:r1").text);

        // The first action on the live notification stops the service and sets "livePaused" in
        // prefs.
        h.tapAction("7306", 0);
        assertEquals(false, h.device("liveAlertsActive", null).value);
        assertTrue(prefs().getBoolean("livePaused", false));
        h.foreground();
        // While paused, liveAlertsAuto does not restart the service, even in the foreground.
        h.device("liveAlertsAuto", null);
        assertEquals(false, h.device("liveAlertsActive", null).value);
        assertEquals(true, live(true).value);
        assertEquals(false, live(false).value);
        assertEquals(false, h.device("liveAlertsActive", null).value);
        // After explicit liveAlerts calls, the pause no longer holds, and liveAlertsAuto brings
        // the service back.
        h.device("liveAlertsAuto", null);
        assertEquals(true, h.device("liveAlertsActive", null).value);
    }

    @Test
    public void notifyPostsTheChatNotificationOnlyWithPermission() {
        h.setPermission("android.permission.POST_NOTIFICATIONS", false);
        // Without the permission, notify posts nothing.
        h.device("notify", null);
        assertTrue(h.notifications().isEmpty());
        h.setPermission("android.permission.POST_NOTIFICATIONS", true);
        assertEquals("success", h.device("notify", null).kind);
        assertEquals("soltavex_chat", h.notification("1").channel);
        h.tap("1");
        assertEquals("openChat", h.dartCalls.get(0).method);
    }
}

/*
 * Tests the "soltavex/device" channel methods that use the activity. The calls covered are refresh
 * rate, intents opening rooms, one-shot launch answers, the notification permission, settings
 * screens, file saving, capture protection, shortcuts, dial and SMS, and weather location. Replies
 * that need a user result stay unanswered until the test feeds one in through answerPermission or
 * activityResult. The request codes the tests check are 2302 for the notification permission, 2303
 * for the document picker and 2304 for location. calls() and started() drain what they read, so
 * each check sees only new Dart calls and launches.
 */
package com.soltavex.soltavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private Host h;

    @Before
    public void setUp() throws Exception {
        h = Host.start();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * The pairs must alternate String key and value; an odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        for (ShadowActivity.IntentForResult started : h.takeStartedActivities()) {
            list.add(started.intent);
        }
        return list;
    }

    private List<String> calls() {
        List<String> list = new ArrayList<>();
        for (Host.DartCall call : h.dartCalls) {
            list.add(call.toString());
        }
        h.dartCalls.clear();
        return list;
    }

    private float focusRate(Display.Mode... modes) {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        // Losing and then regaining focus makes the activity pick its preferred refresh rate again
        // from the modes just set.
        h.controller.windowFocusChanged(false).windowFocusChanged(true);
        return h.activity.getWindow().getAttributes().preferredRefreshRate;
    }

    @Test
    public void refreshRateIsHighestOfCurrentSizeAndZeroInPowerSave() {
        // A device's activity context belongs to a display; Robolectric makes one only when asked.
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            h.launch(null);
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        Display.Mode current = h.activity.getWindowManager().getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth();
        int ht = current.getPhysicalHeight();
        // Mode 9 runs at 144 Hz but is one pixel wider than the current mode.
        Display.Mode other = new Display.Mode(9, w + 1, ht, 144f);
        // 120 wins because it is the highest rate among the modes of the current size, and the
        // wider 144 Hz mode is ignored.
        assertEquals(120f, focusRate(current, new Display.Mode(7, w, ht, 120f), new Display.Mode(8, w, ht, 90f), other), 0f);
        // With only a mode of a different size available, the preferred rate is 0.
        assertEquals(0f, focusRate(other), 0f);
        focusRate(current, new Display.Mode(7, w, ht, 120f));
        // The 120 Hz mode is offered again first, so the 0 that follows comes from power save
        // alone.
        shadowOf(h.app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals(0f, focusRate(current, new Display.Mode(7, w, ht, 120f)), 0f);
    }

    @Test
    public void newIntentsReachDart() {
        h.dartCalls.clear();
        h.newIntent(new Intent().putExtra("soltavex_chat", true));
        h.newIntent(new Intent().putExtra("soltavex_room", "room_1-a"));
        h.newIntent(new Intent().putExtra("soltavex_room", "../room"));
        h.newIntent(new Intent().putExtra("soltavex_room", ""));
        h.newIntent(new Intent("com.soltavex.soltavex.OPEN_UPDATE"));
        // "room_1-a" passes, while "../room" and an empty room send nothing; the update action
        // goes to the updates channel instead of the device channel.
        assertEquals(List.of("soltavex/device openChat null", "soltavex/device openRoom \"room_1-a\"",
                "soltavex/updates openUpdate null"), calls());
    }

    @Test
    public void initialRoomAndNotificationAnswerOncePerLaunch() {
        h.launch(new Intent().putExtra("soltavex_room", "r42").putExtra("soltavex_chat", true));
        assertEquals("r42", h.device("initialRoom", null).value);
        assertEquals(true, h.device("initialNotification", null).value);
        // Each launch answers only once; a second ask returns null for the room and false for the
        // notification.
        assertNull(h.device("initialRoom", null).value);
        assertEquals(false, h.device("initialNotification", null).value);
        h.launch(new Intent().putExtra("soltavex_room", "r 42"));
        // A room with a space is rejected, so the launch gives no room.
        assertNull(h.device("initialRoom", null).value);
    }

    @Test
    public void notificationPermissionPromptsAndAnswers() {
        String post = "android.permission.POST_NOTIFICATIONS";
        Host.Reply first = h.device("notificationPermission", args("explicit", false));
        assertEquals(2302, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        // The reply stays open until the permission result for 2302 arrives.
        assertFalse(first.answered());
        h.answerPermission(2302, post, false);
        assertEquals(false, first.value);
        // Asked once: only an explicit call prompts again.
        assertEquals(false, h.device("notificationPermission", null).value);
        Host.Reply again = h.device("notificationPermission", args("explicit", true));
        assertFalse(again.answered());
        h.answerPermission(2302, post, true);
        assertEquals(true, again.value);
    }

    @Test
    public void settingsScreensOpen() {
        assertEquals(true, h.device("reminderSettings", args()).value);
        assertEquals(true, h.device("reminderSettings", args("volume", true)).value);
        h.device("biometricSettings", null);
        List<Intent> screens = started();
        // Without arguments, reminderSettings opens the reminders channel's settings; with
        // "volume" it opens the sound settings.
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", screens.get(0).getAction());
        assertEquals("soltavex_reminders", screens.get(0).getStringExtra("android.provider.extra.CHANNEL_ID"));
        assertEquals("android.settings.SOUND_SETTINGS", screens.get(1).getAction());
        assertEquals("android.settings.BIOMETRIC_ENROLL", screens.get(2).getAction());
        assertEquals(3, screens.size());
    }

    @Test
    public void saveFileWritesPickedDocument() throws Exception {
        byte[] bytes = {1, 2, 3};
        Host.Reply save = h.device("saveFile", args("bytes", bytes, "name", "a.bin"));
        // While a save waits for the picker, a second saveFile fails with "save" and opens no
        // picker; the single picker asserted next confirms this.
        assertEquals("error save", "error " + h.device("saveFile", args("bytes", bytes)).code);
        List<ShadowActivity.IntentForResult> picker = h.takeStartedActivities();
        assertEquals(1, picker.size());
        assertEquals(2303, picker.get(0).requestCode);
        assertEquals("android.intent.action.CREATE_DOCUMENT", picker.get(0).intent.getAction());
        assertEquals("a.bin", picker.get(0).intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://docs/a.bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(h.activity.getContentResolver()).registerOutputStream(uri, out);
        // -1 is RESULT_OK; the picked URI receives the bytes and the reply answers true.
        h.activityResult(2303, -1, new Intent().setData(uri));
        assertEquals(true, save.value);
        assertArrayEquals(bytes, out.toByteArray());

        // A document picked to be overwritten holds the new bytes alone.
        File existing = File.createTempFile("saved", ".bin");
        Files.write(existing.toPath(), new byte[]{9, 9, 9, 9, 9});
        Host.Reply over = h.device("saveFile", args("bytes", bytes));
        h.activityResult(2303, -1, new Intent().setData(Uri.fromFile(existing)));
        assertEquals(true, over.value);
        // The 5-byte file now holds exactly the 3 new bytes, so the old contents are not left past
        // the new end.
        assertArrayEquals(bytes, Files.readAllBytes(existing.toPath()));

        // Turning the device while the picker is open keeps the pending save.
        Host.Reply turned = h.device("saveFile", args("bytes", bytes));
        Configuration landscape = new Configuration(h.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so the test swaps in the new instance
        // before delivering the result.
        h.controller.configurationChange(landscape);
        h.activity = h.controller.get();
        h.activityResult(2303, -1, new Intent().setData(Uri.fromFile(existing)));
        assertEquals(true, turned.value);

        Host.Reply cancelled = h.device("saveFile", args("bytes", bytes));
        // Result 0 (cancelled) answers false.
        h.activityResult(2303, 0, null);
        assertEquals(false, cancelled.value);
        // 10485761 bytes is 10 × 1024 × 1024 + 1, one byte too many, and fails at once with
        // "save".
        assertEquals("save", h.device("saveFile", args("bytes", new byte[10485761])).code);
    }

    @Test
    public void captureProtectionTogglesSecureFlag() {
        h.device("captureProtection", false);
        assertEquals(0, h.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // A null argument turns protection back on.
        h.device("captureProtection", null);
        assertTrue((h.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void shortcutsArePinnedAndOpenTheRoom() {
        ShortcutManager manager = h.app.getSystemService(ShortcutManager.class);
        assertEquals(true, h.device("pinChatShortcut", args("room", "r7", "name", "Team")).value);
        // A room with a slash is refused, and no shortcut is pinned for it.
        assertEquals(false, h.device("pinChatShortcut", args("room", "r/7", "name", "Bad")).value);
        assertEquals(true, h.device("brandShortcut", args("name", "Brand", "image", new byte[]{1}, "pin", true)).value);
        Map<String, ShortcutInfo> pinned = new HashMap<>();
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            pinned.put(info.getId() + " " + info.getShortLabel(), info);
        }
        // Keys are "id label": room shortcuts get the id "room:" plus the room, and the brand
        // shortcut gets "brand".
        assertEquals(Set.of("room:r7 Team", "brand Brand"), pinned.keySet());
        h.dartCalls.clear();
        h.newIntent(pinned.get("room:r7 Team").getIntent());
        assertEquals(List.of("soltavex/device openRoom \"r7\""), calls());
    }

    @Test
    public void contactActionDialsOrTexts() {
        // Spaces, parentheses and dashes are stripped and the leading plus is kept, giving "tel
        // +15551234567".
        assertEquals(true, h.device("contactAction", args("phone", "+1 (555) 123-4567")).value);
        assertEquals(true, h.device("contactAction", args("phone", "0912.345.6789", "sms", true)).value);
        // "12-34" has only four digits and is refused, and a number with a letter is refused too;
        // neither starts a screen.
        assertEquals(false, h.device("contactAction", args("phone", "12-34")).value);
        assertEquals(false, h.device("contactAction", args("phone", "0912x3456789")).value);
        List<Intent> screens = started();
        assertEquals(2, screens.size());
        assertEquals(Intent.ACTION_DIAL, screens.get(0).getAction());
        assertEquals("tel +15551234567", screens.get(0).getScheme() + " " + screens.get(0).getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_SENDTO, screens.get(1).getAction());
        assertEquals("smsto 09123456789", screens.get(1).getScheme() + " " + screens.get(1).getData().getSchemeSpecificPart());
    }

    /**
     * The fix's time is set ageMs before the current wall clock, so the code under test sees a fix
     * of that age.
     */
    private static Location fix(double lat, long ageMs) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(51.4);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void weatherLocationAsksThenUsesRecentFix() {
        LocationManager lm = h.app.getSystemService(LocationManager.class);
        // The fix is 90 minutes old, and the answer below shows that this still counts as recent.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(35.7, 90 * 60_000L));
        Host.Reply asked = h.device("weatherLocation", null);
        assertEquals(2304, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        assertFalse(asked.answered());
        Host.Reply second = h.device("weatherLocation", null);
        assertTrue(second.answered());
        // While one location request waits for the permission, a second call answers null at once.
        assertNull(second.value);
        h.answerPermission(2304, COARSE, true);
        assertEquals(Map.of("lat", 35.7, "lon", 51.4), asked.value);

        h.setPermission(COARSE, false);
        Host.Reply denied = h.device("weatherLocation", null);
        h.answerPermission(2304, COARSE, false);
        assertTrue(denied.answered());
        assertNull(denied.value);
    }

    @Test
    public void weatherLocationStaleFixWaitsForUpdateOrTimesOut() {
        h.setPermission(COARSE, true);
        LocationManager lm = h.app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The clock moves 20 s ahead before the request starts.
        h.advance(20_000);
        // A fix three hours old is not used; the reply waits for a fresh update.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(1, 3 * 3600_000L));
        Host.Reply fresh = h.device("weatherLocation", null);
        assertFalse(fresh.answered());
        shadowOf(lm).simulateLocation(fix(36.2, 0));
        h.pump();
        assertEquals(Map.of("lat", 36.2, "lon", 51.4), fresh.value);
        // A full 7 s passes after the first answer before the next request begins.
        h.advance(7000);

        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Host.Reply none = h.device("weatherLocation", null);
        assertFalse(none.answered());
        h.advance(6900);
        assertFalse(none.answered());
        // With no last fix and no update, the reply answers null once 7 s have passed: 6900 ms is
        // not enough, 7000 ms is.
        h.advance(100);
        assertTrue(none.answered());
        assertNull(none.value);
    }
}

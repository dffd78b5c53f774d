/*
 * Tests the device channel's one-time-code SMS flow, the voice waveform and the screen-share
 * service. The SMS flow has two paths: a direct retriever with the SEND broadcast permission, or a
 * consent screen started with request code 2301. Only results from the live request reach Dart as
 * "otpMessage", and either path unregisters the receiver. Answers records replies without pumping,
 * so a test can see that a reply has not come yet, or that it comes only once. setUp clears
 * SoltavexCaptureService's static start callback so that a pending start from another test cannot
 * be answered.
 */
package com.soltavex.soltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import host.Host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import unnamed.PendingResult;

@RunWith(RobolectricTestRunner.class)
public class SmsVoiceShareTest {
    private static final String SMS = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    private Host host;

    /** A reply the test holds without pumping; records every answer. */
    static final class Answers implements PendingResult {
        final List<Object> values = new ArrayList<>();

        public void success(Object value) {
            values.add(value);
        }

        public void error(String code, String message, Object details) {
            values.add("error " + code);
        }

        public void notImplemented() {
            values.add("notImplemented");
        }
    }

    @Before
    public void setUp() throws Exception {
        SoltavexCaptureService.pendingStartCallback = null;
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Answers send(String method, Object args) {
        Answers answers = new Answers();
        // Sending through the messenger keeps the reply in Answers, so nothing is answered before
        // the test pumps.
        host.messenger().send(Host.DEVICE, method, args, answers);
        return answers;
    }

    private List<Object> otpMessages() {
        List<Object> list = new ArrayList<>();
        for (Host.DartCall call : host.dartCalls) {
            if (call.method.equals("otpMessage")) {
                list.add(call.args);
            }
        }
        return list;
    }

    private ShadowApplication.Wrapper smsReceiver() {
        for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers()) {
            // The lookup is by identity against the activity's own receiver, and null means it is
            // unregistered.
            if (w.broadcastReceiver == host.activity.smsReceiver) {
                return w;
            }
        }
        return null;
    }

    private void consentShown() {
        // Status 0 with an intent and no message takes the consent path, which must launch exactly
        // one screen.
        host.smsRetrieved(0, null, new Intent("consent"));
        List<ShadowActivity.IntentForResult> started = host.takeStartedActivities();
        assertEquals(1, started.size());
        assertEquals(2301, started.get(0).requestCode);
    }

    @Test
    public void retrieverMessageGoesToDart() {
        assertEquals(Boolean.TRUE, host.device("otpStart", Map.of("retriever", true)).value);
        assertEquals("com.google.android.gms.auth.api.phone.permission.SEND", smsReceiver().broadcastPermission);
        // A non-zero status is ignored, and the receiver stays registered.
        host.smsRetrieved(15, "G-111111", null);
        assertTrue(otpMessages().isEmpty());
        host.smsRetrieved(0, "G-123456", null);
        assertEquals(List.of("G-123456"), otpMessages());
        assertNull(smsReceiver());
    }

    @Test
    public void consentResultGoesToDart() {
        assertEquals(Boolean.TRUE, host.device("otpStart", null).value);
        consentShown();
        // The consent request becomes the active one, which is how its result is matched.
        assertEquals(host.activity.smsRequestId, host.activity.activeRequestId);
        host.activityResult(2301, Activity.RESULT_OK, new Intent().putExtra(SMS, "code 654321"));
        assertEquals(List.of("code 654321"), otpMessages());
        assertNull(smsReceiver());
    }

    @Test
    public void staleOrDeclinedConsentSendsNothing() {
        host.device("otpStart", null);
        consentShown();
        // Stopping after consent is shown makes the consent result stale, so the later RESULT_OK
        // sends nothing.
        host.device("otpStop", null);
        assertNull(smsReceiver());
        host.activityResult(2301, Activity.RESULT_OK, new Intent().putExtra(SMS, "stale 1"));

        host.device("otpStart", null);
        consentShown();
        host.activityResult(2301, Activity.RESULT_CANCELED, null);
        assertNull(smsReceiver());
        assertTrue(otpMessages().isEmpty());
    }

    /** A WAV clip: RIFF header, a fmt chunk, then the 16-bit samples. */
    private static byte[] wav(short[] samples, int count) {
        // The buffer holds 44 header bytes plus count samples; any samples past samples.length
        // stay zero.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
        // The sizes are 36 + 2·count for the file and 2·count for the data. The decimal fields
        // give format 1, one channel, 8000 samples per second, 16000 bytes per second (8000 × 2),
        // block align 2 and 16 bits.
        b.putInt(0x46464952).putInt(36 + 2 * count).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(2 * count);
        for (int i = 0; i < samples.length; i++) {
            // Samples are written at absolute offsets, after the 44-byte header.
            b.putShort(44 + 2 * i, samples[i]);
        }
        return b.array();
    }

    @Test
    public void voiceWaveComputesPeaksOffTheMainThread() {
        short[] samples = new short[96];
        for (int i = 0; i < 96; i++) {
            samples[i] = (short) (i < 48 ? 16384 : -32768);
        }
        Answers answers = send("voiceWave", wav(samples, 96));
        // Nothing is answered until the host pumps, so the work is queued rather than done inline.
        assertTrue(answers.values.isEmpty());
        host.pump();
        List<?> peaks = (List<?>) answers.values.get(0);
        // 96 samples give 48 peaks, so peak 23 still falls in the positive half, at 16384 / 32767
        // ≈ 0.5.
        assertEquals(48, peaks.size());
        assertEquals(16384 / 32767.0, (Double) peaks.get(0), 1e-9);
        assertEquals(16384 / 32767.0, (Double) peaks.get(23), 1e-9);
        // The magnitude of -32768 over 32767 is just above 1, and it comes out as exactly 1.0.
        assertEquals(1.0, (Double) peaks.get(47), 1e-9);
    }

    @Test
    public void voiceWaveRefusesWhatItCannotRead() {
        assertNull(host.device("voiceWave", "not bytes").value);
        // Thirteen bytes are too short for the 44-byte header and give null.
        assertNull(host.device("voiceWave", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}).value);
        // The header claims 5 × 1024 × 1024 samples, a 10 MiB data chunk; the call still succeeds
        // but answers null.
        Host.Reply big = host.device("voiceWave", wav(new short[]{1000}, 5 * 1024 * 1024));
        assertEquals("success", big.kind);
        assertNull(big.value);
    }

    @Test
    public void screenShareServiceStartsAndStops() {
        Answers first = send("startScreenShareService", null);
        Answers second = send("startScreenShareService", null);
        // A second start while the first is pending answers false at once.
        assertEquals(List.of(false), second.values);
        host.pump();
        assertEquals(List.of(true), first.values);
        ShadowService service = shadowOf(host.services.get(SoltavexCaptureService.class.getName()).get());
        assertNotNull(service.getLastForegroundNotification());
        assertEquals("soltavex_screen_sharing", host.notifications().get(0).channel);
        host.advance(4000);
        // After 4 s the first reply is still just [true], so the timeout check does not answer a
        // second time.
        assertEquals(List.of(true), first.values);
        assertNull(host.device("stopScreenShareService", null).value);
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void screenShareStartTimesOut() {
        // The host starts services only when it pumps: the delayed check runs before the service.
        Answers start = send("startScreenShareService", null);
        // Without a pump the service never starts, so the 4 s check answers false and clears the
        // callback.
        host.advance(4000);
        assertEquals(List.of(false), start.values);
        assertNull(SoltavexCaptureService.pendingStartCallback);
        assertTrue(host.services.isEmpty());
    }
}

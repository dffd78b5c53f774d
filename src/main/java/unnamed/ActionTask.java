/*
 * Work the device channel runs off the main thread, chosen by kind. Kind 19 polls alerts silently
 * for Dart (pollAlerts) and replies with the events as a JSON string. Kind 27 computes a voice
 * clip's waveform (voiceWave): the peak of each of WAVE_BARS slices of its 16-bit PCM samples, from
 * 0 to 1, or null when the clip is not a readable WAV file.
 */
package unnamed;

import com.soltavex.soltavex.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class ActionTask implements Runnable {
    private static final int WAVE_BARS = 48;

    public final Object owner;
    public final int kind;
    public final Object arg;

    public ActionTask(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 19) {
            MainActivity activity = (MainActivity) owner;
            PendingResult result = (PendingResult) arg;
            try {
                String events = NotificationAlerts.instance.fetchEvents(activity, true, () -> !activity.executor.isShutdown()).toString();
                activity.runOnUiThread(() -> result.success(events));
            } catch (Exception e) {
                activity.runOnUiThread(() -> result.error("alerts", e.getMessage(), null));
            }
            return;
        }
        ((ResultForwarder) owner).forward(waveform((byte[]) arg));
    }

    static List<Double> waveform(byte[] clip) {
        ByteBuffer wav = ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN);
        if (clip.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return null;
        }
        // Chunks follow the 12-byte RIFF header; the samples are in the "data" chunk.
        long position = 12;
        while (position + 8 <= clip.length && wav.getInt((int) position) != 0x61746164) {
            position += 8 + ((wav.getInt((int) position + 4) & 0xFFFFFFFFL) + 1) / 2 * 2;
        }
        if (position + 8 > clip.length) {
            return null;
        }
        int start = (int) position + 8;
        long size = wav.getInt(start - 4) & 0xFFFFFFFFL;
        int samples = (int) ((Math.min(clip.length, start + size) - start) / 2);
        if (samples < 1) {
            return null;
        }
        List<Double> peaks = new ArrayList<>(WAVE_BARS);
        for (int bar = 0; bar < WAVE_BARS; bar++) {
            int from = (int) ((long) samples * bar / WAVE_BARS);
            int to = Math.max(from + 1, (int) ((long) samples * (bar + 1) / WAVE_BARS));
            int peak = 0;
            for (int i = from; i < to && i < samples; i++) {
                peak = Math.max(peak, Math.abs((int) wav.getShort(start + 2 * i)));
            }
            peaks.add(Math.min(1.0, peak / 32767.0));
        }
        return peaks;
    }
}

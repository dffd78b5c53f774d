/*
 * Stand-in for the record plugin's RecordConfig, as TaskDispatcher kind 5 reads it: the audio
 * format, the chosen input device (null for the default) and the call's raw arguments (extra).
 */
package unnamed;

import android.media.AudioDeviceInfo;

import java.util.Map;

public final class AudioConfig {
    public final int sampleRate;
    public final int numChannels;
    public final int bitRate;
    public final AudioDeviceInfo device;
    public final Map extra;

    public AudioConfig(int sampleRate, int numChannels, int bitRate, AudioDeviceInfo device, Map extra) {
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.bitRate = bitRate;
        this.device = device;
        this.extra = extra;
    }
}

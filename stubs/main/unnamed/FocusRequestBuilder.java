/*
 * Stand-in for the R8 API outline that creates an AudioFocusRequest.Builder (API 26).
 */
package unnamed;

import android.media.AudioFocusRequest;

public final class FocusRequestBuilder {
    public static AudioFocusRequest.Builder create(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}

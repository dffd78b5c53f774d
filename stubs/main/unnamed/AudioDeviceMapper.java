/*
 * Stand-in for two plugin helpers merged under one name: the file_selector_android plugin's
 * generated deep equality and hash (arrays compared and hashed by content, null hashes to 0), and
 * the record plugin's description of an audio input device as a map (id, name, type).
 */
package unnamed;

import android.media.AudioDeviceInfo;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AudioDeviceMapper {

    private AudioDeviceMapper() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    public static int hashCodeOf(Object value) {
        if (value == null) {
            return 0;
        }
        if (value.getClass().isArray()) {
            // deepHashCode of a one-element array is 31 + the element's content hash.
            return Arrays.deepHashCode(new Object[] {value}) - 31;
        }
        return value.hashCode();
    }

    public static Map toMap(AudioDeviceInfo device) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", device.getId());
        CharSequence name = device.getProductName();
        map.put("name", name != null ? name.toString() : null);
        map.put("type", device.getType());
        return map;
    }
}

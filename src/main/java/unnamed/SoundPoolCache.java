/*
 * Holds a SoundPool together with two insertion-ordered maps, each wrapped for synchronized access
 * so that several threads can update them.
 */
package unnamed;

import android.media.SoundPool;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SoundPoolCache {
  public SoundPoolCache(SoundPool soundPool) {
    this.soundPool = soundPool;
    loadedSounds = Collections.synchronizedMap(new LinkedHashMap<>());
    streamIds = Collections.synchronizedMap(new LinkedHashMap<>());
  }

  public final SoundPool soundPool;
  public final Map loadedSounds;
  public final Map streamIds;
}

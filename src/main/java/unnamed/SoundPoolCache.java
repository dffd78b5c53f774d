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
    Map synchronizedMap =
        Collections.synchronizedMap(new LinkedHashMap<>());
    loadedSounds = synchronizedMap;
    Map synchronizedMap2 =
        Collections.synchronizedMap(new LinkedHashMap<>());
    streamIds = synchronizedMap2;
  }

  public final SoundPool soundPool;
  public final Map loadedSounds;
  public final Map streamIds;
}

/*
 * The ABIs that the update server has builds for.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SupportedAbis {
    public static final Set<String> supported = new HashSet<>(Arrays.asList("arm64-v8a", "armeabi-v7a", "x86_64", "x86"));
}

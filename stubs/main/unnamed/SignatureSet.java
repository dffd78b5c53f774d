/*
 * Stand-in for kotlin's Array.toSet() on signing certificates.
 */
package unnamed;

import android.content.pm.Signature;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SignatureSet {
    public static Set<Signature> toSet(Signature[] signatures) {
        return new LinkedHashSet<>(Arrays.asList(signatures));
    }
}

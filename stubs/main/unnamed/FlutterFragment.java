/*
 * Stand-in for the Flutter embedding's FlutterFragment. Its delegate tells whether the host
 * injected the engine; here the activity builds its own engine.
 */
package unnamed;

import android.app.Fragment;

public class FlutterFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean isHostReady;
    }
}

/*
 * Stand-in for the Flutter embedding's FlutterFragmentActivity (the engine is a host program, not
 * in this repository). onCreate adds or reuses the "flutter_fragment", creates the engine and calls
 * configureFlutterEngine, so the channels exist before Dart calls them.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

public abstract class FlutterBaseActivity extends Activity {
    public FlutterFragment fragment;
    public FlutterEngineHost engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager manager = getSupportFragmentManager();
        fragment = (FlutterFragment) manager.findFragmentByTag("flutter_fragment");
        if (fragment == null) {
            fragment = new FlutterFragment();
            manager.beginTransaction().add(fragment, "flutter_fragment").commitNow();
        }
        engine = new FlutterEngineHost(this, null, new FlutterPlatform(), false, false);
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(FlutterEngineHost flutterEngine) {
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}

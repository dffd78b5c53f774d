/*
 * Stand-in for the Flutter embedding's FlutterLoader (the engine's native library and the Dart
 * VM are not in this repository). startInitialization settles the application's Flutter info
 * (assets under Flutter's default "flutter_assets"), ensureInitializationComplete keeps the Dart VM
 * arguments and marks the loader initialized; both run once.
 */
package unnamed;

import android.content.Context;

public final class FlutterEngineState {
    public boolean initialized;
    public AppInfo applicationInfo;
    public String[] dartVmArgs;

    public void startInitialization(Context applicationContext) {
        if (this.applicationInfo != null) {
            return;
        }
        this.applicationInfo = new AppInfo("flutter_assets");
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (initialized) {
            return;
        }
        if (applicationInfo == null) {
            throw new IllegalStateException(
                    "ensureInitializationComplete must be called after startInitialization");
        }
        this.dartVmArgs = args != null ? args.clone() : new String[0];
        initialized = true;
    }

    /** Stand-in for FlutterApplicationInfo: where the app's Flutter assets live. */
    public static final class AppInfo {
        public final String appBundlePath;

        public AppInfo(String appBundlePath) {
            this.appBundlePath = appBundlePath;
        }
    }
}

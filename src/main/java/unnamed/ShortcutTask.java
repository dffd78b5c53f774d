/*
 * Publishes the brand shortcut (brandShortcut): the given name with the given image, or the app
 * icon when there is none or it cannot be decoded, pinned when asked. Replies true or false on the
 * UI thread.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.util.Log;

import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.R;

import java.util.Collections;

/**
 * Runs off the UI thread; the reply is posted back with runOnUiThread.
 */
public final class ShortcutTask implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final byte[] image;
    public final boolean pin;
    public final PendingResult result;

    public ShortcutTask(MainActivity activity, String name, byte[] image, boolean pin, PendingResult result) {
        this.activity = activity;
        this.name = name;
        this.image = image;
        this.pin = pin;
        this.result = result;
    }

    @Override
    public void run() {
        boolean done;
        try {
            // decodeByteArray returns null for bytes it cannot decode, which falls back to the app
            // icon.
            Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
            Icon icon = bitmap != null ? Icon.createWithBitmap(bitmap) : Icon.createWithResource(activity, R.drawable.ic_soltavex_notification);
            // The fixed id "brand" makes a new call update the existing dynamic shortcut instead
            // of adding another.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, "brand")
                    .setShortLabel(name)
                    .setIcon(icon)
                    .setIntent(new Intent(activity, MainActivity.class).setAction(Intent.ACTION_MAIN))
                    .build();
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            // addDynamicShortcuts returns false when the call is rate-limited.
            done = manager.addDynamicShortcuts(Collections.singletonList(shortcut));
            // Pinning is only tried after the dynamic shortcut was added; a launcher without pin
            // support gives false.
            if (done && pin) {
                done = manager.isRequestPinShortcutSupported() && manager.requestPinShortcut(shortcut, null);
            }
        } catch (RuntimeException e) {
            Log.w("SoltavexShortcut", "Brand shortcut failed: " + e);
            done = false;
        }
        // An effectively final copy so the lambda can capture it.
        boolean reply = done;
        activity.runOnUiThread(() -> result.success(reply));
    }
}

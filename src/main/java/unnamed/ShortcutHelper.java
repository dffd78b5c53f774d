/*
 * Chat-room shortcuts. A room id is a plain token of 1 to 64 letters, digits, '_' or '-', the same
 * rule for a pinned shortcut, a notification intent and the launch intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.R;

import java.util.regex.Pattern;

public final class ShortcutHelper {
    private static final Pattern ROOM = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    public static boolean isValidRoom(String room) {
        return ROOM.matcher(room).matches();
    }

    /**
     * Asks the launcher to pin a shortcut that opens the room; true when the request was accepted.
     */
    public static Boolean pinChatShortcut(Context context, String room, String name) {
        if (Build.VERSION.SDK_INT < 26 || !isValidRoom(room)) {
            return false;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return false;
        }
        Intent open = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("soltavex_room", room).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "room:" + room)
                .setShortLabel(name.isEmpty() ? room : name)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_soltavex_notification))
                .setIntent(open)
                .build();
        return manager.requestPinShortcut(shortcut, null);
    }
}

/*
 * Puts the screen-share service in the foreground as a media-projection service (API 29).
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundHelper {
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(2661, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}

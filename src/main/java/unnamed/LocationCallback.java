/*
 * Receives a single location fix and replies {lat, lon}, or null without a fix, unless the timeout
 * already replied.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;

import java.util.function.Consumer;

public final class LocationCallback implements Consumer<Location> {
    public final LocationResultHolder delivered;
    public final Handler handler;
    public final LocationTimeout timeout;
    public final PendingResult result;

    public LocationCallback(LocationResultHolder delivered, Handler handler, LocationTimeout timeout, PendingResult result) {
        this.delivered = delivered;
        this.handler = handler;
        this.timeout = timeout;
        this.result = result;
    }

    @Override
    public void accept(Location location) {
        // The flag is shared with LocationTimeout, so a fix arriving after the timeout already
        // replied is dropped instead of answering twice.
        if (delivered.element) {
            return;
        }
        delivered.element = true;
        // Removing the timeout keeps it from cancelling and replying null after this reply.
        handler.removeCallbacks(timeout);
        // A null location means the provider had no fix.
        result.success(location == null ? null : MapBuilder.of(new Pair("lat", location.getLatitude()), new Pair("lon", location.getLongitude())));
    }
}

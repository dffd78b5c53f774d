/*
 * A single fresh fix from the network provider (API 30), the only provider the activity checks.
 */
package unnamed;

import android.location.LocationManager;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class LocationApi {
    public static void requestSingleUpdate(LocationManager manager, CancellationSignal signal, Executor executor, LocationCallback callback) {
        manager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, signal, executor, callback);
    }
}

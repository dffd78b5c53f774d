/*
 * Two library pieces that R8 merged under one name:
 * - the remote call behind Google Play services' SmsRetrieverClient.startSmsRetriever() (method
 *   key 1567, built with kind 22). With no Play services here, starting it means the retriever is
 *   now waiting: the task succeeds, and the SMS later arrives as an SMS_RETRIEVED broadcast that
 *   the host (launcher or test) sends, as Play services would.
 * - a recorder plugin's result holder whose sink receives Map results (TaskDispatcher kinds 3, 4).
 */
package unnamed;

import android.util.Log;

public final class MapResultHolder implements ApiClient.RemoteCall {
    public final int kind;
    public final ApiClient client;
    /** Result sink of the recorder role; null drops results (TaskDispatcher checks). */
    public Object sink;

    public MapResultHolder(int kind, ApiClient client) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public void start(Task task) {
        Log.i("SmsRetriever", client.api.name + ": SMS retriever started, waiting for SMS_RETRIEVED");
        task.succeed();
    }
}

/*
 * Two library pieces that R8 merged under one name:
 * - the remote call behind Google Play services' SmsRetrieverClient.startSmsUserConsent(null)
 *   (method key 1568, built with kind 25). With no Play services here, starting it means the
 *   consent flow is now waiting: the task succeeds, and the SMS later arrives as an SMS_RETRIEVED
 *   broadcast with a consent intent that the host (launcher or test) sends, as Play services would.
 * - a recorder plugin's result holder whose sink receives byte[] results (TaskDispatcher kind 2).
 */
package unnamed;

import android.util.Log;

public final class ByteResultHolder implements ApiClient.RemoteCall {
    public final int kind;
    public final ApiClient client;
    /** Result sink of the recorder role; null drops results (TaskDispatcher checks). */
    public Object sink;

    public ByteResultHolder(int kind, ApiClient client) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public void start(Task task) {
        Log.i("SmsRetriever", client.api.name + ": SMS user consent started, waiting for SMS_RETRIEVED");
        task.succeed();
    }
}

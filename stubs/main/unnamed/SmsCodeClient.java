/*
 * Stand-in for Google Play services' SmsRetrieverClient implementation (play-services-auth-api-phone):
 * the client of SmsRetriever.API. Its calls are MapResultHolder (startSmsRetriever) and
 * ByteResultHolder (startSmsUserConsent).
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class SmsCodeClient extends ApiClient {
    /** Builder and key of the SmsRetriever.API connection; here they only identify the API. */
    public static final Object clientBuilder = new Object();
    public static final Object clientKey = new Object();

    public SmsCodeClient(Context context, Activity activity, ApiSpec api, Object options, Object settings) {
        super(context, activity, api, options, settings);
    }
}

/*
 * Receives the SMS_RETRIEVED broadcast of the SMS Retriever API. A retrieved message goes to Dart
 * as otpMessage. A consent request starts the consent screen for smsConsentRequestCode and marks
 * the current request, so that only its result is read in onActivityResult.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.soltavex.soltavex.MainActivity;

public final class SmsReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public SmsReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
        if (status == null || status.getStatusCode() != Status.SUCCESS) {
            return;
        }
        String message = extras.getString("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
        if (message != null) {
            activity.unregisterSmsReceiver();
            if (activity.deviceChannel != null) {
                activity.deviceChannel.invokeMethod("otpMessage", message, null);
            }
            return;
        }
        Intent consent = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
        if (consent != null) {
            activity.activeRequestId = activity.smsRequestId;
            activity.startActivityForResult(consent, activity.smsConsentRequestCode);
        }
    }
}

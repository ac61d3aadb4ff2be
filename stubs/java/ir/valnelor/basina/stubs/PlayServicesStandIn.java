/*
 * Stand-in for Google Play services' SMS User Consent service, which this host lacks (there,
 * SmsRetriever's tasks fail at once). It is a Robolectric shadow of SmsRetriever: the client it
 * hands out starts startSmsUserConsent as on a device with Play services, deliverSms does what
 * Play services does when an SMS arrives (the SMS_RETRIEVED broadcast, with SEND_PERMISSION,
 * carrying status SUCCESS and a consent intent), and answerConsent returns the consent screen's
 * result. Used with @Config(shadows = PlayServicesStandIn.class,
 * instrumentedPackages = "com.google.android.gms.auth.api.phone").
 */
package ir.valnelor.basina.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(SmsRetriever.class)
public class PlayServicesStandIn {
    private static final String CONSENT_ACTION = "ir.valnelor.basina.stubs.SMS_USER_CONSENT";
    private static boolean consentStarted;

    @Implementation
    protected static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient(activity) {
            @Override
            public Task<Void> startSmsRetriever() {
                // The real SmsRetrieverClient starts the SMS Retriever flow and returns a task.
                // Here it throws, so only the consent path can run.
                throw new UnsupportedOperationException("only SMS User Consent stands in");
            }

            @Override
            public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
                // The sender number is ignored. Given one, Play services passes on only that
                // sender's messages, but deliverSms reaches any started request. The task also
                // succeeds at once.
                consentStarted = true;
                return Tasks.forResult(null);
            }
        };
    }

    /** An SMS arrives; as with Play services, only a started consent request hears of it. */
    public static void deliverSms(Context context, String message) {
        if (!consentStarted) return;
        consentStarted = false;
        Intent consent = new Intent(CONSENT_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        context.sendBroadcast(retrieved, SmsRetriever.SEND_PERMISSION);
    }

    /** The user allows or declines sharing the message on the consent screen the app opened. */
    public static void answerConsent(Activity activity, boolean allowed) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
        Intent result = allowed
                ? new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
                        opened.intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
                : null;
        shadow.receiveResult(opened.intent, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    @Resetter
    public static void reset() {
        consentStarted = false;
    }
}

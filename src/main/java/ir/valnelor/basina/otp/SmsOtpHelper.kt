/*
 * Runs an SMS User Consent OTP request for an activity. startListening stores the callbacks and
 * callbackId, registers a broadcast receiver and starts the consent API. The receiver launches the
 * consent dialog through the launcher given to attachLauncher. The host must pass that launcher's
 * result to handleActivityResult, which extracts the code with SmsOtpParser. Paths that end a
 * request unregister the receiver and report through the stored success or failure callback.
 */
package ir.valnelor.basina.otp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsOtpHelper(private val activity: ComponentActivity) {

    /**
     * Stays null until attachLauncher runs; before then the safe call skips the launch and no
     * callback fires.
     */
    private var consentLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Prevents registering twice and unregistering a receiver that was never registered.
     */
    private var isReceiverRegistered = false
    /**
     * Is passed back with every callback so the page can match the reply; cancelListening compares
     * against it.
     */
    private var pendingCallbackId: String? = null
    private var onOtpSuccess: ((String?, String) -> Unit)? = null
    private var onOtpFailure: ((String?, String) -> Unit)? = null

    fun attachLauncher(launcher: ActivityResultLauncher<Intent>) {
        consentLauncher = launcher
    }

    private val smsVerificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
                val extras = intent?.extras ?: return
                // API 33 added the typed getParcelable overload; older releases use the deprecated
                // untyped one.
                val status = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
                }

                // Status codes other than SUCCESS and TIMEOUT are ignored, and the receiver stays
                // registered.
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val consentIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        }

                        if (consentIntent != null) {
                            // Must be dispatched on Main Thread
                            activity.runOnUiThread {
                                try {
                                    consentLauncher?.launch(consentIntent)
                                } catch (e: Exception) {
                                    // Unregisters before reporting, so a later broadcast cannot
                                    // reopen the dialog for a request that has already failed.
                                    unregisterReceiver()
                                    onOtpFailure?.invoke(pendingCallbackId, "Failed to launch consent dialog: ${e.message}")
                                }
                            }
                        } else {
                            unregisterReceiver()
                            onOtpFailure?.invoke(pendingCallbackId, "Consent intent missing")
                        }
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        unregisterReceiver()
                        onOtpFailure?.invoke(pendingCallbackId, "SMS retrieval timed out")
                    }
                }
            }
        }
    }

    fun startListening(
        senderPhoneNumber: String? = null,
        callbackId: String? = null,
        onSuccess: (String?, String) -> Unit,
        onFailure: ((String?, String) -> Unit)? = null
    ) {
        // Overwrites any earlier request's state, and that earlier request never gets a callback.
        this.pendingCallbackId = callbackId
        this.onOtpSuccess = onSuccess
        this.onOtpFailure = onFailure
        
        registerReceiverSafely()

        val client = SmsRetriever.getClient(activity)
        // A null sender lets messages from any number be offered for consent.
        val task = client.startSmsUserConsent(senderPhoneNumber)
        
        // Uses this call's callbackId and onFailure rather than the fields, so the failure still
        // reaches this caller even if a newer request has replaced them.
        task.addOnFailureListener { e ->
            unregisterReceiver()
            onFailure?.invoke(callbackId, "Failed to start SMS consent: ${e.message}")
        }
    }

    /**
     * Unregisters first because the consent flow is over whatever the result. RESULT_OK with a
     * parsable code reports success; an unparsable message or a declined dialog reports failure.
     */
    fun handleActivityResult(resultCode: Int, data: Intent?) {
        unregisterReceiver()
        if (resultCode == Activity.RESULT_OK && data != null) {
            val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            val otpCode = SmsOtpParser.parseOtp(message)
            if (!otpCode.isNullOrBlank()) {
                onOtpSuccess?.invoke(pendingCallbackId, otpCode)
            } else {
                onOtpFailure?.invoke(pendingCallbackId, "Could not extract OTP code from SMS")
            }
        } else {
            onOtpFailure?.invoke(pendingCallbackId, "User declined SMS permission")
        }
    }

    fun cancelListening(callbackId: String? = null) {
        unregisterReceiver()
        // A null id cancels whatever is pending. A different id only unregisters the receiver and
        // reports nothing. The failure callback receives the id that was passed in, so a null
        // cancel reports null.
        if (callbackId == null || callbackId == pendingCallbackId) {
            onOtpFailure?.invoke(callbackId, "Cancelled by user")
            pendingCallbackId = null
        }
    }

    private fun registerReceiverSafely() {
        if (isReceiverRegistered) return
        try {
            val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Only senders holding SmsRetriever.SEND_PERMISSION can deliver the broadcast, and the
            // receiver is exported so Play services, running in another process, can reach it.
            ContextCompat.registerReceiver(
                activity,
                smsVerificationReceiver,
                intentFilter,
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED
            )
            isReceiverRegistered = true
        } catch (e: Exception) {
            // Ignore registration errors
        }
    }

    fun unregisterReceiver() {
        if (isReceiverRegistered) {
            try {
                activity.unregisterReceiver(smsVerificationReceiver)
            } catch (e: Exception) {
                // Ignore
            }
            // The flag is cleared even if unregistering threw, so the next startListening
            // registers again.
            isReceiverRegistered = false
        }
    }
}

/*
 * Installs a JavaScript shim in a WebView page that sends WebOTP requests to a native object named
 * AndroidOtpBridge. A call to navigator.credentials.get whose otp.transport includes 'sms' stores
 * its promise callbacks under a new id and passes that id to requestOtp. Native code later settles
 * the promise through window.__basinaReceiveOtp(id, code) or window.__basinaCancelOtp(id,
 * message). Other requests go to the page's original get when one exists. The
 * __basinaWebOtpInstalled flag turns any repeat injection into the same page into a no-op.
 */
package ir.valnelor.basina.otp

import android.webkit.WebView

object WebOtpScriptInjector {

    /**
     * An empty code is ignored. An id that is missing or no longer pending resolves every waiting
     * request with the same code. Each code also fires 'basina-otp-received' and 'otpReceived'
     * window events. It also fills only the first matching input that is rendered (offsetParent
     * not null) and not disabled. It does this through the HTMLInputElement.prototype value setter
     * and then sends bubbling input and change events, so listeners hooked to the element see the
     * update. Ids look like 'otp_' + Date.now() + '_' + a random integer from 0 to 99999. An
     * aborted signal removes the entry, calls cancelOtp and rejects with AbortError.
     */
    private val WEB_OTP_POLYFILL = """
        (function() {
            if (window.__basinaWebOtpInstalled) return;
            window.__basinaWebOtpInstalled = true;

            if (typeof window.OTPCredential === 'undefined') {
                window.OTPCredential = function() {};
            }

            if (!navigator.credentials) {
                navigator.credentials = {};
            }

            var pendingCallbacks = {};

            window.__basinaReceiveOtp = function(callbackId, code) {
                if (!code) return;

                if (callbackId && pendingCallbacks[callbackId]) {
                    var cb = pendingCallbacks[callbackId];
                    delete pendingCallbacks[callbackId];
                    cb.resolve({ code: code, type: 'otp' });
                } else {
                    for (var id in pendingCallbacks) {
                        if (Object.prototype.hasOwnProperty.call(pendingCallbacks, id)) {
                            pendingCallbacks[id].resolve({ code: code, type: 'otp' });
                            delete pendingCallbacks[id];
                        }
                    }
                }

                try {
                    window.dispatchEvent(new CustomEvent('basina-otp-received', { detail: { code: code } }));
                    window.dispatchEvent(new CustomEvent('otpReceived', { detail: { code: code } }));
                } catch(e) {}

                try {
                    var selector = 'input[autocomplete="one-time-code"], input[type="tel"], input[name*="otp" i], input[id*="otp" i], input[name*="code" i], input[id*="code" i]';
                    var inputs = document.querySelectorAll(selector);
                    for (var i = 0; i < inputs.length; i++) {
                        var el = inputs[i];
                        if (el && el.offsetParent !== null && !el.disabled) {
                            var descriptor = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'value');
                            if (descriptor && descriptor.set) {
                                descriptor.set.call(el, code);
                            } else {
                                el.value = code;
                            }
                            el.dispatchEvent(new Event('input', { bubbles: true }));
                            el.dispatchEvent(new Event('change', { bubbles: true }));
                            break;
                        }
                    }
                } catch(e) {}
            };

            window.__basinaCancelOtp = function(callbackId, errorMsg) {
                if (callbackId && pendingCallbacks[callbackId]) {
                    var cb = pendingCallbacks[callbackId];
                    delete pendingCallbacks[callbackId];
                    cb.reject(new DOMException(errorMsg || 'User cancelled OTP', 'AbortError'));
                }
            };

            var originalGet = navigator.credentials.get ? navigator.credentials.get.bind(navigator.credentials) : null;

            navigator.credentials.get = function(options) {
                if (options && options.otp && options.otp.transport && options.otp.transport.indexOf('sms') !== -1) {
                    return new Promise(function(resolve, reject) {
                        var callbackId = 'otp_' + Date.now() + '_' + Math.floor(Math.random() * 100000);
                        pendingCallbacks[callbackId] = { resolve: resolve, reject: reject };

                        if (options.signal) {
                            options.signal.addEventListener('abort', function() {
                                if (pendingCallbacks[callbackId]) {
                                    delete pendingCallbacks[callbackId];
                                    if (window.AndroidOtpBridge && window.AndroidOtpBridge.cancelOtp) {
                                        window.AndroidOtpBridge.cancelOtp(callbackId);
                                    }
                                    reject(new DOMException('Aborted', 'AbortError'));
                                }
                            });
                        }

                        if (window.AndroidOtpBridge && window.AndroidOtpBridge.requestOtp) {
                            window.AndroidOtpBridge.requestOtp(callbackId);
                        } else {
                            reject(new DOMException('Android OTP Bridge unavailable', 'NotSupportedError'));
                        }
                    });
                }

                if (originalGet) {
                    return originalGet(options);
                }
                return Promise.reject(new DOMException('Not supported', 'NotSupportedError'));
            };
        })();
    """.trimIndent()

    fun inject(webView: WebView) {
        // WebView requires this call on the UI thread. The null callback discards the script's
        // result. A new page gets a fresh window without the shim, so the shim has to be injected
        // again after each load.
        webView.evaluateJavascript(WEB_OTP_POLYFILL, null)
    }
}

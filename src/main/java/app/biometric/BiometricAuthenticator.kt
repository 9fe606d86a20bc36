/*
 * Runs an androidx BiometricPrompt as a suspend call and returns its outcome as a BiometricResult.
 * authenticate first runs the BiometricSupport checks in order. At the first check that fails it
 * resumes at once with a BioShareError. If all pass, it builds a BiometricCallback whose hooks
 * each resume the coroutine with one result, then shows the prompt through startAuth and
 * showPrompt. Builder collects the prompt texts, and they are copied into the authenticator when
 * build is called. A Signature passed in is wrapped in a CryptoObject and comes back inside
 * Success.
 */
package app.biometric

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.security.Signature
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Created only through Builder.build. The texts are read from the builder once, so setter calls
 * made after build do not reach this instance.
 */
class BiometricAuthenticator private constructor(builder: Builder) {

    private var activity: FragmentActivity = builder.activity
    private var title: String = builder.title
    private var subtitle: String = builder.subtitle
    private var description: String = builder.description
    private var negativeButtonText: String = builder.negativeButtonText

    /**
     * Authenticates the user with the biometric prompt and returns the result.
     */
    suspend fun authenticate(signature: Signature?) = suspendCoroutine<BiometricResult<Signature?>> { continuation ->
        if (!BiometricSupport.isApiServesFingerprint()) {
            // Order is API level, permission, hardware, then enrolment. Each failure resumes with
            // its own code (10000, 10003, 10001, 10002) and returns, so the prompt is never shown.
            continuation.resume(BiometricResult.BioShareError(10000, ""))
            return@suspendCoroutine
        }
        if (!BiometricSupport.isPermissionGranted(activity)) {
            continuation.resume(BiometricResult.BioShareError(10003, ""))
            return@suspendCoroutine
        }
        if (!BiometricSupport.isHardwareSupported(activity)) {
            continuation.resume(BiometricResult.BioShareError(10001, ""))
            return@suspendCoroutine
        }
        if (!BiometricSupport.isFingerprintAvailable(activity)) {
            continuation.resume(BiometricResult.BioShareError(10002, ""))
            return@suspendCoroutine
        }

        // A new callback is made for each call, so its failed-attempt count starts at zero for
        // every authentication. Each hook resumes the continuation, which ends the suspended call
        // with that result.
        var callback = object : BiometricCallback() {
            override fun onUserCanceled() {
                continuation.resume(BiometricResult.BioShareError(10005, ""))
            }

            override fun onGenericError() {
                continuation.resume(BiometricResult.BioShareError(10006, ""))
            }

            override fun onLockout() {
                continuation.resume(BiometricResult.BioShareError(10008, ""))
            }

            override fun onCryptoSuccess(signature: Signature?) {
                // The signature is null when the prompt ran without a crypto object.
                continuation.resume(BiometricResult.Success(signature))
            }

            // Reached for ERROR_LOCKOUT before any failed attempt and for ERROR_LOCKOUT_PERMANENT.
            // The system's errString is only logged and is not put into the result.
            override fun onErrorMessage(errString: CharSequence) {
                continuation.resume(BiometricResult.BioShareError(10007, ""))
            }

        }
        startAuth(signature, callback)

    }

    private fun startAuth(signature: Signature?, callback: BiometricCallback) {
        showPrompt(signature, callback)
    }

    private fun showPrompt(signature: Signature?, callback: BiometricCallback) {
        // The prompt delivers its callback events on this single-thread executor.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val biometricPrompt = BiometricPrompt(activity, executor, BiometricCallbackAdapter(callback))

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(description)
            .setNegativeButtonText(negativeButtonText)
            .build()

        // With a Signature the prompt authenticates the crypto object, so a key that requires user
        // authentication can sign once the prompt succeeds.
        if (signature != null) {
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
        } else {
            biometricPrompt.authenticate(promptInfo)
        }
    }

    /**
     * All texts default to empty strings. PromptInfo.Builder.build in showPrompt rejects an empty
     * negative button text, so callers need to call setNegativeButtonText.
     */
    class Builder(internal val activity: FragmentActivity) {

        internal var title: String = ""
        internal var subtitle: String = ""
        internal var description: String = ""
        internal var negativeButtonText: String = ""

        fun build() = BiometricAuthenticator(this)
        fun setTitle(title: String) = apply { this.title = title }
        fun setDescription(description: String) = apply { this.description = description }
        fun setNegativeButtonText(negativeButtonText: String) = apply { this.negativeButtonText = negativeButtonText }
    }
}

/*
 * Base for the authentication hooks. It maps a prompt error code to one of the abstract outcomes
 * and counts rejected attempts, which the adapter reports before any error arrives. The count only
 * affects how ERROR_LOCKOUT is routed.
 */
package app.biometric

import androidx.biometric.BiometricPrompt
import app.auth.BioLogger
import java.security.Signature

abstract class BiometricCallback {

    /**
     * Grows by one per rejected biometric and is never reset.
     */
    private var failedAttempts = 0

    abstract fun onUserCanceled()

    abstract fun onGenericError()

    abstract fun onLockout()

    abstract fun onCryptoSuccess(signature: Signature?)

    abstract fun onErrorMessage(errString: CharSequence)

    fun handleAuthError(errorCode: Int, errString: CharSequence) {
        BioLogger.LOG.warning("BiometricCallback onAuthenticationError(), failedAttempts = $failedAttempts, errString: $errString, errorCode: $errorCode")

        when (errorCode) {
            BiometricPrompt.ERROR_LOCKOUT -> {
                // For example, after two rejected attempts a lockout goes to onLockout; with none
                // it goes to onErrorMessage.
                if (failedAttempts == 0) {
                    onErrorMessage(errString)
                } else {
                    onLockout()
                }
            }
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                onErrorMessage(errString)
            }
            else -> {
                onGenericError()
            }
        }
    }

    fun onAuthenticationFailed() {
        failedAttempts++
        BioLogger.LOG.debug("BiometricCallback onAuthenticationFailed(), failedAttempts = $failedAttempts")
    }
}

/*
 * Bridges BiometricPrompt events to a BiometricCallback. A user cancel goes to onUserCanceled and
 * other errors go to handleAuthError. Each rejected attempt goes to the failure counter, and
 * success goes to onCryptoSuccess.
 */
package app.biometric

import androidx.biometric.BiometricPrompt
import app.auth.BioLogger

class BiometricCallbackAdapter(private val callback: BiometricCallback) :
    BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)

        // Other codes, such as ERROR_NEGATIVE_BUTTON, take the else branch and end in
        // onGenericError.
        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
            callback.onUserCanceled()
        } else {
            callback.handleAuthError(errorCode, errString)
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        callback.onAuthenticationFailed()
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        BioLogger.LOG.warning("###LOGGING FOR CRYPTO OBJECT = NULL ERROR")
        BioLogger.LOG.warning("biometricCallback : $callback")
        // Exceptions while logging are caught, so onCryptoSuccess is still called.
        try {
            BioLogger.LOG.warning("result : $result")
            BioLogger.LOG.warning("result.cryptoObject : ${result.cryptoObject}")
            BioLogger.LOG.warning("result.cryptoObject.signature : ${result.cryptoObject?.signature}")
        }

        catch (exc: Exception) {
            BioLogger.LOG.warning("exc")
        }
        super.onAuthenticationSucceeded(result)
        callback.onCryptoSuccess(result.cryptoObject?.signature)
    }
}

// Stand-in for the device's fingerprint sensor: a Robolectric shadow of the framework BiometricPrompt
// that answers each prompt as `next` says. An accepted finger hands back the CryptoObject given to
// authenticate, as a real sensor does (the stock shadow returns none).
package device

import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt

@Implements(value = BiometricPrompt::class, minSdk = Build.VERSION_CODES.P)
class FingerprintSensor : ShadowBiometricPrompt() {

    enum class Answer { OK, CANCEL, LOCKOUT }

    @Implementation
    override fun authenticate(cancel: CancellationSignal, executor: Executor, callback: AuthenticationCallback) {
        super.authenticate(cancel, executor, callback)
        // Answers at once inside authenticate, whereas a real prompt waits for the user.
        answer()
    }

    @Implementation
    override fun authenticate(crypto: CryptoObject, cancel: CancellationSignal, executor: Executor, callback: AuthenticationCallback) {
        super.authenticate(crypto, cancel, executor, object : AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback.onAuthenticationError(errorCode, errString)
            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
            override fun onAuthenticationSucceeded(result: AuthenticationResult) =
                callback.onAuthenticationSucceeded(AuthenticationResult(crypto, result.authenticationType))
        })
        answer()
    }

    companion object {
        /** How the finger answers the next prompt; back to OK after each prompt. */
        @JvmStatic
        var next = Answer.OK

        private fun answer() {
            when (next) {
                Answer.OK -> authenticateCurrentSessionSuccessfully()
                Answer.CANCEL -> authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen")
                Answer.LOCKOUT -> authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Zu viele Versuche")
            }
            next = Answer.OK
        }
    }
}

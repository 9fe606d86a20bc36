/*
 * Holds the checks that BiometricAuthenticator runs before prompting. Each check logs and returns
 * a single Boolean. The companion also keeps two KeyPairStore instances for the bio and
 * communication certificate aliases. The hardware and enrolment checks use
 * FingerprintManagerCompat, so they look at fingerprints only.
 */
package app.biometric

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import app.auth.BioLogger

/**
 * <p>Checks whether the device supports biometric authentication and holds the key stores
 * for the bio and communication certificates.</p>
 */
public class BiometricSupport {
    companion object {
        fun isFingerprintAvailable(context: Context): Boolean {
            val fingerprintManager = FingerprintManagerCompat.from(context)
            val isEnrolled = fingerprintManager.hasEnrolledFingerprints()
            BioLogger.LOG.warning("isFingerprintAvailable : $isEnrolled")

            return isEnrolled
        }

        fun isHardwareSupported(context: Context): Boolean {
            val fingerprintManager = FingerprintManagerCompat.from(context)
            val isDetected = fingerprintManager.isHardwareDetected
            BioLogger.LOG.warning("isHardwareSupported : $isDetected")

            return isDetected
        }

        fun isPermissionGranted(context: Context): Boolean {
            // The value holds the negated result, and it becomes false as soon as either
            // permission is granted. For example, USE_FINGERPRINT denied and USE_BIOMETRIC granted
            // gives true && false, so the method returns true.
            var permissionNotGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
            permissionNotGranted = permissionNotGranted && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_BIOMETRIC
            ) != PackageManager.PERMISSION_GRANTED

            BioLogger.LOG.warning("isPermissionGranted : ${!permissionNotGranted}")
            return !permissionNotGranted
        }

        fun isApiServesFingerprint(): Boolean {
            // Build.VERSION_CODES.M is API level 23.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }

        /**
         * Constructing a store only records the alias. No key exists until generateKeyPair is
         * called, and only this alias gets a key that requires user authentication.
         */
        private val bioCertKeys: KeyPairStore = KeyPairStore("bs_bio_cert")

        private val communicationCertKeys: KeyPairStore = KeyPairStore("bs_communication_cert")
    }
}

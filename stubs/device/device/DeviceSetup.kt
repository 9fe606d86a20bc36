// Stand-in for the device's set-up: biometric permissions granted as at install, a fingerprint sensor
// with one enrolled finger, and the AndroidKeyStore provider.
package device

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

object DeviceSetup {
    fun install(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        AndroidKeyStoreProvider.install()
    }
}

package otp

import de.welvedor.bioshare.app.bioshare_sdk_flutter.otp.OtpEncryptionMode

/**
 * One stored OTP entry: Base32 secret, number of digits, HMAC mode, time step in seconds and issuer.
 */
data class OtpModel(
    val secret: String,
    val size: Int,
    val mode: OtpEncryptionMode,
    val step: Int,
    val issuer: String
)

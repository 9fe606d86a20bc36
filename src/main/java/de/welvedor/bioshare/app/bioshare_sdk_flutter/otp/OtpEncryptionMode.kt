/*
 * OTP hash modes keyed by code; from throws NoSuchElementException for codes outside 0–2.
 */
package de.welvedor.bioshare.app.bioshare_sdk_flutter.otp

import androidx.annotation.Keep

enum class OtpEncryptionMode(val code: Int) {
	SHA1(0),
	SHA256(1),
	SHA512(2);

	companion object {
		@Keep fun from(mode: Int): OtpEncryptionMode {
			return values().first { it.code == mode }
		}
	}
}

package de.welvedor.bioshare.app.bioshare_sdk_flutter.otp

import android.content.Context
import androidx.annotation.Keep
import app.auth.BioResult
import app.auth.SingletonHolder
import otp.OtpEntry
import otp.OtpInternal

/**
 * Singleton wrapper that forwards OTP calls to OtpInternal, bound to the application context so no
 * activity is retained.
 */
class BioShareOtp private constructor(context: Context) {
	@Keep companion object : SingletonHolder<BioShareOtp, Context>(::BioShareOtp)

	private val appContext: Context = context.applicationContext
	private val sdk = OtpInternal(appContext)

	fun generateCode(issuer: String): BioResult<String> {
		return sdk.generateCode(issuer)
	}

	fun listEntries(issuers: List<String>): BioResult<List<OtpEntry>> {
		return sdk.listEntries(issuers)
	}

	fun getRemainingSeconds(issuer: String): BioResult<Int> {
		return sdk.getRemainingSeconds(issuer)
	}

	fun hasSecret(secretIdentifier: String): BioResult<Boolean> {
		return sdk.hasSecret(secretIdentifier)
	}

	/**
	 * digit and timeStep pass through unchecked; any range rule is left to OtpInternal.
	 */
	fun addSecret(secret: String, digit: Int, mode: OtpEncryptionMode, timeStep: Int, issuer: String): BioResult<Boolean> {
		return sdk.addSecret(secret, digit, mode, timeStep, issuer)
	}

	fun removeIssuer(issuer: String): BioResult<Boolean> {
		return sdk.removeIssuer(issuer)
	}


}

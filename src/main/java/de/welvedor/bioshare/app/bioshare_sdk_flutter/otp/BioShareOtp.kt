/*
 * Gives one-time-password operations through a single instance from the companion holder, backed
 * by one OtpInternal built on the application context. Each method passes its arguments straight
 * through and returns the BioResult unchanged. Codes, remaining time and removal are looked up by
 * issuer.
 */
package de.welvedor.bioshare.app.bioshare_sdk_flutter.otp

import android.content.Context
import androidx.annotation.Keep
import app.auth.BioResult
import app.auth.SingletonHolder
import otp.OtpModel
import otp.OtpInternal

class BioShareOtp private constructor(context: Context) {
	@Keep companion object : SingletonHolder<BioShareOtp, Context>(::BioShareOtp)

	/**
	 * Keeps the application context rather than the caller's, so an Activity passed in is not
	 * held.
	 */
	private val appContext: Context = context.applicationContext
	private val sdk = OtpInternal(appContext)

	fun getOtp(issuer: String): BioResult<String> {
		return sdk.generateCode(issuer)
	}

	fun getOtpModels(issuers: List<String>): BioResult<List<OtpModel>> {
		return sdk.listEntries(issuers)
	}

	fun getRemainingTime(issuer: String): BioResult<Int> {
		return sdk.getRemainingSeconds(issuer)
	}

	fun isOtpRegistered(secretIdentifier: String): BioResult<Boolean> {
		return sdk.hasSecret(secretIdentifier)
	}

	fun registerOtp(secret: String, digit: Int, mode: OtpEncryptionMode, timeStep: Int, issuer: String): BioResult<Boolean> {
		return sdk.addSecret(secret, digit, mode, timeStep, issuer)
	}

	fun unregisterOtp(issuer: String): BioResult<Boolean> {
		return sdk.removeIssuer(issuer)
	}


}

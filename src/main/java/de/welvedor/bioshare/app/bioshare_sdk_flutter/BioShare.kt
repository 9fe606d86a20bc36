package de.welvedor.bioshare.app.bioshare_sdk_flutter

import android.content.Context
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import app.auth.BioResult
import app.auth.RegisterResult
import app.auth.ResultCode
import app.auth.SdkInternal
import app.auth.SingletonHolder

/**
 * BioShare class. Main SDK to interact and communicate with the BioShare API
 *
 * @constructor Creates a BioShare class bound to the application context of the given context.
 *  Instances are provided by the companion singleton holder.
 */
class BioShare private constructor(context: Context) {

    /**
     * The context passed on first access fixes the instance; later contexts do not rebind it.
     */
    @Keep companion object : SingletonHolder<BioShare, Context>(::BioShare)

    @Keep interface MobileStatusCallback : BioShareCallback {
        fun onSuccess(state: RegistrationState)
        fun onError(error: BioResult.Failure)
    }

    @Keep interface BioShareCallback

    /**
     * Only the application context is held, so the singleton never keeps an activity alive after
     * it is destroyed.
     */
    private val appContext: Context = context.applicationContext
    private val sdk = SdkInternal(appContext)


    suspend fun getRegistrationState(): BioResult<RegistrationState> {
        return sdk.getMobileStatus()
    }

    suspend fun listRequests(completed: Boolean): BioResult<List<BioShareRequest>> {
        return sdk.getRequests(completed)
    }

    suspend fun verifyRequest(activity: FragmentActivity, requestId: String): BioResult<ResultCode> {
        return sdk.verifyRequestById(activity, requestId)
    }

    suspend fun denyRequest(requestId: String): BioResult<ResultCode> {
        return sdk.denyRequest(requestId)
    }

    suspend fun register(activity: FragmentActivity, enrollToken: String): BioResult<RegisterResult> {
        return sdk.register(activity, enrollToken)
    }

    suspend fun unregister(): BioResult<RegistrationState> {
        return sdk.unregister()
    }

    fun setServerHost(host: String): Boolean {
        return sdk.setServerHost(host)
    }

    fun updatePushToken(pushToken: String): Boolean {
        return sdk.updateToken(pushToken)
    }

    /**
     *  Approves a request via a custom dialog showing the given title, description and negative
     *  button text.
     */
    suspend fun approveRequest(activity: FragmentActivity, title: String, description: String, negativeButtonText: String): BioResult<Boolean> {
        return sdk.showCustomBiometricDialog(activity, title, description, negativeButtonText)
    }

}

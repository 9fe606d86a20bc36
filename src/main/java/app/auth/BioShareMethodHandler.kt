/*
 * Bridges Flutter method-channel calls to the BioShare and BioShareOtp SDK singletons, which each
 * handler fetches with getInstance(activity) on every call. A handler first reads its named
 * arguments from the MethodCall. If a required one is absent, null or empty, it answers at once
 * with error code "-1" and starts no coroutine. Otherwise it launches a coroutine on the
 * activity's lifecycleScope with the Main dispatcher, calls the SDK, and turns onSuccess into
 * result.success and onFailure into result.error with the SDK's code as a string. SDK objects are
 * reduced to maps, lists, codes or plain values before they cross the channel. The class holds no
 * state besides the constant argument keys.
 */
package app.auth

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import de.welvedor.bioshare.app.bioshare_sdk_flutter.BioShare
import de.welvedor.bioshare.app.bioshare_sdk_flutter.BioShareRequest
import de.welvedor.bioshare.app.bioshare_sdk_flutter.otp.BioShareOtp
import de.welvedor.bioshare.app.bioshare_sdk_flutter.otp.OtpEncryptionMode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import otp.OtpModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Handles platform calls from Flutter to trigger the appropriate actions inside the native
 * platform.
 */
class BioShareMethodHandler {

    /**
     * The argument keys below must match the map keys the Flutter side sends; a renamed key makes
     * the matching argument look absent, so its default or its "missing" error applies.
     */
    private val serverKey = "bioShareServer"
    private val oneTimeTokenKey = "bioShareOTT"
    private val newRequestsKey = "bioShareNewRequests"
    private val requestIdKey = "bioShareRequestId"
    private val pushTokenKey = "bioSharePushToken"
    private val otpSecretKey = "bioShareOtpSecret"
    private val otpSizeKey = "bioShareOtpSize"
    private val otpEncryptionModeKey = "bioShareOtpEncryptionMode"
    private val otpStepKey = "bioShareOtpStep"
    private val otpNameKey = "bioShareOtpName"
    private val otpIssuerKey = "bioShareOtpIssuer"
    private val otpIssuersKey = "bioShareOtpIssuers"
    /**
     * Read by isOtpRegistered, getOtp, getRemainingTime and unregisterOtp; each falls back to a
     * fixed identifier when this argument is absent or null.
     */
    private val tokenIdentifierKey = "bioShareTokenIdentifier"
    private val otpIdentifierKey = "bioShareOtpIdentifier"

    /**
     * Turns each request into a map of strings and the result code. A null createDate or
     * processedDate becomes "" rather than null, so the Dart side always receives a string for
     * both date fields.
     */
    private fun mapRequests(requests: List<BioShareRequest>): List<Map<String, Any?>> {
        // The pattern has millisecond precision and no zone offset, and the formatter uses the
        // device's default time zone. A fresh instance is made per call, so no formatter is
        // shared, since SimpleDateFormat is not thread-safe.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.GERMAN)
        val mappedRequests = mutableListOf<Map<String, Any?>>()
        requests.forEach {
            mappedRequests.add(mapOf(
                Pair("id", it.id),
                Pair("title", it.title),
                Pair("desc", it.description),
                Pair("createDate", it.createDate?.let { date -> sdf.format(date) } ?: ""),
                Pair("processedDate", it.processedDate?.let { date -> sdf.format(date) } ?: ""),
                Pair("result", it.bioShareResult.code)
            ))
        }
        return mappedRequests
    }

    /**
     * Sends only secret, size, step, issuer and the mode's numeric code, the same 0 to 2 code that
     * registerOtp accepts as input.
     */
    private fun mapOtpModels(models: List<OtpModel>): List<Map<String, Any?>> {
        val mappedModels = mutableListOf<Map<String, Any?>>()
        models.forEach {
            mappedModels.add(mapOf(
                Pair("secret", it.secret),
                Pair("size", it.size),
                Pair("mode", it.mode.code),
                Pair("step", it.step),
                Pair("issuer", it.issuer)
            ))
        }
        return mappedModels
    }

    /**
     * Checks the server URL first, then the one-time token; only the first failing check is
     * reported. On success the reply is a map with commitToken and appId.
     */
    fun register(call: MethodCall, result: Result, activity: FragmentActivity) {
        // The server URL must be present, non-null and non-empty. An absent key, a null value
        // and "" all produce the same "-1" error.
        if (call.hasArgument(serverKey) && !call.argument<String>(serverKey).isNullOrEmpty()) {
            val serverUrl = call.argument<String>(serverKey)!!
            if (call.hasArgument(oneTimeTokenKey) && !call.argument<String>(oneTimeTokenKey).isNullOrEmpty()){
                val oneTimeToken = call.argument<String>(oneTimeTokenKey)!!
                // The host is set before any coroutine starts. A false return ends the call here
                // with "-1", and no registration is attempted with the token.
                if (!BioShare.getInstance(activity).setServerHost(serverUrl)) {
                    result.error(
                        "-1", "Error when registering your device",
                        "Argument $serverKey not valid. Please pass the host URL of the server as argument \"$serverKey\"."
                    )
                    return
                }
                // Flutter results must be answered on the platform main thread, hence
                // Dispatchers.Main. The job is tied to the activity's lifecycle, so it is
                // cancelled if the activity is destroyed first.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    BioShare.getInstance(activity)
                        .register(activity, oneTimeToken)
                        .onSuccess {
                            result.success(
                                mapOf(
                                    Pair("commitToken", it.commitToken),
                                    Pair("appId", it.appId)
                                )
                            )
                        }
                        .onFailure { errorCode, errorMessage, _ ->
                            result.error(
                                errorCode.toString(),
                                "Error when registering your device",
                                errorMessage
                            )
                        }
                }
            }else{
                result.error(
                    "-1", "Error when registering your device",
                    "Argument $oneTimeTokenKey missing. Please pass the One Time Token as argument \"$oneTimeTokenKey\"."
                )
            }
        }else{
            result.error(
                "-1", "Error when registering your device",
                "Argument $serverKey missing. Please pass the host URL of the server as argument \"$serverKey\"."
            )
        }
    }

    /**
     * Checks arguments in a fixed order: secret, then step, then size, then encryption mode. The
     * first one that is absent or null is the one named in the "-1" error. An empty secret is
     * rejected, but numeric arguments are only checked for presence.
     */
    fun registerOtp(call: MethodCall, result: Result, activity: FragmentActivity) {
        if (call.hasArgument(otpSecretKey) && !call.argument<String>(otpSecretKey).isNullOrEmpty()) {
            val secret = call.argument<String>(otpSecretKey)!!
            if (call.hasArgument(otpStepKey) && call.argument<Number>(otpStepKey) != null) {
                if (call.hasArgument(otpSizeKey) && call.argument<Number>(otpSizeKey) != null) {
                    if (call.hasArgument(otpEncryptionModeKey) && call.argument<Number>(otpEncryptionModeKey) != null) {
                        // Numbers are read as Number and converted with toInt, so a Dart int
                        // arrives correctly whether the codec delivered an Integer or a Long. A
                        // Long outside the Int range would wrap.
                        val otpSize = call.argument<Number>(otpSizeKey)!!.toInt()
                        val mode = call.argument<Number>(otpEncryptionModeKey)!!.toInt()
                        val step = call.argument<Number>(otpStepKey)!!.toInt()
                        // Only mode values 0, 1 and 2 pass. For example, 3 or -1 is answered with
                        // "-1" before OtpEncryptionMode.from is ever called. Size and step get no
                        // range check here and go to the SDK as given.
                        if(mode < 0 || mode > 2) {
                            result.error(
                                "-1", "Error registering for OTP",
                                "Argument $otpEncryptionModeKey not valid. Please pass a valid Otp encryption mode as argument \"$otpEncryptionModeKey\"."
                            )
                        } else {
                            // The issuer falls back to "BioShare" only when it is absent or null.
                            // An empty string passes through unchanged, because this check uses !=
                            // null rather than isNullOrEmpty.
                            val issuer = if (call.hasArgument(otpIssuerKey) && call.argument<String>(otpIssuerKey) != null) {
                                call.argument<String>(otpIssuerKey)!!
                            } else {
                                "BioShare"
                            }
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                BioShareOtp.getInstance(activity)
                                    .registerOtp(
                                        secret,
                                        otpSize,
                                        OtpEncryptionMode.from(mode),
                                        step,
                                        issuer
                                    )
                                    .onSuccess {
                                        // The SDK's success value goes back to Flutter unchanged.
                                        result.success(it)
                                    }
                                    .onFailure { errorCode, errorMessage, _ ->
                                        result.error(
                                            errorCode.toString(),
                                            "Error registering for OTP",
                                            errorMessage
                                        )
                                    }
                            }
                        }
                    } else {
                        result.error(
                            "-1", "Error registering for OTP",
                            "Argument $otpEncryptionModeKey missing. Please pass an Otp encryption mode as argument \"$otpEncryptionModeKey\"."
                        )
                    }
                } else {
                    result.error(
                        "-1", "Error registering for OTP",
                        "Argument $otpSizeKey missing. Please pass the Otp size (values 6,7 or 8) as argument \"$otpSizeKey\"."
                    )
                }
            } else {
                result.error(
                    "-1", "Error registering for OTP",
                    "Argument $otpStepKey missing. Please pass the Otp refresh interval/step as argument \"$otpStepKey\"."
                )
            }
        } else {
            result.error(
                "-1", "Error registering for OTP",
                "Argument $otpSecretKey missing. Please pass the OTP Secret as String as argument \"$otpSecretKey\"."
            )
        }
    }

    fun isOtpRegistered(call: MethodCall, result: Result, activity: FragmentActivity) {
        // When no identifier is given, "BioShare_OTP_TOKEN_IDENTIFIER" is used as the lookup key.
        val tokenIdentifier: String = if (call.hasArgument(tokenIdentifierKey) && call.argument<String>(tokenIdentifierKey) != null) {
            call.argument<String>(tokenIdentifierKey)!!
        } else {
            "BioShare_OTP_TOKEN_IDENTIFIER"
        }
        // The reply is whatever value the SDK returns on success, with no mapping.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShareOtp.getInstance(activity)
                .isOtpRegistered(tokenIdentifier)
                .onSuccess {
                    result.success(it)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(
                        errorCode.toString(),
                        "Error when checking if OTP is registered",
                        errorMessage
                    )
                }
        }
    }

    fun getOtp(call: MethodCall, result: Result, activity: FragmentActivity) {
        // Falls back to "BioShare", the same string registerOtp uses as its default issuer.
        val tokenIdentifier: String = if (call.hasArgument(tokenIdentifierKey) && call.argument<String>(tokenIdentifierKey) != null) {
            call.argument<String>(tokenIdentifierKey)!!
        } else {
            "BioShare"
        }
        // The OTP code value from the SDK is forwarded as is.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShareOtp.getInstance(activity)
                .getOtp(tokenIdentifier)
                .onSuccess {
                    result.success(it)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(errorCode.toString(), "Error getting OTP Code", errorMessage)
                }
        }
    }

    fun getRemainingTime(call: MethodCall, result: Result, activity: FragmentActivity) {
        // Same fallback rule as getOtp: absent or null gives "BioShare".
        val tokenIdentifier: String = if (call.hasArgument(tokenIdentifierKey) && call.argument<String>(tokenIdentifierKey) != null) {
            call.argument<String>(tokenIdentifierKey)!!
        } else {
            "BioShare"
        }
        // The remaining time is passed through in whatever unit and type the SDK returns.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShareOtp.getInstance(activity)
                .getRemainingTime(tokenIdentifier)
                .onSuccess {
                    result.success(it)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(errorCode.toString(), "Error getting remaining OTP Code time", errorMessage)
                }
        }
    }

    fun getOtpModels(call: MethodCall, result: Result, activity: FragmentActivity) {
        // The issuers argument is optional. Absent or null becomes an empty list, and that list is
        // handed to the SDK.
        val issuers: List<String> = if (call.hasArgument(otpIssuersKey) && call.argument<List<String>>(otpIssuersKey) != null) {
            call.argument<List<String>>(otpIssuersKey)!!
        } else {
            listOf()
        }
        // Logs the issuer filter before the SDK call, including when it is the empty default.
        BioLogger.LOG.info(issuers.toString())
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShareOtp.getInstance(activity)
                .getOtpModels(issuers)
                .onSuccess {
                    // The models are converted through mapOtpModels so each one reaches Flutter as
                    // a plain map.
                    result.success(mapOtpModels(it))
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(errorCode.toString(), "Error getting OTP Models", errorMessage)
                }
        }
    }

    fun unregisterOtp(call: MethodCall, result: Result, activity: FragmentActivity) {
        // Absent or null falls back to "BioShare", matching getOtp and getRemainingTime.
        val tokenIdentifier: String = if (call.hasArgument(tokenIdentifierKey) && call.argument<String>(tokenIdentifierKey) != null) {
            call.argument<String>(tokenIdentifierKey)!!
        } else {
            "BioShare"
        }
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShareOtp.getInstance(activity)
                .unregisterOtp(tokenIdentifier)
                .onSuccess {
                    result.success(it)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(errorCode.toString(), "Error unregistering from OTP", errorMessage)
                }
        }
    }

    /**
     * Reads no arguments from the call, and unregistering needs no prior validation.
     */
    fun unregister(call: MethodCall, result: Result, activity: FragmentActivity) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShare.getInstance(activity)
                .unregister()
                .onSuccess {
                    // The state after unregistering is returned as its code.
                    result.success(it.code)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(
                        errorCode.toString(),
                        "Error when unregistering your device",
                        errorMessage
                    )
                }
        }
    }

    fun updatePushToken(call: MethodCall, result: Result, activity: FragmentActivity) {
        // A null or empty push token is rejected before any coroutine starts.
        if (call.hasArgument(pushTokenKey) && !call.argument<String>(pushTokenKey).isNullOrEmpty()) {
            // Typed as nullable, but the check above guarantees a non-empty value here.
            val pushToken = call.argument<String>(pushTokenKey)
            activity.lifecycleScope.launch(Dispatchers.Main) {
                val isSuccess = BioShare.getInstance(activity).updatePushToken(pushToken)
                // A false return gives "-1" with null details, and the registration state is not
                // queried.
                if(!isSuccess) {
                    result.error(
                        "-1",
                        "Updating Push Token failed",
                        null
                    )
                } else {
                    // After a successful update the registration state is queried. Its value is
                    // discarded, and the reply is the push token that was passed in; a failed
                    // query is reported instead.
                    BioShare.getInstance(activity).getRegistrationState()
                        .onSuccess {
                            result.success(
                                pushToken
                            )
                        }
                        .onFailure { errorCode, errorMessage, _ ->
                            result.error(
                                errorCode.toString(),
                                "Error requesting mobile status",
                                errorMessage
                            )
                        }
                }
            }
        } else {
            result.error(
                "-1", "Updating Push Token failed",
                "Argument $pushTokenKey missing. Please pass the RequestId as argument \"$pushTokenKey\"."
            )
        }
    }

    fun getRequests(call: MethodCall, result: Result, activity: FragmentActivity) {
        // True when the key is absent or holds true. A present false or a present null makes it
        // false. For example, an absent key gives true, so listRequests receives false, while an
        // explicit false makes listRequests receive true.
        val newRequestsOnly =
            !call.hasArgument(newRequestsKey) || call.argument<Boolean>(newRequestsKey) == true
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShare.getInstance(activity)
                .listRequests(!newRequestsOnly)
                .onSuccess {
                    // Dates in the reply are already formatted strings, produced by mapRequests.
                    result.success(mapRequests(it))
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(
                        errorCode.toString(),
                        "Error requesting mobile status",
                        errorMessage
                    )
                }
        }
    }

    fun verifyRequest(call: MethodCall, result: Result, activity: FragmentActivity) {
        // A null or empty request id is rejected with "-1" before the SDK is called.
        if (call.hasArgument(requestIdKey) && !call.argument<String>(requestIdKey).isNullOrEmpty()) {
            val id = call.argument<String>(requestIdKey)!!
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Unlike denyRequest, the activity is passed to the SDK along with the id. The
                // reply is the result's numeric code.
                BioShare.getInstance(activity)
                    .verifyRequest(activity, id)
                    .onSuccess {
                        result.success(it.code)
                    }
                    .onFailure { errorCode, errorMessage, _ ->
                        result.error(errorCode.toString(), "Error verifying request", errorMessage)
                    }
            }
        } else {
            result.error(
                "-1", "Error verifying request",
                "Argument $requestIdKey missing. Please pass the RequestId as argument \"$requestIdKey\"."
            )
        }
    }

    fun denyRequest(call: MethodCall, result: Result, activity: FragmentActivity) {
        // Same id validation as verifyRequest.
        if (call.hasArgument(requestIdKey) && !call.argument<String>(requestIdKey).isNullOrEmpty()) {
            val id = call.argument<String>(requestIdKey)!!
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Only the id is passed to the SDK here. The outcome reaches Flutter as its
                // numeric code.
                BioShare.getInstance(activity)
                    .denyRequest(id)
                    .onSuccess {
                        result.success(it.code)
                    }
                    .onFailure { errorCode, errorMessage, _ ->
                        result.error(errorCode.toString(), "Error denying request", errorMessage)
                    }
            }
        } else {
            result.error(
                "-1", "Error denying request",
                "Argument $requestIdKey missing. Please pass the RequestId as argument \"$requestIdKey\"."
            )
        }
    }

    /**
     * Ignores the call's arguments and replies with the registration state's code, the same query
     * updatePushToken runs after a successful update.
     */
    fun getMobileStatus(call: MethodCall, result: Result, activity: FragmentActivity) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShare.getInstance(activity)
                .getRegistrationState()
                .onSuccess {
                    result.success(it.code)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(
                        errorCode.toString(),
                        "Error requesting mobile status",
                        errorMessage
                    )
                }
        }
    }

    /**
     * Ignores the call's arguments. The prompt's title, description and cancel label are fixed
     * German strings, so changing them means editing this code.
     */
    fun openBiometricsDialog(call: MethodCall, result: Result, activity: FragmentActivity) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            BioShare.getInstance(activity)
                .approveRequest(
                    activity,
                    "Verifizieren der Demoportal Aktion",
                    "Bitte verifizieren Sie sich biometrisch um die Demoportal Aktion zu best\u00e4tigen",
                    "Abbrechen"
                )
                .onSuccess {
                    // The SDK's success value is returned unchanged; a failure is reported as
                    // "Authentication failed".
                    result.success(it)
                }
                .onFailure { errorCode, errorMessage, _ ->
                    result.error(errorCode.toString(), "Authentication failed", errorMessage)
                }
        }
    }
}

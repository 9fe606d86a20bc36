/*
 * Runs the app side of a signed request workflow over one shared BioClient: it registers with an
 * enroll token, fetches requests, approves or denies them, checks status and unregisters. Approval
 * and registration follow the same order. A request is built through MessageRequestFactory, its
 * signature goes to a biometric prompt, and only the value returned by a successful prompt is used
 * to sign and send it. getRequests fills the pendingRequests map that verifyRequestById reads, so
 * a request can be approved only after a fetch has returned it unresolved. Most failures come back
 * as BioResult.Failure with numeric codes, but register maps only some exception types and lets
 * others reach the caller.
 */
package app.auth

import android.app.Activity
import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.fragment.app.FragmentActivity
import api.AsyncGetMobileStatus
import api.AsyncGetRequestList
import api.AsyncRegister
import api.MessageRequestFactory
import api.SetRequestResultRequest
import api.UnregisterRequest
import app.biometric.BiometricAuthenticator
import app.biometric.BiometricResult
import app.client.BioClient
import de.welvedor.bioshare.app.bioshare_sdk_flutter.BioShareRequest
import de.welvedor.bioshare.app.bioshare_sdk_flutter.R
import de.welvedor.bioshare.app.bioshare_sdk_flutter.RegistrationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.MalformedURLException
import java.security.InvalidAlgorithmParameterException
import java.security.SignatureException

/**
 * The instance keeps its context for its whole lifetime, so the init block throws when given an
 * Activity; pass the application context.
 */
internal class SdkInternal(private val context: Context) {

    /**
     * Created once from the context and used by every method, so clear, setHost and setToken
     * change the client state seen by all later calls.
     */
    private val api: BioClient = ClientFactory.createClient(context)
    /**
     * Requests keyed by id. Only getRequests writes it and only verifyRequestById reads it; it is
     * a plain HashMap with no locking of its own.
     */
    private val pendingRequests = HashMap<String, BioShareRequest>()

    init {
        if (context is Activity) {
            throw RuntimeException("BioShare internal: Context is not ApplicationContext!")
        }
    }

    /**
     * Prepares the VERIFIED result before the prompt because the prompt needs that request's
     * signature, then signs with the prompt's returned value and sends it.
     */
    private suspend fun verifyRequest(activity: FragmentActivity, request: BioShareRequest) : BioResult<ResultCode> {
        try {
            val factory = MessageRequestFactory(api)
            val signedRequest = factory.setRequestResult(request.id, ResultCode.VERIFIED)

            val authenticator = BiometricAuthenticator.Builder(activity)
                .setTitle(request.title)
                .setDescription(request.description)
                .setNegativeButtonText("Cancel")
                .build()


            // Suspends until the user finishes the prompt; on success result.value is asserted
            // non-null before signing.
            val result = authenticator.authenticate(signedRequest.signature)

            return when (result) {
                is BiometricResult.Success -> {
                    // Any exception from signing or sending after a successful prompt is logged
                    // and reported as 30003 with the re-enrollment message, whatever its actual
                    // cause.
                    try {
                        (signedRequest.signRequest(result.value!!) as SetRequestResultRequest).setRequestResult()
                    } catch (e: Exception) {
                        BioLogger.LOG.error("KeyStoreException : ${e.localizedMessage}")
                        BioResult.Failure(30003, "Es wurden Änderungen der biometrischen Authentifizierung dieses Telefons gefunden. Bitte machen Sie ein neues Enrollment.")
                    }
                }
                is BiometricResult.BioShareError -> {
                    // Codes 10006 and 10008 also send DENIED for the request. For 10006 the deny
                    // call's own result is returned, so a successful deny comes back as a success,
                    // while 10008 still returns the prompt's error.
                    when(result.errorCode) {
                        10006 -> {
                            denyRequest(request.id)
                        }
                        10008 -> {
                            denyRequest(request.id)
                            BioResult.Failure(result.errorCode, result.errorMessage)
                        } else -> {
                            BioResult.Failure(result.errorCode, result.errorMessage)
                        }
                    }
                }
            }

         } catch (e: KeyPermanentlyInvalidatedException) {
            this.denyRequest(request.id)
            return BioResult.Failure(30003, e.localizedMessage)
        } catch (e: MalformedURLException) {
            BioLogger.LOG.error("Host is not correctly set. ${e.localizedMessage}")
            return BioResult.Failure(30001, "Verbindung zum BioShare-Server fehlgeschlagen")
        } catch (e: RuntimeException) {
            return BioResult.Failure(30000,e.localizedMessage)
        } catch (e: Exception) {
            return BioResult.Failure(30000, e.localizedMessage)
        }
    }

    /**
     * Only ids whose latest fetch showed them unresolved are present. For example, if one fetch
     * returns item "a" with NONE and a later fetch returns "a" with a result, "a" has been removed
     * and this gives 30004.
     */
    suspend fun verifyRequestById(activity: FragmentActivity, requestId: String): BioResult<ResultCode> {
        if (pendingRequests.containsKey(requestId)) {
            return this.verifyRequest(activity, pendingRequests[requestId]!!)
        }
        return BioResult.Failure(30004, "RequestId not found - timeout occurred?")
    }

    /**
     * Signs with no argument and shows no prompt, so denying needs no biometric step. A
     * BioShareException keeps its own code, and any other exception gives 30000.
     */
    suspend fun denyRequest(requestId: String): BioResult<ResultCode> {
        return try {
            val denyRequest = MessageRequestFactory(api).setRequestResult(requestId, ResultCode.DENIED).signRequest() as SetRequestResultRequest
            denyRequest.setRequestResult()
            } catch (e: BioShareException) {
                BioResult.Failure(e.errorCode, e.message)
            } catch (e: RuntimeException) {
                BioResult.Failure(30000, "RuntimeException when denying a request")
            } catch (e: Exception) {
                BioResult.Failure(30000, "Exception when denying a request")
            }
    }

     suspend fun unregister(): BioResult<RegistrationState> {
        return try {
            // The signed request is created once here and used for the server call below.
            val unregisterRequest = MessageRequestFactory(api).unregister().signRequest() as UnregisterRequest
            MessageRequestFactory(api).unregister()

            val result = unregisterRequest.unregister()

            // Both branches clear the client on Dispatchers.Default, so local state is dropped
            // whether or not the server accepted the unregister, and the server result is still
            // returned as is.
            when (result) {
                is BioResult.Success -> {
                    withContext(Dispatchers.Default) {
                            api.clear()
                        }
                }
                else -> {
                    withContext(Dispatchers.Default) {
                        api.clear()
                    }
                }
            }

            return result
        } catch (e: RuntimeException) {
            return BioResult.Failure(30000, e.localizedMessage)
        } catch (e: Exception) {
            BioResult.Failure(30000, e.localizedMessage)
        }
     }

    fun getContext(): Context {
        return this.context
    }

    suspend fun getMobileStatus(): BioResult<RegistrationState> {
        // With no stored registration id the method returns UNREGISTERED without any network call.
        if (api.getRegistrationId() == null) {
            return BioResult.Success(RegistrationState.UNREGISTERED)
        }

        return try {
            val mobileStatus = MessageRequestFactory(api).getMobileStatus().signRequest() as AsyncGetMobileStatus
            val registrationState = mobileStatus.getMobileStatus()

            BioResult.Success(value = registrationState)
        } catch (e: ValidationException) {
            BioResult.Failure(30005, "BioShare signature error")
        } catch (e: BioShareException) {
            BioResult.Failure(e.errorCode, e.message)
        } catch (e: Exception) {
            BioResult.Failure(30000, "BioShare mobileStatus error")
        }
    }

    suspend fun getRequests(completed: Boolean): BioResult<List<BioShareRequest>>  {
        return try {
            // The completed flag is passed straight to getMessages.
            val messagesRequest = MessageRequestFactory(api).getMessages(completed).signRequest() as AsyncGetRequestList
            val result = messagesRequest.getRequestList()

            // A fetched item leaves the pending map as soon as it carries any result other than
            // NONE. Items absent from this response are left in place, so a fetch never removes
            // entries it did not return.
            if (result is BioResult.Success) {
                result.value.forEach { item ->
                    if (item.bioShareResult == ResultCode.NONE) {
                        pendingRequests[item.id] = item
                    } else {
                        pendingRequests.remove(item.id)
                    }
                }
            }

            // The full list is returned, resolved items included. A failed result leaves the
            // pending map untouched.
            result

        } catch (e: ValidationException) {
            BioResult.Failure(30005, e.localizedMessage)
        } catch (e: Exception) {
            BioResult.Failure(30000, e.localizedMessage)
        }
    }

    /**
     * A null token is logged and skipped but still returns true. The method returns false only
     * when setToken throws.
     */
    fun updateToken(token: String?): Boolean {
        return try {
            BioLogger.LOG.info("onNewToken : $token")
            if (token != null) {
                api.setToken(token)
            }

            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun register(activity: FragmentActivity, enrollToken: String): BioResult<RegisterResult> {
        try {
            //unregister before register
            withContext(Dispatchers.Default) {
                api.clear()
            }

            val registerRequest = MessageRequestFactory(api).verifyEnrollToken(enrollToken)
            val signature = registerRequest.signature

            // The prompt is built and shown on the main dispatcher, while the clear step above ran
            // on Default.
            return withContext(Dispatchers.Main) {

                val authenticator = BiometricAuthenticator.Builder(activity)
                    .setTitle(context.resources.getString(R.string.enrollment_title))
                    .setDescription(context.resources.getString(R.string.enrollment_desc))
                    .setNegativeButtonText(context.resources.getString(R.string.negative_button_text))
                    .build()

                val result =  authenticator.authenticate(signature)

                return@withContext when (result) {
                    is BiometricResult.Success -> {
                        try {
                            (registerRequest.signRequest(result.value!!) as AsyncRegister).register()
                        } catch (e: SignatureException) {
                            BioLogger.LOG.error("Register Signature Exception")
                            BioResult.Failure(30005,"Sichere Fingerabdruckauthentifizierung für dieses Gerät konnte nicht aktiviert werden.")
                        } catch (e: ValidationException) {
                            BioLogger.LOG.error("Register BioShareSignatureException")
                            BioResult.Failure(30005,"Sichere Fingerabdruckauthentifizierung für dieses Gerät konnte nicht aktiviert werden.")
                        } catch (e: Exception) {
                            BioLogger.LOG.error("Register Exception")
                            BioResult.Failure(30000,"Register general error.")
                        }
                    }
                    is BiometricResult.BioShareError -> {
                        // Prompt codes 10000 to 10004 share the sensor message, 10005 has its own,
                        // and 10006 and 10008 share the enrollment message. Only 10007 passes the
                        // prompt's own message through, and unknown codes become 30000.
                        when(result.errorCode) {
                            10000,
                            10001,
                            10002,
                            10003,
                            10004
                            -> BioResult.Failure(result.errorCode, activity.getString(R.string.error_sensor_failed))
                            10005 -> BioResult.Failure(result.errorCode, activity.getString(R.string.error_lockout))
                            10006,
                            10008
                            -> BioResult.Failure(result.errorCode, activity.getString(R.string.error_enroll_unavailable))
                            10007 -> BioResult.Failure(result.errorCode, result.errorMessage)
                            else -> {
                                BioResult.Failure(30000, "Error during registration")
                            }
                        }
                    }
                }
            }
        } catch (e: MalformedURLException) {
            BioLogger.LOG.error("Host is not correctly set. ${e.localizedMessage}")
            return BioResult.Failure(30001, "Verbindung zum BioShare-Server fehlgeschlagen")
        } catch (e: InvalidAlgorithmParameterException) {
            BioLogger.LOG.error("Kein Fingerprint registriert")
            return BioResult.Failure(30002,"Kein Fingerprint registriert")
        }
    }

    /**
     * Returns false when setHost throws, for example on a host it rejects, and true otherwise.
     */
    fun setServerHost(host: String): Boolean {
        return try {
            api.setHost(host)
            true
        } catch (e: Exception) {
            false
        }
    }


    suspend fun showCustomBiometricDialog(activity: FragmentActivity,
                                          title: String,
                                          description: String,
                                          negativeButtonText: String)
    : BioResult<Boolean> {
        val authenticator = BiometricAuthenticator.Builder(activity)
            .setTitle(title)
            .setDescription(description)
            .setNegativeButtonText(negativeButtonText)
            .build()

        // Passing null gives the prompt nothing to sign, so this only confirms that the user
        // passed the biometric check, returning true on success and the prompt's code and message
        // on error.
        return when(val result =  authenticator.authenticate(null)) {
            is BiometricResult.Success -> {
                BioResult.Success(true)
            }
            is BiometricResult.BioShareError -> {
                BioResult.Failure(result.errorCode, result.errorMessage)
            }
        }
    }

}

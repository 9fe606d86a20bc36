package api

import android.os.Build
import android.util.Base64
import app.auth.BioLogger
import app.auth.ValidationException
import app.biometric.KeyPairStore
import org.json.JSONObject
import java.net.HttpURLConnection
import java.security.Signature

// This abstract class allows us to generalise the Requests that need to be signed and sent
// to the backend servers.

abstract class SignedRequest (certificate: String,
                              private val conn: HttpURLConnection,
                              val body: JSONObject)

{
    private var signedRequest = false

    // Local signature or null in case the device is not yet registered (bio-cert does not exist)
    val signature : Signature? = try {
            KeyPairStore(certificate).createSignature()
        } catch (ex: RuntimeException) {
            null
        }

    /**
     * A second call is only logged, not refused; it signs the same body again with the same
     * Signature and replaces the Authorization header value.
     */
    fun signRequest(sig: Signature? = signature) : SignedRequest {
        if (signedRequest)
            BioLogger.info("Already signedRequest! ${javaClass.simpleName}")

        if (sig == null) {
            throw ValidationException("Signature could not be initialized. Is the device registered?")
        }

        // Add signature to request header
        val requestBody = body.toString()
        // The bytes signed come from body.toString() with the platform default charset, while
        // subclasses send UTF-8 bytes; the two match only where the default is UTF-8.
        val bytesToSign = requestBody.toByteArray()
        sig.update(bytesToSign)
        val signedValue = sig.sign()

        val base64Signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Base64.encodeToString(signedValue, Base64.NO_WRAP)
        } else {
            TODO("VERSION.SDK_INT < FROYO")
        }


        // The header must be set before the connection's output stream is opened, so signRequest
        // has to run before the request is sent.
        conn.setRequestProperty("Authorization", base64Signature)

        signedRequest = true
        return this
    }
}

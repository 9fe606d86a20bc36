/*
 * Sends a JSON body over a prepared POST connection and turns the signed reply into a
 * RegistrationState. Network work runs on the IO dispatcher. Signature checking and parsing run on
 * the Default dispatcher, where verify runs before unescape and JSON parsing, so a reply that
 * fails verification is never parsed. The data object set inside that block is read afterwards to
 * choose the state. Any failure is logged and rethrown as a BioShareException.
 */
package api

import android.util.Log
import de.welvedor.bioshare.app.bioshare_sdk_flutter.RegistrationState
import app.auth.BioLogger.LOG
import app.auth.BioShareException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AsyncGetMobileStatus constructor(private val connection: HttpURLConnection, body: JSONObject) :
    SignedRequest("bs_communication_cert", connection, body){

    /**
     * A non-200 reply leaves data null, so retCode is null and the result is UNKONWN rather than
     * an exception.
     */
    suspend fun getMobileStatus(): RegistrationState {
        var dirtyResponse = ""
        var responseCode = -1
        var data: JSONObject? = null

        try {
            withContext(Dispatchers.IO) {
                val os: OutputStream = connection.outputStream
                os.write(body.toString().toByteArray(Charset.forName("UTF-8")))
                os.close()

                // The body is written and closed before this read, because reading the code sends
                // the request.
                responseCode = connection.responseCode
                LOG.verbose("responseCode: $responseCode")

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                    var line: String?
                    while (bufferedReader.readLine().also { line = it } != null) {
                        // readLine strips line terminators, so a multi-line reply is joined into
                        // one string with no separators.
                        dirtyResponse += line
                    }

                    LOG.verbose("dirtyResponse: $dirtyResponse")

                    withContext(Dispatchers.Default) {
                        ResponseVerifier.verify(dirtyResponse)
                        var unescape = ResponseVerifier.unescape(dirtyResponse)

                        data =  JSONObject(unescape).getJSONObject("data")
                        LOG.verbose("mobile status response: $unescape, dirty: $dirtyResponse\"")
                    }
                } else {
                    LOG.debug("ResponseCode: $responseCode - ")
                }
            }

            val retCode = data?.getInt("retCode")

            // For example, retCode 3 gives UNREGISTERED, 1 gives PENDING, and 7 or a missing data
            // object gives UNKONWN.
            return when {
                retCode == -1 -> RegistrationState.UNREGISTERED // Unregistered
                retCode == 3 -> RegistrationState.UNREGISTERED // Unregistered
                retCode == 0 -> RegistrationState.ENROLLED // Enrolled
                retCode == 1 -> RegistrationState.PENDING // Pending
                else -> RegistrationState.UNKONWN // Unknown
            }

        } catch (ioe: IOException) {
            ioe.localizedMessage?.run { LOG.debug(this) }
            LOG.debug(Log.getStackTraceString(ioe))
            // Network and stream failures get code 30001, and any other exception caught below
            // gets 30000.
            throw BioShareException(30001, "connection failed")
        } catch (e: Exception) {
            e.localizedMessage?.run { LOG.debug(this) }
            LOG.debug(Log.getStackTraceString(e))
            throw BioShareException(30000, "mobile status error")
        }
    }
}

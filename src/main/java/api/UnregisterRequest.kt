/*
 * Sends a signed unregister request body over a caller-supplied HttpURLConnection and maps the
 * verified response to a RegistrationState result. Signing always uses the communication
 * certificate through SignedRequest, so signRequest must be called before unregister writes the
 * body. The response is read on Dispatchers.IO, then verified and unescaped on
 * Dispatchers.Default, and its data object decides success or failure.
 */
package api

import app.auth.BioLogger
import app.auth.BioResult
import de.welvedor.bioshare.app.bioshare_sdk_flutter.RegistrationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.nio.charset.Charset

class UnregisterRequest (
    private val conn: HttpURLConnection,
    body: JSONObject
) : SignedRequest(
    "bs_communication_cert",
    conn = conn,
    body = body
)
{
    suspend fun unregister() : BioResult<RegistrationState> {
        var messageDirty = ""
        var returnCode = -1
        var json: JSONObject? = null

        try {
            withContext(Dispatchers.IO)
            {
                val os = conn.outputStream
                val input: ByteArray = body.toString().toByteArray(Charset.forName("UTF-8"))

                os.write(input)
                os.close()
                val responseCode: Int = conn.responseCode
                // Kept outside the IO block so that the error log after a caught exception can
                // report the HTTP status.
                returnCode = responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(conn.inputStream))

                    var line: String?

                    line = bufferedReader.readLine()
                    while (line != null) {
                        messageDirty += line
                        line = bufferedReader.readLine()
                    }

                    withContext(Dispatchers.Default)
                    {
                        ResponseVerifier.parser.verify(messageDirty)
                        val message = ResponseVerifier.parser.unescape(messageDirty)

                        val jsonObject = JSONObject(message)
                        json = jsonObject.getJSONObject("data")
                    }

                    BioLogger.warning("unregistered response: $messageDirty")
                }
            }

            // json stays null when the status is not 200, which gives this generic failure.
            return if (null == json)
                BioResult.Failure(30000, "De-Registration failed")
            else when (json!!.getInt("retCode")) {
                // Code 602 is accepted like 0, so both end as UNREGISTERED.
                0, 602 -> BioResult.Success(RegistrationState.UNREGISTERED)
                else -> BioResult.Failure(
                    errorCode = json!!.getInt("retCode"),
                    errorMessage = if (json!!.has("retMsg")) json!!.getString("retMsg") else ""
                )
            }
        } catch (e: Exception) {
            // Only exceptions reach the log and generic failure below, since every branch above
            // returns.
            BioLogger.error(e.localizedMessage ?: e.toString())
            e.printStackTrace()
        }

        BioLogger.warning("unregistered error ($returnCode) response: $messageDirty")
        return BioResult.Failure(30000, "unregister error")
    }
}

/*
 * Posts a JSON body over a caller-supplied HttpURLConnection to report a result code. It then
 * reads, verifies and unescapes the response and turns its data object into a BioResult. The
 * constructor picks the signing certificate from the result code and leaves signing to
 * SignedRequest. signRequest has to run before setRequestResult, because HttpURLConnection takes
 * no new request headers once the body is written. Network I/O runs on Dispatchers.IO and response
 * parsing on Dispatchers.Default.
 */
package api

import android.util.Log
import app.auth.BioLogger
import app.auth.BioResult
import app.auth.ResultCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.nio.charset.Charset

class SetRequestResultRequest (
    private val resultCode: ResultCode,
    private val conn: HttpURLConnection,
    body: JSONObject):
    SignedRequest(
        certificate = if (resultCode == ResultCode.VERIFIED) "bs_bio_cert" else "bs_communication_cert",
        conn = conn,
        body = body)
{
    suspend fun setRequestResult(): BioResult<ResultCode> {
        var messageDirty = ""
        var json: JSONObject? = null

        try {
            withContext(Dispatchers.IO) {
                val os = conn.outputStream
                val input: ByteArray = body.toString().toByteArray(Charset.forName("UTF-8"))

                os.write(input)
                os.close()
                val responseCode: Int = conn.getResponseCode()
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(
                        InputStreamReader(
                            conn.getInputStream()
                        )
                    )
                    var line: String?
                    line = bufferedReader.readLine()
                    while (line != null) {
                        // Lines are joined without separators, so line breaks in the response body
                        // are dropped before verification and parsing.
                        messageDirty += line
                        line = bufferedReader.readLine()
                    }

                    withContext(Dispatchers.Default) {
                        ResponseVerifier.parser.verify(messageDirty)
                        val message = ResponseVerifier.parser.unescape(messageDirty)
                        val jsonObject = JSONObject(message)
                        json = jsonObject.getJSONObject("data")
                        BioLogger.debug("AsyncSetRequestResult response: $message, dirty: $messageDirty")
                    }
                } else
                    BioLogger.warning("response code : $responseCode")
            }

            // A non-200 response leaves json null, so the comparison is true and the result is
            // Failure(30000, ""). A response with retCode 5 and no retMsg gives Failure(5, "").
            return if (json?.getInt("retCode") != 0)
                BioResult.Failure(
                    errorCode = json?.getInt("retCode") ?: 30000,
                    errorMessage = if (json?.has("retMsg") == true) json?.getString("retMsg") ?: "" else ""
                )
            else
                BioResult.Success(resultCode)
        } catch (e: Exception) {
            BioLogger.debug(e.localizedMessage ?: e.toString())
            BioLogger.debug(Log.getStackTraceString(e))
            // Any exception ends as this generic failure, including a response with no data
            // object, because getJSONObject throws then.
            return BioResult.Failure(30000, "set request result error")
        }
    }
}

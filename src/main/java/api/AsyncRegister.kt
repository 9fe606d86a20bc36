package api

import app.auth.BioLogger
import app.auth.BioResult
import app.auth.RegisterResult

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a registration request and parses the responses
 * @param conn The HttpURLConnection opened to the registration service
 * @param body The message containing registration information
 */
internal class AsyncRegister(private val conn: HttpURLConnection, body: JSONObject)
        : SignedRequest("bs_bio_cert", conn, body) {

    /**
     * Sends a request and receives a registration token for mobile device registration
     * @return RegisterResult containing the token, or a failure with error code and message
     */
    suspend fun register(): BioResult<RegisterResult> {
        var msg = ""
        var responseCode = 0
        var jsonResp: JSONObject? = null
        return try {
            withContext(Dispatchers.IO) {
                // Send request to server
                val os: OutputStream = conn.outputStream
                // Send the request body
                os.write(body.toString().toByteArray(Charsets.UTF_8))
                os.close()
                // Get response
                responseCode = conn.responseCode
                // The body is read and verified only on HTTP 200; for other statuses jsonResp
                // stays null and the result is the generic 30000 "Registration failed".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val br = BufferedReader(InputStreamReader(conn.inputStream))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        msg += line
                    }
                    // verify signature if Http OK
                    withContext(Dispatchers.Default) {
                        ResponseVerifier.parser.verify(msg)
                        val unescaped = ResponseVerifier.parser.unescape(msg)
                        val responseJson = JSONObject(unescaped)
                        jsonResp = responseJson.getJSONObject("data")
                    }
                } else {
                    BioLogger.LOG.error("Register request not successful. Http response code: $responseCode")
                }
            }
            // A non-null jsonResp means the signature was verified and a data object was present.
            if (jsonResp != null) {
                val response = jsonResp as JSONObject
                // check if response code != OK
                val retCode: Int = response.getInt("retCode")
                if (retCode == 0) {
                    // The token comes from the response, but the appID is read back from the
                    // request body, so a body without AppID throws JSONException and yields
                    // "Malformed JSON response".
                    val token = response.getString("Token")
                    val appID = body.getString("AppID")
                    BioResult.Success(RegisterResult(token, appID))
                } else { // The response code indicates an error
                    val retMsg = if (response.has("retMsg")) {
                        response.getString("retMsg")
                    } else {
                        ""
                    }
                    BioResult.Failure(retCode, retMsg)
                }
            } else {
                BioResult.Failure(30000, "Registration failed")
            }

        } catch (ex: JSONException) {
            ex.localizedMessage?.let {
                BioLogger.LOG.error("JSON malformed resp: $msg; msg: $it")
                msg = it
            }
            BioResult.Failure(30000, "Malformed JSON response")
        } catch (ioEx: IOException) {
            ioEx.localizedMessage?.let {
                BioLogger.LOG.error(it)
                msg = it
            }
            BioResult.Failure(30001, "Connection failed")
        } catch (ex: Exception) {
            ex.localizedMessage?.let {
                BioLogger.LOG.error(it)
                msg = it
            }
            BioResult.Failure(30000, "Unknown Error")
        }
    }
}

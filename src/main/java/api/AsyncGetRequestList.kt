/*
 * Posts a signed JSON body over the given HttpURLConnection and turns the verified reply into a
 * list of BioShareRequest objects. getRequestList writes the body and reads the reply text only on
 * HTTP 200. It passes that text, which may be empty, to ResponseVerifier.parser to verify and
 * unescape, then takes the "data" object. A retCode of 0 leads to parseRequestList; any other
 * value becomes a Failure carrying retMsg. Exceptions are logged and mapped to a Failure that
 * keeps a BioShareException's code and otherwise uses 30000.
 */
package api

import android.util.Log

import app.auth.BioLogger
import app.auth.BioResult
import app.auth.BioShareException

import de.welvedor.bioshare.app.bioshare_sdk_flutter.BioShareRequest

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches and parses the request list
 * @param conn the associated HttpURLConnection
 * @param body the request body
 */
internal class AsyncGetRequestList(private val conn: HttpURLConnection, body: JSONObject)
    : SignedRequest("bs_communication_cert", conn, body) {
    private fun parseRequestList(response: JSONObject): ArrayList<BioShareRequest> {
        val requestList = ArrayList<BioShareRequest>()
        // parse list of requests from the JSON response
        val requests: JSONArray = response.getJSONArray("mobileRequestList")
        for (i in 0 until requests.length()) {
            // Each array element is turned back into JSON text for BioShareRequest.fromJson; an
            // empty "mobileRequestList" yields an empty list.
            val aRequest = BioShareRequest.fromJson(requests.get(i).toString())
            requestList.add(aRequest)
        }
        return requestList
    }

    /**
     * Requests the list of BioShare requests from the server
     * @return a list of [BioShareRequest] objects
     */
    suspend fun getRequestList(): BioResult<List<BioShareRequest>> {
        var msg = ""
        var jsonResp: JSONObject? = null
        try {
            withContext(Dispatchers.IO) {
                val os: OutputStream = conn.outputStream
                os.write(body.toString().toByteArray(Charsets.UTF_8))
                os.close()
                val responseCode = conn.responseCode
                // On a non-200 status this stays empty but is still handed to the verifier.
                var rawResp = ""
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val br = BufferedReader(InputStreamReader(conn.inputStream))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        // Lines are joined without separators, so line breaks are dropped from the
                        // text.
                        rawResp += line
                    }
                }
                // verify signature of the response even if it has no data
                withContext(Dispatchers.Default) {
                    ResponseVerifier.parser.verify(rawResp)
                    // msg keeps the unescaped text so the success log can print it.
                    msg = ResponseVerifier.parser.unescape(rawResp)
                    val responseJson = JSONObject(msg)
                    jsonResp = responseJson.getJSONObject("data")
                }
            }
            // A missing "data" key makes getJSONObject throw a JSONException, which reaches the
            // catch rather than this branch.
            if (jsonResp == null) {
                return BioResult.Failure(30000, "GetRequests failed")
            }
            val response = jsonResp as JSONObject
            // check if response code != OK
            val retCode: Int = response.getInt("retCode")
            // getInt throws when "retCode" is absent, which ends in the generic 30000 failure.
            if (retCode == 0) {  // OK
                val requestList = parseRequestList(response)
                BioLogger.LOG.debug("Response list size ${requestList.size} : response: $msg")
                return BioResult.Success(requestList)
            } else { // The response code indicates an error
                // A missing "retMsg" gives an empty message instead of an exception.
                val retMsg = if (response.has("retMsg")) {
                    response.getString("retMsg")
                } else {
                    ""
                }
                return BioResult.Failure(retCode, retMsg)
            }
        } catch (ex: Exception) {
            BioLogger.LOG.info(ex.localizedMessage ?: "$ex")
            BioLogger.LOG.info(Log.getStackTraceString(ex))
            // A BioShareException keeps its own code and message; anything else, such as malformed
            // JSON, becomes Failure(30000, "get request list error").
            return when (ex) {
                is BioShareException ->
                    BioResult.Failure(ex.errorCode, ex.message)
                else ->
                    BioResult.Failure(30000, "get request list error")
            }
        }
    }
}

/*
 * Builds the request object for each server route from stored device data. Each method fills a
 * JSON body with the app id and fields for its route. It then opens a configured POST connection
 * for that route and passes both to a request class. Nothing is sent here, so the caller still has
 * to run the returned request.
 */
package api

import app.auth.ResultCode
import de.welvedor.bioshare.app.bioshare_sdk_flutter.app.device.DeviceData
import java.net.HttpURLConnection
import org.json.JSONObject

internal class MessageRequestFactory constructor(private val deviceData: DeviceData,
                                        private val urlProvider: UrlProvider = UrlFactory()) {

    fun openConnection(route: String): HttpURLConnection {
        // The route is appended to baseUrl by plain string concatenation, with no separator
        // inserted, so baseUrl supplies the scheme, host and any path prefix.
        return (urlProvider.toUrl(deviceData.baseUrl + route).openConnection() as HttpURLConnection).also { connection ->
            connection.requestMethod = "POST"
            connection.doInput = true
            // doOutput must be set so the request classes can write the JSON body to the
            // connection's output stream.
            connection.doOutput = true
            // The connect timeout is given in milliseconds, so this is five seconds.
            connection.connectTimeout = 5000

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
        }
    }

    fun getMessages(completed: Boolean) : AsyncGetRequestList {

        var body = JSONObject()
        body.put("AppID", deviceData.appId)
        // Passing true asks the server for Completed messages, and false asks for New ones.
        body.put("Status", if (completed) "Completed" else "New")

        return AsyncGetRequestList(openConnection("/message/get/request"), body)
    }

    fun getMobileStatus(): AsyncGetMobileStatus {

        var body = JSONObject()
        body.put("AppID", deviceData.appId)
        body.put("FCM", deviceData.fcm)
        body.put("AppVersion", deviceData.appVersion)

        return AsyncGetMobileStatus(openConnection("/message/get/mobilestatus"), body)
    }

    fun verifyEnrollToken(ott: String): AsyncRegister {

        val body = JSONObject()
        body.put("AppID", deviceData.appId)
        body.put("FCM", deviceData.fcm)
        body.put("OTT", ott)
        body.put("CPK", deviceData.cpk)
        body.put("BPK", deviceData.bpk)
        body.put("OS", deviceData.os)
        body.put("AppVersion", deviceData.appVersion)
        body.put("BioFeature", "1")

        return AsyncRegister(openConnection("/message/VerifyEnrollToken"), body)
    }

    fun setRequestResult(requestId: String, resultCode: ResultCode): SetRequestResultRequest {

        val body = JSONObject()
        body.put("AppID", deviceData.appId)
        body.put("RequestId", requestId)
        body.put("BioFeature", "1")
        body.put("BioAuthResult", resultCode.code)

        // The result code goes both into the request object and, as its code value, into the body.
        return SetRequestResultRequest(resultCode, openConnection("/message/setRequestResult"), body)
    }

    fun unregister(): UnregisterRequest {

        var body = JSONObject()
        body.put("AppID", deviceData.appId)

        return UnregisterRequest(openConnection("/message/unregister"), body)
    }
}

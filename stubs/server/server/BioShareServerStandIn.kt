// Stand-in for the SDK's server: a small HTTP server on 127.0.0.1 that does the server's work for the
// routes MessageRequestFactory uses, with its state in memory. Settings: system property
// "server.port" (0 = any free port) and "server.tokens" (the one-time enrolment tokens it issued,
// comma-separated). It signs its answers with a key pair of its own, not the maker's.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BioShareServerStandIn(
    port: Int = (System.getProperty("server.port") ?: "").toIntOrNull() ?: 0,
    tokens: List<String> = (System.getProperty("server.tokens") ?: "").split(',').filter { it.isNotBlank() }
        .ifEmpty { listOf("OTT-0001", "OTT-0002", "OTT-0003") }
) {
    /** One request as it arrived, with whether its Authorization verified. */
    data class Received(val route: String, val body: JSONObject, val authorization: String?, val signatureValid: Boolean)

    class Device(val cpk: String, val bpk: String, val fcm: String)

    val received = mutableListOf<Received>()
    val devices = HashMap<String, Device>()
    /** BioAuthResult by RequestId, as setRequestResult recorded it. */
    val results = HashMap<String, Int>()
    /** The requests held for each AppID; each has RequestId, Title, Description, Status and dates. */
    val requests = HashMap<String, MutableList<JSONObject>>()
    private val unusedTokens = tokens.toMutableSet()
    private val ownKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/message/") { exchange -> handle(exchange) }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = JSONObject(text)
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val appId = body.optString("AppID")
        val device = devices[appId]
        val key = when {
            route == "/message/VerifyEnrollToken" -> body.optString("BPK")
            route == "/message/setRequestResult" && body.optInt("BioAuthResult", -1) == 0 -> device?.bpk
            else -> device?.cpk
        }
        val valid = key != null && verify(text, authorization, key)
        received.add(Received(route, body, authorization, valid))
        val data = JSONObject().put("retCode", 0)
        when {
            route == "/message/get/mobilestatus" && device == null -> data.put("retCode", -1)
            route != "/message/VerifyEnrollToken" && device == null -> data.put("retCode", -1).put("retMsg", "unknown AppID")
            !valid -> data.put("retCode", 4).put("retMsg", "signature not valid")
            route == "/message/VerifyEnrollToken" -> enrol(body, data)
            route == "/message/get/request" -> data.put("mobileRequestList", JSONArray(
                requests[appId].orEmpty().filter { it.optString("Status") == body.optString("Status") }))
            route == "/message/setRequestResult" -> results[body.getString("RequestId")] = body.getInt("BioAuthResult")
            route == "/message/unregister" -> devices.remove(appId)
            route != "/message/get/mobilestatus" -> data.put("retCode", 404).put("retMsg", "unknown route")
        }
        println("[server] $route AppID=$appId signature=${if (valid) "valid" else "invalid"} -> retCode ${data.getInt("retCode")}")
        val answer = answer(data).toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }

    private fun enrol(body: JSONObject, data: JSONObject) {
        if (!unusedTokens.remove(body.optString("OTT"))) {
            data.put("retCode", 2).put("retMsg", "one-time token not valid")
        } else {
            devices[body.getString("AppID")] = Device(body.getString("CPK"), body.getString("BPK"), body.optString("FCM"))
            data.put("Token", UUID.randomUUID().toString())
        }
    }

    /**
     * A JSON string literal of {"data":{...},"signature":"..."}, signed over the data as it
     * stands in that literal.
     */
    private fun answer(data: JSONObject): String {
        val escapedData = escape(data.toString())
        val signer = Signature.getInstance("SHA512withRSA")
        signer.initSign(ownKeys.private)
        signer.update(escapedData.toByteArray(Charsets.UTF_8))
        val signature = Base64.getEncoder().encodeToString(signer.sign())
        return "\"" + escape("{\"data\":") + escapedData + escape(",\"signature\":\"$signature\"}") + "\""
    }

    private fun escape(text: String) = text.replace("\\", "\\\\").replace("\"", "\\\"")

    companion object {
        /** A public key in KeyPairStore.encodePublicKey's form, "<modulus>,<exponent>" in Base64. */
        fun decodePublicKey(encoded: String): PublicKey {
            val (modulus, exponent) = encoded.split(',').map { BigInteger(1, Base64.getDecoder().decode(it)) }
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
        }

        fun verify(text: String, signature: String?, publicKey: String): Boolean = try {
            val verifier = Signature.getInstance("SHA512withRSA")
            verifier.initVerify(decodePublicKey(publicKey))
            verifier.update(text.toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.getDecoder().decode(signature))
        } catch (e: Exception) {
            false
        }
    }
}

import androidx.fragment.app.FragmentActivity
import device.DeviceSetup
import device.FingerprintSensor
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.BioShareServerStandIn

/**
 * Every channel method through BioSharePlugin as the host joins it. BioShare keeps one registration
 * for the whole JVM, so the registration tests run in name order: fresh install, push token,
 * register, requests, unregister.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FingerprintSensor::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ChannelTest {

    companion object {
        val server by lazy { BioShareServerStandIn().start() }
        const val TOKEN = "push-token-7"
    }

    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        DeviceSetup.install(RuntimeEnvironment.getApplication())
        host = FlutterHost(Robolectric.buildActivity(FragmentActivity::class.java).setup().get()).attach()
        // Only the request log is emptied; registered devices and recorded results stay from
        // earlier tests.
        server.received.clear()
    }

    @After
    fun tearDown() {
        // Resets the sensor for the next test, since a prompt that is never shown leaves a CANCEL
        // pending, as in test05.
        FingerprintSensor.next = FingerprintSensor.Answer.OK
    }

    /**
     * The arguments always arrive as a map, empty when none are given, never as null; !! fails the
     * test when no reply comes within the default wait.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf(*arguments))!!

    private fun assertError(code: String, reply: FlutterHost.Reply) {
        assertFalse("$reply", reply.success)
        assertEquals("$reply", code, reply.code)
    }

    @Test
    fun test01_getMobileStatusOnFreshInstallAnswersUnregisteredLocally() {
        // Status 0 comes back with nothing in server.received, so it is answered from the local
        // registration alone.
        assertEquals(0, call("getMobileStatus").value)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun test02_updatePushTokenRepliesTheToken() {
        // Reply is a data class, so this checks success true and value TOKEN, with code and
        // message both null.
        assertEquals(FlutterHost.Reply(true, TOKEN), call("updatePushToken", "bioSharePushToken" to TOKEN))
    }

    @Test
    fun test03_registerEnrolsWithTheServerAndRefusesItsAnswer() {
        // Without bioShareServer the argument check answers -1 and sends nothing, which is why
        // received holds only the second call's request below.
        assertError("-1", call("register", "bioShareOTT" to "OTT-0001"))
        val reply = call("register", "bioShareServer" to server.url, "bioShareOTT" to "OTT-0001")
        // the stand-in's answer fails the pinned key check
        assertError("30000", reply)
        val enrolment = server.received.single()
        assertEquals("/message/VerifyEnrollToken", enrolment.route)
        assertTrue("Authorization verifies with the BPK sent", enrolment.signatureValid)
        val body = enrolment.body
        assertEquals("OTT-0001", body.getString("OTT"))
        assertEquals(TOKEN, body.getString("FCM"))
        assertEquals("Android", body.getString("OS"))
        assertTrue(body.has("AppVersion"))
        assertTrue(server.devices.containsKey(body.getString("AppID")))
        for (key in listOf("CPK", "BPK")) {
            // Each key must be two Base64 parts joined by a comma, the first at least 300
            // characters long.
            assertTrue(body.getString(key).matches(Regex("[A-Za-z0-9+/=]{300,},[A-Za-z0-9+/=]+")))
        }
    }

    @Test
    fun test04_getRequestsReachesTheServerAndRefusesItsAnswer() {
        // 30005 is the code RulesTest expects from ResponseVerifier.verify when it refuses a
        // signature.
        assertError("30005", call("getRequests", "bioShareNewRequests" to true))
        val request = server.received.single()
        assertEquals("/message/get/request", request.route)
        assertEquals("New", request.body.getString("Status"))
        assertTrue(request.signatureValid)
    }

    @Test
    fun test05_verifyRequestOfAnUnknownIdAnswers30004WithoutPrompt() {
        // If a prompt were shown it would take this CANCEL and reset next to OK, which the check
        // below would catch.
        FingerprintSensor.next = FingerprintSensor.Answer.CANCEL
        assertError("30004", call("verifyRequest", "bioShareRequestId" to "never-fetched"))
        // no prompt was shown, so the sensor's answer is still pending
        assertEquals(FingerprintSensor.Answer.CANCEL, FingerprintSensor.next)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun test06_denyRequestRecordsDeniedSignedWithTheCommunicationKey() {
        assertError("30000", call("denyRequest", "bioShareRequestId" to "request-9"))
        assertEquals(2, server.results["request-9"])
        assertTrue(server.received.single().signatureValid)
    }

    @Test
    fun test07_unregisterDropsTheDeviceAndClearsTheLocalRegistration() {
        // Although the reply is an error, the server has dropped the device and the local app id
        // is gone, so the status below is 0 again.
        assertError("30000", call("unregister"))
        val appId = server.received.single().body.getString("AppID")
        assertFalse(server.devices.containsKey(appId))
        assertEquals(0, call("getMobileStatus").value)
        // Still one request: the second getMobileStatus did not reach the server.
        assertEquals(1, server.received.size)
    }

    @Test
    fun test08_otpCalls() {
        // Mode 0 with this secret, step 30 and size 8 must give the same code as rfc6238(), which
        // uses HmacSHA1.
        val registered = call(
            "registerOtp", "bioShareOtpSecret" to "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "bioShareOtpStep" to 30,
            "bioShareOtpSize" to 8, "bioShareOtpEncryptionMode" to 0, "bioShareOtpIssuer" to "Test"
        )
        assertEquals(true, registered.value)
        // The expected code is taken before and after the call, so a 30 s boundary passed during
        // the call still matches one of the two.
        val before = rfc6238()
        val code = call("getOtp", "bioShareTokenIdentifier" to "Test").value
        assertTrue("$code", code == before || code == rfc6238())
        // remaining is step minus unix seconds modulo step, so for step 30 it lies in 1..30 and is
        // never 0.
        val remaining = call("getRemainingTime", "bioShareTokenIdentifier" to "Test").value as Int
        assertTrue("$remaining", remaining in 1..30)
        // getOtpModels gives each entry as a map, with mode as its numeric code.
        assertEquals(
            listOf(mapOf("secret" to "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "size" to 8, "mode" to 0, "step" to 30, "issuer" to "Test")),
            call("getOtpModels").value
        )
        // The first removal answers true because the entry existed; after it, isOtpRegistered and
        // a second removal both answer false.
        assertEquals(true, call("unregisterOtp", "bioShareTokenIdentifier" to "Test").value)
        assertEquals(false, call("isOtpRegistered", "bioShareTokenIdentifier" to "Test").value)
        assertEquals(false, call("unregisterOtp", "bioShareTokenIdentifier" to "Test").value)
    }

    /** RFC 6238 with HMAC-SHA1, 8 digits, 30 s, the RFC's secret "12345678901234567890". */
    private fun rfc6238(): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec("12345678901234567890".toByteArray(), "HmacSHA1"))
        // Milliseconds divided by 30000 gives the same counter as unix seconds divided by a 30 s
        // step in OtpInternal.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        // A SHA-1 hash is 20 bytes, so hash[19] is the last byte, whose low four bits pick the
        // offset, as in generateCode.
        val binary = ByteBuffer.wrap(hash, hash[19].toInt() and 15, 4).int and 0x7fffffff
        return (binary % 100000000).toString().padStart(8, '0')
    }

    @Test
    fun test09_openBiometricsDialog() {
        assertEquals(true, call("openBiometricsDialog").value)
        FingerprintSensor.next = FingerprintSensor.Answer.CANCEL
        // The CANCEL answer comes back as error 10005.
        assertError("10005", call("openBiometricsDialog"))
    }

    @Test
    fun test10_pluginLifecycle() {
        // Without an activity no reply comes, so the short timeouts make host.call give null; once
        // reattached the same call is answered again.
        host.plugin.onDetachedFromActivity()
        val check = mapOf("bioShareTokenIdentifier" to "none")
        assertNull(host.call("isOtpRegistered", check, 300))
        host.plugin.onAttachedToActivity(host.binding)
        assertEquals(false, host.call("isOtpRegistered", check)!!.value)
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertNull(host.call("isOtpRegistered", check, 300))
        host.plugin.onReattachedToActivityForConfigChanges(host.binding)
        assertEquals(false, host.call("isOtpRegistered", check)!!.value)
        host.detach()
        // After detaching from the engine as well, calls still get no reply.
        assertNull(host.call("isOtpRegistered", check, 100))
    }

    @Test
    fun otpRules() {
        fun register(secret: String, step: Int, size: Int) = call(
            "registerOtp", "bioShareOtpSecret" to secret, "bioShareOtpStep" to step,
            "bioShareOtpSize" to size, "bioShareOtpEncryptionMode" to 1, "bioShareOtpIssuer" to "Rules"
        )
        // Sizes 5 and 9 are outside 6..8, step 0 is not above 0, and "not base32!" fails the
        // alphabet check, so each answers 30000.
        for (size in listOf(5, 9)) assertError("30000", register("GEZDGNBV", 30, size))
        assertError("30000", register("GEZDGNBV", 0, 6))
        assertError("30000", register("not base32!", 30, 6))
        // None of the refused registrations stored an entry under "Rules".
        assertEquals(false, call("isOtpRegistered", "bioShareTokenIdentifier" to "Rules").value)
        assertError("30000", call("getOtp", "bioShareTokenIdentifier" to "Unknown"))
        assertError("30000", call("getRemainingTime", "bioShareTokenIdentifier" to "Unknown"))
    }

    @Test
    fun argumentChecksAnswerInTheirOrder() {
        // each reply names the first argument still missing; last, mode 3 is out of range
        val all = listOf("bioShareOtpSecret" to "GEZDGNBV", "bioShareOtpStep" to 30, "bioShareOtpSize" to 6, "bioShareOtpEncryptionMode" to 3)
        // given runs 0..4: with 0..3 arguments the reply names all[given], e.g. given 2 names
        // bioShareOtpSize; with all 4 it names the last key, mode 3.
        for (given in 0..all.size) {
            val reply = host.call("registerOtp", all.take(given).toMap())!!
            assertError("-1", reply)
            assertTrue("$reply", (reply.value as String).contains(all[minOf(given, all.size - 1)].first))
        }
        for (method in listOf("verifyRequest", "denyRequest")) {
            // An empty request id counts as missing and gets -1.
            assertError("-1", call(method, "bioShareRequestId" to ""))
        }
        assertError("-1", call("updatePushToken"))
        assertError("-1", call("register", "bioShareServer" to server.url))
        // No argument error sent anything to the server.
        assertTrue(server.received.isEmpty())
    }
}

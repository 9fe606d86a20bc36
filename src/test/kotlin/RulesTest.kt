/*
 * Calls the public helpers directly rather than through the channel: parsing of push data and
 * server JSON into BioShareRequest, the project's own sequence helpers, the reading and checking
 * of signed server answers, and how BiometricCallback sorts error codes. Each test builds its
 * input inline and checks the values or exceptions that come back.
 */
import android.os.Process
import androidx.biometric.BiometricPrompt
import api.ResponseVerifier
import app.auth.BioShareException
import app.auth.ResultCode
import app.biometric.BiometricCallback
import app.process.ProcessInfoHelper
import app.sequence.map
import app.sequence.toCollection
import app.sequence.toList
import de.welvedor.bioshare.app.bioshare_sdk_flutter.BioShareRequest
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The public calls and the rules the channel methods rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun fromPushDataNeedsIdTitleAndBody() {
        // The push keys id, title and body become id, title and description, with result NONE; a
        // map without id or without title gives null.
        val request = BioShareRequest.fromPushData(mapOf("id" to "r1", "title" to "T", "body" to "B"))!!
        assertEquals(listOf("r1", "T", "B", ResultCode.NONE), listOf(request.id, request.title, request.description, request.bioShareResult))
        assertNull(BioShareRequest.fromPushData(mapOf("title" to "T", "body" to "B")))
        assertNull(BioShareRequest.fromPushData(mapOf("id" to "r1", "body" to "B")))
    }

    @Test
    fun currentProcessCarriesThisPid() {
        assertEquals(Process.myPid(), ProcessInfoHelper.getCurrentProcessInfo(RuntimeEnvironment.getApplication()).c())
    }

    @Test
    fun sequenceMapIsLazyAndToListCopies() {
        var calls = 0
        val source = mutableListOf(1, 2, 3)
        // The explicit import of app.sequence.map makes this resolve to the project's extension,
        // since explicit imports take precedence over Kotlin's default ones.
        val doubled = source.asSequence().map { calls++; it * 2 }
        assertEquals(0, calls)
        val list = doubled.toList()
        source.add(4)
        // The list keeps 2, 4, 6 after 4 is added to the source, and each element was mapped once,
        // so toList copies rather than wraps.
        assertEquals(listOf(2, 4, 6), list)
        assertEquals(3, calls)
        val destination = ArrayList<Int>()
        assertSame(destination, doubled.toCollection(destination))
    }

    /**
     * Map plus lets the extra pairs replace the defaults, so request("CreateDate" to "yesterday")
     * swaps the date.
     */
    private fun request(vararg extra: Pair<String, Any>) = JSONObject(
        mapOf("RequestId" to "r1", "Title" to "T", "Description" to "D", "CreateDate" to "2026-01-02T03:04:05", "ProcessedDate" to "") + extra
    ).toString()

    @Test
    fun fromJsonRules() {
        // Completed without a ResultCode gives INCONCLUSIVE, New gives NONE, ResultCode 2 gives
        // DENIED, and an unknown code such as 99 falls back to INCONCLUSIVE.
        assertEquals(ResultCode.INCONCLUSIVE, BioShareRequest.fromJson(request("Status" to "Completed")).bioShareResult)
        assertEquals(ResultCode.NONE, BioShareRequest.fromJson(request("Status" to "New")).bioShareResult)
        assertEquals(ResultCode.DENIED, BioShareRequest.fromJson(request("ResultCode" to 2)).bioShareResult)
        assertEquals(ResultCode.INCONCLUSIVE, ResultCode.from(99))
        val parsed = BioShareRequest.fromJson(request("CreateDate" to "yesterday"))
        // An unparseable CreateDate gives a null date rather than an exception.
        assertNull(parsed.createDate)
        assertNotNull(BioShareRequest.fromJson(request()).createDate)
        // the same id is the same request, whatever else differs
        assertEquals(1, hashSetOf(BioShareRequest.fromJson(request()), BioShareRequest("r1")).size)
        // A body with only RequestId lacks the required fields and throws JSONException.
        assertThrows(JSONException::class.java) { BioShareRequest.fromJson("{\"RequestId\":\"r1\"}") }
    }

    @Test
    fun responseVerifierReadsTheServersFormAndRefusesForeignSignatures() {
        val signer = Signature.getInstance("SHA512withRSA")
        signer.initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
        // What is signed is the data in its escaped form, backslashes included, exactly the text
        // extractData returns below.
        signer.update("{\\\"retCode\\\":0}".toByteArray())
        val signature = Base64.getEncoder().encodeToString(signer.sign())
        // The answer is a quoted JSON string whose inner JSON has escaped quotes; unescape turns
        // it into plain JSON.
        val answer = "\"{\\\"data\\\":{\\\"retCode\\\":0},\\\"signature\\\":\\\"$signature\\\"}\""
        assertEquals("{\\\"retCode\\\":0}", ResponseVerifier.extractData(answer))
        assertEquals(signature, ResponseVerifier.extractSignature(answer))
        assertEquals("{\"data\":{\"retCode\":0},\"signature\":\"$signature\"}", ResponseVerifier.unescape(answer))
        // The signature itself is valid, but it was made with a fresh key, so verify refuses it
        // with 30005.
        val refused = assertThrows(BioShareException::class.java) { ResponseVerifier.verify(answer) }
        assertEquals(30005, refused.errorCode)
        // An answer without data or signature also throws.
        assertThrows(BioShareException::class.java) { ResponseVerifier.verify("\"{}\"") }
    }

    @Test
    fun lockoutCountsAsLockoutOnlyAfterAFailedAttempt() {
        val outcomes = mutableListOf<String>()
        val callback = object : BiometricCallback() {
            override fun onUserCanceled() { outcomes.add("cancel") }
            override fun onGenericError() { outcomes.add("generic") }
            override fun onLockout() { outcomes.add("lockout") }
            override fun onCryptoSuccess(signature: Signature?) { outcomes.add("success") }
            override fun onErrorMessage(errString: CharSequence) { outcomes.add("message") }
        }
        // Before any failed attempt both lockout codes go to onErrorMessage and HW_UNAVAILABLE to
        // onGenericError; only after onAuthenticationFailed does ERROR_LOCKOUT reach onLockout.
        callback.handleAuthError(BiometricPrompt.ERROR_LOCKOUT, "")
        callback.handleAuthError(BiometricPrompt.ERROR_LOCKOUT_PERMANENT, "")
        callback.handleAuthError(BiometricPrompt.ERROR_HW_UNAVAILABLE, "")
        callback.onAuthenticationFailed()
        callback.handleAuthError(BiometricPrompt.ERROR_LOCKOUT, "")
        assertEquals(listOf("message", "message", "generic", "lockout"), outcomes)
    }
}

package otp

import android.content.Context
import app.auth.BioResult
import de.welvedor.bioshare.app.bioshare_sdk_flutter.otp.OtpEncryptionMode
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.codec.binary.Base32
import org.json.JSONObject

/**
 * Time-based one-time codes (RFC 6238). Entries are kept in the app's SharedPreferences, one per
 * issuer, as JSON.
 */
internal class OtpInternal(context: Context) {

    private val prefs = context.getSharedPreferences("bioshare_otp", Context.MODE_PRIVATE)

    /**
     * Stores the entry for issuer, replacing an earlier one. digit must be 6, 7 or 8, timeStep
     * above 0 and secret valid Base32; a broken rule answers 30000.
     */
    fun addSecret(secret: String, digit: Int, mode: OtpEncryptionMode, timeStep: Int, issuer: String): BioResult<Boolean> {
        if (digit !in 6..8) {
            return BioResult.Failure(30000, "OTP size must be 6, 7 or 8, not $digit")
        }
        if (timeStep <= 0) {
            return BioResult.Failure(30000, "OTP step must be above 0, not $timeStep")
        }
        // An empty string passes the alphabet check, so the decoded length is checked as well.
        if (!Base32().isInAlphabet(secret) || Base32().decode(secret).isEmpty()) {
            return BioResult.Failure(30000, "OTP secret is not valid Base32")
        }
        val entry = JSONObject()
            .put("secret", secret)
            .put("size", digit)
            .put("mode", mode.code)
            .put("step", timeStep)
        // A second entry for the same issuer overwrites the first.
        prefs.edit().putString(issuer, entry.toString()).apply()
        return BioResult.Success(true)
    }

    fun hasSecret(issuer: String): BioResult<Boolean> = BioResult.Success(prefs.contains(issuer))

    /**
     * counter = unix seconds / step, HMAC of the counter with the decoded secret, dynamic
     * truncation to size digits with leading zeros.
     */
    fun generateCode(issuer: String): BioResult<String> {
        val model = load(issuer) ?: return unknown(issuer)
        // The mode's name becomes the JCA name; a name without a matching Mac makes getInstance
        // throw.
        val algorithm = "Hmac" + model.mode.name
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(Base32().decode(model.secret), algorithm))
        // Counter as 8 big-endian bytes, e.g. 59 s with step 30 gives counter 1.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(unixSeconds() / model.step).array())
        // The low 4 bits of the last byte give an offset 0..15, so offset + 4 stays inside a
        // 20-byte SHA-1 hash.
        val offset = hash[hash.size - 1].toInt() and 0x0f
        // Masking the sign bit keeps the value non-negative before the modulo.
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        var modulo = 1
        // 10 to the power size; for 8 digits 100000000, which still fits an Int because size is
        // capped at 8.
        repeat(model.size) { modulo *= 10 }
        // Leading zeros are kept, e.g. 12345 with size 6 gives "012345".
        return BioResult.Success((binary % modulo).toString().padStart(model.size, '0'))
    }

    fun getRemainingSeconds(issuer: String): BioResult<Int> {
        val model = load(issuer) ?: return unknown(issuer)
        // Always 1..step, never 0: step 30 at 59 s gives 1, at 60 s gives 30.
        return BioResult.Success((model.step - unixSeconds() % model.step).toInt())
    }

    /**
     * The stored entries of the given issuers; an empty list means all entries.
     */
    fun listEntries(issuers: List<String>): BioResult<List<OtpModel>> {
        // Unknown issuers are dropped by mapNotNull rather than reported.
        val names = issuers.ifEmpty { prefs.all.keys.sorted() }
        return BioResult.Success(names.mapNotNull { load(it) })
    }

    fun removeIssuer(issuer: String): BioResult<Boolean> {
        // Removing an issuer that is not there still succeeds, with false.
        val present = prefs.contains(issuer)
        prefs.edit().remove(issuer).apply()
        return BioResult.Success(present)
    }

    private fun load(issuer: String): OtpModel? {
        // A stored entry missing a field makes getString or getInt throw JSONException.
        val json = JSONObject(prefs.getString(issuer, null) ?: return null)
        return OtpModel(
            json.getString("secret"),
            json.getInt("size"),
            OtpEncryptionMode.from(json.getInt("mode")),
            json.getInt("step"),
            issuer
        )
    }

    private fun unknown(issuer: String) = BioResult.Failure(30000, "No OTP registered for issuer $issuer")

    private fun unixSeconds() = System.currentTimeMillis() / 1000
}

package app.client

import android.content.Context
import app.biometric.KeyPairStore
import java.security.interfaces.RSAPublicKey
import java.util.UUID

/**
 * Keeps host, push token and app id in the app's SharedPreferences, so they outlive the process.
 * Each read of cpk or bpk makes a new key pair under its alias and returns its public key.
 */
class BioShareClient(private val context: Context) : BioClient {

    private val prefs = context.getSharedPreferences("bioshare_client", Context.MODE_PRIVATE)

    /**
     * No stored host gives an empty string, never null.
     */
    override val baseUrl: String
        get() = prefs.getString(HOST, null) ?: ""

    override val fcm: String
        get() = prefs.getString(TOKEN, null) ?: ""

    /**
     * The first read with no registration creates a random id and stores it, so reading appId
     * registers one; after clear() the next read makes a new id.
     */
    override val appId: String
        get() = getRegistrationId() ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(APP_ID, it).apply()
        }

    /**
     * A null versionName is sent as "".
     */
    override val appVersion: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Two reads give two different keys, so read once per request and reuse that value.
     */
    override val cpk: String
        get() = newPublicKey("bs_communication_cert")

    override val bpk: String
        get() = newPublicKey("bs_bio_cert")

    override val os: String = "Android"

    override fun getRegistrationId(): String? = prefs.getString(APP_ID, null)

    override fun setHost(host: String) {
        prefs.edit().putString(HOST, host).apply()
    }

    override fun setToken(token: String) {
        prefs.edit().putString(TOKEN, token).apply()
    }

    override fun clear() {
        prefs.edit().remove(APP_ID).apply()
    }

    private fun newPublicKey(alias: String): String =
        KeyPairStore.encodePublicKey(KeyPairStore(alias).generateKeyPair().public as RSAPublicKey)

    private companion object {
        const val HOST = "host"
        // These are the stored preference names; renaming one loses values already saved.
        const val TOKEN = "fcm"
        const val APP_ID = "appId"
    }
}

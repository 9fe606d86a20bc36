package app.biometric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec

/**
 * <p>Generates an RSA key pair in the AndroidKeyStore under the given alias, loads it back and
 * creates SHA512withRSA (RSASSA-PKCS1-v1_5) signatures with its private key.</p>
 */
class KeyPairStore internal constructor(private val keyName: String) {

    /**
     * Returns null when the alias has no entry, so callers can tell a missing key from a failed
     * load.
     */
    private fun loadKeyPair(): KeyPair? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        var result: KeyPair? = null
        if (keyStore.containsAlias(keyName)) {
            val publicKey = keyStore.getCertificate(keyName).publicKey
            // Android keystore keys are stored without a password, hence the null.
            val privateKey = keyStore.getKey(keyName, null) as PrivateKey
            result = KeyPair(publicKey, privateKey)
        }
        return result
    }

    /**
     * Creates a new key under keyName each call. The private key stays in the keystore, and only
     * sign is allowed.
     */
    fun generateKeyPair(): KeyPair {
        val kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        val builder = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_SIGN
        )
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setDigests(
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512
            )
            // Only the bio certificate key requires user authentication;
            // the key is invalidated when a new biometric is enrolled.
            .setUserAuthenticationRequired(keyName == "bs_bio_cert")
            .setInvalidatedByBiometricEnrollment(true)

        // The spec is bound to keyName, so an existing entry with the same alias is replaced.
        kpGenerator.initialize(builder.build())
        return kpGenerator.generateKeyPair()
    }

    /**
     * Creates a SHA512withRSA signature initialised for signing with the stored private key,
     * to be used in a biometric prompt as a crypto object.
     *
     * @return [Signature] the signature ready for signing
     * @throws RuntimeException If the key pair could not be loaded
     */
    fun createSignature(): Signature {
        // A missing key pair is an error here and is never generated on demand. Call
        // generateKeyPair first.
        val keyPair = loadKeyPair() ?: throw RuntimeException("Signature could not be created!")
        val signature = Signature.getInstance("SHA512withRSA")
        signature.initSign(keyPair.private)

        return signature
    }

    companion object {
        fun encodePublicKey(publicKey: RSAPublicKey): String {
            // BigInteger.toByteArray is signed two's complement. A 2048-bit modulus with its top
            // bit set gives 257 bytes, the first being 0, which is trimmed to 256.
            var modulus = publicKey.modulus.toByteArray()
            // Drop the leading zero sign byte.
            if (modulus[0] == 0.toByte()) {
                val tmp = ByteArray(modulus.size - 1)
                System.arraycopy(modulus, 1, tmp, 0, tmp.size)
                modulus = tmp
            }
            val modulusString = Base64.encodeToString(modulus, Base64.NO_WRAP)
            // The exponent is not trimmed, because a common exponent has no high bit set and gets
            // no sign byte.
            val exponent = publicKey.publicExponent.toByteArray()
            val exponentString = Base64.encodeToString(exponent, Base64.NO_WRAP)

            // Format is "<modulus>,<exponent>": Base64 without line breaks, so the comma is the
            // only separator.
            return "$modulusString,$exponentString"
        }

        /**
         * Checks a Base64 SHA512withRSA signature over the UTF-8 bytes of data, using the fixed
         * public key below.
         */
        fun verifySignature(data: String?, signature: String?): Boolean {
            if (data != null && signature != null) {
                // The prepended zero byte forces a non-negative BigInteger even when the first
                // modulus byte is 0x80 or above.
                val signByte = byteArrayOf(0)
                val modulus = Base64.decode(
                    "wEYD6ubemGYL1dSbmFUYBWERC62/s0aChjOclk/HDwp8Y8fQ44W7ksUXnITLxizhXik1YSKM0gmFOnLb2BeuOsAH+2rgGarxzWIHDckcMtrQfOAt7Blqp53jyE5WbROvWnG3bpvGsyE51pJcszMPuH8buy+P+tq7WqPJWo5efFBiyrNynwIonrAemv4lLMfxLaxE12k38p1ClDm0WzToEH+3imO3UKGU5vXm3Ibg906Xvq1NhLRFu8WkQPtDnJR49gmm8ZxGJvUHBh0mxzKJ9Q9502+4J9GlyA0Jn2dmhB+Tu6y6QVGrq/8j/ysTBKlO9G9MxUyph6mi4PuoZ37HEQ==",
                    Base64.NO_WRAP
                )

                // The zero prefix keeps the modulus positive.
                val modulusKey = BigInteger(
                    signByte + modulus
                )
                // The signum 1 reads the bytes as unsigned, so no sign byte is needed here.
                val exponents = BigInteger(1, Base64.decode("AQAB", Base64.NO_WRAP))

                val keySpec = RSAPublicKeySpec(modulusKey, exponents)
                val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)

                val verificationSignature = Signature.getInstance("SHA512withRSA")
                verificationSignature.initVerify(publicKey)
                verificationSignature.update(data.toByteArray(Charsets.UTF_8))

                // The signature must be Base64 without line breaks. A bad encoding throws rather
                // than returning false.
                return verificationSignature.verify(Base64.decode(signature, Base64.NO_WRAP))
            }

            // A null data or signature always yields false and never throws.
            return false
        }
    }

}

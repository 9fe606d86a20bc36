/*
 * The outcome of an authentication: either an error code with an optional message, or a success
 * value.
 */
package app.biometric

sealed class BiometricResult<out T> {

    data class BioShareError(
        val errorCode: Int,
        val errorMessage: String?
    ) : BiometricResult<Nothing>()

    data class Success<out T>(val value: T) : BiometricResult<T>()
}

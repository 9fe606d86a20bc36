package app.auth

/**
 * Either a non-null value or an error code with an optional message.
 */
sealed class BioResult<out T> {
  data class Success<T : Any>(val value: T) : BioResult<T>()
  data class BioShareError(val errorCode: Int, val errorMessage: String?) : BioResult<Nothing>()
}

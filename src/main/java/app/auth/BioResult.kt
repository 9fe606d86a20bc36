package app.auth

/**
 * Either a non-null value or an error code with an optional message.
 */
sealed class BioResult<out T> {
  data class Success<T : Any>(val value: T) : BioResult<T>()
  data class Failure(val errorCode: Int, val errorMessage: String?) : BioResult<Nothing>()

  /**
   * Runs action with the value of a Success; returns this result so that onFailure can follow.
   */
  @Suppress("UNCHECKED_CAST")
  fun onSuccess(action: (T) -> Unit): BioResult<T> {
    if (this is Success<*>) action(value as T)
    return this
  }

  /**
   * Runs action with the code, the message and the Failure itself; returns this result.
   */
  fun onFailure(action: (errorCode: Int, errorMessage: String?, failure: Failure) -> Unit): BioResult<T> {
    if (this is Failure) action(errorCode, errorMessage, this)
    return this
  }
}

/*
 * Maps integer codes to result states; from returns the matching entry, or logs a warning and
 * returns INCONCLUSIVE for any code outside -1 to 3, such as 7.
 */
package app.auth

enum class ResultCode(val code: Int) {
  NONE(-1),
  VERIFIED(0),
  FAILED(1),
  DENIED(2),
  INCONCLUSIVE(3),
  ;

  companion object {
    fun from(code: Int): ResultCode {
      return try {
        entries.first { it.code == code }
      } catch (e: NoSuchElementException) {
        BioLogger.warning("ResultCode was $code -> Result = $INCONCLUSIVE")
        INCONCLUSIVE
      }
    }
  }
}

/*
 * Pairs a required appId with a commitToken that may be null.
 */
package app.auth

data class RegisterResult(
  val commitToken: String?,
  val appId: String
)

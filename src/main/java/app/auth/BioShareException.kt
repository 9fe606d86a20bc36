/*
 * Base exception that carries a numeric error code alongside its message.
 */
package app.auth

open class BioShareException(val errorCode: Int, errorMessage: String) : Exception(errorMessage)

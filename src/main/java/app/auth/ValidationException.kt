/*
 * A BioShareException that always uses error code 30005 with its message.
 */
package app.auth

class ValidationException(msg: String) : BioShareException(30005, msg)

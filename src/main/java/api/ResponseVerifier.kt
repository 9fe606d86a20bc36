/*
 * Checks and cleans signed server replies that arrive as escaped JSON text. verify uses regexes to
 * pull out the data part and the signature and asks KeyPairStore to check them. On failure it
 * throws BioShareException 30005. unescape then turns the quoted string back into plain JSON.
 */
package api

import app.auth.BioLogger.LOG
import app.auth.BioShareException
import app.biometric.KeyPairStore

class ResponseVerifier {

    companion object parser {

        /**
         * Returns the first capture group of the first match, or null when the pattern is absent.
         */
        fun extractData(response: String): String? = Regex(pattern = "\\{\\\\\"data\\\\\\\"\\:(.*)\\,\\\\\\\"signature\\\\\\\"\\:\\\\\\\"")
                .find(response)
                ?.groupValues?.get(1)

        fun extractSignature(response: String): String? = Regex(pattern = "signature\\\\\":\\\\\\\"(.*)\\\\\\\"")
                .find(response)
                ?.groupValues?.get(1)

        // Strips surrounding quotes and reverts escaped quotes and backslashes
        fun unescape(response: String): String {
            return if (response[0] == '"' && response[response.length - 1] == '"') {
                response.substring(1, response.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
            } else response
        }

        fun verify(response: String) {
            // A missing data part or signature reaches verifySignature as null.
            if (!KeyPairStore.verifySignature(extractData(response), extractSignature(response))) {
                throw BioShareException(30005, "Response signature not verified!")
            } else {
                LOG.verbose("Response Verified!")
            }
        }


    }

}

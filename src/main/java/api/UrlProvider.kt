package api

import java.net.URL

/**
 * Turns the text of a server URL into a URL; MessageRequestFactory opens its connections through it.
 */
interface UrlProvider {
    /**
     * What happens on malformed text is left to the implementation.
     */
    fun toUrl(url: String): URL
}

/*
 * Implements UrlProvider by wrapping the given string directly in java.net.URL.
 */
package api

import java.net.URL

class UrlFactory : UrlProvider {
    override fun toUrl(url: String): URL = URL(url)
}

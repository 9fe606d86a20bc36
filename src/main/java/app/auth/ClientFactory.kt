/*
 * Creates a new BioShareClient for the given context on every call.
 */
package app.auth

import android.content.Context
import app.client.BioShareClient

object ClientFactory {
  fun createClient(context: Context): BioShareClient = BioShareClient(context)
}

/*
 * Wraps a Flutter MethodChannel.Result so that success, error and notImplemented are each posted
 * to the main looper and forwarded to the wrapped result there, whatever thread calls them.
 */
package app.auth

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

class MethodResultHandler(private val delegate: MethodChannel.Result) : MethodChannel.Result {
  private val handler = Handler(Looper.getMainLooper())

  override fun success(result: Any?) {
    handler.post { delegate.success(result) }
  }

  override fun notImplemented() {
    handler.post { delegate.notImplemented() }
  }

  override fun error(errorCode: String, message: String?, details: Any?) {
    handler.post {
      delegate.error(errorCode, message, details)
    }
  }
}

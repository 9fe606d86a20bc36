// Plays the Flutter engine's part for BioSharePlugin under Robolectric: attaches the plug-in to the
// engine and an activity, delivers method calls on its channel and waits for each reply.
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.auth.BioSharePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Each Reply is built from what the plug-in hands to MethodChannel.Result, so equal replies
 * compare equal as data classes.
 */
class FlutterHost(val activity: FragmentActivity) {

    /** A reply: success with its value, or an error with code, message and details. */
    data class Reply(val success: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
        override fun toString() =
            if (success) "success: $value" else "error $code: $message ($value)"
    }

    val messenger = BinaryMessenger()
    val plugin = BioSharePlugin()
    private val engine = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
    val binding = ActivityPluginBinding { activity }

    /**
     * Engine first, then activity, as Flutter attaches a plug-in; detach runs the reverse order.
     * Returns this so the host can be built and attached in one expression.
     */
    fun attach() = apply {
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
    }

    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
    }

    /** Sends the call and idles the main looper until it is answered; null after timeoutMillis. */
    fun call(method: String, arguments: Map<String, Any?>? = null, timeoutMillis: Long = 20000): Reply? {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(true, result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // On error the details go into value, so tests read the error text from
                // reply.value.
                reply = Reply(false, errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply(false, null, "notImplemented") }
        }
        // reply is filled only by the callbacks below; the loop polls it.
        messenger.send(CHANNEL, MethodCall(method, arguments), result)
        val end = System.currentTimeMillis() + timeoutMillis
        while (reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Stays null when nothing answers in time, e.g. while the plug-in is detached.
        return reply
    }

    companion object {
        const val CHANNEL = "de.welvedor.bioshare.app.bioshare_sdk_flutter/bioshareSdk"
    }
}

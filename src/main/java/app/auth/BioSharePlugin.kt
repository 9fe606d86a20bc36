/*
 * Bridges a Flutter method channel to BioShareMethodHandler. Each incoming call is wrapped so that
 * its reply is posted to the main thread, then dispatched by method name together with the current
 * FragmentActivity. Attaching to the engine creates the channel and stores the application
 * context. Attaching or reattaching to an activity stores that activity, and either detach
 * callback clears it. A call that arrives while no activity is stored, or that has an unknown
 * name, is only logged and gets no reply through its result.
 */
package app.auth

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class BioSharePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private val TAG = "BioShareFlutterSdk"
  private lateinit var context : Context
  private var activity: FragmentActivity? = null;
  /**
   * One handler instance serves every call for as long as the plugin lives.
   */
  private val handler = BioShareMethodHandler()
  private lateinit var channel : MethodChannel

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d(TAG, "Attaching activity")
    // The cast throws ClassCastException if the host activity is not a FragmentActivity.
    activity = binding.activity as FragmentActivity;
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must use this exact channel name for its calls to reach onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "de.welvedor.bioshare.app.bioshare_sdk_flutter/bioshareSdk")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // A configuration change also drops the activity until onReattachedToActivityForConfigChanges
    // stores the new one.
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops onMethodCall from receiving further calls on this channel.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, rawResult: MethodChannel.Result) {
    // The wrapper lets the handler reply from any thread, because MethodResultHandler posts every
    // reply to the main looper.
    val result = MethodResultHandler(rawResult)
    val method = call.method
    Log.d(TAG, "platform method channel call received: $method")
    val activity = this.activity ?: return
    when (method) {
      "register" -> {
        handler.register(call, result, activity)
      }
      "updatePushToken" -> {
        handler.updatePushToken(call, result, activity)
      }
      "verifyRequest" -> {
        handler.verifyRequest(call, result, activity)
      }
      "denyRequest" -> {
        handler.denyRequest(call, result, activity)
      }
      "unregister" -> {
        handler.unregister(call, result, activity)
      }
      "registerOtp" -> {
        handler.registerOtp(call, result, activity)
      }
      "unregisterOtp" -> {
        handler.unregisterOtp(call, result, activity)
      }
      "getMobileStatus" -> {
        handler.getMobileStatus(call, result, activity)
      }
      "getRequests" -> {
        handler.getRequests(call, result, activity)
      }
      "getOtp" -> {
        handler.getOtp(call, result, activity)
      }
      "getOtpModels" -> {
        handler.getOtpModels(call, result, activity)
      }
      "isOtpRegistered" -> {
        handler.isOtpRegistered(call, result, activity)
      }
      "getRemainingTime" -> {
        handler.getRemainingTime(call, result, activity)
      }
      "openBiometricsDialog" -> {
        handler.openBiometricsDialog(call, result, activity)
      }
      else -> {
        Log.d(TAG, "unhandled method: $method")
        return
      }
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.d(TAG, "Attaching activity")
    activity = binding.activity as FragmentActivity;
  }
}

// Stand-in for Flutter's BinaryMessenger (the host program, Flutter, supplies the real one). It keeps
// the handler set on each channel name and is how the host delivers a call to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Hands the call to the channel's handler; returns false when no handler is set on that name. */
  public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      return false;
    }
    // A handler that throws passes the exception up here; Flutter's channel answers with an error
    // reply.
    handler.onMethodCall(call, result);
    return true;
  }
}

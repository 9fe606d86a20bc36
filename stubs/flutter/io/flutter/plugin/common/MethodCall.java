// Stand-in for Flutter's MethodCall (the host program, Flutter, supplies the real one).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, a map of named values or null. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Non-map arguments give null here; Flutter's MethodCall throws.
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }

  public boolean hasArgument(String key) {
    return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
  }
}

// Stand-in for Flutter's MethodChannel (the host program, Flutter, supplies the real one).
package io.flutter.plugin.common;

/** A named channel: the handler set here receives the calls the messenger delivers under that name. */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  /**
   * Flutter's channel also encodes calls with a codec; here calls pass unencoded.
   */
  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}

// Stand-in for the Flutter embedding's ActivityPluginBinding (the host program, Flutter, supplies the real one).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}

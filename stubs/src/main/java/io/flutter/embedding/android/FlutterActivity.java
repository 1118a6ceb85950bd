// Stand-in for Flutter's embedding, which no registry reached here serves: an Activity that creates
// its engine in onCreate and lets the subclass configure it. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Only the engine setup is imitated; Flutter's FlutterActivity also attaches and draws a Flutter
 * view.
 */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  /**
   * Empty here; Flutter's version registers the app's generated plugins.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}

// Stand-in for Flutter's embedding, which no registry reached here serves: an engine with no Dart
// VM, whose executor is the messenger the channels register on.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Flutter's FlutterEngine constructor requires a Context.
 */
public class FlutterEngine {
  private final BinaryMessenger dartExecutor = new BinaryMessenger();

  public BinaryMessenger getDartExecutor() {
    return dartExecutor;
  }
}

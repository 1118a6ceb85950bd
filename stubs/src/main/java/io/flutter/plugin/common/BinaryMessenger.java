// Stand-in for Flutter's embedding, which no registry reached here serves. It keeps the handlers
// that channels register, and is the Dart side's way in: a call delivered on a named method channel,
// or a listen and cancel on a named event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * An interface in Flutter that carries encoded byte messages; this class dispatches decoded calls
 * itself.
 */
public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Hands the call to the channel's handler; a channel without one answers not implemented. */
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(arguments, events);
  }

  public void cancel(String channel, Object arguments) {
    streamHandlers.get(channel).onCancel(arguments);
  }
}

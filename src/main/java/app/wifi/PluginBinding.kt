package app.wifi

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Handler of app/wifi_http: sends the Dart side's HTTP requests over the Wi-Fi network. */
class PluginBinding(val applicationContext: Context) : MethodChannel.MethodCallHandler {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "httpRequest") {
      result.notImplemented()
      return
    }
    val url = call.argument<String>("url")
    if (url == null) {
      result.error("bad_args", "httpRequest requires a url", null)
      return
    }
    val method = call.argument<String>("method") ?: "GET"
    val headers = call.argument<Map<String, String>>("headers")
    val body = call.argument<Map<String, String>>("body")
    scope.launch { portalFetchCoroutine(url, method, headers, body, result) }
  }
}

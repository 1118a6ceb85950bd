/*
 * Runs a Wi-Fi-bound HTTP request and sends the outcome on the main thread, where MethodChannel
 * replies are made. A null response becomes net_error; otherwise status, headers and body return
 * as a map.
 */
package app.wifi

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PluginBinding.portalFetchCoroutine(
  url: String,
  method: String,
  headers: Map<String, String>?,
  body: Map<String, String>?,
  result: MethodChannel.Result
) {
  // The request blocks the thread of whatever dispatcher the caller runs on.
  val response = WifiHttpClient.httpRequest(applicationContext, url, method, headers, body)
  withContext(Dispatchers.Main) {
    if (response == null) {
      result.error("net_error", "No Wi-Fi network available", null)
    } else {
      result.success(
        mapOf("statusCode" to response.statusCode, "headers" to response.headers, "body" to response.body)
      )
    }
  }
}

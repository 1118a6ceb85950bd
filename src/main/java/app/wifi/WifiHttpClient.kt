/*
 * Sends HTTP requests pinned to the Wi-Fi network even when another network is the default, and
 * can report that network as working to the system. findWifiNetwork prefers the active network
 * when it is Wi-Fi and otherwise scans all networks. httpRequest uses it, binds the whole process
 * to that network under a shared lock, and restores the previous binding afterwards. Any failure
 * yields null rather than an exception.
 */
package app.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

object WifiHttpClient {
  /**
   * Serializes httpRequest calls, because the process binding is global and overlapping requests
   * would restore each other's bindings out of order.
   */
  private val lock = Any()

  /** Locate the live Wi-Fi network, or null. */
  fun findWifiNetwork(context: Context): Network? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    cm.activeNetwork?.let { active ->
      val caps = cm.getNetworkCapabilities(active)
      if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) return active
    }
    // With several Wi-Fi networks, the first one the framework lists wins.
    for (network in cm.allNetworks) {
      val caps = cm.getNetworkCapabilities(network)
      if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) return network
    }
    return null
  }

  /**
   * Report to the framework that the Wi-Fi network has working connectivity.
   */
  fun reportWifiConnectivity(context: Context) {
    try {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // Nothing is reported when no Wi-Fi network is found.
      val wifi = findWifiNetwork(context) ?: return
      cm.reportNetworkConnectivity(wifi, true)
    } catch (_: Exception) {
      // Best effort.
    }
  }

  /**
   * Perform an HTTP request over the Wi-Fi network.
   * Returns null when no Wi-Fi network is available or the request fails.
   */
  fun httpRequest(
    context: Context,
    urlString: String,
    method: String,
    headers: Map<String, String>?,
    body: Map<String, String>?,
  ): HttpResult? {
    val wifiNetwork = findWifiNetwork(context) ?: return null
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    synchronized(lock) {
      // The prior binding, which may be null for none, is saved so the outer finally can put it
      // back.
      val previousBinding = cm.boundNetworkForProcess
      cm.bindProcessToNetwork(wifiNetwork)
      try {
        val conn = wifiNetwork.openConnection(URL(urlString)) as HttpURLConnection
        try {
          conn.requestMethod = method
          // Redirects are not followed, so the caller sees the 3xx status and Location header
          // itself.
          conn.instanceFollowRedirects = false
          conn.connectTimeout = 5000
          conn.readTimeout = 5000

          headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }

          // Only POST sends a body; with any other method the body map is ignored.
          if (method == "POST" && body != null) {
            conn.doOutput = true
            // A caller-supplied Content-Type is kept, and only an absent one defaults to form
            // encoding.
            if (conn.getRequestProperty("Content-Type") == null) {
              conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // Keys and values are URL-encoded in map order, e.g. {user=a b, pw=x&y} becomes
            // user=a+b&pw=x%26y.
            val encoded = body.entries.joinToString("&") { (k, v) ->
              "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
            }
            OutputStreamWriter(conn.outputStream).use { writer ->
              writer.write(encoded)
              writer.flush()
            }
          }

          val statusCode = conn.responseCode

          val responseHeaders = LinkedHashMap<String, String>()
          conn.headerFields?.forEach { (k, v) ->
            if (k != null && v.isNotEmpty()) {
              // Names are lowercased and repeated values are joined, e.g. two Set-Cookie lines
              // become "a=1, b=2" under set-cookie. The null key that holds the status line is
              // skipped.
              responseHeaders[k.lowercase(Locale.ROOT)] = v.joinToString(", ")
            }
          }

          val responseBody = try {
            // For status 400 and up the error stream is read, falling back to the input stream
            // when it is null. A read failure leaves the body empty but keeps the status and
            // headers.
            val stream = if (statusCode < 400) conn.inputStream else conn.errorStream ?: conn.inputStream
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
          } catch (_: Exception) {
            ""
          }

          return HttpResult(statusCode, responseHeaders, responseBody)
        } finally {
          conn.disconnect()
        }
      } catch (_: Exception) {
        // Any exception, including a malformed URL or a timeout after 5 seconds, turns into null.
        return null
      } finally {
        // Runs on success, on failure and after the early return, so the binding is always
        // restored.
        cm.bindProcessToNetwork(previousBinding)
      }
    }
  }
}

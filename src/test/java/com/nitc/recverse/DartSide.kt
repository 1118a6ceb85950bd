package com.nitc.recverse

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.ProxyInfo
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/** An error reply on a channel. */
data class ChannelError(val code: String, val message: String?)

/** The reply of a method that no handler knows. */
object NotImplemented {
  override fun toString() = "not implemented"
}

/**
 * Plays the Dart side of MainActivity's channels, and Android's part around them: a device whose
 * active network is Wi-Fi named [SSID], its traffic sent through the HTTP proxy on this machine at
 * [proxyPort], when one is given.
 */
class DartSide(proxyPort: Int? = null, wifi: Boolean = true, intent: Intent? = null) {
  val app: Context = RuntimeEnvironment.getApplication()
  private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private var monitor: ServiceController<WifiMonitorService>? = null
  private val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
  val activity: MainActivity get() = controller.get()
  private val messenger get() = activity.flutterEngine.dartExecutor

  init {
    if (wifi) {
      val shadow = shadowOf(connectivity)
      shadow.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
      )
      val network = connectivity.activeNetwork!!
      val caps = ShadowNetworkCapabilities.newInstance()
      shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      shadow.setNetworkCapabilities(network, caps)
      if (proxyPort != null) shadow.setProxyForNetwork(network, ProxyInfo.buildDirectProxy("127.0.0.1", proxyPort))
      val info = ShadowWifiInfo.newInstance()
      shadowOf(info).setSSID(SSID)
      shadowOf(app.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager).setConnectionInfo(info)
    } else {
      shadowOf(connectivity).clearAllNetworks()
    }
    controller.setup()
  }

  /** Sends one call and runs the main looper until its reply: the value, a ChannelError or NotImplemented. */
  fun call(channel: String, method: String, arguments: Any? = null): Any? {
    val replies = java.util.concurrent.LinkedBlockingQueue<Array<Any?>>()
    messenger.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) = replies.put(arrayOf(result))
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        replies.put(arrayOf(ChannelError(errorCode, errorMessage)))
      override fun notImplemented() = replies.put(arrayOf(NotImplemented))
    })
    val deadline = System.currentTimeMillis() + 20_000
    while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    val reply = (replies.poll() ?: error("no reply to $channel $method"))[0]
    if (channel == "app/wifi_monitor") wifiMonitor(method)
    return reply
  }

  /** Listens on an event channel; the events arrive in the returned list. */
  fun listen(channel: String): List<Any?> {
    val events = mutableListOf<Any?>()
    messenger.listen(channel, null, object : EventChannel.EventSink {
      override fun success(event: Any?) { events.add(event) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(ChannelError(errorCode, errorMessage)) }
      override fun endOfStream() {}
    })
    return events
  }

  /**
   * Android's part after `start` on app/wifi_monitor: creates and starts the service asked for, tells
   * its callbacks that the Wi-Fi network is available, waits for the sign-in to end and hands
   * MainActivity the intents it was started with. After `stop`, the service is destroyed.
   */
  private fun wifiMonitor(method: String) {
    val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
    if (method == "stop" && shadowApp.nextStoppedService != null) {
      monitor?.destroy()
      monitor = null
    }
    if (method != "start") return
    val intent = shadowApp.nextStartedService ?: return
    val service = Robolectric.buildService(WifiMonitorService::class.java, intent).create().startCommand(0, 1)
    monitor = service
    connectivity.activeNetwork?.let { network -> shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) } }
    runBlocking { service.get().scope.coroutineContext[Job]!!.children.forEach { it.join() } }
    while (true) {
      val started = shadowApp.nextStartedActivity ?: break
      if (started.component?.className == MainActivity::class.java.name) controller.newIntent(started)
    }
  }

  /** The Wi-Fi task's notification as "title: text", or null when there is none. */
  fun wifiNotification(): String? {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    val notification = shadowOf(manager).getNotification(WifiMonitorService.STATUS_ID) ?: return null
    return "${notification.extras.getString("android.title")}: ${notification.extras.getString("android.text")}"
  }
}

const val SSID = "Hostel-WiFi"

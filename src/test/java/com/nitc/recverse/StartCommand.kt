package com.nitc.recverse

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts MainActivity and sends the calls in the system property
 * `calls` ("channel method [JSON arguments]", separated by ";"), printing each reply. The setting
 * `wifiProxy` (a port on 127.0.0.1) points the Wi-Fi network's traffic at a server on this machine.
 * Left out of the plain test run; run it with -Dtest=StartCommand.
 */
@RunWith(RobolectricTestRunner::class)
class StartCommand {
  @Test
  fun start() {
    val dart = DartSide(System.getProperty("wifiProxy")?.toIntOrNull())
    for (line in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val parts = line.split(Regex("\\s+"), limit = 3)
      val (channel, method) = parts[0] to parts.getOrElse(1) { "" }
      val arguments = parts.getOrNull(2)?.let { plain(JSONObject(it)) }
      if (channel == "app/proximity") {
        println("$channel listen -> ${dart.listen(channel)}")
        continue
      }
      println("$channel $method -> ${dart.call(channel, method, arguments)}")
      if (channel == "app/wifi_monitor" && method == "start") {
        println("  Wi-Fi connected; notification: ${dart.wifiNotification() ?: "none"}")
      }
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}

package com.nitc.recverse

import app.wifi.PortalType
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wifi.portal.parseGateway
import wifi.portal.resolvePortal

@RunWith(RobolectricTestRunner::class)
class WifiTest {
  private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0)
  private val connected = "Connected: You're now signed in to $SSID."

  private fun store(vararg entries: Pair<String, Any>) {
    val editor = prefs.edit()
    entries.forEach { (key, value) -> if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String) }
    editor.commit()
  }

  /** The connectivity check redirects to [portalUrl]; every other request gets [page]. */
  private fun portal(portalUrl: String, page: String = "") = PortalServer {
    if (it.url.endsWith("/generate_204")) Answer(302, mapOf("Location" to portalUrl)) else Answer(200, body = page)
  }

  private fun PortalServer.logins() = seen.filter { it.method == "POST" }

  @Test
  fun fortigateLoginCarriesCredentialsAndHiddenFieldsAndStoresTheGateway() {
    store("flutter.wifi_auth_username" to "b210001", "flutter.wifi_auth_password" to "pw")
    val page = """<input type="hidden" name="magic" value="0a1b"><INPUT name='4Tredir' type='hidden' value="http://x/">"""
    portal("http://gateway.test:1000/fgtauth?0a1b", page).use { server ->
      val dart = DartSide(server.port)
      dart.call("app/wifi_monitor", "start")
      val login = server.logins().single()
      assertEquals("http://gateway.test:1000/", login.url)
      assertEquals(mapOf("username" to "b210001", "password" to "pw", "magic" to "0a1b", "4Tredir" to "http://x/"), login.form)
      assertEquals(connected, dart.wifiNotification())
      val gateway = JSONArray(prefs.getString("flutter.wifi_ip_stack_$SSID", null)).getJSONObject(0)
      assertEquals("fortigate gateway.test 1000", "${gateway["type"]} ${gateway["gatewayIp"]} ${gateway["port"]}")
    }
  }

  @Test
  fun pfsenseAsksForAMissingHostelPasswordAndLogsInWithIt() {
    store("flutter.wifi_auth_username" to "b210001", "flutter.wifi_auth_password" to "pw", "flutter.wifi_auth_same_password" to false)
    portal("http://gateway.test:8002/index.php?zone=hostel_a").use { server ->
      val dart = DartSide(server.port)
      dart.call("app/wifi_monitor", "start")
      assertEquals("Password needed for $SSID: Tap to add your hostel WiFi password.", dart.wifiNotification())
      assertEquals("open_wifi_auth", dart.call("app/wifi_monitor", "consumeInitialAction"))
      assertTrue(server.logins().isEmpty())

      dart.call("app/wifi_monitor", "stop")
      store("flutter.wifi_auth_password_hostel" to "hostel-pw")
      dart.call("app/wifi_monitor", "start")
      val login = server.logins().single()
      assertEquals("http://gateway.test:8002/index.php?zone=hostel_a", login.url)
      assertEquals(mapOf("auth_user" to "b210001", "auth_pass" to "hostel-pw", "accept" to "Login"), login.form)
      assertEquals(connected, dart.wifiNotification())
    }
  }

  @Test
  fun withoutUsernameTheAppOpensAndWhenOnlineNoLoginIsNeeded() {
    PortalServer { Answer(204) }.use { server ->
      val dart = DartSide(server.port)
      dart.call("app/wifi_monitor", "start")
      assertEquals("open_wifi_auth", dart.call("app/wifi_monitor", "consumeInitialAction"))
      assertNull(dart.wifiNotification())

      dart.call("app/wifi_monitor", "stop")
      store("flutter.wifi_auth_username" to "b210001", "flutter.wifi_auth_password" to "pw")
      dart.call("app/wifi_monitor", "start")
      assertEquals(connected, dart.wifiNotification())
      assertTrue(server.logins().isEmpty())
    }
  }

  @Test
  fun wifiHttpRequestsGoOverWifiAndFailWithoutIt() {
    PortalServer { Answer(201, mapOf("X-Seen" to "${it.method} ${it.form}"), "hello ${it.url}") }.use { server ->
      val dart = DartSide(server.port)
      val get = dart.call("app/wifi_http", "httpRequest", mapOf("url" to "http://api.test/a?b=1")) as Map<*, *>
      assertEquals(201, get["statusCode"])
      assertEquals("GET {}", (get["headers"] as Map<*, *>)["x-seen"])
      assertEquals("hello http://api.test/a?b=1", get["body"])
      val form = mapOf("url" to "http://api.test/form", "method" to "POST", "body" to mapOf("a" to "x y", "b" to "&"))
      val post = dart.call("app/wifi_http", "httpRequest", form) as Map<*, *>
      assertEquals("POST {a=x y, b=&}", (post["headers"] as Map<*, *>)["x-seen"])
      assertEquals("bad_args", (dart.call("app/wifi_http", "httpRequest", mapOf("method" to "GET")) as ChannelError).code)
    }
    assertEquals("net_error", (DartSide(wifi = false).call("app/wifi_http", "httpRequest", mapOf("url" to "http://api.test/")) as ChannelError).code)
  }

  @Test
  fun portalRules() {
    val unknown = parseGateway("http://login.test/welcome", "")
    assertEquals(PortalType.UNKNOWN to 80, unknown.type to unknown.port)
    val pfsense = parseGateway("http://gateway.test/index.php", "")
    assertEquals(PortalType.PFSENSE to "hostel", pfsense.type to pfsense.zone)

    PortalServer {
      when {
        it.url.endsWith("/generate_204") -> Answer(302, mapOf("Location" to "http://gateway.test:1000/login"))
        it.url.endsWith("/login") -> Answer(302, mapOf("Location" to "/fgtauth?abc"))
        else -> Answer(200)
      }
    }.use { server ->
      val info = resolvePortal(DartSide(server.port).app)!!
      assertEquals(PortalType.FORTIGATE to "http://gateway.test:1000/fgtauth?abc", info.type to info.fullUrl)
    }
  }
}

package com.nitc.recverse

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun openWifiAuthIsHandedOverOnceAndUnknownMethodsAreNotImplemented() {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open_wifi_auth", true)
    val dart = DartSide(intent = intent)
    assertEquals("open_wifi_auth", dart.call("app/wifi_monitor", "consumeInitialAction"))
    assertNull(dart.call("app/wifi_monitor", "consumeInitialAction"))
    assertSame(NotImplemented, dart.call("app/wifi_monitor", "restart"))
  }
}

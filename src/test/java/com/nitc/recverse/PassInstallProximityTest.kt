package com.nitc.recverse

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.nfc.NfcAdapter
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PassInstallProximityTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xF0.toByte(), 0x52, 0x45, 0x43, 0x56, 0x45, 0x52)
  private val notFound = byteArrayOf(0x6A, 0x82.toByte())

  private fun DartSide.errorCode(channel: String, method: String, arguments: Any?) = (call(channel, method, arguments) as ChannelError).code

  @Test
  fun nfcPassIsAnsweredUntilClearedOrExpired() {
    val dart = DartSide()
    val card = Robolectric.setupService(IdCardHceService::class.java)
    dart.call("app/nfc_pass", "setPass", mapOf("token" to "pass-123", "expiresAt" to System.currentTimeMillis() + 60_000))
    assertArrayEquals("pass-123".toByteArray() + byteArrayOf(0x90.toByte(), 0x00), card.processCommandApdu(select, null))
    dart.call("app/nfc_pass", "clearPass")
    assertArrayEquals(notFound, card.processCommandApdu(select, null))
    dart.call("app/nfc_pass", "setPass", mapOf("token" to "pass-123", "expiresAt" to System.currentTimeMillis() - 1))
    assertArrayEquals(notFound, card.processCommandApdu(select, null))
    assertEquals("bad_args", dart.errorCode("app/nfc_pass", "setPass", mapOf("expiresAt" to 1)))
  }

  @Test
  fun nfcStatusNeedsHostCardEmulation() {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    val dart = DartSide()
    assertEquals(mapOf("supported" to false, "enabled" to true), dart.call("app/nfc_pass", "getStatus"))
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
    assertEquals(mapOf("supported" to true, "enabled" to true), dart.call("app/nfc_pass", "getStatus"))
  }

  @Test
  fun apkInstallGoesThroughTheFileProviderAndTheSettings() {
    val dart = DartSide()
    val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
    assertEquals(true, dart.call("app/apk_install", "installApk", mapOf("path" to apk.path)))
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("content://com.nitc.recverse.apkprovider/apks/update.apk", install.data.toString())
    assertEquals("application/vnd.android.package-archive", install.type)
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    assertEquals("no_path", dart.errorCode("app/apk_install", "installApk", null))
    assertEquals("missing", dart.errorCode("app/apk_install", "installApk", mapOf("path" to File(app.cacheDir, "none.apk").path)))
    val outside = File(app.filesDir, "outside.apk").apply { writeText("apk") }
    assertEquals("install_failed", dart.errorCode("app/apk_install", "installApk", mapOf("path" to outside.path)))

    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, dart.call("app/apk_install", "canInstallApks"))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, dart.call("app/apk_install", "canInstallApks"))
    assertEquals(true, dart.call("app/apk_install", "openInstallSettings"))
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.nitc.recverse", settings.action to settings.data.toString())
  }

  @Test
  fun proximityIsNearBelowTheMaximumRangeAndFalseWithoutASensor() {
    assertEquals(listOf(false), DartSide().listen("app/proximity"))
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
    shadowOf(sensor).setMaximumRange(5f)
    val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    sensors.addSensor(sensor)
    val events = DartSide().listen("app/proximity")
    for (distance in floatArrayOf(0f, 5f)) {
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(distance)).build())
    }
    assertEquals(listOf(true, false), events)
  }
}

package com.nitc.recverse

import android.content.Intent
import android.os.Bundle
import app.wifi.ChannelCallHandler
import app.wifi.PluginBinding
import app.wifi.ProximityStreamHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  /** Set by an intent with open_wifi_auth; consumeInitialAction reads and clears it. */
  var openWifiAuth = false

  override fun onCreate(savedInstanceState: Bundle?) {
    openWifiAuth = intent?.getBooleanExtra("open_wifi_auth", false) == true
    super.onCreate(savedInstanceState)
  }

  // The Wi-Fi task and its notification reach a running activity here (SINGLE_TOP).
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    if (intent.getBooleanExtra("open_wifi_auth", false)) openWifiAuth = true
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val messenger = flutterEngine.dartExecutor
    MethodChannel(messenger, "app/apk_install").setMethodCallHandler(ChannelCallHandler(this, 0))
    MethodChannel(messenger, "app/nfc_pass").setMethodCallHandler(ChannelCallHandler(this, 1))
    MethodChannel(messenger, "app/wifi_monitor").setMethodCallHandler(ChannelCallHandler(this, 2))
    MethodChannel(messenger, "app/wifi_http").setMethodCallHandler(PluginBinding(applicationContext))
    EventChannel(messenger, "app/proximity").setStreamHandler(ProximityStreamHandler(this))
  }
}

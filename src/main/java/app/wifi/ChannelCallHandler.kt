/*
 * Answers Flutter method-channel calls against the host activity, with the constructor's kind
 * choosing one of three method sets. With 0 it checks install permission, reports the primary ABI,
 * opens the unknown-sources settings screen and launches the package installer for an APK. With 1
 * it reports NFC and host-card-emulation status, opens NFC settings, and writes or clears the
 * token and expiry held on IdCardHceService. Any other value starts or stops WifiMonitorService
 * and hands out a one-shot pending action. The handler holds no state of its own; shared state
 * lives on the activity and IdCardHceService.
 */
package app.wifi

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.nitc.recverse.IdCardHceService
import com.nitc.recverse.MainActivity
import com.nitc.recverse.WifiMonitorService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class ChannelCallHandler(
    private val activity: MainActivity,
    private val kind: Int,
  ) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      when (kind) {
        0 -> when (call.method) {
          // True when the app is allowed to launch the package installer for APKs.
          "canInstallApks" -> {
            // Before Android O there is no per-app install permission to query, so the answer is
            // true; from O on, any exception from the query reads as false.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              try {
                activity.packageManager.canRequestPackageInstalls()
              } catch (_: Exception) {
                false
              }
            } else {
              true
            }
            result.success(ok)
          }
          // First entry of SUPPORTED_ABIS, or null when the list is empty.
          "getPrimaryAbi" -> result.success(
            if (Build.SUPPORTED_ABIS.isNotEmpty()) Build.SUPPORTED_ABIS[0] else null,
          )
          "openInstallSettings" -> {
            // Only O and later have a per-app unknown-sources screen. On older releases, or when
            // starting the screen throws, this reports false instead of an error.
            val opened = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              try {
                activity.startActivity(
                  Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                  ),
                )
                true
              } catch (_: Exception) {
                false
              }
            } else {
              false
            }
            result.success(opened)
          }
          "installApk" -> {
            val path = call.argument<String>("path")
            // A missing path is rejected before any file access; an existing-but-absent file gets
            // its own "missing" code below.
            if (path == null) {
              result.error("no_path", "installApk requires a path", null)
            } else {
              try {
                val file = File(path)
                if (!file.exists()) {
                  result.error("missing", "APK not found at $path", null)
                } else {
                  // The authority is the package name plus ".apkprovider", and it must match a
                  // FileProvider declared for the app. Otherwise getUriForFile throws and the call
                  // ends in install_failed.
                  val uri = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".apkprovider",
                    file,
                  )
                  val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it in its own task.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  }
                  activity.startActivity(installIntent)
                  // Hand off to the package installer.
                  result.success(true)
                }
              } catch (e: Exception) {
                // e.message may be null, in which case the error carries no message.
                result.error("install_failed", e.message, null)
              }
            }
          }
          else -> result.notImplemented()
        }
        1 -> when (call.method) {
          "getStatus" -> {
            // Stays null when getDefaultAdapter throws or the device has no NFC, so both flags
            // below come out false.
            var adapter: NfcAdapter? = null
            try {
              adapter = NfcAdapter.getDefaultAdapter(activity)
            } catch (_: Exception) {
              // Treat as not supported / off.
            }
            // Host card emulation is needed for a reader to talk to this device.
            val hceOk = activity.packageManager
              .hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
            // supported needs both an adapter and HCE, while enabled only reflects whether the
            // adapter is on, so enabled can be true while supported is false on a device without
            // HCE.
            result.success(
              mapOf(
                "supported" to (adapter != null && hceOk),
                "enabled" to (adapter?.isEnabled ?: false),
              )
            )
          }
          // Open the system NFC settings.
          "openNfcSettings" -> {
            activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            result.success(true)
          }
          // Store the pass token and its expiry for the card emulation service.
          "setPass" -> {
            val token = call.argument<String>("token")
            // The expiry is read as Number and widened, so an Int or a Long from Dart both work. A
            // missing token or expiry is rejected without touching the stored pass.
            val expiresAt = call.argument<Number>("expiresAt")?.toLong()
            if (token == null || expiresAt == null) {
              result.error("bad_args", "setPass requires token + expiresAt", null)
            } else {
              IdCardHceService.token = token
              IdCardHceService.expiresAt = expiresAt
              result.success(true)
            }
          }
          // Clear the stored pass.
          "clearPass" -> {
            // Both fields are reset together so no stale expiry remains alongside a cleared token.
            IdCardHceService.token = null
            IdCardHceService.expiresAt = 0L
            result.success(true)
          }
          else -> result.notImplemented()
        }
        else -> when (call.method) {
          "start" -> {
            try {
              val intent = Intent(activity, WifiMonitorService::class.java)
              // Start failures are ignored, so the true reply means a start was attempted, not
              // that the service is running.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent)
              } else {
                activity.startService(intent)
              }
            } catch (_: Exception) {
              // Swallow start failure — best-effort.
            }
            result.success(true)
          }
          "stop" -> {
            try {
              activity.stopService(Intent(activity, WifiMonitorService::class.java))
            } catch (_: Exception) {}
            // Like start, stop replies true even when stopService threw.
            result.success(true)
          }
          "consumeInitialAction" -> {
            // Reads and then clears the activity's openWifiAuth flag, so only the first call after
            // it is set gets "open_wifi_auth". Later calls get null until the flag is set again.
            val action = if (activity.openWifiAuth) "open_wifi_auth" else null
            activity.openWifiAuth = false
            result.success(action)
          }
          else -> result.notImplemented()
        }
      }
    }
  }

/*
 * Coroutine body that tries to get the device signed in on the network named by ssid, keeping the
 * user informed through notifications posted by the service. It first requires a stored username
 * and password, and a missing one opens the main screen and clears the status notification. With
 * both present it checks for internet access. Only when that check fails does it resolve the
 * captive portal, look up credentials for that portal's type and log in, ending with a success,
 * password-needed or failure notification.
 */
package app.wifi;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nitc.recverse.MainActivity;
import com.nitc.recverse.WifiMonitorService;

import wifi.portal.PortalUtilsKt;

import androidx.core.app.NotificationManagerCompat;

public final class WifiConnectTask extends SuspendLambda implements Function2<Object, Object, Object> {
  public final WifiMonitorService service;
  public final String ssid;

  public WifiConnectTask(WifiMonitorService service, String ssid, Continuation continuation) {
    super(2, continuation);
    this.service = service;
    this.ssid = ssid;
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    return new WifiConnectTask(this.service, this.ssid, continuation);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((WifiConnectTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    ResultKt.throwOnFailure(obj);
    service.showConnectingNotification(ssid);

    // Without stored credentials, open the app's WiFi sign-in screen instead of logging in.
    SharedPreferences prefs = service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    // The stored values serve only as a presence check; the login below takes its credentials from
    // loadCredentials, keyed by portal type.
    String username = prefs.getString("flutter.wifi_auth_username", null);
    if (username == null || username.length() == 0) {
      Intent intent = new Intent(service, MainActivity.class);
      // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP reuses
      // the activity when it is already on top.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("open_wifi_auth", true);
      // A failed launch is ignored, so the status notification is still cancelled and the task
      // still ends normally.
      try { service.startActivity(intent); } catch (Exception e) {}
      NotificationManagerCompat.from(service).cancel(WifiMonitorService.STATUS_ID);
      return Unit.INSTANCE;
    }
    String password = prefs.getString("flutter.wifi_auth_password", null);
    // An empty or missing password takes the same path as an empty username.
    if (password == null || password.length() == 0) {
      Intent intent = new Intent(service, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("open_wifi_auth", true);
      try { service.startActivity(intent); } catch (Exception e) {}
      NotificationManagerCompat.from(service).cancel(WifiMonitorService.STATUS_ID);
      return Unit.INSTANCE;
    }

    // When the network already reaches the internet, no portal login is attempted.
    if (PortalUtilsKt.hasInternetAccess(service)) {
      service.showStatusNotification("Connected", "You're now signed in to " + ssid + ".", false);
    } else {
      PortalInfo info = null;
      // Any exception while resolving leaves info null, which falls through to the final failure
      // notification.
      try { info = PortalUtilsKt.resolvePortal(service); } catch (Exception e) {}
      // Credentials are looked up only when a portal was found.
      Pair<String, String> creds = info != null ? PortalUtilsKt.loadCredentials(service, info.type) : null;

      if (info != null && creds == null) {
        Intent i = new Intent(service, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("open_wifi_auth", true);
        try { service.startActivity(i); } catch (Exception e) {}
        service.showStatusNotification("Password needed for " + ssid, "Tap to add your hostel WiFi password.", true);
      } else if (info != null && creds != null) {
        // The boolean returned by loginAndStore alone picks between the connected and failure
        // notifications.
        boolean ok = PortalUtilsKt.loginAndStore(service, info, creds.getFirst(), creds.getSecond());
        // The last argument is false only on the connected notifications and true on the
        // password-needed and failure ones.
        if (ok) service.showStatusNotification("Connected", "You're now signed in to " + ssid + ".", false);
        else service.showStatusNotification("Couldn't connect to " + ssid, "Tap to open RecVerse and try signing in manually.", true);
      } else {
        // Reached when portal resolution threw or returned null.
        service.showStatusNotification("Couldn't connect to " + ssid, "Tap to open RecVerse and try signing in manually.", true);
      }
    }
    return Unit.INSTANCE;
  }
}

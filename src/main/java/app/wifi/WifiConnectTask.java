package app.wifi;

import kotlinx.coroutines.CoroutineScope;

import android.content.Intent;
import android.content.SharedPreferences;

import com.nitc.recverse.MainActivity;
import com.nitc.recverse.WifiMonitorService;

import wifi.portal.PortalUtilsKt;

import androidx.core.app.NotificationManagerCompat;

public final class WifiConnectTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
  public final WifiMonitorService service;
  public final String ssid;

  public WifiConnectTask(WifiMonitorService wifiMonitorService, String str, kotlin.coroutines.Continuation continuation) {
    super(2, continuation);
    this.service = wifiMonitorService;
    this.ssid = str;
  }

  @Override
  public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
    return new WifiConnectTask(this.service, this.ssid, continuation);
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    return ((WifiConnectTask) create((CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    kotlin.ResultKt.throwOnFailure(obj);
    WifiMonitorService wifiMonitorService = this.service;
    String str = this.ssid;
    WifiMonitorService wifiMonitorService2 = wifiMonitorService;
    // Shown first, so the user sees progress even when the task stops early for missing
    // credentials.
    wifiMonitorService2.showConnectingNotification(str);

    // Without stored credentials, open the app's WiFi sign-in screen instead of logging in.
    SharedPreferences prefs = wifiMonitorService2.getSharedPreferences("FlutterSharedPreferences", 0);
    String username = prefs.getString("flutter.wifi_auth_username", null);
    if (username == null || username.length() == 0) {
      Intent intent = new Intent(wifiMonitorService2, MainActivity.class);
      // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
      // instance already on top.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("open_wifi_auth", true);
      // A failed launch is ignored so the task still finishes and returns.
      try { wifiMonitorService2.startActivity(intent); } catch (Exception e) {}
      NotificationManagerCompat.from(wifiMonitorService2).cancel(8802);
      return kotlin.Unit.INSTANCE;
    }
    // A missing or empty password is handled exactly like a missing username.
    String password = prefs.getString("flutter.wifi_auth_password", null);
    if (password == null || password.length() == 0) {
      Intent intent = new Intent(wifiMonitorService2, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("open_wifi_auth", true);
      try { wifiMonitorService2.startActivity(intent); } catch (Exception e) {}
      NotificationManagerCompat.from(wifiMonitorService2).cancel(8802);
      return kotlin.Unit.INSTANCE;
    }

    // With internet already reachable, no portal login is attempted.
    if (PortalUtilsKt.hasInternetAccess(wifiMonitorService2)) {
      wifiMonitorService2.showStatusNotification("Connected", "You're now signed in to " + str + ".", false);
    } else {
      PortalInfo info = null;
      // A portal lookup that throws leaves info null and ends in the manual sign-in notification.
      try { info = PortalUtilsKt.resolvePortal(wifiMonitorService2); } catch (Exception e) {}
      // The preference check above only gates entry; login uses credentials loaded for the
      // portal's type.
      kotlin.Pair creds = info != null ? PortalUtilsKt.loadCredentials(wifiMonitorService2, info.type) : null;

      if (info != null && creds == null) {
        Intent i = new Intent(wifiMonitorService2, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("open_wifi_auth", true);
        try { wifiMonitorService2.startActivity(i); } catch (Exception e) {}
        wifiMonitorService2.showStatusNotification("Password needed for ".concat(str), "Tap to add your hostel WiFi password.", true);
      } else if (info != null && creds != null) {
        boolean ok = PortalUtilsKt.loginAndStore(wifiMonitorService2, info, (String) creds.getFirst(), (String) creds.getSecond());
        if (ok) wifiMonitorService2.showStatusNotification("Connected", "You're now signed in to " + str + ".", false);
        else wifiMonitorService2.showStatusNotification("Couldn't connect to ".concat(str), "Tap to open RecVerse and try signing in manually.", true);
      } else {
        wifiMonitorService2.showStatusNotification("Couldn't connect to ".concat(str), "Tap to open RecVerse and try signing in manually.", true);
      }
    }
    return kotlin.Unit.INSTANCE;
  }
}

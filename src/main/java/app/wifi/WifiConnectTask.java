package app.wifi;

import H5.v_2;

import android.content.Intent;
import android.content.SharedPreferences;

import com.nitc.recverse.MainActivity;
import com.nitc.recverse.WifiMonitorService;

import wifi.portal.PortalUtilsKt;

import z.M_2;

public final class WifiConnectTask extends p5.h_2 implements w5.p_2 {
  public final WifiMonitorService service;
  public final String ssid;

  public WifiConnectTask(WifiMonitorService wifiMonitorService, String str, n5.c_2 continuation) {
    super(2, continuation);
    this.service = wifiMonitorService;
    this.ssid = str;
  }

  @Override
  public final n5.c_2 create(Object obj, n5.c_2 continuation) {
    return new WifiConnectTask(this.service, this.ssid, continuation);
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    return ((WifiConnectTask) create((v_2) obj, (n5.c_2) obj2)).invokeSuspend(k5.v_2.a);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    b3.a_2.S(obj);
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
      new M_2(wifiMonitorService2).a(8802, null);
      return k5.v_2.a;
    }
    // A missing or empty password is handled exactly like a missing username.
    String password = prefs.getString("flutter.wifi_auth_password", null);
    if (password == null || password.length() == 0) {
      Intent intent = new Intent(wifiMonitorService2, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("open_wifi_auth", true);
      try { wifiMonitorService2.startActivity(intent); } catch (Exception e) {}
      new M_2(wifiMonitorService2).a(8802, null);
      return k5.v_2.a;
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
      k5.g_2 creds = info != null ? PortalUtilsKt.loadCredentials(wifiMonitorService2, info.type) : null;

      if (info != null && creds == null) {
        Intent i = new Intent(wifiMonitorService2, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("open_wifi_auth", true);
        try { wifiMonitorService2.startActivity(i); } catch (Exception e) {}
        wifiMonitorService2.showStatusNotification("Password needed for ".concat(str), "Tap to add your hostel WiFi password.", true);
      } else if (info != null && creds != null) {
        boolean ok = PortalUtilsKt.loginAndStore(wifiMonitorService2, info, (String) creds.k, (String) creds.l);
        if (ok) wifiMonitorService2.showStatusNotification("Connected", "You're now signed in to " + str + ".", false);
        else wifiMonitorService2.showStatusNotification("Couldn't connect to ".concat(str), "Tap to open RecVerse and try signing in manually.", true);
      } else {
        wifiMonitorService2.showStatusNotification("Couldn't connect to ".concat(str), "Tap to open RecVerse and try signing in manually.", true);
      }
    }
    return k5.v_2.a;
  }
}

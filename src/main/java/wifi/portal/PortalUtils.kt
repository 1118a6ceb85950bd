/*
 * Detects a captive portal, logs in to it with stored credentials and records the gateway for each
 * Wi-Fi network. resolvePortal follows redirects from a connectivity-check URL and passes the
 * final URL and body to parseGateway. parseGateway classifies the portal by port or path and, for
 * FORTIGATE, scrapes hidden form fields with parseHiddenFields. loginAndStore sends the login to
 * loginFortigate or loginPfsense and retries on failure. On success it puts gatewayToJson's entry
 * at the front of a JSON array kept in "FlutterSharedPreferences" under a key built from the
 * current SSID, the same file loadCredentials reads.
 */
package wifi.portal

import android.content.Context
import app.wifi.HttpResult
import app.wifi.PortalInfo
import app.wifi.PortalType
import app.wifi.WifiHttpClient
import java.net.URI
import org.json.JSONObject

/**
 * On Q and later, every Wi-Fi network's transport info is tried and the first SSID that survives
 * cleanSsid is returned. No match or any exception falls through to the deprecated WifiManager
 * connection info, and null means neither source gave a usable name.
 */
fun currentSsid(context: Context): String? {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network)
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                    val wifiInfo = caps.transportInfo as? android.net.wifi.WifiInfo
                    if (wifiInfo != null) {
                        val cleaned = cleanSsid(wifiInfo.ssid)
                        if (cleaned != null) return cleaned
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    return try {
        @Suppress("DEPRECATION")
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        val ssid = wm.connectionInfo?.ssid
        cleanSsid(ssid)
    } catch (_: Exception) { null }
}

/**
 * Treats null and the "<unknown ssid>" placeholder as absent, removes every double quote and
 * trims, so "\"Lab\"" becomes "Lab" and a name made only of quotes or spaces gives null.
 */
fun cleanSsid(ssid: String?): String? {
    if (ssid == null || ssid == "<unknown ssid>") return null
    val cleaned = ssid.replace("\"", "").trim()
    return cleaned.takeIf { it.isNotEmpty() }
}

/**
 * Returns null when the username or the chosen password is null or empty. The hostel password is
 * read only when the same-password flag is explicitly false and the type is PFSENSE; the flag
 * defaults to true, so an unset flag uses the shared password.
 */
fun loadCredentials(context: Context, type: PortalType): Pair<String, String>? {
    val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val user = prefs.getString("flutter.wifi_auth_username", null)
    if (user.isNullOrEmpty()) return null
    val samePassword = prefs.getBoolean("flutter.wifi_auth_same_password", true)
    val pass = if (!samePassword && type == PortalType.PFSENSE) {
        prefs.getString("flutter.wifi_auth_password_hostel", null)
    } else {
        prefs.getString("flutter.wifi_auth_password", null)
    }
    return if (pass.isNullOrEmpty()) null else Pair(user, pass)
}

fun resolvePortal(context: Context): PortalInfo? {
    val testUrl = "http://www.gstatic.com/generate_204"
    var resp: HttpResult? = null
    var currentUrl = testUrl

    // Follow at most 10 redirects to reach the captive portal page
    for (hops in 0 until 10) {
        resp = WifiHttpClient.httpRequest(context, currentUrl, "GET", null, null) ?: return null
        // A non-redirect status, or a redirect without a "location" entry in the headers map, ends
        // the walk and leaves currentUrl as the page to classify.
        if (resp.statusCode !in 300..399) break
        val location = resp.headers["location"] ?: break
        currentUrl = if (location.startsWith("/")) {
            try {
                URI(currentUrl).resolve(location).toString()
            } catch (_: Exception) { location }
        } else {
            location
        }
    }

    // A malformed URL that makes parseGateway throw gives null instead of propagating the
    // exception.
    return if (resp != null && resp.statusCode != 204) {
        try { parseGateway(currentUrl, resp.body) } catch (_: Exception) { null }
    } else {
        null
    }
}

/**
 * Only an exact 204 counts as online, so a null result or a portal's 200 page both give false.
 */
fun hasInternetAccess(context: Context): Boolean {
    val result = WifiHttpClient.httpRequest(context, "http://www.gstatic.com/generate_204", "GET", null, null)
    return result != null && result.statusCode == 204
}

/**
 * UNKNOWN is rejected before any request is sent. Login gets up to three attempts, waiting 500 ms
 * and then 1000 ms between them, and an exception counts as a failed attempt. An interrupt during
 * a wait stops the retries.
 */
fun loginAndStore(context: Context, info: PortalInfo, username: String, password: String): Boolean {
    if (info.type == PortalType.UNKNOWN) return false
    val maxRetries = 3
    var success = false
    for (attempt in 0 until maxRetries) {
        val result = try {
            when (info.type) {
                PortalType.FORTIGATE -> wifi.portal.loginFortigate(context, info, username, password)
                PortalType.PFSENSE -> wifi.portal.loginPfsense(context, info, username, password)
                PortalType.UNKNOWN -> false
            }
        } catch (_: Exception) { false }

        if (result) {
            success = true
            break
        }
        if (attempt < maxRetries - 1) {
            try { Thread.sleep(500L * (attempt + 1)) } catch (_: InterruptedException) { break }
        }
    }
    if (!success) return false

    // Storing is best effort: a missing SSID is only logged and any exception is swallowed, so the
    // return value reflects the login alone.
    try {
        val ssid = wifi.portal.currentSsid(context)
        if (ssid == null) {
            android.util.Log.w("PortalWorkflow", "Logged in but no SSID resolved; gateway not stored")
        } else {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val key = "flutter.wifi_ip_stack_$ssid"
            // The new entry goes first, followed by the old entries minus any with the same
            // gatewayIp and type. Repeat logins therefore move a gateway to the front without
            // duplicating it. Stored text that fails to parse is discarded and replaced.
            val arr = org.json.JSONArray()
            arr.put(wifi.portal.gatewayToJson(info))
            prefs.getString(key, null)?.let { existing ->
                try {
                    val oldArr = org.json.JSONArray(existing)
                    for (i in 0 until oldArr.length()) {
                        val obj = oldArr.optJSONObject(i) ?: continue
                        if (obj.optString("gatewayIp") == info.gatewayIp &&
                            obj.optString("type") == when (info.type) {
                                PortalType.FORTIGATE -> "fortigate"
                                PortalType.PFSENSE -> "pfsense"
                                PortalType.UNKNOWN -> "unknown"
                            }
                        ) continue
                        arr.put(obj)
                    }
                } catch (_: Exception) {}
            }
            prefs.edit().putString(key, arr.toString()).apply()
        }
    } catch (_: Exception) {}

    // Runs after every successful login, whether or not the gateway was stored.
    WifiHttpClient.reportWifiConnectivity(context)
    return true
}

/**
 * Fields fetched now from fullUrl overwrite same-named fields captured at parse time, and if the
 * fetch fails the captured ones are used alone. Because merged is added after username and
 * password, a hidden field with either name replaces them. A 200, 302 or 303 from the gateway root
 * counts as success.
 */
fun loginFortigate(context: Context, info: PortalInfo, username: String, password: String): Boolean {
    // Refresh the hidden form fields from the portal page before posting.
    var freshHidden = WifiHttpClient.httpRequest(context, info.fullUrl, "GET", null, null)?.let { parseHiddenFields(it.body) } ?: emptyMap()
    val merged = HashMap<String, String>(info.hiddenFields)
    merged.putAll(freshHidden)
    
    val url = "http://${info.gatewayIp}:${info.port}/"
    val formData = HashMap<String, String>().apply {
        put("username", username)
        put("password", password)
        putAll(merged)
    }
    
    val res = WifiHttpClient.httpRequest(
        context,
        url,
        "POST",
        mapOf("Content-Type" to "application/x-www-form-urlencoded"),
        formData
    )
    return res != null && (res.statusCode == 200 || res.statusCode == 302 || res.statusCode == 303)
}

/**
 * Posts the credentials to index.php with the stored zone in the query, and only a 200 or 302
 * counts as success.
 */
fun loginPfsense(context: Context, info: PortalInfo, username: String, password: String): Boolean {
    val url = "http://${info.gatewayIp}:${info.port}/index.php?zone=${info.zone}"
    val formData = mapOf(
        "auth_user" to username,
        "auth_pass" to password,
        "accept" to "Login"
    )
    
    val res = WifiHttpClient.httpRequest(
        context,
        url,
        "POST",
        mapOf("Content-Type" to "application/x-www-form-urlencoded"),
        formData
    )
    return res != null && (res.statusCode == 200 || res.statusCode == 302)
}

/**
 * Port 1000 or a path containing "fgtauth" means FORTIGATE; otherwise port 8002 or a path
 * containing "index.php" means PFSENSE. Each of these forces its own port whatever the URL says.
 * Anything else is UNKNOWN and keeps the URL's port, with -1 (no port given) mapped to 80, and a
 * missing host becomes "".
 */
fun parseGateway(url: String, body: String): PortalInfo {
    val uri = URI(url)
    val host = uri.host ?: ""
    val path = uri.path ?: ""
    val port = uri.port
    
    if (port == 1000 || path.contains("fgtauth")) {
        val hiddenFields = parseHiddenFields(body)
        return PortalInfo(PortalType.FORTIGATE, host, 1000, null, url, hiddenFields)
    } else if (port == 8002 || path.contains("index.php")) {
        // Extract zone manually or default to "hostel"
        var zone = "hostel"
        // Takes the first "zone" parameter from the raw, undecoded query, so "a=1&zone=dorm" gives
        // "dorm", while a query without one keeps "hostel".
        val query = uri.rawQuery
        if (query != null) {
            val params = query.split("&")
            for (p in params) {
                val idx = p.indexOf('=')
                if (idx > 0 && p.substring(0, idx) == "zone") {
                    zone = p.substring(idx + 1)
                    break
                }
            }
        }
        return PortalInfo(PortalType.PFSENSE, host, 8002, zone, url, emptyMap())
    }
    
    return PortalInfo(PortalType.UNKNOWN, host, if (port == -1) 80 else port, null, url, emptyMap())
}

/**
 * Finds input tags whose type is hidden, in either quote style and any letter case, then reads
 * name and value from each tag. Tags without a name are skipped and a missing value becomes "". A
 * repeated name keeps its first position but takes the last value, and the name and value patterns
 * are case-sensitive.
 */
fun parseHiddenFields(html: String): LinkedHashMap<String, String> {
    val map = LinkedHashMap<String, String>()
    val inputRegex = java.util.regex.Pattern.compile("<input[^>]+type=[\"']hidden[\"'][^>]*>", java.util.regex.Pattern.CASE_INSENSITIVE or java.util.regex.Pattern.UNICODE_CASE)
    val nameRegex = java.util.regex.Pattern.compile("name=[\"']([^\"']+)[\"']")
    val valueRegex = java.util.regex.Pattern.compile("value=[\"']([^\"']*)[\"']")
    val matcher = inputRegex.matcher(html)
    while (matcher.find()) {
        val tag = matcher.group()
        val nameMatcher = nameRegex.matcher(tag)
        if (nameMatcher.find()) {
            val name = nameMatcher.group(1) ?: continue
            val valMatcher = valueRegex.matcher(tag)
            val value = if (valMatcher.find()) valMatcher.group(1) ?: "" else ""
            map[name] = value
        }
    }
    return map
}

/**
 * The lowercase type strings match those loginAndStore compares when removing duplicates. The zone
 * is omitted when null, and hidden fields are never written.
 */
fun gatewayToJson(info: PortalInfo): JSONObject {
    val obj = JSONObject()
    obj.put("type", when (info.type) {
        PortalType.FORTIGATE -> "fortigate"
        PortalType.PFSENSE -> "pfsense"
        PortalType.UNKNOWN -> "unknown"
    })
    obj.put("gatewayIp", info.gatewayIp)
    obj.put("port", info.port)
    if (info.zone != null) obj.put("zone", info.zone)
    obj.put("fullUrl", info.fullUrl)
    return obj
}

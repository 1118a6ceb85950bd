/*
 * Value types describing a portal: its kind, gateway IP and port, optional zone, full URL and
 * hidden form fields.
 */
package app.wifi

data class PortalInfo(
  @JvmField val type: PortalType,
  val gatewayIp: String,
  val port: Int,
  val zone: String?,
  val fullUrl: String,
  val hiddenFields: Map<String, String>
)

enum class PortalType { FORTIGATE, PFSENSE, UNKNOWN }

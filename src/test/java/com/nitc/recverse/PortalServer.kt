package com.nitc.recverse

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as the server saw it: the absolute URL the proxy was asked for, and the form it carried. */
data class Seen(val method: String, val url: String, val headers: Map<String, String>, val form: Map<String, String>)

/** The reply to a request: status, headers and body. */
data class Answer(val status: Int, val headers: Map<String, String> = emptyMap(), val body: String = "")

/**
 * An HTTP server on loopback that the Wi-Fi network's proxy setting points at: [route] answers each
 * request by its absolute URL, so the one server plays the connectivity check and the portal.
 */
class PortalServer(private val route: (Seen) -> Answer) : AutoCloseable {
  val seen = java.util.concurrent.CopyOnWriteArrayList<Seen>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val port get() = server.address.port

  init {
    server.createContext("/") { exchange ->
      val text = exchange.requestBody.readBytes().decodeToString()
      val form = text.split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
      }
      val headers = exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.joinToString(", ") }
      val request = Seen(exchange.requestMethod, exchange.requestURI.toString(), headers, form)
      seen.add(request)
      val answer = route(request)
      answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
      val bytes = answer.body.toByteArray()
      exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}

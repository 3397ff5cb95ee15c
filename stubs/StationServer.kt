// Stand-in for the sync server's api/stations.php, which can't be had here; not the real server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the station list held in [file] at /api/stations.php on 127.0.0.1:[port]: GET
 * ?action=list returns it, and a POST of replace_all with [apiKey] replaces it.
 */
fun startStationServer(port: Int, apiKey: String, file: File): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api/stations.php") { exchange ->
        val (code, reply) = runCatching { answer(exchange, apiKey, file) }
            .getOrElse { 400 to JSONObject().put("success", false) }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

private fun answer(exchange: HttpExchange, apiKey: String, file: File): Pair<Int, JSONObject> {
    val failure = JSONObject().put("success", false)
    val stored = JSONObject(if (file.exists()) file.readText() else """{"updated_at": 0, "stations": []}""")
    if (exchange.requestMethod == "GET") {
        if (exchange.requestURI.query != "action=list") return 400 to failure
        return 200 to stored.put("success", true)
    }

    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    if (body.optString("action") != "replace_all") return 400 to failure
    if (body.optString("api_key") != apiKey) return 403 to failure

    // Seconds now, but always above the last updated_at so that each replace counts as newer.
    val updatedAt = maxOf(System.currentTimeMillis() / 1000, stored.optLong("updated_at", 0L) + 1)
    val saved = JSONObject().apply {
        put("updated_at", updatedAt)
        put("stations", body.optJSONArray("stations") ?: JSONArray())
    }
    file.writeText(saved.toString(2))
    return 200 to saved.put("success", true)
}

/**
 * Arguments: port, key and the JSON file that holds the list.
 */
fun main(args: Array<String>) {
    val server = startStationServer(args[0].toInt(), args[1], File(args[2]))
    println("Stand-in sync server on http://127.0.0.1:${server.address.port}/api/stations.php")
}

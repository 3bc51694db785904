// Stand-in for the SDK's config backend (it can't be had here). On localhost, a free port:
// POST /config answers the config file <id>.json of the CAS id in the request's body from the folder
// it is given ("${server}" in a file stands for its own address), or the error "Not registered ID";
// POST /track keeps and prints each tracking post.
package com.velvovik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServer(private val configs: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    val configRequests = CopyOnWriteArrayList<String>()
    val tracked = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/config") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            configRequests.add(body)
            val file = File(configs, JSONObject(body).optString("id") + ".json")
            reply(exchange, if (file.isFile) file.readText().replace("\${server}", url) else "{\"error\":\"Not registered ID\"}")
        }
        server.createContext("/track") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            tracked.add(body)
            println("Config server: tracking post (User-Agent ${exchange.requestHeaders.getFirst("User-Agent")}): $body")
            reply(exchange, "{}")
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() {
        server.stop(0)
    }
}

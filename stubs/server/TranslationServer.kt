// Stand-in for the translation server that HiTranslator calls: a small HTTP server on loopback that
// takes HiTranslator's JSON (to, text, k, from) and translates with Debian's apertium, the mode named
// by the ISO 639-3 codes of from and to (eng-spa). Point HiTranslator at it with the system property
// "translation.server.url" set to url.
package server

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale

class TranslationServer : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${http.address.hostString}:${http.address.port}/v1/translate"

    init {
        http.createContext("/v1/translate") { exchange ->
            val answer = answer(JSONObject(String(exchange.requestBody.readBytes()))).toString().toByteArray()
            exchange.responseHeaders.add("content-type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        http.start()
    }

    private fun answer(request: JSONObject): JSONObject {
        if (request.optString("k").isEmpty()) return failure(1001, "empty key")
        val text = request.getString("text")
        val from = Locale.forLanguageTag(request.optString("from", "en")).isO3Language
        val to = Locale.forLanguageTag(request.getString("to")).isO3Language
        if (from == to) return success(text)
        val apertium = ProcessBuilder("apertium", "-u", "$from-$to").start()
        apertium.outputStream.use { it.write(text.toByteArray()) }
        val translation = apertium.inputStream.bufferedReader().readText().trim()
        val error = apertium.errorStream.bufferedReader().readText().trim()
        return if (apertium.waitFor() == 0) success(translation) else failure(1002, "$from-$to: $error")
    }

    private fun success(text: String) = JSONObject().put("code", 1000).put("result", JSONObject().put("text", text))

    private fun failure(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    override fun close() = http.stop(0)
}

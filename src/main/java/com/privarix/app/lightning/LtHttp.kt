package com.privarix.app.lightning

import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/** Tiny HttpURLConnection közös wrapper: timeout-ok egy helyen, a hálózati
 *  hibák LtError(NET)-re fordítva. */
object LtHttp {
    class Resp(val code: Int, val body: String)

    /** Kapcsolódási és olvasási időkorlát (ms). */
    var connectTimeoutMs = 10_000
    var readTimeoutMs = 30_000

    fun request(url: String, method: String, headers: Map<String, String>, body: String?): Resp {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = method
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading the code sends the request. An HTTP error status does not throw here: it is
            // returned in Resp together with the error body.
            val code = conn.responseCode
            // 2xx esetén a válasz-, egyébként a hibafolyam; hiányzó folyam → üres szöveg
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            Resp(code, text)
        } catch (e: UnknownHostException) {
            throw LtError(LtError.Kind.NET, "dns")
        } catch (e: SocketTimeoutException) {
            throw LtError(LtError.Kind.NET, "timeout")
        } catch (e: IOException) {
            throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
        } finally {
            // Runs on both success and failure, after the body has already been read.
            conn.disconnect()
        }
    }

    /** Hibatest-üzenet normalizálása: error (vagy detail) mező; objektumnál
     *  annak message vagy status mezője. Legfeljebb 200 karakter, hibánál üres. */
    fun errorMessage(body: String): String {
        val msg = try {
            // A body that is not a JSON object (array, plain text, empty) throws here and yields
            // an empty message.
            val obj = JsonParser.parseString(body).asJsonObject
            val err = obj.get("error") ?: obj.get("detail")
            when {
                err == null -> ""
                err.isJsonObject -> err.asJsonObject.get("message")?.asString
                    ?: err.asJsonObject.get("status")?.asString ?: ""
                else -> err.asString
            }
        } catch (_: Exception) { "" }
        return msg.take(200)
    }
}

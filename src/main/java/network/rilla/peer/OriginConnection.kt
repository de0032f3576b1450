package network.rilla.peer

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** One HTTP GET to origin, answered with origin's status, content type, Content-Range and body. */
class OriginConnection {
    fun get(url: String, range: String?): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        range?.let { connection.setRequestProperty("Range", it) }
        val code = connection.responseCode
        val status = object : Response.IStatus {
            override fun getRequestStatus() = code
            override fun getDescription() = "$code ${connection.responseMessage.orEmpty()}"
        }
        val body = (if (code < 400) connection.inputStream else connection.errorStream) ?: InputStream.nullInputStream()
        // A length of -1, when origin sends none, makes NanoHTTPD send the body chunked.
        return NanoHTTPD.newFixedLengthResponse(status, connection.contentType, body, connection.contentLengthLong).apply {
            connection.getHeaderField("Content-Range")?.let { addHeader("Content-Range", it) }
        }
    }
}

package network.rilla.peer.http

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import network.rilla.peer.http.middleware.Middleware
import network.rilla.peer.util.Utils
import java.util.concurrent.CopyOnWriteArrayList

/** The local HTTP server on 127.0.0.1, at a free port, through which the player fetches media. */
class ProxyServer {
    private val middlewares = CopyOnWriteArrayList<Middleware>()

    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = handle(session, 0)
    }

    // Each middleware may answer itself or call the next one, in the order use added them.
    private fun handle(session: IHTTPSession, index: Int): Response =
        middlewares.getOrNull(index)?.handle(session) { handle(session, index + 1) }
            ?: NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found")

    fun startAsync(): Boolean = runCatching { server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }.isSuccess

    fun getProxyUrlOrNull(): String? = if (server.isAlive) "http://127.0.0.1:${server.listeningPort}" else null

    fun use(middleware: Middleware) {
        middlewares.add(middleware)
    }

    fun buildProxyUrl(url: String): String = Utils.buildProxyUrl(checkNotNull(getProxyUrlOrNull()), url)

    fun stop() = server.stop()
}

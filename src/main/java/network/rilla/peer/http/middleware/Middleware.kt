package network.rilla.peer.http.middleware

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/** One step of the proxy server's request chain; [next] asks the steps after it. */
fun interface Middleware {
    fun handle(session: IHTTPSession, next: () -> Response): Response
}

/**
 * Rewrites [response]'s body with [rewrite] when its first bytes satisfy [isPlaylist]; any other
 * body is streamed on unchanged.
 */
internal fun rewritePlaylist(response: Response, isPlaylist: (String) -> Boolean, rewrite: (String) -> String): Response {
    val body = response.data?.buffered() ?: return response
    body.mark(PEEK_BYTES)
    val head = String(body.readNBytes(PEEK_BYTES))
    body.reset()
    if (!isPlaylist(head)) return response.apply { data = body }
    val text = rewrite(body.use { it.readBytes().decodeToString() })
    return NanoHTTPD.newFixedLengthResponse(response.status, response.mimeType, text)
}

private const val PEEK_BYTES = 4096

/*
 * Rewrites an HLS playlist coming back through the chain so that each variant or segment line and
 * each URI attribute names the proxy. Every URI is first resolved against the playlist's own
 * origin URL, which is taken from the request path, and then wrapped by Utils.buildProxyUrl.
 */
package network.rilla.peer.http.middleware

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import network.rilla.peer.util.Utils
import java.net.URI

/** Points every URI of an HLS playlist, resolved against the playlist's origin URL, at the proxy. */
class HlsPlaylistMiddleware(private val proxyEndpoint: String) : Middleware {
    override fun handle(session: IHTTPSession, next: () -> Response): Response =
        rewritePlaylist(next(), { it.startsWith("#EXTM3U") }) { playlist ->
            val base = URI(Utils.originUrl(session))
            playlist.lines().joinToString("\n") { line ->
                when {
                    line.isBlank() -> line
                    // Tag lines keep their text, and only the quoted value of each URI attribute
                    // changes.
                    line.startsWith("#") -> URI_ATTRIBUTE.replace(line) { "URI=\"${proxy(base, it.groupValues[1])}\"" }
                    else -> proxy(base, line.trim())
                }
            }
        }

    private fun proxy(base: URI, uri: String) = Utils.buildProxyUrl(proxyEndpoint, base.resolve(uri).toString())

    private companion object {
        val URI_ATTRIBUTE = Regex("URI=\"([^\"]*)\"")
    }
}

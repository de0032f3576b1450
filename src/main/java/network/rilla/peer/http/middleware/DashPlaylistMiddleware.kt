package network.rilla.peer.http.middleware

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import network.rilla.peer.util.Utils

/**
 * Points the absolute URLs of an MPD manifest's BaseURL elements and media, initialization and
 * sourceURL attributes at the proxy; relative URLs already resolve through the proxy's path.
 */
class DashPlaylistMiddleware(private val proxyEndpoint: String) : Middleware {
    override fun handle(session: IHTTPSession, next: () -> Response): Response =
        rewritePlaylist(next(), { it.contains("<MPD") }) { manifest ->
            ABSOLUTE_URL.replace(manifest) { it.groupValues[1] + Utils.buildProxyUrl(proxyEndpoint, it.groupValues[2]) }
        }

    private companion object {
        val ABSOLUTE_URL = Regex("""(<BaseURL[^>]*>\s*|\b(?:media|initialization|sourceURL)=")(https?://[^<"\s]+)""")
    }
}

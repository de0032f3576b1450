package network.rilla.peer.util

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import network.rilla.peer.media.source.SourceType

object Utils {
    /** By the ending of the URL's path, case aside, with query and fragment ignored. */
    fun detectSourceType(videoUrl: String): SourceType {
        val path = videoUrl.substringBefore('#').substringBefore('?').lowercase()
        return when {
            path.endsWith(".m3u8") -> SourceType.HLS
            path.endsWith(".mpd") -> SourceType.DASH
            else -> SourceType.NONE
        }
    }

    /**
     * `https://cdn.test/v/a.mp4?t=1` becomes `PROXY/https/cdn.test/v/a.mp4?t=1`: the origin's path
     * stays, so relative URIs in playlists resolve through the proxy by themselves.
     */
    fun buildProxyUrl(proxyEndpoint: String, url: String): String =
        "$proxyEndpoint/${url.replaceFirst("://", "/")}"

    /** Maps a request made to a URL from [buildProxyUrl] back to the origin URL. */
    fun originUrl(session: IHTTPSession): String =
        session.uri.removePrefix("/").replaceFirst("/", "://") +
            (session.queryParameterString?.let { "?$it" } ?: "")
}

package network.rilla.peer.http.middleware

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import network.rilla.peer.PeerCore
import network.rilla.peer.util.Utils

/** The last step of the chain: answers with what [peerCore] fetches for the request. */
class PeerCoreMiddleware(private val peerCore: PeerCore) : Middleware {
    override fun handle(session: IHTTPSession, next: () -> Response): Response =
        peerCore.fetch(Utils.originUrl(session), session.headers["range"])
}

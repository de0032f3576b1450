package network.rilla.peer

import fi.iki.elonen.NanoHTTPD.Response
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

/**
 * Serves the proxy's requests for one session. It joins the session through the orchestrator
 * channel; with no peers reached, every request is fetched from origin.
 */
class PeerCore(private val config: PeerCoreConfig) {
    private val fetches = SupervisorJob()

    fun start() = config.orchestratorChannel.join()

    fun fetch(url: String, range: String?): Response =
        runBlocking(fetches) { runInterruptible { config.originConnection.get(url, range) } }

    /** Leaves the session, then ends the fetches still running and waits for them. */
    suspend fun destroyAndWait() {
        config.orchestratorChannel.leave()
        fetches.cancelAndJoin()
    }
}

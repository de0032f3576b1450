/*
 * Runs a local proxy server for video playback and builds the peer core that backs it. Callers set
 * the source type from the video URL, then run initPeerCore, then startProxyServer. That order
 * matters because configuring interceptors reads both lateinit fields, and reading one before it
 * is set throws. The playlist middleware for HLS or DASH is registered before PeerCoreMiddleware.
 * close stops the server before destroying the peer core.
 */
package network.rilla.peer

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.rilla.peer.http.ProxyServer
import network.rilla.peer.http.middleware.DashPlaylistMiddleware
import network.rilla.peer.http.middleware.HlsPlaylistMiddleware
import network.rilla.peer.http.middleware.PeerCoreMiddleware
import network.rilla.peer.media.source.SourceType
import network.rilla.peer.util.Utils
import uniffi.peer_core.Dsn
import uniffi.peer_core.NetworkRegionId

class ProxyManager(
    private val context: Context,
    private val sessionId: String,
    private val dsn: Dsn,
    private val logLevel: String?
) {
    private val networkLocationResolver = NetworkLocationResolver()
    private lateinit var sourceType: SourceType
    internal lateinit var peerCore: PeerCore

    private lateinit var proxyServer: ProxyServer
    /**
     * Stays null if the resolver yields null, and is passed to PeerCoreConfig unchanged.
     */
    private var networkRegionId: NetworkRegionId? = null

    fun setSourceType(videoUrl: String) {
        sourceType = Utils.detectSourceType(videoUrl)
    }

    @SuppressLint("NewApi")
    suspend fun startProxyServer(): Boolean {
        proxyServer = ProxyServer()
        val started = proxyServer.startAsync()

        configureStreamInterceptors()
        return started
    }

    private fun configureStreamInterceptors() {
        // The playlist middleware needs the proxy URL. If there is none, this throws before any
        // middleware is registered.
        val proxyEndpoint = proxyServer.getProxyUrlOrNull()
            ?: throw IllegalStateException()

        when (sourceType) {
            SourceType.HLS -> {
                proxyServer.use(HlsPlaylistMiddleware(proxyEndpoint))
            }

            SourceType.DASH -> {
                proxyServer.use(DashPlaylistMiddleware(proxyEndpoint))
            }

            // Only PeerCoreMiddleware is added for this type.
            SourceType.NONE -> {
            }
        }

        proxyServer.use(PeerCoreMiddleware(peerCore))
    }

    fun buildProxyUrl(url: String): String {
        return proxyServer.buildProxyUrl(url)
    }

    suspend fun initPeerCore(coroutineScope: CoroutineScope) {
        // PeerCore initialization
        val resolveNetworkRegionId = coroutineScope.launch {
            networkRegionId = networkLocationResolver.resolveNetworkRegionId()
        }

        val originConnection = OriginConnection()

        val (orchestratorChannel, producerConnections, consumerConnections) =
            withContext(Dispatchers.IO) {
                Triple(
                    OrchestratorChannel(
                        "wss://api.orchestrator.example",
                        sessionId,
                        coroutineScope
                    ),
                    ProducerConnections(context, coroutineScope),
                    ConsumerConnections(context, coroutineScope)
                )
            }

        // Joining here ensures networkRegionId has been written before PeerCoreConfig reads it.
        resolveNetworkRegionId.join()

        peerCore = PeerCore(
            PeerCoreConfig(
                dsn,
                sessionId,
                networkRegionId,
                orchestratorChannel,
                originConnection,
                producerConnections,
                consumerConnections,
                logLevel
            )
        )
        withContext(Dispatchers.Default) {
            PeerCoreOperator.initPeerCoreOnDefault(this@ProxyManager)
        }
    }

    suspend fun close() {
        // Any exception, including one from an unset lateinit field, is logged and not rethrown.
        // If stop throws, destroyAndWait is skipped.
        try {
            proxyServer.stop()
            peerCore.destroyAndWait()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop", e)
        }
    }

    companion object {
        const val TAG = "ProxyManager"
    }
}

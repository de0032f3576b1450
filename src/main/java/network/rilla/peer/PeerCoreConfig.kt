package network.rilla.peer

import uniffi.peer_core.Dsn
import uniffi.peer_core.NetworkRegionId

/** What a [PeerCore] is built from, in the order ProxyManager passes it. */
data class PeerCoreConfig(
    val dsn: Dsn,
    val sessionId: String,
    val networkRegionId: NetworkRegionId?,
    val orchestratorChannel: OrchestratorChannel,
    val originConnection: OriginConnection,
    val producerConnections: ProducerConnections,
    val consumerConnections: ConsumerConnections,
    val logLevel: String?,
)

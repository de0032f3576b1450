package network.rilla.peer

/** Starts the peer core of a [ProxyManager], which calls it on the default dispatcher. */
object PeerCoreOperator {
    fun initPeerCoreOnDefault(manager: ProxyManager) = manager.peerCore.start()
}

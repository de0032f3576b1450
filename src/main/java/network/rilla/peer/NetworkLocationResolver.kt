package network.rilla.peer

import uniffi.peer_core.NetworkRegionId
import java.util.TimeZone

/** Works out the device's network region on the device, with no remote call: its time-zone id. */
class NetworkLocationResolver {
    fun resolveNetworkRegionId(): NetworkRegionId? = NetworkRegionId(TimeZone.getDefault().id)
}

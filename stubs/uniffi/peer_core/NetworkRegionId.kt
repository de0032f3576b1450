// Replaces the NetworkRegionId type of the generated binding of the native peer-core library,
// which no registry serves.
package uniffi.peer_core

data class NetworkRegionId(val value: String)

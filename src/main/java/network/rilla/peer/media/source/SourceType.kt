package network.rilla.peer.media.source

/** The kind of stream a video URL names, which decides how its playlists are rewritten. */
enum class SourceType { HLS, DASH, NONE }

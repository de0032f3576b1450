// Stand-in for the WebRTC connections that fetch media from other peers, devices that are not
// reached here: it keeps what it is given and opens no connection.
package network.rilla.peer

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class ConsumerConnections(val context: Context, val scope: CoroutineScope)

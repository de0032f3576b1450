// Stand-in for the channel to the orchestrator, a server that pairs peers and is not rebuilt
// here: it keeps what it is given and opens no connection.
package network.rilla.peer

import android.util.Log
import kotlinx.coroutines.CoroutineScope

class OrchestratorChannel(val url: String, val sessionId: String, val scope: CoroutineScope) {
    fun join() {
        Log.d(TAG, "No orchestrator is reachable here; session $sessionId is not joined at $url")
    }

    fun leave() {
        Log.d(TAG, "No orchestrator is reachable here; session $sessionId has nothing to leave")
    }

    private companion object {
        const val TAG = "OrchestratorChannel"
    }
}

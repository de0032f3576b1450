/*
 * Turns a configured video URL into a local proxy URL once background setup has finished. The
 * builder requires a configuration, optionally registers the instance as a lifecycle observer, and
 * then starts initialization. Initialization runs on an IO-dispatched supervisor scope: it creates
 * a ProxyManager, sets its source type, initializes peer core with that same scope and starts the
 * proxy server. URL resolution waits for that job for up to 1000 ms and returns null if time runs
 * out or no manager was published. Closing, whether called directly or triggered by lifecycle
 * destruction, closes the manager on the scope and then cancels the scope.
 */
package network.rilla.peer

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull
import java.io.Closeable
import uniffi.peer_core.Dsn

/**
 * This is the main class for the Rilla Android SDK. It is responsible for proxy url resolution.
 *
 * It MUST be initialized with a configuration; a lifecycle is optional.
 * Use the [builder] to create an instance of this class.
 */
class Rilla private constructor(
    private val context: Context,
    private val configuration: Configuration,
) : DefaultLifecycleObserver, Closeable {

    /**
     * videoUrl serves both as the manager's source type and as the URL that is rewritten into a
     * proxy URL; dsn is wrapped in Dsn, and a null logLevel is passed through unchanged.
     */
    data class Configuration(
        val videoUrl: String,
        val sessionId: String,
        val dsn: UInt,
        val logLevel: String? = null,
    )

    class Builder internal constructor(private val context: Context) {
        private var configuration: Configuration? = null
        private var lifecycle: Lifecycle? = null

        fun setConfiguration(configuration: Configuration): Builder {
            this.configuration = configuration
            return this
        }

        fun setLifecycle(lifecycle: Lifecycle): Builder {
            this.lifecycle = lifecycle
            return this
        }

        fun build(): Rilla {
            // Without a configuration, build throws IllegalArgumentException before any instance
            // is created; without a lifecycle, the instance is only cleaned up by an explicit
            // close.
            val config = configuration ?: throw IllegalArgumentException("Configuration must be set")

            val sdk = Rilla(context, config)
            // The observer is registered before setup starts, so destroying the owner also closes
            // an instance whose initialization is still running.
            lifecycle?.addObserver(sdk)
            sdk.initialize()
            return sdk
        }
    }

    /**
     * Assigned only after every setup step succeeds, so a non-null value means the proxy server
     * was started; close resets it to null.
     */
    private var proxyManager: ProxyManager? = null

    // Manages the internal coroutine scope for Rilla's initialization and lifecycle.
    private val internalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Holds a reference to the initialization process so we can wait for it to complete.
    private var initializationJob: Job? = null

    companion object {
        /**
         * The entry point to create a new instance of the SDK.
         */
        fun builder(context: Context): Builder {
            return Builder(context)
        }

        private const val TAG = "Rilla"
    }

    /**
     * Failures inside the launched coroutine do not reach this Result; they are logged and end the
     * job exceptionally, and SupervisorJob keeps that failure from cancelling the scope.
     */
    fun initialize(): Result<Unit> = runCatching {
        // We capture the returned Job from the launch block.
        if (initializationJob?.isActive != true) {
            initializationJob = internalScope.launch {
                var manager: ProxyManager? = null
                try {
                    manager = ProxyManager(context, configuration.sessionId, Dsn(configuration.dsn), configuration.logLevel)
                    manager.setSourceType(configuration.videoUrl)
                    manager.initPeerCore(internalScope)
                    check(manager.startProxyServer()) { "Proxy server did not start" }
                    proxyManager = manager
                } catch (e: Exception) {
                    Log.e(TAG, "Error during Rilla initialization", e)
                    // Close what setup started, then re-throw so the initialization job completes
                    // exceptionally.
                    manager?.close()
                    throw e
                }
            }
        }
    }

    /**
     * Waits for the SDK to be initialized and then provides the final, resolved proxy URL.
     *
     * This is the primary method for integration. It ensures that the URL is not provided
     * until the ProxyManager has been fully set up.
     *
     * @return The resolved URL, or null if it could not be resolved within 1000ms.
     */
    suspend fun resolveProxyUrl(): String? {
        // Join does not rethrow a failed setup, so a failure shows up here as a null proxyManager;
        // if setup takes 1500 ms, the timeout fires at 1000 ms and null is returned.
        return withTimeoutOrNull(1000) {
            initializationJob?.join() // Suspends until initialization completes
            proxyManager?.buildProxyUrl(configuration.videoUrl)
        }
    }

    /**
     * Blocking method that resolves a Proxy url. If it takes > 1000ms to resolve, this method will return null.
     *
     * @return The resolved URL. Null if proxy url fails to fetch.
     */
    fun blockingResolveProxyUrl(): String? {
        // Blocks the calling thread until resolveProxyUrl returns, which its 1000 ms timeout
        // bounds.
        return runBlocking {
            try {
                resolveProxyUrl()
            } catch (e: TimeoutCancellationException) {
                Log.e(TAG, "Timed out waiting for URL resolution", e)
                null
            } catch (e: IllegalStateException) {
                Log.e(TAG, "SDK initialization failed", e)
                null
            }
        }
    }

    /**
     * onDestroy triggers when the lifecycle owner is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // Removing the observer first means that no further lifecycle callbacks reach an instance
        // that is being closed.
        owner.lifecycle.removeObserver(this)
        close()
    }

    /**
     * Closes the SDK and cleans up its resources.
     * This method implements the Closeable interface.
     */
    override fun close() {
        // Launch a cleanup coroutine on our managed scope.
        internalScope.launch {
            // Cleanup runs asynchronously on the IO scope, so close returns before the manager is
            // closed, and the scope is cancelled only after this block completes. It first lets a
            // running setup finish, so that the manager it publishes is closed too.
            initializationJob?.join()
            proxyManager?.close()
            proxyManager = null
        }.invokeOnCompletion {
            // Once cleanup is complete, cancel the entire scope.
            internalScope.cancel()
        }
    }
}

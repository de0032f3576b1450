/*
 * Runs the library against a real video URL given as a system property. It builds a Rilla instance
 * and resolves its proxy URL. If that succeeds, it fetches once through the URL and prints the
 * status and the first five body lines, then closes the instance.
 */
package network.rilla.peer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** The app's part, run by `mvn -q test -Dtest=Example -Dvideo=URL`; `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val rilla = Rilla.builder(RuntimeEnvironment.getApplication())
            .setConfiguration(Rilla.Configuration(System.getProperty("video"), "example-session", 1u))
            .build()
        val proxyUrl = rilla.blockingResolveProxyUrl()
        println(proxyUrl)
        // A null proxy URL is printed as null and nothing is fetched.
        if (proxyUrl != null) {
            val connection = URL(proxyUrl).openConnection() as HttpURLConnection
            // The error stream is tried first because it is non-null only for an error status.
            println(connection.responseCode)
            (connection.errorStream ?: connection.inputStream).bufferedReader().lineSequence().take(5).forEach(::println)
        }
        rilla.close()
    }
}

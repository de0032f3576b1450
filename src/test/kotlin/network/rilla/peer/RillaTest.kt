/*
 * Tests Rilla end to end against a NanoHTTPD origin on a free local port. Each test builds an
 * instance with start, fetches through its proxy URL with get, and checks the codes and bodies.
 * tearDown closes every instance built and then stops the origin. The playlist tests read the
 * rewritten URIs with uris. The close tests poll until the asynchronous cleanup has ended.
 */
package network.rilla.peer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.iki.elonen.NanoHTTPD
import network.rilla.peer.media.source.SourceType
import network.rilla.peer.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RillaTest {
    /**
     * Maps origin paths to bodies; the playlist tests add their files before they build an
     * instance.
     */
    private val files = mutableMapOf("/v/clip.mp4" to "0123456789")
    /**
     * Every instance that start builds is recorded here, so tearDown closes it even when an
     * assertion fails.
     */
    private val opened = mutableListOf<Rilla>()

    // The test origin: serves files, a byte range of one with 206, and 404 for the rest.
    private val origin = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            val bytes = files[session.uri]?.toByteArray()
                ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
            // A header of bytes=2-5 becomes 2 and 5; without a header the whole file, from 0 to
            // lastIndex, is sent with 200.
            val range = session.headers["range"]?.removePrefix("bytes=")?.split("-")?.map(String::toInt)
            val (from, to) = range ?: listOf(0, bytes.lastIndex)
            val status = if (range == null) Response.Status.OK else Response.Status.PARTIAL_CONTENT
            // The length is to - from + 1, so bytes=2-5 of 0123456789 sends the four bytes 2345
            // with Content-Range bytes 2-5/10.
            return newFixedLengthResponse(status, "video/mp4", ByteArrayInputStream(bytes, from, to - from + 1), to - from + 1L)
                .apply { if (range != null) addHeader("Content-Range", "bytes $from-$to/${bytes.size}") }
        }
    }.apply { start() }

    private val originUrl = "http://127.0.0.1:${origin.listeningPort}"

    /**
     * A lifecycle that stays RESUMED and only records observers, so a test can fire onDestroy
     * itself and then see whether the observer was removed.
     */
    private class TestLifecycle : Lifecycle(), LifecycleOwner {
        val observers = mutableListOf<LifecycleObserver>()
        override val currentState = State.RESUMED
        override val lifecycle: Lifecycle get() = this
        override fun addObserver(observer: LifecycleObserver) { observers += observer }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
    }

    @After
    fun tearDown() {
        opened.forEach(Rilla::close)
        origin.stop()
    }

    /**
     * Sets a lifecycle only when one is given, and records the instance in opened.
     */
    private fun start(path: String, lifecycle: Lifecycle? = null): Rilla =
        Rilla.builder(RuntimeEnvironment.getApplication())
            .setConfiguration(Rilla.Configuration(originUrl + path, "session", 1u))
            .apply { lifecycle?.let(::setLifecycle) }
            .build().also(opened::add)

    /**
     * For a code of 400 or more the body is read from the error stream, so a 404 yields its code
     * instead of throwing; a missing stream gives an empty string.
     */
    private fun get(url: String, range: String? = null): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        range?.let { connection.setRequestProperty("Range", it) }
        val code = connection.responseCode
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.reader()?.readText() ?: "")
    }

    /**
     * Lists the URI lines first and the URI attributes after them; the expected lists below follow
     * this order.
     */
    private fun uris(playlist: String) = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") } +
        Regex("URI=\"([^\"]*)\"").findAll(playlist).map { it.groupValues[1] }

    @Test
    fun detectSourceTypeByPathEnding() {
        // Case is ignored and the query is skipped, so Master.M3U8 is HLS despite ?f=a.mpd, and
        // clip.mp4 is NONE despite ?f=a.m3u8.
        assertEquals(SourceType.HLS, Utils.detectSourceType("https://cdn.test/v/Master.M3U8?f=a.mpd"))
        assertEquals(SourceType.DASH, Utils.detectSourceType("https://cdn.test/v/manifest.mpd#t=1"))
        assertEquals(SourceType.NONE, Utils.detectSourceType("https://cdn.test/v/clip.mp4?f=a.m3u8"))
    }

    @Test
    fun buildWithoutConfigurationIsRefused() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            Rilla.builder(RuntimeEnvironment.getApplication()).build()
        }
        assertEquals("Configuration must be set", error.message)
    }

    @Test
    fun servesOriginThroughProxyUrl() {
        val proxyUrl = start("/v/clip.mp4").blockingResolveProxyUrl()!!
        // The origin's scheme becomes a path segment after the proxy's host and port, followed by
        // the origin's host, port and path.
        assertTrue(proxyUrl, proxyUrl.matches(Regex("http://127\\.0\\.0\\.1:\\d+/http/127\\.0\\.0\\.1:${origin.listeningPort}/v/clip\\.mp4")))
        assertEquals(200 to "0123456789", get(proxyUrl))
        // The Range header passes through to origin, so 206 and the slice 2345 come back.
        assertEquals(206 to "2345", get(proxyUrl, "bytes=2-5"))
        assertEquals(404, get(proxyUrl.replace("clip", "missing")).first)
    }

    @Test
    fun hlsPlaylistsPointAtProxy() {
        // The master playlist holds an absolute audio URI in an attribute and a relative variant
        // line.
        files["/hls/master.m3u8"] = "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",URI=\"$originUrl/hls/audio.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"\nlow/index.m3u8\n"
        files["/hls/low/index.m3u8"] = "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:1,\nseg1.ts\n#EXTINF:1,\n/hls/low/seg2.ts\n"
        files["/hls/low/seg1.ts"] = "segment one"
        val proxyUrl = start("/hls/master.m3u8").blockingResolveProxyUrl()!!
        // The proxied form of the origin's /hls/ directory, which both kinds of URI should now
        // start with.
        val proxied = proxyUrl.substringBefore("/http/") + "/http/127.0.0.1:${origin.listeningPort}/hls/"
        val master = uris(get(proxyUrl).second)
        assertEquals(listOf("${proxied}low/index.m3u8", "${proxied}audio.m3u8"), master)
        val variant = uris(get(master[0]).second)
        // seg1.ts resolves against low/, /hls/low/seg2.ts resolves from the host root, and
        // init.mp4 comes from the EXT-X-MAP attribute.
        assertEquals(listOf("${proxied}low/seg1.ts", "${proxied}low/seg2.ts", "${proxied}low/init.mp4"), variant)
        // A rewritten URI reaches the origin's segment through the proxy.
        assertEquals(200 to "segment one", get(variant[0]))
    }

    @Test
    fun dashManifestPointsAtProxy() {
        // These attributes are relative, so the middleware leaves them as they are and only the
        // absolute BaseURL changes.
        val template = "<SegmentTemplate initialization=\"init.mp4\" media=\"seg-\$Number\$.m4s\"/>"
        files["/dash/manifest.mpd"] = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\">" +
            "<BaseURL>$originUrl/dash/media/</BaseURL><Period><AdaptationSet>$template</AdaptationSet></Period></MPD>"
        files["/dash/media/init.mp4"] = "init"
        files["/dash/media/seg-1.m4s"] = "segment one"
        val proxyUrl = start("/dash/manifest.mpd").blockingResolveProxyUrl()!!
        val manifest = get(proxyUrl).second
        val baseUrl = manifest.substringAfter("<BaseURL>").substringBefore("</BaseURL>")
        assertEquals(proxyUrl.substringBefore("/http/") + "/http/127.0.0.1:${origin.listeningPort}/dash/media/", baseUrl)
        assertTrue(manifest, manifest.contains(template))
        // Relative names appended to the rewritten BaseURL reach the origin's files through the
        // proxy.
        assertEquals(200 to "init", get(baseUrl + "init.mp4"))
        assertEquals(200 to "segment one", get(baseUrl + "seg-1.m4s"))
    }

    @Test
    fun destroyedOwnerClosesProxy() {
        val owner = TestLifecycle()
        val proxyUrl = start("/v/clip.mp4", owner).blockingResolveProxyUrl()!!
        assertEquals(200, get(proxyUrl).first)
        (owner.observers.single() as DefaultLifecycleObserver).onDestroy(owner)
        assertTrue(owner.observers.isEmpty())
        // Once cleanup ends, a connection to the proxy port is refused.
        assertTrue((1..100).any { runCatching { Socket("127.0.0.1", URL(proxyUrl).port).close(); Thread.sleep(20) }.isFailure })
    }

    @Test
    fun closeDuringSetupStopsWhatSetupStarts() {
        // Forty instances are each closed after 0 to 20 ms, so close lands at different points of
        // setup; each check below then polls up to 100 times at 20 ms intervals.
        val instances = (0 until 40).map { start("/v/clip.mp4").also { rilla -> Thread.sleep(it % 21L); rilla.close() } }
        instances.forEach { rilla ->
            // Once the cleanup has ended, the instance resolves no proxy URL.
            assertTrue((1..100).any { rilla.blockingResolveProxyUrl() == null || run { Thread.sleep(20); false } })
        }
    }
}

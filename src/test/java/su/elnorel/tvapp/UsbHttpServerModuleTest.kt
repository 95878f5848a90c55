/*
 * Runs UsbHttpServerModule on a temporary folder over real sockets on 127.0.0.1. It checks status
 * codes, content types, byte ranges, decoding and confinement of paths, the bound address and
 * shutdown.
 */
package su.elnorel.tvapp

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UsbHttpServerModuleTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = App()
    /**
     * Binding port 0 yields a free port, which is closed at once so the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @After
    fun tearDown() = app.close()

    private fun get(path: String, range: String? = null) =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
            range?.let { setRequestProperty("Range", it) }
        }

    @Test
    fun theFolderIsServedOverHttpUntilStopped() {
        val root = tmp.newFolder("prtv")
        File(root, "index.html").writeText("<h1>TV</h1>")
        File(root, "clip.mp4").writeBytes(ByteArray(100) { it.toByte() })
        // Sits one level above the served folder, so the 404 below shows that a "/../" path does
        // not escape the root.
        tmp.newFile("secret.txt")
        val http = app.module<UsbHttpServerModule>()
        assertEquals("http://127.0.0.1:$port", call { http.startHttpServer(port, root.path, it) }.value)

        get("/").run {
            assertEquals(listOf(200, "text/html"), listOf(responseCode, contentType))
            assertEquals("<h1>TV</h1>", inputStream.reader().readText())
        }
        // bytes=-5 is a suffix range: the last five of 100 bytes, 95 to 99.
        for ((range, bytes) in listOf("bytes=10-19" to 10..19, "bytes=-5" to 95..99)) {
            get("/clip.mp4", range).run {
                assertEquals(listOf(206, "video/mp4"), listOf(responseCode, contentType))
                assertEquals("bytes ${bytes.first}-${bytes.last}/100", getHeaderField("Content-Range"))
                assertArrayEquals(bytes.map { it.toByte() }.toByteArray(), inputStream.readBytes())
            }
        }
        // A start of 100 equals the length, past the last byte 99, so the range cannot be
        // satisfied.
        assertEquals(416, get("/clip.mp4", "bytes=100-").responseCode)
        assertEquals(404, get("/%2e%2e/secret.txt").responseCode)
        File(root, "a+b 100%.html").writeText("<p>")
        // %2B decodes to a plus sign, not a space, %20 to a space and %25 to a percent sign,
        // matching the file name.
        assertEquals(200, get("/a%2Bb%20100%25.html").responseCode)
        assertThrows(IOException::class.java) { Socket("127.0.0.2", port).close() }

        call(http::stopHttpServer)
        // After stop, connecting fails.
        assertThrows(IOException::class.java) { get("/").responseCode }
    }
}

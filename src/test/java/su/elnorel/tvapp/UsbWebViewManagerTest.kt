/*
 * Mounts UsbWebView through the activity with props, then reads from the Robolectric shadow what
 * its WebView loaded: either a source uri, or htmlContent with the baseUrl prop or a default base
 * URL.
 */
package su.elnorel.tvapp

import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbWebViewManagerTest {
    private val app = App()

    @After
    fun tearDown() = app.close()

    private fun mount(props: Map<String, Any>) = shadowOf(app.activity.mountView("UsbWebView", props) as WebView)

    @Test
    fun sourceLoadsItsUri() {
        val source = Arguments.createMap().apply { putString("uri", "http://127.0.0.1:8080/index.html") }
        assertEquals("http://127.0.0.1:8080/index.html", mount(mapOf("source" to source)).lastLoadedUrl)
    }

    @Test
    fun htmlContentLoadsWithTheBaseUrlOrTheDefault() {
        // Here baseUrl comes before htmlContent in the props.
        val withBase = mount(mapOf("baseUrl" to "http://127.0.0.1:8080/", "htmlContent" to "<p>a</p>")).lastLoadDataWithBaseURL
        assertEquals(listOf("http://127.0.0.1:8080/", "<p>a</p>"), listOf(withBase.baseUrl, withBase.data))
        val plain = mount(mapOf("htmlContent" to "<p>b</p>")).lastLoadDataWithBaseURL
        // With no baseUrl, the default base is used.
        assertEquals(listOf("file:///storage/sdb4/prtv/", "<p>b</p>"), listOf(plain.baseUrl, plain.data))
        // baseUrl listed after htmlContent still applies, so the order of the props does not
        // change the load.
        val baseAfter = app.activity.mountView("UsbWebView", mapOf("htmlContent" to "<p>c</p>", "baseUrl" to "http://127.0.0.1:8080/")) as WebView
        assertEquals(listOf("http://127.0.0.1:8080/", "<p>c</p>"), shadowOf(baseAfter).lastLoadDataWithBaseURL.run { listOf(baseUrl, data) })
        val settings = baseAfter.settings
        // Pages loaded from file URLs get neither file-URL nor universal access.
        assertEquals(listOf(false, false), listOf(settings.allowFileAccessFromFileURLs, settings.allowUniversalAccessFromFileURLs))
    }
}

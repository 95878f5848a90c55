/*
 * Drives MainActivity and DpadBridgeModule through a launched App. It covers module and view
 * manager registration, forwarding hardware keys to JS as dpad_key events, consuming navigation
 * keys while a JS-focus flag is set, and dispatchKeyToWebView. Events are read back from the App's
 * recorded list. tearDown destroys the instance manager and the activity, so each test starts with
 * a fresh React context.
 */
package su.elnorel.tvapp

import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var app: App? = null

    /**
     * With resume false the activity is only created, so onHostResume never runs and the context
     * has no current activity.
     */
    private fun start(resume: Boolean = true) = App(resume).also { app = it }

    @After
    fun tearDown() {
        app?.close()
    }

    @Test
    fun launchGivesAReactContextWithTheModulesAndTheWebViewManager() {
        val app = start()
        // CecModule answers to "CecControl" rather than its class name; each lookup matches a
        // module's getName.
        for (name in listOf("DpadBridgeModule", "UsbEventsModule", "UsbHttpServerModule", "UsbScannerModule", "CecControl")) {
            assertEquals(name, app.context.getNativeModule(name)?.name)
        }
        assertEquals("UsbWebView", app.instanceManager.createViewManager("UsbWebView")?.name)
        // Set by onHostResume during setup, which the default start runs.
        assertSame(app.activity, app.context.currentActivity)
    }

    @Test
    fun hardwareKeysAreForwardedToJs() {
        val app = start()
        // false means the key went on to normal dispatch and was not consumed. Both the down and
        // the up are forwarded, each with its action.
        assertFalse(app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { mapOf("keyCode" to KeyEvent.KEYCODE_DPAD_LEFT, "action" to it) },
            app.events("dpad_key"))
    }

    @Test
    fun navigationKeysAreConsumedWhileJsOwnsTheFocus() {
        val app = start()
        val dpad = app.module<DpadBridgeModule>()
        // Any one of the three flags on its own makes JS own the focus.
        val setters = listOf(dpad::setStartScreenJsNavigationActive, dpad::setConfirmModalVisible, dpad::setVirtualKeyboardShown)
        for (set in setters) {
            set(true)
            assertTrue(app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
            // A media key still passes on while a flag is set, because only navigation keys are
            // consumed.
            assertFalse(app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
            set(false)
        }
        assertFalse(app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        // Seven: two keys for each of the three flags, plus the final DPAD_UP. Consumed keys are
        // therefore still sent to JS first.
        assertEquals(7, app.events("dpad_key").size)
    }

    @Test
    fun keysInjectedIntoTheActivityAreNotEchoedToJs() {
        val app = start()
        val promise = call { app.module<DpadBridgeModule>().dispatchKeyToWebView(KeyEvent.KEYCODE_DPAD_DOWN, it) }
        // The dispatch settles its promise through main-looper work, so the looper is drained
        // before checking.
        app.idle()
        assertTrue(promise.settled)
        assertEquals(null, promise.code)
        // The injected key reaches dispatchKeyEvent but is suppressed from forwarding, so no
        // dpad_key appears. With no WebView mounted the promise still settles without an error
        // code.
        assertTrue(app.events("dpad_key").isEmpty())
    }

    @Test
    fun dispatchKeyToWebViewReachesTheMountedWebView() {
        val app = start()
        val webView = app.activity.mountView("UsbWebView", emptyMap()) as WebView
        val keys = mutableListOf<Int>()
        takeKeys(webView, keys)
        val promise = call { app.module<DpadBridgeModule>().dispatchKeyToWebView(KeyEvent.KEYCODE_DPAD_RIGHT, it) }
        app.idle()
        assertEquals(true, promise.value)
        // The code is recorded twice, because the module hands the WebView two key events for one
        // call.
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT), keys)
    }

    /** Plays the web engine behind [webView]: it takes each key it is given and records its code. */
    private fun takeKeys(webView: WebView, keys: MutableList<Int>) {
        val loader = javaClass.classLoader
        val provider = ReflectionHelpers.getField<WebViewProvider>(webView, "mProvider")
        val delegate = provider.viewDelegate
        // Returning true tells the WebView the key was handled. Methods with no arguments get null
        // args, hence orEmpty.
        val keyTaker = Proxy.newProxyInstance(loader, arrayOf(WebViewProvider.ViewDelegate::class.java)) { _, method, args ->
            if (method.name == "dispatchKeyEvent") true.also { keys += (args[0] as KeyEvent).keyCode }
            else method.invoke(delegate, *args.orEmpty())
        }
        // Only getViewDelegate is replaced; every other provider call still reaches the real
        // provider.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(loader, arrayOf(WebViewProvider::class.java)) { _, method, args ->
            if (method.name == "getViewDelegate") keyTaker else method.invoke(provider, *args.orEmpty())
        })
    }

    @Test
    fun dispatchKeyToWebViewRejectsWithoutACurrentActivity() {
        val app = start(resume = false)
        val promise = call { app.module<DpadBridgeModule>().dispatchKeyToWebView(KeyEvent.KEYCODE_DPAD_DOWN, it) }
        // With no resumed activity the module rejects with NO_ACTIVITY instead of dispatching.
        assertEquals("NO_ACTIVITY", promise.code)
    }
}

/*
 * Bridges D-pad keys between React Native JS and the Android view tree. JS calls
 * dispatchKeyToWebView to inject a synthetic down/up pair. The pair goes first to the activity if
 * a soft keyboard seems visible, then to a WebView (a focused one, else the first found), then to
 * the activity. Native code reaches the JS layer the other way through the companion:
 * emitHardwareKey sends "dpad_key" events through the most recently constructed module. Static
 * getters expose volatile flags that JS sets and that live across module instances. While a
 * synthetic pair is being delivered, its key code is recorded so shouldSuppressHardwareForward
 * returns true for that code only.
 */
package su.elnorel.tvapp

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class DpadBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Each new instance replaces activeModule, so emitHardwareKey always goes through the latest
     * module, even if an older one is still alive.
     */
    init {
        activeModule = this
    }

    override fun invalidate() {
        // The identity check keeps an older instance being invalidated from detaching a newer one
        // that already took its place.
        if (activeModule === this) {
            activeModule = null
        }
        // The flags live in the companion and are shared, so they are reset here even when a newer
        // module is active.
        startScreenJsNavigationActive = false
        confirmModalVisible = false
        syntheticDispatchKeyCode = -1
        virtualKeyboardShown = false
        super.invalidate()
    }

    override fun getName(): String = "DpadBridgeModule"

    /**
     * NativeEventEmitter on the JS side expects these two methods; emit does not depend on
     * listener counts, so nothing is tracked.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }

    @ReactMethod
    fun setStartScreenJsNavigationActive(active: Boolean) {
        startScreenJsNavigationActive = active
    }

    @ReactMethod
    fun setConfirmModalVisible(visible: Boolean) {
        confirmModalVisible = visible
    }

    @ReactMethod
    fun setVirtualKeyboardShown(shown: Boolean) {
        virtualKeyboardShown = shown
    }

    private fun emitHardwareKeyInternal(keyCode: Int, action: Int) {
        try {
            val ctx = reactApplicationContext
            // With no live JS instance the event is dropped; the catch below also swallows emit
            // failures so the native caller's key handling is never interrupted. A left press
            // gives a payload such as {keyCode: 21, action: 0}.
            if (!ctx.hasActiveCatalystInstance()) return
            val payload = Arguments.createMap().apply {
                putInt("keyCode", keyCode)
                putInt("action", action)
            }
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("dpad_key", payload)
        } catch (_: Throwable) {
        }
    }

    @ReactMethod
    fun dispatchKeyToWebView(keyCode: Int, promise: Promise) {
        // The promise resolves true if some target consumed the key and false if none did; it
        // rejects only with NO_ACTIVITY or DISPATCH_FAILED.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Current activity is null")
            return
        }

        // Key dispatch into views happens on the UI thread, so the promise is settled
        // asynchronously from there.
        activity.runOnUiThread {
            try {
                val decorRoot = activity.window?.decorView?.rootView
                val imeVisible = isImeVisible(activity, decorRoot)

                if (imeVisible) {
                    // While the keyboard seems up, navigation keys resolve true even when the
                    // activity ignored them, so they never reach the WebView. Other unhandled keys
                    // fall through and may be sent to the activity again at the end.
                    if (dispatchToActivity(activity, keyCode) || isNavigationKey(keyCode)) {
                        promise.resolve(true)
                        return@runOnUiThread
                    }
                }

                val webView = findTargetWebView(activity)
                if (webView != null) {
                    if (!webView.hasFocus()) {
                        // The requestFocus result is ignored; dispatch goes ahead even if focus
                        // was refused.
                        webView.requestFocus()
                    }
                    if (dispatchToView(webView, keyCode)) {
                        promise.resolve(true)
                        return@runOnUiThread
                    }
                }

                promise.resolve(dispatchToActivity(activity, keyCode))
            } catch (t: Throwable) {
                promise.reject("DISPATCH_FAILED", t.message, t)
            }
        }
    }

    /**
     * Either signal counts as visible. The insets check exists only on API 30 and up, and any
     * exception reads as not visible.
     */
    private fun isImeVisible(activity: Activity, root: View?): Boolean {
        val imeAcceptsText = try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.isAcceptingText == true
        } catch (_: Throwable) {
            false
        }

        val insetsVisible = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && root != null) {
                val insets = root.rootWindowInsets
                insets?.isVisible(WindowInsets.Type.ime()) == true
            } else {
                false
            }
        } catch (_: Throwable) {
            false
        }

        return imeAcceptsText || insetsVisible
    }

    /**
     * Each attempt builds its own down/up pair. A key the activity leaves unhandled is therefore
     * delivered a second time to the decor view.
     */
    private fun dispatchToActivity(activity: Activity, keyCode: Int): Boolean {
        if (dispatchKey(keyCode) { event -> activity.dispatchKeyEvent(event) }) {
            return true
        }
        val root = activity.window?.decorView ?: return false
        return dispatchKey(keyCode) { event -> root.dispatchKeyEvent(event) }
    }

    private fun dispatchToView(view: View, keyCode: Int): Boolean {
        return dispatchKey(keyCode) { event -> view.dispatchKeyEvent(event) }
    }

    /**
     * Both events share the down time `now`, and repeat is 0. A throw from send counts as
     * unhandled, so the up event is still sent and the marker is still cleared. The key counts as
     * handled if either event was consumed.
     */
    private fun dispatchKey(keyCode: Int, send: (KeyEvent) -> Boolean): Boolean {
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0)
        val upTime = SystemClock.uptimeMillis()
        val up = KeyEvent(now, upTime, KeyEvent.ACTION_UP, keyCode, 0)

        beginSyntheticDispatch(keyCode)
        val downHandled = try {
            send(down)
        } catch (_: Throwable) {
            false
        }
        val upHandled = try {
            send(up)
        } catch (_: Throwable) {
            false
        }
        val handled = downHandled || upHandled
        endSyntheticDispatch(keyCode)
        return handled
    }

    /**
     * A focused WebView wins. Otherwise the result is the first WebView met depth-first, with
     * children visited in index order.
     */
    private fun findTargetWebView(activity: Activity): WebView? {
        val root = activity.window?.decorView?.rootView ?: return null
        return findFocusedWebView(root) ?: findFirstWebView(root)
    }

    private fun findFocusedWebView(view: View?): WebView? {
        if (view == null) return null
        // hasFocus is also true when focus sits on a descendant of the WebView.
        if (view is WebView && view.hasFocus()) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findFocusedWebView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    private fun findFirstWebView(view: View?): WebView? {
        if (view == null) return null
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findFirstWebView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    companion object {
        @Volatile
        private var activeModule: DpadBridgeModule? = null

        @Volatile
        private var startScreenJsNavigationActive: Boolean = false

        @Volatile
        private var confirmModalVisible: Boolean = false

        /**
         * -1 means no synthetic dispatch is in progress; Android key codes are never negative.
         */
        @Volatile
        private var syntheticDispatchKeyCode: Int = -1

        @Volatile
        private var virtualKeyboardShown: Boolean = false

        fun emitHardwareKey(keyCode: Int, action: Int) {
            activeModule?.emitHardwareKeyInternal(keyCode, action)
        }

        fun isStartScreenJsNavigationActive(): Boolean = startScreenJsNavigationActive

        fun isConfirmModalVisible(): Boolean = confirmModalVisible

        fun shouldSuppressHardwareForward(keyCode: Int): Boolean =
            syntheticDispatchKeyCode == keyCode

        fun isVirtualKeyboardShown(): Boolean = virtualKeyboardShown

        /**
         * Covers the four arrows, DPAD_CENTER and ENTER. While the keyboard is up, these are the
         * keys swallowed instead of being forwarded to the WebView.
         */
        fun isNavigationKey(keyCode: Int): Boolean {
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER
        }

        private fun beginSyntheticDispatch(keyCode: Int) {
            syntheticDispatchKeyCode = keyCode
        }

        private fun endSyntheticDispatch(keyCode: Int) {
            // The marker is cleared only if it still holds this code. After nested dispatches of
            // different codes it ends at -1 either way.
            if (syntheticDispatchKeyCode == keyCode) {
                syntheticDispatchKeyCode = -1
            }
        }
    }
}

package su.elnorel.tvapp

import android.view.KeyEvent
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    /**
     * Forwards every hardware key to JS as "dpad_key". Keys that DpadBridgeModule injects itself
     * are not forwarded, so they are not echoed back. While JS owns the focus (start-screen
     * navigation, the confirm modal or the virtual keyboard), navigation keys stop here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (DpadBridgeModule.shouldSuppressHardwareForward(keyCode)) {
            return super.dispatchKeyEvent(event)
        }
        DpadBridgeModule.emitHardwareKey(keyCode, event.action)
        val jsOwnsFocus = DpadBridgeModule.isStartScreenJsNavigationActive() ||
            DpadBridgeModule.isConfirmModalVisible() ||
            DpadBridgeModule.isVirtualKeyboardShown()
        if (jsOwnsFocus && DpadBridgeModule.isNavigationKey(keyCode)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}

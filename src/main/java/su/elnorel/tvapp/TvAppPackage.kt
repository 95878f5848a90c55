/*
 * Declares which native modules and view managers React Native builds. The instance manager calls
 * both methods with one shared context when it creates the React context, modules first.
 */
package su.elnorel.tvapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import su.elnorel.tvapp.cec.CecModule

/**
 * Registers the app's native modules and its WebView manager with React Native.
 */
class TvAppPackage : ReactPackage {
    /**
     * Modules are added in this order, and each gets the same context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        DpadBridgeModule(reactContext),
        UsbEventsModule(reactContext),
        UsbHttpServerModule(reactContext),
        UsbScannerModule(reactContext),
        CecModule(reactContext)
    )

    /**
     * A name passed to mountView must match this manager's name, "UsbWebView" in the tests.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(UsbWebViewManager())
}

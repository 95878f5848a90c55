package su.elnorel.tvapp

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example: the host's part, with Robolectric as the device. It launches the app, attaches a
 * JavaScript side that prints each event, and asks UsbScannerModule for the connected storage.
 * Run it with `mvn -q test -Dtest=Example`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(value: Any?) = if (value is ReadableMap) value.toHashMap() else value

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (activity.application as MainApplication).reactNativeHost
        val context = host.reactInstanceManager.currentReactContext!!
        context.attachJavaScript { name, data -> println("JS got event $name: ${show(data)}") }
        context.getNativeModule(UsbScannerModule::class.java)!!.checkCurrentlyConnectedUsb(object : Promise {
            override fun resolve(value: Any?) = println("JS promise resolved: ${show(value)}")
            override fun reject(code: String?, message: String?) = println("JS promise rejected: $code $message")
            override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
        })
    }
}

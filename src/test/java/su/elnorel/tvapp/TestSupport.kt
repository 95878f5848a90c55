package su.elnorel.tvapp

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Records how a module method settled its promise. */
class RecordingPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    override fun reject(code: String?, message: String?) {
        settled = true
        this.code = code
        this.message = message
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

    val map: Map<String, Any?> get() = (value as ReadableMap).toHashMap()
}

fun call(method: (Promise) -> Unit): RecordingPromise = RecordingPromise().also(method)

/**
 * Starts the app as the host does: launches MainActivity and attaches a JavaScript side that
 * records each event it gets. [resume] false stops after onCreate, before any activity is current.
 */
class App(resume: Boolean = true) {
    private val builder = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity = (if (resume) builder.setup() else builder.create()).get()
    val instanceManager = (activity.application as MainApplication).reactNativeHost.reactInstanceManager
    val context = instanceManager.currentReactContext!!
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    init {
        context.attachJavaScript { name, data -> events += name to (data as ReadableMap).toHashMap() }
    }

    inline fun <reified T : NativeModule> module(): T = context.getNativeModule(T::class.java)!!

    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends [intent] as the system would and lets the receivers run. */
    fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        idle()
    }

    fun close() {
        instanceManager.destroy()
        builder.destroy()
    }
}

fun usbDevice(name: String, deviceClass: Int): UsbDevice =
    UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, 0, 0, null, null, "1.0", arrayOf(), null,
        false, false, false, false, false).build(IUsbSerialReader.Default())

/** Makes folders on the device paths and removes, at [removeAll], the top ones it made. */
class DeviceFolders {
    private val made = mutableListOf<File>()

    fun make(path: String) {
        var top = File(path)
        while (top.parentFile?.exists() == false) top = top.parentFile!!
        if (!top.exists()) made += top
        File(path).mkdirs()
    }

    fun removeAll() = made.reversed().forEach { it.deleteRecursively() }
}

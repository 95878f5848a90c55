/*
 * Registers one runtime BroadcastReceiver, owned by the module, for USB device and removable-media
 * broadcasts. Each received action string is forwarded to JS as a "usb_changed" event. JS turns
 * delivery on with start and off with stop. Teardown of the React instance also unregisters. The
 * isRegistered flag makes repeated start or stop calls no-ops.
 */
package su.elnorel.tvapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Emits USB/storage connect/disconnect events:
 * event "usb_changed" with payload { action: String, timestamp: Number }
 * Actions: USB_DEVICE_ATTACHED, USB_DEVICE_DETACHED, MEDIA_MOUNTED, MEDIA_UNMOUNTED, MEDIA_REMOVED, MEDIA_EJECT, MEDIA_BAD_REMOVAL
 */
class UsbEventsModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Set only after both filters are registered, and cleared on every unregister attempt.
     */
    private var isRegistered = false

    /**
     * The same receiver object is used with both filters, so a single unregisterReceiver call
     * removes both registrations. Intents with no action are dropped.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            sendUsbChanged(action)
        }
    }

    override fun getName(): String = "UsbEventsModule"

    @ReactMethod
    fun start() {
        registerReceivers()
    }

    @ReactMethod
    fun stop() {
        unregisterReceivers()
    }

    /**
     * Keeps the registrations from outliving the React instance that receives the events.
     */
    override fun onCatalystInstanceDestroy() {
        unregisterReceivers()
        super.onCatalystInstanceDestroy()
    }

    private fun registerReceivers() {
        if (isRegistered) return
        // USB device attach/detach
        registerReceiver(createUsbFilter())
        // Media (mounted/removed/unmounted/eject/bad_removal)
        registerReceiver(createMediaFilter())
        isRegistered = true
    }

    private fun unregisterReceivers() {
        if (!isRegistered) return
        try {
            reactContext.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // ignore
        } finally {
            // The flag is cleared even if unregistering threw, so a later start registers afresh.
            isRegistered = false
        }
    }

    private fun registerReceiver(filter: IntentFilter) {
        // From API 33 a flag is passed. RECEIVER_NOT_EXPORTED still gets these broadcasts because
        // the system sends them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            reactContext.registerReceiver(receiver, filter)
        }
    }

    private fun createUsbFilter(): IntentFilter = IntentFilter().apply {
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    private fun createMediaFilter(): IntentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_MEDIA_MOUNTED)
        addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        addAction(Intent.ACTION_MEDIA_REMOVED)
        addAction(Intent.ACTION_MEDIA_EJECT)
        addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
        // Media broadcasts carry a file: data URI. A filter without a data scheme matches only
        // intents without data, so these would never arrive without this line. The USB filter has
        // no scheme because its intents carry no data.
        addDataScheme("file")
    }

    private fun sendUsbChanged(action: String) {
        // The action arrives as the full intent action string, for example
        // "android.intent.action.MEDIA_MOUNTED". Events are dropped while no JS instance is
        // active.
        if (!reactContext.hasActiveCatalystInstance()) return
        val payload = Arguments.createMap().apply {
            putString("action", action)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("usb_changed", payload)
    }
}

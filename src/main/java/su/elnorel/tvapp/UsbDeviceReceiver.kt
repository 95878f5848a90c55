/*
 * Turns USB device and removable-media broadcasts into "usb_device_event" JS events with
 * deviceName, event and timestamp fields. For USB attach/detach the name comes from the UsbDevice
 * extra. For media actions it is the intent's data URI. Delivery needs the application to be a
 * ReactApplication with a current React context. Every failure is logged and never thrown out of
 * the receiver.
 */
package su.elnorel.tvapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class UsbDeviceReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "UsbDeviceReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Actions not listed here are ignored without logging.
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    Log.d(TAG, "USB device attached")
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // With no UsbDevice extra no event is sent at all. The media branches below
                    // always emit, falling back to "Unknown media".
                    device?.let {
                        val deviceName = it.deviceName ?: "Unknown"
                        sendEventToReact(context, "USB_DEVICE_ATTACHED", deviceName)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    Log.d(TAG, "USB device detached")
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    device?.let {
                        val deviceName = it.deviceName ?: "Unknown"
                        sendEventToReact(context, "USB_DEVICE_DETACHED", deviceName)
                    }
                }
                Intent.ACTION_MEDIA_MOUNTED -> {
                    val data = intent.data
                    Log.d(TAG, "Media mounted: ${data}")
                    val mounted = data?.toString() ?: "Unknown media"
                    sendEventToReact(context, "USB_STORAGE_MOUNTED", mounted)
                }
                // Removal, unmount and eject all map to the one USB_STORAGE_UNMOUNTED event, so
                // the JS side cannot tell them apart.
                Intent.ACTION_MEDIA_REMOVED,
                Intent.ACTION_MEDIA_UNMOUNTED,
                Intent.ACTION_MEDIA_EJECT -> {
                    val data = intent.data
                    Log.d(TAG, "Media unmounted: ${data}")
                    val unmounted = data?.toString() ?: "Unknown media"
                    sendEventToReact(context, "USB_STORAGE_UNMOUNTED", unmounted)
                }
            }
        } catch (e: Exception) {
            // Exceptions are caught here so a failure never escapes onReceive; only the message
            // goes to the error log, and the trace goes to standard error.
            Log.e(TAG, "Error in USB receiver: ${e.message}")
            e.printStackTrace()
        }
    }

    private fun sendEventToReact(context: Context, eventName: String, deviceName: String) {
        try {
            // Events go to the current React context of the app's React Native host. Without
            // one they are dropped silently.
            val reactContext = (context.applicationContext as? ReactApplication)
                ?.reactNativeHost?.reactInstanceManager?.currentReactContext
            reactContext?.let {
                val params = WritableNativeMap().apply {
                    putString("deviceName", deviceName)
                    putString("event", eventName)
                    // The map has no long type. Epoch milliseconds fit exactly in a double, which
                    // holds integers up to 2^53.
                    putDouble("timestamp", System.currentTimeMillis().toDouble())
                }

                it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("usb_device_event", params)
            }
        } catch (e: Exception) {
            // Send failures are logged and dropped; the broadcast handling that called this
            // carries on.
            Log.e(TAG, "Failed to send event to React: ${e.message}")
        }
    }
}

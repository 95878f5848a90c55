/*
 * Checks that UsbDeviceReceiver turns USB attach and media mount broadcasts into usb_device_event
 * events for JS. Each event carries deviceName, event and timestamp. An attach broadcast with no
 * device extra produces no event.
 */
package su.elnorel.tvapp

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbDeviceReceiverTest {
    private val app = App()

    @After
    fun tearDown() = app.close()

    /**
     * Returns every usb_device_event recorded so far, not just the ones from this broadcast.
     */
    private fun broadcast(intent: Intent): List<Map<String, Any?>> {
        app.broadcast(intent)
        return app.events("usb_device_event")
    }

    @Test
    fun usbAndMediaBroadcastsReachJs() {
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_MASS_STORAGE))
        val mount = Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1A2B-3C4D"))
        broadcast(attach)
        // Robolectric registers manifest receivers by their actions alone, so a broadcast with data
        // misses the "file" filter there: it is handed to the receiver as the system would.
        UsbDeviceReceiver().onReceive(app.context, mount)
        val events = app.events("usb_device_event")
        // The attach reports the device path, and the mount reports the volume URI as a string.
        assertEquals(listOf("/dev/bus/usb/001/002", "file:///storage/1A2B-3C4D"), events.map { it["deviceName"] })
        assertEquals(listOf("USB_DEVICE_ATTACHED", "USB_STORAGE_MOUNTED"), events.map { it["event"] })
        // Numbers read back from the bridge map come out as Double, so the timestamp is checked by
        // that type.
        assertTrue(events.all { it["timestamp"] is Double })
    }

    @Test
    fun attachWithoutADeviceSendsNothing() {
        assertEquals(emptyList<Any>(), broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)))
    }
}

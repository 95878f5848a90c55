/*
 * Checks that UsbEventsModule sends one usb_changed event, carrying the broadcast action, for each
 * USB or media broadcast while it is started.
 */
package su.elnorel.tvapp

import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbEventsModuleTest {
    private val app = App()

    @After
    fun tearDown() = app.close()

    @Test
    fun usbChangedIsSentOnceForEachBroadcastUntilStopped() {
        val events = app.module<UsbEventsModule>()
        events.start()
        // Starting a second time must not register a second receiver, or each broadcast would
        // appear twice.
        events.start()
        app.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        app.broadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdb1")))
        events.stop()
        // Sent after stop, so it must not appear in the events.
        app.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertEquals(listOf(UsbManager.ACTION_USB_DEVICE_ATTACHED, Intent.ACTION_MEDIA_MOUNTED), app.events("usb_changed").map { it["action"] })
    }
}

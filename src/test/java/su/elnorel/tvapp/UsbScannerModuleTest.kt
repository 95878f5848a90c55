/*
 * Exercises UsbScannerModule on Robolectric: storage roots and volumes, finding an HTML start
 * page, USB monitoring status events, resolving a connected stick's mount with or without
 * permission, falling back to internal storage, volume queries, the all-files-access setting,
 * directory listing and filesystem sizes. Real folders are made under device paths through
 * DeviceFolders and removed in tearDown after the app closes. The UsbManager and StorageManager
 * shadows supply the devices and volumes. Results come back through RecordingPromise, mostly as
 * maps converted from ReadableMap.
 */
package su.elnorel.tvapp

import android.app.AppOpsManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbScannerModuleTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = App()
    private val scanner = app.module<UsbScannerModule>()
    /**
     * Records only the top folders it created, so paths that existed before the test are left
     * alone.
     */
    private val folders = DeviceFolders()
    /**
     * Lets a test add a device and choose whether the app already holds permission for it.
     */
    private val usb = shadowOf(app.context.getSystemService(UsbManager::class.java))
    /**
     * Mass-storage class; the test below shows a HID device gets no status event.
     */
    private val stick = usbDevice("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_MASS_STORAGE)

    @After
    fun tearDown() {
        app.close()
        folders.removeAll()
    }

    /**
     * The permission extra is always attached and defaults to false; the permission action is the
     * one that reads it.
     */
    private fun broadcast(action: String, device: UsbDevice, granted: Boolean = false) {
        app.broadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    /**
     * The folder name serves as both the volume's description and its id; the state decides
     * whether the volume counts as mounted.
     */
    private fun addVolume(dir: File, removable: Boolean, state: String) =
        shadowOf(app.context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(dir.name, dir, dir.name, UserHandle.getUserHandleForUid(0), state)
                .setIsRemovable(removable).build())

    @Test
    fun listAllStoragePathsReportsStorageAndItsVolumes() {
        // Made out of order; the result comes back sorted by path and starts with /storage itself.
        listOf("/storage/sdb1", "/storage/emulated", "/storage/1A2B-3C4D").forEach(folders::make)
        // Robolectric's StatFs uses 4096-byte blocks, so 512 blocks is 2097152 bytes, reported as
        // 2 MB.
        ShadowStatFs.registerStats("/storage/sdb1", 512, 256, 200)
        val storages = (call(scanner::listAllStoragePaths).value as WritableNativeArray).toArrayList()
            .map { (it as ReadableMap).toHashMap() }
        assertEquals(listOf("/storage", "/storage/1A2B-3C4D", "/storage/emulated", "/storage/sdb1"), storages.map { it["path"] })
        assertEquals(listOf(false, true, false, true), storages.map { it["isExternal"] })
        // Index 3 is /storage/sdb1, the only path with registered stats.
        assertEquals(listOf(2.0, 1.0), listOf(storages[3]["sizeMB"], storages[3]["freeMB"]))
    }

    @Test
    fun getHtmlPathNeedsAnHtmlFileAtTheTop() {
        val dir = tmp.newFolder("stick")
        File(dir, "sub").mkdir()
        File(dir, "sub/page.html").writeText("<p>")
        // An HTML file that exists only in a subfolder gives the empty string.
        assertEquals("", call { scanner.getHTMLpath(dir.path, it) }.value)
        File(dir, "Start.HTM").writeText("<p>")
        // Start.HTM at the top is enough: the match ignores case and accepts .htm. Even so, the
        // result names index.html in that folder.
        assertEquals("${dir.path}/index.html", call { scanner.getHTMLpath(dir.path, it) }.value)
    }

    @Test
    fun monitoringSendsUsbStatusForMassStorageOnly() {
        // Gives the granted permission a mount to report, returned with prtv appended.
        folders.make("/media/usbdisk1")
        call(scanner::startUsbMonitoring)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, stick)
        // HID class: no status event is sent.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, usbDevice("/dev/bus/usb/001/006", UsbConstants.USB_CLASS_HID))
        broadcast("su.elnorel.tvapp.USB_PERMISSION", stick, granted = true)
        broadcast("su.elnorel.tvapp.USB_PERMISSION", stick, granted = false)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, stick)
        val statuses = app.events("USB_STATUS")
        assertEquals(listOf("ATTACHED", "PERMISSION_GRANTED", "PERMISSION_DENIED", "DETACHED"), statuses.map { it["status"] })
        // Only the granted status carries a mount path, and it is the only one with write access.
        assertEquals(listOf(null, "/media/usbdisk1/prtv", null, null), statuses.map { it["mountPath"] })
        assertEquals(listOf(false, true, false, false), statuses.map { it["canWrite"] })
        // A second start resolves with ALREADY_STARTED instead of registering again.
        assertEquals("ALREADY_STARTED", call(scanner::startUsbMonitoring).map["status"])
    }

    @Test
    fun aConnectedStickWithPermissionResolvesItsMount() {
        // true means the app already holds permission for the stick, so the check resolves at
        // once.
        usb.addOrUpdateUsbDevice(stick, true)
        folders.make("/usb/sdb1")
        val result = call(scanner::checkCurrentlyConnectedUsb).map
        assertEquals(listOf("ALREADY_CONNECTED", "/usb/sdb1/prtv", true), listOf(result["status"], result["mountPath"], result["canWrite"]))
        // Once /storage/1A2B-3C4D exists, it is chosen over /usb/sdb1.
        folders.make("/storage/1A2B-3C4D")
        assertEquals("/storage/1A2B-3C4D/prtv", call(scanner::checkCurrentlyConnectedUsb).map["mountPath"])
    }

    @Test
    fun aConnectedStickWithoutPermissionResolvesWhenItIsAnswered() {
        // Targets API 34, so the PendingIntent the module creates falls under that level's rules.
        app.context.applicationInfo.targetSdkVersion = 34
        usb.addOrUpdateUsbDevice(stick, false)
        folders.make("/usb/sdb1")
        val promise = call(scanner::checkCurrentlyConnectedUsb)
        // Without permission the module asks for it and leaves the promise pending until the
        // answer arrives.
        assertFalse(promise.settled)
        // The system answers through the app's PendingIntent, which must name the app's package.
        val answer = PendingIntent.getBroadcast(app.context, 0, Intent("su.elnorel.tvapp.USB_PERMISSION")
            .setPackage(app.context.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // FLAG_NO_CREATE fetches the module's existing PendingIntent; the fill-in intent supplies
        // the device and the grant.
        answer.send(app.context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, stick)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Runs the receiver that settles the pending promise.
        app.idle()
        val result = promise.map
        assertEquals(listOf("PERMISSION_GRANTED", "/usb/sdb1/prtv", true), listOf(result["status"], result["mountPath"], result["canWrite"]))
    }

    @Test
    fun withoutAStickInternalStorageIsUsed() {
        // No stick and no candidate folder: NO_STORAGE.
        assertEquals("NO_STORAGE", call(scanner::checkCurrentlyConnectedUsb).map["status"])
        folders.make("/storage/emulated/0")
        val result = call(scanner::checkCurrentlyConnectedUsb).map
        // Internal storage reports writable rather than canWrite.
        assertEquals(listOf("INTERNAL_STORAGE", "/storage/emulated/0/prtv", true), listOf(result["status"], result["mountPath"], result["writable"]))
        // The cache folder is created inside prtv as part of the check.
        assertTrue(File("/storage/emulated/0/prtv/cache").isDirectory)
    }

    @Test
    fun onlyARemovableMountedVolumeCountsAsUsb() {
        val stickRoot = tmp.newFolder("1A2B-3C4D")
        addVolume(tmp.newFolder("emulated"), removable = false, Environment.MEDIA_MOUNTED)
        // Neither the non-removable volume nor the unmounted one counts.
        addVolume(tmp.newFolder("card"), removable = true, Environment.MEDIA_UNMOUNTED)
        assertEquals(false, call(scanner::isUsbConnected).value)
        assertNull(call(scanner::getUsbDirectory).value)
        addVolume(stickRoot, removable = true, Environment.MEDIA_MOUNTED)
        assertEquals(true, call(scanner::isUsbConnected).value)
        assertEquals(stickRoot.path, call(scanner::getUsbDirectory).value)
        // getPrtvDirectory gives null until the prtv folder exists.
        assertNull(call(scanner::getPrtvDirectory).value)
        File(stickRoot, "prtv").mkdir()
        assertEquals("${stickRoot.path}/prtv", call(scanner::getPrtvDirectory).value)
    }

    @Test
    fun requestAllFilesAccessOpensTheSettingOnlyWithoutAccess() {
        ShadowEnvironment.addExternalDir("external")
        val appOps = shadowOf(app.context.getSystemService(AppOpsManager::class.java))
        val uid = app.context.applicationInfo.uid
        val application = shadowOf(app.context.applicationContext as Application)
        // MODE_IGNORED means all-files access is not granted, so the settings screen for this
        // package opens.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.context.packageName, AppOpsManager.MODE_IGNORED)
        scanner.requestAllFilesAccess()
        val intent = application.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:su.elnorel.tvapp", intent.dataString)
        // Started from a non-activity context, which needs NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.context.packageName, AppOpsManager.MODE_ALLOWED)
        scanner.requestAllFilesAccess()
        // With MODE_ALLOWED nothing is started.
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun listDirectoryEntriesSortsByName() {
        val dir = tmp.newFolder("stick")
        File(dir, "b.txt").writeText("b")
        File(dir, "A").mkdir()
        // The path is padded with spaces to show that it is trimmed.
        val entries = (call { scanner.listDirectoryEntries(" ${dir.path} ", it) }.value as WritableNativeArray)
            .toArrayList().map { (it as ReadableMap).toHashMap() }
        assertEquals(listOf("A", "b.txt"), entries.map { it["name"] })
        // The folder reports isFile false.
        assertEquals(listOf(false, true), entries.map { it["isFile"] })
        // A blank path and a missing folder both resolve to an empty array rather than rejecting.
        for (path in listOf(" ", "${dir.path}/missing")) {
            assertEquals(emptyList<Any>(), (call { scanner.listDirectoryEntries(path, it) }.value as WritableNativeArray).toArrayList())
        }
    }

    @Test
    fun getFsInfoReportsTotalAndAvailableBytes() {
        ShadowStatFs.registerStats("/media", 100, 50, 25)
        val info = call { scanner.getFsInfo("/media", it) }.map
        // 100 blocks of 4096 bytes give 409600 total. freeBytes is 25 available blocks, 102400,
        // not the 50 free blocks.
        assertEquals(mapOf("totalBytes" to 409600.0, "freeBytes" to 102400.0), info)
    }
}

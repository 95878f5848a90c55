/*
 * Finds a USB flash drive and a "prtv" content folder on it for React Native, and falls back to a
 * "prtv" folder in internal shared storage. Listing, directory and free-space calls read the file
 * system directly through File and StatFs and settle their promises at once. USB handling runs
 * through usbReceiver. startUsbMonitoring registers it, an attach event triggers a permission
 * request, and the permission broadcast leads to a mount-point search and a USB_STATUS event to
 * JavaScript. checkCurrentlyConnectedUsb can park one promise in usbStatusCallback, and the next
 * status sent resolves it. The receiver stays registered until the React instance is destroyed.
 */
package su.elnorel.tvapp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.Locale

class UsbScannerModule(private val reactApplicationContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactApplicationContext) {

    companion object {
        private const val TAG = "UsbScannerModule"
        /**
         * requestUsbPermission sends a broadcast with this action, and startUsbMonitoring adds it
         * to the receiver's filter, so both must use this same string.
         */
        private const val ACTION_USB_PERMISSION = "su.elnorel.tvapp.USB_PERMISSION"
    }
    
    /**
     * Used to enumerate attached devices, to check whether permission is already held and to ask
     * for it.
     */
    private val usbManager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * True from a successful registerReceiver until onCatalystInstanceDestroy unregisters. It
     * stops the receiver from being registered twice and tells checkCurrentlyConnectedUsb whether
     * a permission answer can reach it.
     */
    private var isMonitoring = false
    /**
     * A promise parked while a USB permission answer is awaited. sendUsbStatusToReact resolves it
     * with the first status it sends, whatever the status or device, and then sets it back to
     * null.
     */
    private var usbStatusCallback: Promise? = null
    
    /**
     * The last fallback in isExternalStorage. Each entry is matched as a substring of the
     * lowercased path or name, so "/mnt/usb_storage" matches "usb".
     */
    private val EXTERNAL_KEYWORDS = arrayOf(
        "usb", "external", "extsd", "sdcard1", "udisk", "removable", 
        "usbdisk", "usbstorage", "udisks", "sdd", "sdb", "sdc", "sda", 
        "mmcblk", "disk", "hd", "flash", "pen", "drive", "stick"
    )
    
    private val INTERNAL_KEYWORDS = arrayOf(
        "emulated", "data", "user", "0", "legacy", "primary", "self", "enc_user", "user_de"
    )
    
    /**
     * JavaScript looks the module up by this string in NativeModules.
     */
    override fun getName() = "UsbScannerModule"

    /**
     * Resolves an array with one map per folder from getAllAvailableStorages, holding access
     * flags, the external/system verdicts and sizes in MB. It rejects only when something outside
     * the per-entry size read throws.
     */
    @ReactMethod
    fun listAllStoragePaths(promise: Promise) {
        try {
            val storagesArray = WritableNativeArray()
            
            val allStorages = getAllAvailableStorages()
            
            for (storage in allStorages) {
                // Both start at 0.0, so a missing or unreadable folder is still listed, with zero
                // sizes, instead of being dropped.
                var sizeMB = 0.0
                var freeMB = 0.0

                val storageInfo = WritableNativeMap().apply {
                    putString("path", storage.absolutePath)
                    putBoolean("exists", storage.exists())
                    putBoolean("directory", storage.isDirectory)
                    putBoolean("canRead", storage.canRead())
                    putBoolean("canWrite", storage.canWrite())
                    putBoolean("isExternal", isExternalStorage(storage))
                    putBoolean("isSystem", isSystemStorage(storage))
                    putString("name", storage.name)
                    
                    // StatFs is only tried on existing directories. StatFs throws
                    // IllegalArgumentException when the path cannot be queried, and that is caught
                    // per entry, so one bad folder keeps 0.0 and the rest of the list is still
                    // built.
                    if (storage.exists() && storage.isDirectory) {
                        try {

                            val stat = StatFs(storage.absolutePath)
                            Log.d(TAG, "stat created for: ${storage.absolutePath}")


                            val totalBytes = stat.getTotalBytes() // или stat.totalBytes
                            // getFreeBytes also counts blocks reserved for root, so this figure
                            // can be larger than the availableBytes that getFsInfo reports for the
                            // same path.
                            val freeBytes = stat.getFreeBytes()   // или stat.freeBytes

                            // Sizes are binary megabytes. For example, 32,000,000,000 total bytes
                            // / 1,048,576 = 30517.578125 MB, which the log line below prints as
                            // "30517.58".
                            sizeMB = totalBytes / (1024.0 * 1024.0)
                            freeMB = freeBytes / (1024.0 * 1024.0)

                            Log.d(TAG, "Storage ${storage.absolutePath}: " +
                                    "totalBytes=$totalBytes, freeBytes=$freeBytes, sizeMB=$sizeMB")
                        } catch (e: Exception) {
                            Log.e(TAG, "Error getting size for ${storage.absolutePath}: ${e.message}", e)
                        }
                    }
                    
                    // These are written after the try block so that both keys are present on every
                    // entry, even when StatFs failed.
                    putDouble("sizeMB", sizeMB)
                    putDouble("freeMB", freeMB)
                }
                storagesArray.pushMap(storageInfo)

                val path      = storage.absolutePath
                // isExternalStorage is evaluated a second time here for the log line only, so its
                // debug output appears twice per storage.
                val isExternal = isExternalStorage(storage)

                Log.d(TAG, "Storage: $path (external: $isExternal) size: ${"%.2f".format(sizeMB)} MB free: ${"%.2f".format(freeMB)} MB")
            }
            
            promise.resolve(storagesArray)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in listAllStoragePaths: ${e.message}", e)
            promise.reject("ERROR", e.message, e)
        }
    }

    /**
     * Resolves mountPath + "/index.html" when the folder directly holds at least one readable
     * .html or .htm file, and an empty string otherwise. It never rejects. A missing or unreadable
     * folder gives the empty string, because listFiles returns null and checkForHtmlFiles then
     * reports false.
     */
    @ReactMethod
    fun getHTMLpath(mountPath: String, promise: Promise) {
        val dir = File(mountPath)
        if (checkForHtmlFiles(dir)) {
            promise.resolve(dir.absolutePath + "/index.html")
        } else {
            promise.resolve("")
        }
    }
    
    /**
     * Scans only one level below /storage, keeping /storage itself plus each child directory. It
     * removes duplicate paths, drops anything that is no longer an existing directory and sorts by
     * path. A typical result is "/storage", "/storage/1A2B-3C4D", "/storage/emulated",
     * "/storage/self".
     */
    private fun getAllAvailableStorages(): List<File> {
        val storages = mutableListOf<File>()
        
        Log.d(TAG, "=== Scanning ONLY /storage ===")
        
        val storageDir = File("/storage")
        
        if (storageDir.exists() && storageDir.isDirectory) {
            Log.d(TAG, "✅ /storage доступен")
            // Добавляем сам /storage
            storages.add(storageDir)
            
            // Получаем все подпапки в /storage
            val storageFiles = storageDir.listFiles()
            // listFiles returns null when /storage cannot be read. In that case the result holds
            // only /storage itself.
            storageFiles?.forEach { device ->
                Log.d(TAG, "Найдено в /storage: ${device.absolutePath}")
                Log.d(TAG, "device.isDirectory: ${device.isDirectory}")
                Log.d(TAG, "device.canRead: ${device.canRead()}")
                
                // Plain files are skipped. Directories the app cannot read are still added,
                // because canRead is only logged.
                if (device.isDirectory) {
                    storages.add(device)
                    Log.d(TAG, "✅ Добавлено: ${device.absolutePath}")
                }
            }
        } else {
            Log.d(TAG, "❌ /storage недоступен")
        }
        
        // Убираем дубликаты, проверяем доступность и сортируем по пути
        val uniqueStorages = storages
            .distinctBy { it.absolutePath }
            .filter { it.exists() && it.isDirectory }
            .sortedBy { it.absolutePath }
        
        Log.d(TAG, "=== Итоговый список (${uniqueStorages.size} элементов) ===")
        uniqueStorages.forEachIndexed { index, storage ->
            Log.d(TAG, "  [$index] ${storage.absolutePath}")
        }
        
        return uniqueStorages
    }

    // Вспомогательный метод для рекурсивного сканирования
    private fun addAllSubdirectories(dir: File, storages: MutableList<File>, maxDepth: Int) {
        if (maxDepth <= 0) return
        
        try {
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    if (!storages.contains(file)) {
                        storages.add(file)
                        Log.d(TAG, "  📁 Добавлена подпапка: ${file.absolutePath}")
                        
                        // Сканируем глубже, но ограничиваем глубину
                        addAllSubdirectories(file, storages, maxDepth - 2)
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Ошибка сканирования ${dir.absolutePath}: ${e.message}")
        }
    }
    
    /**
     * Applies rules in order, and the first one that decides wins. System paths, then internal
     * prefixes, give false. An sdX1-style name, a long hex/UUID name, a non-emulated folder under
     * /storage/ or any external keyword gives true. For example, "/storage/sdb1" is decided by the
     * name regex, and "/storage/1a2b-3c4d" by the /storage/ rule.
     */
    private fun isExternalStorage(storage: File): Boolean {
        val path = storage.absolutePath.lowercase(Locale.getDefault())
        val name = storage.name.lowercase(Locale.getDefault())
        
        Log.d(TAG, "Checking if storage is external: ${storage.absolutePath}")
        
        if (isSystemStorage(storage)) {
            Log.d(TAG, "  ❌ System storage")
            return false
        }
        
        // These prefixes are compared with the original-case absolutePath, not with the lowercased
        // copy, and a match returns false before any external rule runs.
        val internalPatterns = arrayOf(
            "/mnt/sdcard",
            "/mnt/asec",
            "/mnt/obb",
            "/dev/",
            "/vendor/",
            "/mnt/user",
        )
        
        for (pattern in internalPatterns) {
            if (storage.absolutePath.startsWith(pattern)) {
                Log.d(TAG, "  ❌ Internal pattern matched")
                return false
            }
        }
        
        // The name needs "sd", one letter and at least one digit. "sdb1" matches, while a bare
        // "sdb" does not and goes on to the later rules.
        val externalPatterns = Regex("^sd[a-z]\\d+$", RegexOption.IGNORE_CASE)
        if (externalPatterns.matches(name)) {
            Log.d(TAG, "  ✅ External (device pattern: $name)")
            return true
        }
        
        // The name must start with 8 or more hex digits and may have up to three dash groups of 4
        // or more. "0123abcd" matches here, while the short volume ID "1a2b-3c4d" does not and is
        // caught by the /storage/ rule next.
        val uuidPattern = Regex("^[0-9A-F]{8,}(?:-[0-9A-F]{4,}){0,3}\$", RegexOption.IGNORE_CASE)
        if (uuidPattern.matches(name)) {
            Log.d(TAG, "  ✅ External (UUID format: $name)")
            return true
        }
        
        // Any direct folder under /storage other than the emulated, self or primary ones counts as
        // external. "/storage/emulated" and "/storage/self" fall through, and with no keyword hit
        // they end as false.
        if (path.startsWith("/storage/") && 
            !path.contains("emulated") && 
            !path.contains("self") &&
            !path.contains("primary") &&
            path != "/storage") {
            Log.d(TAG, "  ✅ External (non-emulated /storage/ path)")
            return true
        }
        
        // Reached only for paths that the /storage/ rule did not settle. For example,
        // "/mnt/usb_storage" is not a system path, matches no internal prefix and is accepted here
        // via "usb".
        for (keyword in EXTERNAL_KEYWORDS) {
            if (path.contains(keyword) || name.contains(keyword)) {
                Log.d(TAG, "  ✅ External (keyword: $keyword)")
                return true
            }
        }
        
        Log.d(TAG, "  ❓ Unknown type")
        // "/storage" itself ends here, since it is excluded above and contains none of the
        // keywords.
        return false
    }
    
    /**
     * Works on the lowercased path. Exact matches with the listed roots are system, "/dev/"
     * entries are system unless they contain "block", and "/mnt/" paths naming asec, obb, sdcard,
     * user or expand are system unless they mention usb or sda–sdd. For example, "/mnt/user/0"
     * gives true and "/mnt/usb_storage" gives false.
     */
    private fun isSystemStorage(storage: File): Boolean {
        val path = storage.absolutePath.lowercase(Locale.getDefault())
        
        val systemPaths = arrayOf(
            "/",
            "/vendor",
            "/mnt/user",
            "/system", "/proc", "/sys", "/data", "/cache"
        )
        
        // This is an exact comparison, so "/data" is system here but "/data/local" is not caught
        // by this rule.
        if (systemPaths.contains(path)) {
            return true
        }
        
        // For example, "/dev/null" is system, while "/dev/block/sda1" passes on to the remaining
        // checks.
        if (path.startsWith("/dev/") && !path.contains("block")) {
            return true
        }
        
        if (path.startsWith("/mnt/")) {
            val allowedPaths = path.contains("usb") || 
                              path.contains("sda") || 
                              path.contains("sdb") ||
                              path.contains("sdc") ||
                              path.contains("sdd")
            
            if (!allowedPaths) {
                val mntForbidden = listOf("asec", "obb", "sdcard", "user", "expand")
                if (mntForbidden.any { path.contains(it) }) {
                    return true
                }
            }
        }
        
        return false
    }


    private fun createPrtvFolder(prtvDir: File): Boolean {
        try {
            val parentDir = prtvDir.parentFile
            if (parentDir != null && !parentDir.canWrite()) {
                Log.e(TAG, "❌ Cannot write to parent directory: ${parentDir.absolutePath}")
                return false
            }
            
            if (!prtvDir.exists()) {
                Log.d(TAG, "Creating prtv folder: ${prtvDir.absolutePath}")
                val success = prtvDir.mkdirs()
                if (success) {
                    File(prtvDir, ".nomedia").createNewFile()
                    Log.i(TAG, "✅ Successfully created prtv folder with .nomedia")
                    return true
                } else {
                    Log.e(TAG, "❌ Failed to create prtv folder (mkdirs returned false)")
                    return false
                }
            }
            Log.i(TAG, "prtv folder already exists: ${prtvDir.absolutePath}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error creating prtv folder: ${e.message}", e)
            return false
        }
    }

    private fun findHtmlFilesInFolder(folder: File): List<File> {
        val htmlFiles = mutableListOf<File>()
        if (folder.exists() && folder.isDirectory && folder.canRead()) {
            try {
                folder.listFiles()?.forEach { file ->
                    if (file.isFile && file.canRead()) {
                        if (isHtmlFile(file)) htmlFiles.add(file)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading folder ${folder.absolutePath}: ${e.message}")
            }
        }
        return htmlFiles.sortedBy { it.name.lowercase() }
    }

    /**
     * Builds the plain status/message map used for the ALREADY_STARTED reply and for the
     * internal-storage error replies of checkCurrentlyConnectedUsb.
     */
    private fun createResult(status: String, message: String): WritableMap {
        val map = WritableNativeMap()
        map.putString("status", status)
        map.putString("message", message)
        return map
    }

    /**
     * Request code 0 and an identical Intent mean every request reuses one PendingIntent. From
     * Android S the mutability flag must be explicit, and FLAG_MUTABLE lets the system add
     * EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the broadcast. The Intent names this app's
     * package, so no other app can take the broadcast or fill in its target.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        try {
            val permissionIntent = PendingIntent.getBroadcast(
                reactApplicationContext,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    // Before Android S a PendingIntent is mutable by default, so the system can
                    // still add the device and grant extras under this flag.
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            // The call returns at once. The user's answer, or an immediate grant if permission is
            // already held, arrives later as the ACTION_USB_PERMISSION broadcast handled in
            // usbReceiver.
            usbManager.requestPermission(device, permissionIntent)
            Log.d(TAG, "Запрошено разрешение для: ${device.deviceName}")
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка запроса разрешения: ${e.message}")
            // A failure is reported as an ERROR status, which also resolves a parked promise if
            // there is one.
            sendUsbStatusToReact("ERROR", device, null, e.message)
        }
    }

    /**
     * Mass storage is often declared only on an interface, with a device class of 0, so a device
     * counts as mass storage if either its class or any one interface reports it.
     */
    private fun isMassStorageDevice(device: UsbDevice): Boolean {
        if (device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        }
        return false
    }

    /**
     * Searches /storage, /media and /usb in that order for a child folder whose name looks like a
     * USB volume. The device is used only in the log line, so the choice depends on folder names
     * alone. The first match's result from checkOrCreatePrtvFolder is returned, even when that
     * result is null.
     */
    private fun findUsbMountPoint(device: UsbDevice): String? {
        Log.d(TAG, "Поиск точки монтирования для устройства: ${device.deviceName}")
        
        val basePaths = listOf("/storage", "/media", "/usb")
        
        for (basePath in basePaths) {
            try {
                val baseDir = File(basePath)
                // Bases that are missing, not directories or unreadable are skipped, and the
                // search moves on to the next one.
                if (!baseDir.exists() || !baseDir.isDirectory || !baseDir.canRead()) {
                    continue
                }

                Log.d(TAG, "Проверяем базовый путь: ${baseDir.absolutePath}")
                
                baseDir.listFiles()?.forEach { child ->
                    if (child.isDirectory && child.canRead()) {
                        val childName = child.name.lowercase()
                        
                        // Names are lowercased first, so the patterns need no case flag. "sdb1",
                        // "usbdisk0", "0123abcd" and the volume ID "1a2b-3c4d" match.
                        if (childName.contains("usb") ||
                            childName.matches(Regex("^sd[a-z]\\d+$")) ||
                            childName.matches(Regex("^[0-9a-f]{4}-[0-9a-f]{4}$")) ||
                            childName.matches(Regex("^[0-9a-f]{8,}(?:-[0-9a-f]{4,}){0,3}$")) ||
                            childName.startsWith("usbdisk") ||
                            childName.startsWith("udisk") ||
                            (childName.matches(Regex("^[0-9a-f]{8,}$")) ||
                             (childName.length >= 16 && childName.matches(Regex("^[0-9a-f]+$"))) )) {
                            
                            Log.d(TAG, "Найден возможный путь монтирования: ${child.absolutePath}")
                            // forEach is inline, so this return leaves findUsbMountPoint itself.
                            // The first matching child in listing order decides, and a null from
                            // checkOrCreatePrtvFolder ends the whole search.
                            return checkOrCreatePrtvFolder(child.absolutePath)
                        }
                    }
                }
            } catch (e: SecurityException) {
                // The exception is caught per base path, so a SecurityException on one base still
                // lets the next base be tried.
                Log.w(TAG, "Нет доступа к пути $basePath: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "Ошибка при проверке пути $basePath: ${e.message}")
            }
        }
        
        Log.w(TAG, "Не удалось найти точку монтирования USB")
        return null
    }


    /**
     * Returns the absolute path of "prtv" under the mount folder. An existing readable prtv folder
     * is returned whether or not it holds HTML, because the HTML check only logs. Otherwise the
     * folder is created when the mount root is writable. Any failure returns null.
     */
    private fun checkOrCreatePrtvFolder(mountPath: String): String? {
        Log.d(TAG, "Проверяем папку prtv в: $mountPath")
        
        try {
            val mountDir = File(mountPath)
            if (!mountDir.exists() || !mountDir.isDirectory || !mountDir.canRead()) {
                Log.w(TAG, "Точка монтирования недоступна: $mountPath")
                return null
            }
            
            val prtvDir = File(mountDir, "prtv")
            
            if (prtvDir.exists() && prtvDir.isDirectory && prtvDir.canRead()) {
                Log.d(TAG, "✅ Папка prtv уже существует: ${prtvDir.absolutePath}")
                
                val hasHtmlFiles = checkForHtmlFiles(prtvDir)
                if (hasHtmlFiles) {
                    Log.d(TAG, "✅ В папке prtv есть HTML файлы")
                } else {
                    Log.d(TAG, "⚠️ Папка prtv пуста или не содержит HTML файлов")
                }
                return prtvDir.absolutePath
            }
            
            Log.d(TAG, "Папка prtv не найдена, пытаемся создать...")
            
            if (!mountDir.canWrite()) {
                Log.w(TAG, "❌ Нет прав на запись в $mountPath")
                return null
            }
            
            // mkdirs also returns false when "prtv" already exists but failed the read or
            // directory check above, for example a plain file with that name. That case also ends
            // in null.
            val created = prtvDir.mkdirs()
            if (created) {
                Log.d(TAG, "✅ Папка prtv создана: ${prtvDir.absolutePath}")
                return prtvDir.absolutePath
            } else {
                Log.w(TAG, "❌ Не удалось создать папку prtv")
                
                if (prtvDir.exists()) {
                    Log.w(TAG, "Папка существует, но недоступна для чтения")
                }
                return null
            }
            
        } catch (e: SecurityException) {
            Log.e(TAG, "❌ Ошибка безопасности при доступе к $mountPath: ${e.message}")
            return null
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка при работе с $mountPath: ${e.message}", e)
            return null
        }
    }

    /**
     * forEach is inline, so "return true" leaves this method at the first readable .html or .htm
     * file. Only the top level is searched, and a null from listFiles gives false.
     */
    private fun checkForHtmlFiles(directory: File): Boolean {
        try {
            directory.listFiles()?.forEach { file ->
                if (file.isFile && file.canRead()) {
                    if (isHtmlFile(file)) return true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка проверки HTML файлов: ${e.message}")
        }
        return false
    }

    private fun isHtmlFile(file: File): Boolean {
        // Lowercasing makes the match case-insensitive, so "INDEX.HTM" counts.
        val name = file.name.lowercase(Locale.getDefault())
        return name.endsWith(".html") || name.endsWith(".htm")
    }

    /**
     * Emits a USB_STATUS event with device identity, the mass-storage flag and, unless detached or
     * without a path, the mount path and a live writability check. It then resolves any parked
     * promise with the matching createDeviceResult map.
     */
    private fun sendUsbStatusToReact(status: String, device: UsbDevice, mountPath: String?, error: String? = null) {
        try {
            Log.d(TAG, "Sending USB status: $status")
            
            val params = WritableNativeMap().apply {
                putString("status", status)
                putString("deviceName", device.deviceName ?: "Unknown")
                putInt("vendorId", device.vendorId)
                putInt("productId", device.productId)
                putInt("deviceClass", device.deviceClass)
                putBoolean("isMassStorage", isMassStorageDevice(device))
                
                if (status == "DETACHED" || mountPath == null) {
                    putBoolean("canWrite", false)
                } else {
                    putString("mountPath", mountPath)
                    try {
                        val dir = File(mountPath)
                        putBoolean("canWrite", dir.exists() && dir.isDirectory && dir.canWrite())
                    } catch (e: Exception) {
                        putBoolean("canWrite", false)
                    }
                }
                
                error?.let { putString("error", it) }
            }
            
            sendEvent("USB_STATUS", params)
            Log.d(TAG, "Event sent for status: $status")
            
            usbStatusCallback?.let { promise ->
                Log.d(TAG, "Also resolving promise for status: $status")
                val result = createDeviceResult(status, device, mountPath.takeIf { status != "DETACHED" }, error)
                promise.resolve(result)
                // The promise is cleared after resolving, so later events only go to the event
                // emitter.
                usbStatusCallback = null
                Log.d(TAG, "Promise resolved for status: $status")
            }
            
        } catch (e: Exception) {
            // If building or emitting the event throws, a reduced ERROR event is tried, and any
            // parked promise is rejected instead of resolved.
            Log.e(TAG, "❌ Error sending USB status: ${e.message}", e)
            try {
                val errorParams = WritableNativeMap().apply {
                    putString("status", "ERROR")
                    putString("deviceName", device.deviceName ?: "Unknown")
                    putString("error", "Failed to send status: ${e.message}")
                }
                sendEvent("USB_STATUS", errorParams)
            } catch (e2: Exception) {
                Log.e(TAG, "❌ Double error sending event", e2)
            }
            
            usbStatusCallback?.reject("USB_EVENT_ERROR", "Failed to send USB status: ${e.message}")
            usbStatusCallback = null
        }
    }

    /**
     * Builds the same fields as the event map for promise results. canWrite is true only when
     * mountPath names an existing directory that is writable, and false otherwise or when the
     * check throws.
     */
    private fun createDeviceResult(status: String, device: UsbDevice, mountPath: String?, error: String? = null): WritableMap {
        return WritableNativeMap().apply {
            putString("status", status)
            putString("deviceName", device.deviceName ?: "Unknown")
            putInt("vendorId", device.vendorId)
            putInt("productId", device.productId)
            putInt("deviceClass", device.deviceClass)
            putBoolean("isMassStorage", isMassStorageDevice(device))
            
            if (mountPath != null) {
                putString("mountPath", mountPath)
                try {
                    val dir = File(mountPath)
                    if (dir.exists() && dir.isDirectory) {
                        putBoolean("canWrite", dir.canWrite())
                    } else {
                        putBoolean("canWrite", false)
                    }
                } catch (e: Exception) {
                    putBoolean("canWrite", false)
                    Log.e(TAG, "Ошибка проверки canWrite для $mountPath: ${e.message}")
                }
            } else {
                putBoolean("canWrite", false)
            }
            
            error?.let { putString("error", it) }
        }
    }


    /**
     * Emits through RCTDeviceEventEmitter, which JavaScript receives with DeviceEventEmitter
     * listeners. When no React instance is active, for example during teardown, the event is
     * logged and dropped.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        if (reactApplicationContext.hasActiveCatalystInstance()) {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } else {
            Log.w(TAG, "ReactInstance не готов, событие пропущено")
        }
    }


    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored. The media mount and unmount actions in the
            // filter match no branch below, so for them only this log line runs.
            val action = intent.action ?: return
            
            Log.d(TAG, "USB событие: $action")
            
            when (action) {
                ACTION_USB_PERMISSION -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    
                    // Only a broadcast that carries the device is acted on. The granted flag
                    // defaults to false when the extra is absent.
                    if (device != null) {
                        if (granted) {
                            Log.d(TAG, "✅ Разрешение получено для: ${device.deviceName}")
                            // Runs on the receiver's thread and touches the file system. The
                            // search may create a prtv folder on the drive.
                            val mountPath = findUsbMountPoint(device)
                            sendUsbStatusToReact("PERMISSION_GRANTED", device, mountPath)
                        } else {
                            Log.d(TAG, "❌ Разрешение отклонено для: ${device.deviceName}")
                            sendUsbStatusToReact("PERMISSION_DENIED", device, null)
                        }
                    }
                }
                
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    if (device != null && isMassStorageDevice(device)) {
                        Log.d(TAG, "✅ Флешка подключена: ${device.deviceName}")
                        // The request only queues the permission dialog, so ATTACHED goes out
                        // first, without a mount path, and the mount path follows with
                        // PERMISSION_GRANTED.
                        requestUsbPermission(device)
                        sendUsbStatusToReact("ATTACHED", device, null)
                    }
                }
                
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // Detachment uses the same mass-storage filter and reports DETACHED with
                    // canWrite false.
                    if (device != null && isMassStorageDevice(device)) {
                        Log.d(TAG, "❌ Флешка отключена: ${device.deviceName}")
                        sendUsbStatusToReact("DETACHED", device, null)
                    }
                }
            }
        }
    }

    /**
     * On the first call, registers usbReceiver and then hands the promise to
     * checkCurrentlyConnectedUsb, which settles it. Later calls resolve ALREADY_STARTED without
     * checking devices again.
     */
    @ReactMethod
    fun startUsbMonitoring(promise: Promise) {
        try {
            if (isMonitoring) {
                Log.d(TAG, "Мониторинг уже запущен")
                promise.resolve(createResult("ALREADY_STARTED", "Мониторинг уже запущен"))
                return
            }

            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(ACTION_USB_PERMISSION)
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addAction(Intent.ACTION_MEDIA_EJECT)
            }
            
            // The export flag parameter exists from API 33. A not-exported receiver still gets system
            // broadcasts and this app's own permission broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactApplicationContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                reactApplicationContext.registerReceiver(usbReceiver, filter)
            }
            // This is set before checkCurrentlyConnectedUsb runs so the two methods cannot loop.
            // When a drive lacks permission, checkCurrentlyConnectedUsb now sees monitoring on and
            // parks the promise instead of calling back here.
            isMonitoring = true
            
            checkCurrentlyConnectedUsb(promise)
            
            Log.d(TAG, "✅ Мониторинг USB флешек запущен")
            
        } catch (e: Exception) {
            // If registration throws, isMonitoring stays false and a later call tries again.
            promise.reject("USB_MONITOR_ERROR", "Ошибка запуска мониторинга: ${e.message}", e)
        }
    }

    /**
     * Settles the promise in one of three ways. An already-permitted drive resolves
     * ALREADY_CONNECTED. A drive without permission parks the promise until the permission
     * broadcast arrives. With no drive, the app falls back to /storage/emulated/0/prtv.
     */
    @ReactMethod
    fun checkCurrentlyConnectedUsb(promise: Promise) {
        try {
            val deviceList = usbManager.deviceList
            val massStorageDevices = mutableListOf<UsbDevice>()

            for (device in deviceList.values) {
                if (isMassStorageDevice(device)) {
                    massStorageDevices.add(device)
                    Log.d(TAG, "Найдена подключенная флешка: ${device.deviceName}")
                }
            }

            val devicesCount = massStorageDevices.size
            
            if (devicesCount > 0) {
                // Only the first mass-storage device found in the device map's iteration order is
                // considered.
                val device = massStorageDevices.first()
                
                if (usbManager.hasPermission(device)) {
                    val mountPath = findUsbMountPoint(device)
                    // mountPath may be null here, in which case the result has no mountPath key
                    // and canWrite is false.
                    val result = createDeviceResult("ALREADY_CONNECTED", device, mountPath)
                    promise.resolve(result)
                } else {
                    // The permission result reaches this promise only through usbReceiver, and
                    // startUsbMonitoring is what registers that receiver, so it is started first.
                    if (!isMonitoring) {
                        startUsbMonitoring(promise)
                        return
                    }
                    // sendUsbStatusToReact resolves this promise when the status that follows the
                    // request is sent.
                    usbStatusCallback = promise
                    requestUsbPermission(device)
                }
                return
            } else {

                // Without a USB drive, "prtv" and a "cache" subfolder are kept under the primary
                // shared storage root. Every failure is resolved, not rejected, with a status such
                // as NO_STORAGE, STORAGE_ERROR or PERMISSION_ERROR.
                val storageDir = File("/storage/emulated/0")

                if (!storageDir.exists() || !storageDir.isDirectory) {
                    promise.resolve(
                        createResult(
                            "NO_STORAGE",
                            "Директория /storage/emulated/0 не существует или недоступна"
                        )
                    )
                    return
                }

                val prtvDir = File(storageDir, "prtv")

                if (!prtvDir.exists()) {
                    try {
                        // mkdirs returns false without throwing when the app lacks write access,
                        // which becomes STORAGE_ERROR. A SecurityException becomes
                        // PERMISSION_ERROR instead.
                        if (!prtvDir.mkdirs()) {
                            promise.resolve(
                                createResult(
                                    "STORAGE_ERROR",
                                    "Не удалось создать папку prtv в /storage/emulated/0"
                                )
                            )
                            return
                        }

                        // сразу создаём cache, если его нет
                        val cacheDir = File(prtvDir, "cache")
                        if (!cacheDir.exists()) {
                            val cacheCreated = cacheDir.mkdirs()
                            if (!cacheCreated) {
                                promise.resolve(
                                    createResult(
                                        "STORAGE_ERROR",
                                        "Не удалось создать папку cache в /storage/emulated/0/prtv"
                                    )
                                )
                                return
                            }
                        }
                    } catch (e: SecurityException) {
                        promise.resolve(
                            createResult(
                                "PERMISSION_ERROR",
                                "Нет разрешения на создание папки: ${e.message}"
                            )
                        )
                        return
                    }
                }

                // Теперь папка prtv должна существовать и быть каталогом
                if (!prtvDir.isDirectory) {
                    // Reached when "prtv" already existed as a plain file, since a folder created
                    // above passes this check.
                    promise.resolve(
                        createResult(
                            "STORAGE_ERROR",
                            "prtv существует, но не является папкой"
                        )
                    )
                    return
                }

                // Убедимся, что cache есть, даже если prtv уже существовала
                val cacheDir = File(prtvDir, "cache")
                // This covers a prtv folder that existed before this call without a cache folder.
                // For a freshly created one the cache already exists, so nothing is done twice.
                if (!cacheDir.exists()) {
                    val cacheCreated = cacheDir.mkdirs()
                    if (!cacheCreated) {
                        promise.resolve(
                            createResult(
                                "STORAGE_ERROR",
                                "Не удалось создать папку cache в /storage/emulated/0/prtv"
                            )
                        )
                        return
                    }
                }

                // На всякий случай проверим права на запись (не критично, но полезно)
                val canWrite = try {
                    // The result only reports writability and does not stop success. A
                    // SecurityException is read as not writable.
                    prtvDir.canWrite()
                } catch (e: SecurityException) {
                    false
                }

                // This reply uses the key "writable", while device results use "canWrite", and it
                // adds pathExists and isDirectory, which are always true at this point.
                val result = Arguments.createMap().apply {
                    putString("status", "INTERNAL_STORAGE")
                    putString("message", "Используется папка prtv во внутреннем хранилище")
                    putString("mountPath", prtvDir.absolutePath)
                    putBoolean("writable", canWrite)
                    putBoolean("pathExists", true)
                    putBoolean("isDirectory", true)
                }

                promise.resolve(result)
                return
            }
        } catch (e: Exception) {
            promise.reject("USB_CHECK_ERROR", "Ошибка проверки USB: ${e.message}", e)
        }
    }

    override fun onCatalystInstanceDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, so the isMonitoring
        // check keeps teardown quiet when monitoring never started.
        super.onCatalystInstanceDestroy()
        try {
            if (isMonitoring) {
                reactApplicationContext.unregisterReceiver(usbReceiver)
                isMonitoring = false
                Log.d(TAG, "Мониторинг USB остановлен")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при остановке мониторинга: ${e.message}")
        }
    }

    @ReactMethod
    fun isUsbConnected(promise: Promise) {
        try {
            // Resolves true when any storage volume is removable and in exactly the MEDIA_MOUNTED
            // state. A volume in MEDIA_MOUNTED_READ_ONLY therefore does not count.
            val sm = reactApplicationContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            Log.d(TAG,"USB Device: $sm")
            
            val volumes = sm.storageVolumes
            Log.d(TAG,"Total volumes found: ${volumes.size}")
            
            val hasUsbConnected = sm.storageVolumes.any { volume ->
                volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED
            }
            
            promise.resolve(hasUsbConnected)
            
        } catch (e: Exception) {
            promise.reject("USB_CONNECTION_ERROR", "Failed to check USB connection: ${e.message}", e)
        }
    }


    private fun getSavedUsbTreeUri(): String? {
        val prefs = reactApplicationContext.getSharedPreferences("usb_prefs",
            Context.MODE_PRIVATE
        )
        return prefs.getString("usb_tree_uri", null)
    }

    private fun saveUsbTreeUri(uri: Uri) {
        val prefs = reactApplicationContext.getSharedPreferences("usb_prefs",
            Context.MODE_PRIVATE
        )
        prefs.edit().putString("usb_tree_uri", uri.toString()).apply()
    }

    private fun getOrCreatePrtvDir(
        context: Context,
        usbTreeUri: Uri
    ): Uri {
        val root = DocumentFile.fromTreeUri(context, usbTreeUri)
            ?: throw IllegalStateException("Invalid USB URI")

        var prtv = root.findFile("prtv")

        // ❗ если нет ИЛИ это не директория
        if (prtv == null || !prtv.isDirectory) {
            prtv = root.createDirectory("prtv")
                ?: throw IllegalStateException("Failed to create prtv directory")
        }

        return prtv.uri
    }


    @ReactMethod
    fun requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${reactApplicationContext.packageName}")
                )
                // The activity is started from the application context, which has no task of its
                // own, so NEW_TASK is required.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactApplicationContext.startActivity(intent)
            }
        }
    }


    @ReactMethod
    fun getUsbDirectory(promise: Promise) {
        try {
            Log.d(TAG, "requestUsbAccess called")
            
            val storageManager = reactApplicationContext.getSystemService(
                Context.STORAGE_SERVICE) as StorageManager
            val volumes = storageManager.storageVolumes

            Log.d(TAG, "Found ${volumes.size} storage volumes")
            
            val usbVolume = volumes.firstOrNull { volume ->
                volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED
            }
            
            if (usbVolume != null) {
                // When the volume exposes no directory, a path is built from its UUID instead,
                // such as "/storage/1A2B-3C4D".
                val usbPath = usbVolume.directory?.absolutePath ?: "/storage/${usbVolume.uuid}"
    
                Log.d(TAG, "USB connected: $usbPath")
                
                val prtvDir = File(usbPath)
                if (prtvDir.exists() && prtvDir.isDirectory) {
                    Log.d(TAG, "Found prtv folder at: ${prtvDir.absolutePath}")
                    promise.resolve(prtvDir.absolutePath)
                } else {
                    Log.d(TAG, "USB folder not found")
                    promise.resolve(null)
                }
            } else {
                Log.d(TAG, "No USB connected")
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in requestUsbAccess: ${e.message}", e)
            promise.reject("USB_ACCESS_ERROR", e.message, e)
        }
    }


    @ReactMethod
    fun getPrtvDirectory(promise: Promise) {
        try {
            Log.d(TAG, "requestUsbAccess called")
            
            val storageManager = reactApplicationContext.getSystemService(
                Context.STORAGE_SERVICE) as StorageManager
            val volumes = storageManager.storageVolumes

            Log.d(TAG, "Found ${volumes.size} storage volumes")
            
            val usbVolume = volumes.firstOrNull { volume ->
                volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED
            }
            
            if (usbVolume != null) {
                val usbPath = usbVolume.directory?.absolutePath ?: "/storage/${usbVolume.uuid}"
    
                Log.d(TAG, "USB connected: $usbPath")
                
                val prtvDir = File(usbPath, "prtv")
                if (prtvDir.exists() && prtvDir.isDirectory) {
                    Log.d(TAG, "Found prtv folder at: ${prtvDir.absolutePath}")
                    promise.resolve(prtvDir.absolutePath)
                } else {
                    Log.d(TAG, "prtv folder not found on USB")
                    promise.resolve(null)
                }
            } else {
                Log.d(TAG, "No USB connected")
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in requestUsbAccess: ${e.message}", e)
            promise.reject("USB_ACCESS_ERROR", e.message, e)
        }
    }

    /**
     * Lists entries in a directory, files included.
     */
    @ReactMethod
    fun listDirectoryEntries(path: String, promise: Promise) {
        try {
            val normalizedPath = path.trim()
            // A blank path, a missing path and a path that is not a directory all resolve an empty
            // array rather than rejecting, so JavaScript sees the same result as for an empty
            // folder.
            if (normalizedPath.isEmpty()) {
                promise.resolve(WritableNativeArray())
                return
            }

            val dir = File(normalizedPath)
            if (!dir.exists() || !dir.isDirectory) {
                Log.d(
                    TAG,
                    "listDirectoryEntries | missing | path=$normalizedPath | exists=${dir.exists()} | isDirectory=${dir.isDirectory}"
                )
                promise.resolve(WritableNativeArray())
                return
            }

            val entriesArray = WritableNativeArray()
            // Entries are sorted by lowercased name. A null from listFiles, for an unreadable
            // folder, becomes an empty list.
            val files = dir.listFiles()?.sortedBy { it.name.lowercase(Locale.getDefault()) } ?: emptyList()

            for (entry in files) {
                val map = WritableNativeMap().apply {
                    putString("name", entry.name)
                    putString("path", entry.absolutePath)
                    putBoolean("isFile", entry.isFile)
                    putBoolean("isDirectory", entry.isDirectory)
                    putBoolean("exists", entry.exists())
                    putBoolean("canRead", entry.canRead())
                }
                entriesArray.pushMap(map)
            }

            Log.d(TAG, "listDirectoryEntries | path=$normalizedPath | count=${files.size}")
            promise.resolve(entriesArray)
        } catch (e: Exception) {
            Log.e(TAG, "listDirectoryEntries failed for $path: ${e.message}", e)
            promise.reject("USB_LIST_DIR_ERROR", "Failed to list directory entries: ${e.message}", e)
        }
    }


    @ReactMethod
    fun getFsInfo(path: String, promise: Promise) {
        try {
            val stat = StatFs(path)

            val totalBytes = stat.totalBytes
            // availableBytes leaves out blocks reserved for root, so it is what an app can
            // actually use.
            val freeBytes = stat.availableBytes

            val result = WritableNativeMap().apply {
                // The bridge map has no 64-bit integer type, so the Long values are sent as
                // doubles, which stay exact up to 2^53 bytes.
                putDouble("totalBytes", totalBytes.toDouble())
                putDouble("freeBytes", freeBytes.toDouble())
            }

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("FS_INFO_ERROR", "Failed to get FS info: ${e.message}", e)
        }
    }

}

/*
 * Exposes to React Native the starting and stopping of one UsbHttpServer held in server. Starting
 * stops any running instance first and resolves the promise with the loopback URL. Teardown of the
 * bridge also stops it.
 */
package su.elnorel.tvapp

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import fi.iki.elonen.NanoHTTPD

class UsbHttpServerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private var server: UsbHttpServer? = null

    override fun getName(): String = "UsbHttpServerModule"

    @ReactMethod
    fun startHttpServer(port: Int, rootPath: String, promise: Promise) {
        try {
            // Stopping first frees the port before a new server binds, which matters when the same
            // port is reused.
            server?.stop()
            val newServer = UsbHttpServer(port, rootPath)
            // The second argument false runs the listener on a non-daemon thread.
            newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            // Assigned only after start returns, so a failed start leaves the field unchanged.
            server = newServer
            promise.resolve("http://127.0.0.1:$port")
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject("START_ERROR", e.message ?: "Unknown error")
        }
    }

    @ReactMethod
    fun stopHttpServer(promise: Promise) {
        try {
            server?.stop()
            server = null
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message ?: "Unknown error")
        }
    }

    /**
     * Stops the server on teardown so its thread and port do not outlive the bridge.
     */
    override fun onCatalystInstanceDestroy() {
        server?.stop()
        server = null
        super.onCatalystInstanceDestroy()
    }
}

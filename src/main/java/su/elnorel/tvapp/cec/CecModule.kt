/*
 * Exposes HDMI-CEC TV power control to React Native JavaScript, and reaches the platform HDMI
 * control service only through reflection. Status detection and standby both get the manager from
 * getHdmiManager and a playback client from getPlaybackClient, then look for methods by name and
 * parameter count. detectStatus reports which routes exist. performStandbyDetailed tries playback
 * standby, then no-arg manager standby, then setStandbyMode(true), and returns the first success.
 * powerOn calls oneTouchPlay with a no-op callback, and all four exported methods check for an
 * emulator before any service lookup.
 */
package su.elnorel.tvapp.cec

import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * React Native module for HDMI-CEC control.
 * Controls TV power state via HDMI-CEC protocol.
 */
class CecModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val tag = "CecControl"

  /**
   * This is the name JavaScript uses to find the module among the native modules.
   */
  override fun getName() = "CecControl"

  /**
   * Feature flags from the package manager. They are appended to failure reasons so a caller can
   * tell whether the device declares HDMI or CEC support at all.
   */
  private data class HdmiFeatureInfo(
    val hasHdmi: Boolean,
    val hasCec: Boolean,
  ) {
    /**
     * For example, hasHdmi=false and hasCec=true renders as "feature_hdmi=false,feature_cec=true",
     * which ends up inside reasons such as "no_hdmi_manager(...)".
     */
    fun asReasonSuffix(): String = "feature_hdmi=$hasHdmi,feature_cec=$hasCec"
  }

  /**
   * The reason is empty on success, and on failure it becomes the rejection message or the
   * "reason" field. The route is "<runtime simple class name>.<method>" on success and empty
   * otherwise.
   */
  private data class CecOpResult(
    val ok: Boolean,
    val reason: String,
    val route: String = "",
  )

  /**
   * Check if running on an emulator
   */
  private fun isEmulator(): Boolean {
    /**
     * A device whose Build fields match any of these prefixes or substrings is treated as having
     * no CEC, so status reports simulated and both power calls fail without touching the service.
     */
    return (Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk", ignoreCase = true)
        || Build.MODEL.contains("Emulator", ignoreCase = true)
        || Build.MODEL.contains("Android SDK built for x86", ignoreCase = true))
  }

  /**
   * Build status object with detailed information
   */
  private fun buildStatus(available: Boolean, canPowerOn: Boolean, canStandby: Boolean, simulated: Boolean, reason: String): WritableMap {
    // These keys form the status object JavaScript reads. "simulated" is true only on the emulator
    // branch of detectStatus.
    return Arguments.createMap().apply {
      putBoolean("available", available)
      putBoolean("canPowerOn", canPowerOn)
      putBoolean("canStandby", canStandby)
      putBoolean("simulated", simulated)
      putString("reason", reason)
    }
  }

  /**
   * Try to obtain HDMI-CEC PlaybackClient using Context.getSystemService("hdmi_control")
   */
  private fun getPlaybackClient(): Any? {
    // Any failure gives null, whether the service is absent, the method is missing or the call
    // throws. Callers treat null as "no playback client".
    return try {
      val svcObj = reactContext.getSystemService("hdmi_control") ?: return null
      val clientMethod = svcObj.javaClass.methods.firstOrNull { 
        it.name == "getPlaybackClient" && it.parameterTypes.isEmpty() 
      }
      clientMethod?.invoke(svcObj)
    } catch (t: Exception) {
      null
    }
  }

  /**
   * Obtain HdmiControlManager via getSystemService(Class), falling back to getSystemService("hdmi_control")
   */
  private fun getHdmiManager(): Any? {
    // On platforms without this class the lookup throws, the class is null, and only the
    // string-named service lookup is used.
    val hdmiControlManagerClass = try {
      Class.forName("android.hardware.hdmi.HdmiControlManager")
    } catch (_: Exception) {
      null
    }

    return try {
      // getSystemService(Class) is found reflectively on the context and called with the manager
      // class.
      val svcObj = hdmiControlManagerClass?.let { cls ->
        reactContext.javaClass.methods.firstOrNull {
          it.name == "getSystemService" && it.parameterTypes.size == 1 && it.parameterTypes[0] == Class::class.java
        }?.invoke(reactContext, cls)
      }
      // A null result from the class-based lookup also falls back to the string name.
      svcObj ?: reactContext.getSystemService("hdmi_control")
    } catch (_: Exception) {
      try {
        reactContext.getSystemService("hdmi_control")
      } catch (_: Exception) {
        null
      }
    }
  }

  private fun getHdmiFeatureInfo(): HdmiFeatureInfo = try {
    val pm = reactContext.packageManager
    // Comparing with true turns a null package manager into false rather than a null Boolean.
    val hasHdmi = pm?.hasSystemFeature("android.hardware.hdmi") == true
    val hasCec = pm?.hasSystemFeature("android.hardware.hdmi.cec") == true
    HdmiFeatureInfo(hasHdmi, hasCec)
  } catch (_: Exception) {
    HdmiFeatureInfo(false, false)
  }

  /**
   * Mirrors the three routes that performStandbyDetailed tries. If the names or arities here drift
   * from those calls, status can report standby the call cannot reach, or hide one it can.
   */
  private fun hasStandbyRoute(playbackClient: Any?, mgr: Any?): Boolean {
    val hasPlaybackStandby = playbackClient?.javaClass?.methods?.any {
      (it.name == "sendStandby" || it.name == "standby") && it.parameterTypes.isEmpty()
    } == true

    val hasManagerStandby = mgr?.javaClass?.methods?.any {
      (it.name == "standby" || it.name == "standbyDevices") && it.parameterTypes.isEmpty()
    } == true

    val hasManagerSetStandby = mgr?.javaClass?.methods?.any {
      it.name == "setStandbyMode" && it.parameterTypes.size == 1 &&
        (it.parameterTypes[0] == java.lang.Boolean.TYPE || it.parameterTypes[0] == java.lang.Boolean::class.java)
    } == true

    return hasPlaybackStandby || hasManagerStandby || hasManagerSetStandby
  }

  /**
   * Try to invoke any of the provided no-arg methods on target object; return the outcome and route used
   */
  private fun invokeNoArgMethod(target: Any?, names: List<String>): CecOpResult {
    // These reason strings become rejection messages and can win the fallback reason in
    // performStandbyDetailed.
    if (target == null) return CecOpResult(false, "target_is_null")
    // The match uses the order of getMethods, which is unspecified, not the order of names. If
    // both names exist, either may be called.
    val m = target.javaClass.methods.firstOrNull { it.name in names && it.parameterTypes.isEmpty() }
    if (m == null) return CecOpResult(false, "method_not_found")
    return try {
      // invoke wraps what the method throws, so a SecurityException is unwrapped for its branch.
      try { m.invoke(target) } catch (e: InvocationTargetException) { throw e.targetException as? SecurityException ?: e }
      CecOpResult(true, "", "${target.javaClass.simpleName}.${m.name}")
    } catch (e: SecurityException) {
      Log.w(tag, "Permission denied for ${m.name}", e)
      CecOpResult(false, "permission_denied")
    } catch (e: Exception) {
      Log.w(tag, "Method ${m.name} failed", e)
      // An exception whose message is null is reported as "invoke_failed".
      CecOpResult(false, e.message ?: "invoke_failed")
    }
  }

  private fun invokeSetStandbyMode(mgr: Any?): CecOpResult {
    if (mgr == null) return CecOpResult(false, "manager_is_null")
    val m = mgr.javaClass.methods.firstOrNull {
      it.name == "setStandbyMode" && it.parameterTypes.size == 1 &&
        (it.parameterTypes[0] == java.lang.Boolean.TYPE || it.parameterTypes[0] == java.lang.Boolean::class.java)
    }
    if (m == null) return CecOpResult(false, "method_not_found")
    return try {
      // Reflection unboxes the boxed true for a primitive boolean parameter, so both accepted
      // parameter types work with the same call.
      try { m.invoke(mgr, true) } catch (e: InvocationTargetException) { throw e.targetException as? SecurityException ?: e }
      CecOpResult(true, "", "${mgr.javaClass.simpleName}.${m.name}(true)")
    } catch (e: SecurityException) {
      Log.w(tag, "Permission denied for setStandbyMode", e)
      CecOpResult(false, "permission_denied")
    } catch (e: Exception) {
      Log.w(tag, "setStandbyMode failed", e)
      CecOpResult(false, e.message ?: "invoke_failed")
    }
  }

  private fun detectStatus(): WritableMap {
    if (isEmulator()) {
      return buildStatus(false, false, false, true, "emulator")
    }

    return try {
      val featureInfo = getHdmiFeatureInfo()
      // Without a manager, all capabilities are false, even if a playback client could be found.
      val mgr = getHdmiManager()
      if (mgr == null) {
        return buildStatus(false, false, false, false, "no_hdmi_manager(${featureInfo.asReasonSuffix()})")
      }
      val playbackClient = getPlaybackClient()
      // Uses the same name-and-arity test as powerOn, so canPowerOn is true exactly when powerOn
      // can find a method to call.
      val canPowerOn = playbackClient?.javaClass?.methods?.any { 
        it.name == "oneTouchPlay" && it.parameterTypes.size == 1 
      } == true
      val canStandby = hasStandbyRoute(playbackClient, mgr)
      // For example, a client with oneTouchPlay and no standby method gives available=true,
      // canStandby=false and an empty reason.
      val available = canPowerOn || canStandby
      buildStatus(
        available,
        canPowerOn,
        canStandby,
        false,
        when {
          available -> ""
          // A null client takes this reason before any method check. Reaching
          // "no_supported_methods" means a client existed but had neither capability.
          playbackClient == null -> "no_playback_client(${featureInfo.asReasonSuffix()})"
          else -> "no_supported_methods(${featureInfo.asReasonSuffix()})"
        },
      )
    } catch (e: SecurityException) {
      Log.w(tag, "Permission denied for HDMI-CEC", e)
      buildStatus(false, false, false, false, "permission_denied")
    } catch (e: Exception) {
      Log.w(tag, "HDMI-CEC detection failed", e)
      buildStatus(false, false, false, false, e.message ?: "unknown")
    }
  }

  @ReactMethod
  fun getCecStatus(promise: Promise) {
    try {
      promise.resolve(detectStatus())
    } catch (e: Exception) {
      promise.resolve(buildStatus(false, false, false, false, e.message ?: "unknown"))
    }
  }

  private fun performStandbyDetailed(): CecOpResult {
    if (isEmulator()) {
      Log.d(tag, "Standby skipped on emulator (no CEC)")
      return CecOpResult(false, "emulator")
    }
    try {
      val featureInfo = getHdmiFeatureInfo()
      // Standby needs the manager first, even when the playback route alone might succeed.
      val mgr = getHdmiManager() ?: return CecOpResult(false, "no_hdmi_manager(${featureInfo.asReasonSuffix()})")
      val playbackClient = getPlaybackClient()
      val viaPlayback = invokeNoArgMethod(playbackClient, listOf("sendStandby", "standby"))
      if (viaPlayback.ok) {
        Log.d(tag, "standby invoked via ${viaPlayback.route}")
        return viaPlayback
      }
      val viaManagerNoArg = invokeNoArgMethod(mgr, listOf("standby", "standbyDevices"))
      if (viaManagerNoArg.ok) {
        Log.d(tag, "standby invoked via ${viaManagerNoArg.route}")
        return viaManagerNoArg
      }
      val viaManagerStandbyMode = invokeSetStandbyMode(mgr)
      if (viaManagerStandbyMode.ok) {
        Log.d(tag, "standby invoked via ${viaManagerStandbyMode.route}")
        return viaManagerStandbyMode
      }

      // With a client present, the playback reason is listed first. For example, a client lacking
      // sendStandby yields "method_not_found" even when the manager route failed with
      // "permission_denied". A blank exception message is skipped in favour of the next reason.
      val fallbackReason = if (playbackClient == null) {
        "no_playback_client_and_no_manager_standby(${featureInfo.asReasonSuffix()})"
      } else {
        listOf(viaPlayback.reason, viaManagerNoArg.reason, viaManagerStandbyMode.reason)
          .firstOrNull { it.isNotBlank() }
          ?: "standby_not_available"
      }
      return CecOpResult(false, fallbackReason)
    } catch (se: SecurityException) {
      Log.w(tag, "Permission denied for standby", se)
      return CecOpResult(false, "permission_denied")
    } catch (t: Exception) {
      Log.w(tag, "Standby failed", t)
      return CecOpResult(false, t.message ?: "standby_failed")
    }
  }

  @ReactMethod
  fun powerOn(promise: Promise) {
    try {
      if (isEmulator()) {
        Log.d(tag, "powerOn skipped on emulator (no CEC)")
        promise.reject("CEC_POWER_ON_UNAVAILABLE", "emulator_no_cec")
        return
      }
      // A missing client or method is thrown here and caught below, so it reaches JavaScript as a
      // CEC_POWER_ON_FAILED rejection with that message.
      val playbackClient = getPlaybackClient() ?: throw IllegalStateException("no_playback_client")
      val oneTouch = playbackClient.javaClass.methods.firstOrNull { 
        it.name == "oneTouchPlay" && it.parameterTypes.size == 1 
      } ?: throw IllegalStateException("oneTouchPlay_not_available")
      // Only the arity of oneTouchPlay is checked, not its parameter type. This must match the
      // canPowerOn check in detectStatus. The callback may not be null, so a proxy of that
      // parameter type that ignores the result is passed.
      val callbackType = oneTouch.parameterTypes[0]
      // The proxy is built with the parameter type's own class loader, so it can implement an
      // interface the app cannot reference at compile time.
      val callback = Proxy.newProxyInstance(callbackType.classLoader, arrayOf(callbackType)) { _, _, _ -> null }
      oneTouch.invoke(playbackClient, callback)
      // Resolving true means only that oneTouchPlay returned without throwing. The callback's
      // result is never observed.
      promise.resolve(true)
    } catch (t: Exception) {
      Log.w(tag, "powerOn failed", t)
      promise.reject("CEC_POWER_ON_FAILED", t.message, t)
    }
  }

  @ReactMethod
  fun standby(promise: Promise) {
    try {
      val result = performStandbyDetailed()
      if (result.ok) {
        promise.resolve(true)
      } else {
        promise.reject("CEC_STANDBY_FAILED", result.reason)
      }
    } catch (t: Exception) {
      Log.w(tag, "standby failed", t)
      promise.reject("CEC_STANDBY_FAILED", t.message, t)
    }
  }

  @ReactMethod
  fun standbyDetailed(promise: Promise) {
    try {
      val result = performStandbyDetailed()
      val map = Arguments.createMap().apply {
        putBoolean("ok", result.ok)
        putString("reason", result.reason)
        putString("route", result.route)
      }
      promise.resolve(map)
    } catch (t: Exception) {
      val map = Arguments.createMap().apply {
        putBoolean("ok", false)
        putString("reason", t.message ?: "standby_failed")
        putString("route", "")
      }
      promise.resolve(map)
    }
  }
}

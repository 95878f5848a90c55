/*
 * Checks CecModule's status, power-on and standby calls against the "hdmi_control" service, once
 * with the tv object registered and once with the service marked unavailable. Each test starts a
 * fresh App through cec, and tearDown closes it, which invalidates the modules before the next
 * test. Failures are reported through the promise's code and a reason string that names which HDMI
 * features the package manager reports.
 */
package su.elnorel.tvapp

import android.hardware.hdmi.IHdmiControlService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import su.elnorel.tvapp.cec.CecModule
import su.elnorel.tvapp.cec.HdmiControlServiceStandIn

@RunWith(RobolectricTestRunner::class)
class CecModuleTest {
    /**
     * Shared by the registered service and the assertions, so isTvOn shows what the module's calls
     * did to the TV.
     */
    private val tv = HdmiControlServiceStandIn()
    private var app: App? = null

    /** Starts the app, with the TV on the HDMI-CEC bus when [withTv]. */
    private fun cec(withTv: Boolean): CecModule {
        // A service added in an earlier test stays registered, so "without" is said explicitly.
        if (withTv) ShadowServiceManager.addBinderService("hdmi_control", IHdmiControlService::class.java, tv)
        ShadowServiceManager.setServiceAvailability("hdmi_control", withTv)
        return App().also { app = it }.module()
    }

    @After
    fun tearDown() {
        app?.close()
    }

    @Test
    fun statusReportsTheTvsCapabilities() {
        val status = call(cec(withTv = true)::getCecStatus).map
        assertEquals(mapOf("available" to true, "canPowerOn" to true, "canStandby" to true, "simulated" to false, "reason" to ""), status)
    }

    @Test
    fun statusWithoutTheServiceNamesTheFeatures() {
        val cec = cec(withTv = false)
        // The feature is set after the module is built and still appears in the reason, so
        // features are read at call time: hdmi true, cec false.
        shadowOf(app!!.context.packageManager).setSystemFeature("android.hardware.hdmi", true)
        val status = call(cec::getCecStatus).map
        assertEquals(false, status["available"])
        assertEquals("no_hdmi_manager(feature_hdmi=true,feature_cec=false)", status["reason"])
    }

    @Test
    fun powerOnTurnsTheTvOn() {
        val promise = call(cec(withTv = true)::powerOn)
        assertEquals(null, promise.message)
        assertEquals(true, promise.value)
        assertTrue(tv.isTvOn)
    }

    @Test
    fun standbyPutsTheTvInStandby() {
        val cec = cec(withTv = true)
        // The TV is turned on first so that standby has something to turn off; this is repeated
        // before standbyDetailed.
        call(cec::powerOn)
        assertEquals(true, call(cec::standby).value)
        assertFalse(tv.isTvOn)
        call(cec::powerOn)
        val detailed = call(cec::standbyDetailed).map
        // An empty reason marks success, and route names the client call that was used.
        assertEquals(mapOf("ok" to true, "reason" to "", "route" to "HdmiPlaybackClient.sendStandby"), detailed)
        assertFalse(tv.isTvOn)
    }

    @Test
    fun standbyWithoutTheServiceRejectsWithItsReason() {
        // Without the service the promise is rejected rather than resolved with false. Both
        // features read false because none were set in this test.
        val promise = call(cec(withTv = false)::standby)
        assertEquals("CEC_STANDBY_FAILED", promise.code)
        assertEquals("no_hdmi_manager(feature_hdmi=false,feature_cec=false)", promise.message)
    }
}

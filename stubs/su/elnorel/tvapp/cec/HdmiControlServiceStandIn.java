// Stand-in for the TV and its HDMI-CEC bus, a device that is not here; see README.md.
// It plays the system's "hdmi_control" service with one playback device on the bus. Register it
// with Robolectric's ShadowServiceManager.addBinderService("hdmi_control",
// IHdmiControlService.class, instance); Android's own HdmiControlManager then runs on it.
package su.elnorel.tvapp.cec;

import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.hardware.hdmi.IHdmiControlCallback;
import android.hardware.hdmi.IHdmiControlService;
import android.os.RemoteException;

public class HdmiControlServiceStandIn extends IHdmiControlService.Default {
    private boolean tvOn;

    /** Whether the TV is on, rather than in standby. */
    public boolean isTvOn() {
        return tvOn;
    }

    @Override
    public int[] getSupportedTypes() {
        return new int[] {HdmiDeviceInfo.DEVICE_PLAYBACK};
    }

    @Override
    public void oneTouchPlay(IHdmiControlCallback callback) throws RemoteException {
        tvOn = true;
        callback.onComplete(HdmiControlManager.RESULT_SUCCESS);
    }

    @Override
    public void sendStandby(int deviceType, int deviceId) {
        tvOn = false;
    }

    @Override
    public void setStandbyMode(boolean isStandbyModeOn) {
        if (isStandbyModeOn) {
            tvOn = false;
        }
    }
}

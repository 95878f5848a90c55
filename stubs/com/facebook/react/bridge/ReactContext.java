// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
// The JavaScript side is whatever the host attaches: it gets each event that modules emit.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private RCTDeviceEventEmitter javaScript;

    public ReactContext(Context base) {
        super(base);
    }

    /** Called by the React instance once it has created the modules. */
    public void initializeWithModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    /** Attaches the JavaScript side that receives events; null detaches it. */
    public void attachJavaScript(RCTDeviceEventEmitter javaScript) {
        this.javaScript = javaScript;
    }

    public boolean hasActiveCatalystInstance() {
        return javaScript != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (javaScript == null) {
            throw new IllegalStateException("No JavaScript side is attached");
        }
        return jsInterface.cast(javaScript);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}

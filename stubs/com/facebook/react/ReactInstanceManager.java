// Stand-in for React Native's host, which no reachable registry serves; see README.md.
// It builds the React context on the calling thread; there is no JavaScript engine behind it.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();
    private ReactApplicationContext currentReactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Builds the React context and the packages' modules and view managers, once. */
    public void createReactContext() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            nativeModules.addAll(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.initializeWithModules(nativeModules);
        currentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        currentReactContext.onHostResume(activity);
    }

    public ViewManager<?, ?> createViewManager(String viewManagerName) {
        for (ViewManager<?, ?> viewManager : viewManagers) {
            if (viewManager.getName().equals(viewManagerName)) {
                return viewManager;
            }
        }
        return null;
    }

    /** Tears the instance down: every module is invalidated and the context let go. */
    public void destroy() {
        for (NativeModule module : nativeModules) {
            module.invalidate();
        }
        nativeModules.clear();
        viewManagers.clear();
        if (currentReactContext != null) {
            currentReactContext.attachJavaScript(null);
            currentReactContext = null;
        }
    }
}

// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    @Override
    public void invalidate() {
        onCatalystInstanceDestroy();
    }

    /** The older teardown hook, which invalidate still calls. */
    public void onCatalystInstanceDestroy() {
    }
}

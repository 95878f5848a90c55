// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
package com.facebook.react.bridge;

/** A module that JavaScript reaches under its name. */
public interface NativeModule {
    String getName();

    /** Called when the React instance that holds the module is torn down. */
    void invalidate();
}

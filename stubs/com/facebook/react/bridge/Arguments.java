// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}

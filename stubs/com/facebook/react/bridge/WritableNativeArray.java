// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
// The real one lives in native code; this one keeps its items in push order on the JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray {
    private final ArrayList<Object> items = new ArrayList<>();

    public void pushMap(ReadableMap map) {
        items.add(map);
    }

    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(items);
    }
}

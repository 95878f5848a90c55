// Stand-in for React Native's host, which no reachable registry serves; see README.md.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}

// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
package com.facebook.react.bridge;

/** The JavaScript promise that a module method settles. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}

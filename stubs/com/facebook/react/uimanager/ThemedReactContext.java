// Stand-in for React Native's view context, which no reachable registry serves; see README.md.
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactContext;

/** The context that views are created in: the activity that shows them. */
public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(Context base) {
        super(base);
    }
}

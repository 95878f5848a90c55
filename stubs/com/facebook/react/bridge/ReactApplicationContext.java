// Stand-in for React Native's bridge, which no reachable registry serves; see README.md.
package com.facebook.react.bridge;

import android.content.Context;

/** The React context over the application, which every module is created with. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}

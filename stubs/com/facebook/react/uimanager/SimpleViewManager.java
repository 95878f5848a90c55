// Stand-in for React Native's view managers, which no reachable registry serves; see README.md.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}

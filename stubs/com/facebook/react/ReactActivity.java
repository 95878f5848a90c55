// Stand-in for React Native's host, which no reachable registry serves; see README.md.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Map;

/** Starts the application's React instance and shows the views that its managers create. */
public class ReactActivity extends Activity {
    private FrameLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = new FrameLayout(this);
        setContentView(rootView);
        getReactInstanceManager().createReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    /** Creates a view through the view manager of that name, with its props, and shows it. */
    @SuppressWarnings("unchecked")
    public View mountView(String viewManagerName, Map<String, Object> props) {
        ViewManager<View, ?> viewManager =
                (ViewManager<View, ?>) getReactInstanceManager().createViewManager(viewManagerName);
        View view = viewManager.createView(new ThemedReactContext(this), props);
        rootView.addView(view);
        return view;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }
}

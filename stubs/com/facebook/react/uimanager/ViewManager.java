// Stand-in for React Native's view managers, which no reachable registry serves; see README.md.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext, Map<String, Object> props) {
        T view = createViewInstance(reactContext);
        updateProperties(view, props);
        return view;
    }

    /** Hands each prop, in the order given, to the setter whose ReactProp has its name. */
    public void updateProperties(T view, Map<String, Object> props) {
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            for (Method setter : getClass().getMethods()) {
                ReactProp annotation = setter.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop.getKey())) {
                    try {
                        setter.invoke(this, view, prop.getValue());
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Prop " + prop.getKey() + " failed", e);
                    }
                }
            }
        }
    }
}

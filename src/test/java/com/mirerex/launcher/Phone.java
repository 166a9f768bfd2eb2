package com.mirerex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Plays the phone's part: runs the services the app starts, taps their floating balls, calls their panels' bridges. */
final class Phone {
    private final Map<String, Service> services = new HashMap<>();
    private int startId = 0;

    /** Each service the app started is created once and gets that intent and every later one, as Android does. */
    @SuppressWarnings("unchecked")
    void deliverStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service s = services.get(name);
            if (s == null) services.put(name, s = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get());
            s.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The overlay windows, in the order they were added (the activity's own window among them). */
    List<View> windows() {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Taps (finger down, then up) the floating ball that the given service added; false when there is none. */
    boolean tapBall(Class<? extends Service> service) {
        for (View v : windows()) {
            if (!(v instanceof TextView) || !service.isInstance(v.getContext())) continue;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }

    /** The WebViews of the open panels, oldest first. */
    List<WebView> panels() {
        List<WebView> out = new ArrayList<>();
        for (View v : windows()) collect(v, out);
        return out;
    }

    private static void collect(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The "Android" bridge of the newest open panel, or null. */
    Object bridge() {
        List<WebView> p = panels();
        return p.isEmpty() ? null : shadowOf(p.get(p.size() - 1)).getJavascriptInterface("Android");
    }

    /** Calls a bridge method as the page's script does: the arguments split on spaces, the last one taking the rest. */
    Object call(String method, String args) throws Exception {
        Object bridge = bridge();
        if (bridge == null) throw new IllegalStateException("no panel is open");
        for (Method m : bridge.getClass().getMethods()) {
            int n = m.getParameterCount();
            String[] a = n == 0 || args.isEmpty() ? new String[0] : args.split(" ", n);
            if (!m.getName().equals(method) || a.length != n || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                Class<?> t = m.getParameterTypes()[i];
                values[i] = t == double.class ? Double.valueOf(a[i]) : t == long.class ? Long.valueOf(a[i])
                    : t == int.class ? Integer.valueOf(a[i]) : t == boolean.class ? Boolean.valueOf(a[i]) : a[i];
            }
            m.setAccessible(true);
            Object result = m.invoke(bridge, values);
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }
        throw new NoSuchMethodException("no bridge method " + method + " for these arguments");
    }
}

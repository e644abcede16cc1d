// Stand-in for Capacitor's Bridge (Capacitor is the web app's host program, not served for Maven):
// the host's side of a JavaScript call. It finds registered plugins by their @CapacitorPlugin name,
// runs a @PluginMethod with the call's data, hands resolve/reject to the caller and passes
// notifyListeners events on to listeners. The web content is served from the server base path.
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();
    private String serverBasePath;

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        for (Class<? extends Plugin> type : pluginClasses) {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.setActivity(activity);
            plugin.setContext(activity);
            plugin.setBridge(this);
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /** The folder the web content is served from; null serves the app's own assets. */
    public String getServerBasePath() {
        return serverBasePath;
    }

    public void setServerBasePath(String path) {
        serverBasePath = path;
        Log.i("Capacitor", "Serving web content from " + (path == null ? "assets" : path));
    }

    /** The web app's {@code Plugins[pluginName][methodName](data)}; done gets the settled call. */
    public PluginCall call(String pluginName, String methodName, JSObject data, Function1<PluginCall, Unit> done) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("\"" + pluginName + "\" plugin is not implemented on android");
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                PluginCall call = new PluginCall(data, done);
                method.invoke(plugin, call);
                return call;
            }
        }
        throw new IllegalArgumentException("No method \"" + methodName + "\" on plugin \"" + pluginName + "\"");
    }

    /** The web app's {@code Plugins[pluginName].addListener(eventName, listener)}. */
    public void addListener(String pluginName, String eventName, Function1<JSObject, Unit> listener) {
        plugins.get(pluginName).getListeners().computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }
}

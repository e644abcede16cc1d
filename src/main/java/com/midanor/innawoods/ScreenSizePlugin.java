/*
 * Reports the device screen size to the web layer in density-independent pixels.
 */
package com.midanor.innawoods;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenSize")
public class ScreenSizePlugin extends Plugin {
    @PluginMethod
    public void screenSize(PluginCall call) {
        JSObject ret = new JSObject();
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Dividing pixels by density gives dp. For example, 2400 px wide at density 3.0 gives a
        // width of 800, taken from the system display metrics.
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
        float screenHeight = displayMetrics.heightPixels / displayMetrics.density;

        ret.put("width", screenWidth);
        ret.put("height", screenHeight);
        call.resolve(ret);
    }
}

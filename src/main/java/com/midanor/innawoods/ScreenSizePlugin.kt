/*
 * Reports the screen size to the web layer in density-independent units.
 */
package com.midanor.innawoods

import android.content.res.Resources
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ScreenSize")
class ScreenSizePlugin : Plugin() {
    @PluginMethod
    fun screenSize(call: PluginCall) {
        val jsObject = JSObject()
        val displayMetrics = Resources.getSystem().displayMetrics
        // Dividing pixels by density gives dp; for example, 1080 px at density 2.625 gives about
        // 411.4. The values are floats taken from system-wide metrics, not from the activity's
        // window.
        jsObject.put("width", displayMetrics.widthPixels / displayMetrics.density)
        jsObject.put("height", displayMetrics.heightPixels / displayMetrics.density)
        call.resolve(jsObject)
    }
}

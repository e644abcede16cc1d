// Stand-in for Capacitor, the host program of the web app (not served for Maven): the members this
// app calls. Bridge.java is the host's side of a JavaScript call. No WebView is run here.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.os.Bundle
import org.json.JSONObject

open class JSObject : JSONObject()

@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/** One call from JavaScript: its data, and what the plugin resolved or rejected. */
class PluginCall(val data: JSObject, private val done: ((PluginCall) -> Unit)? = null) {
    @Volatile var result: JSObject? = null
        private set
    @Volatile var error: String? = null
        private set
    val isDone: Boolean get() = result != null || error != null

    fun getString(name: String): String? = if (data.isNull(name)) null else data.getString(name)

    fun resolve() = resolve(JSObject())

    fun resolve(value: JSObject) {
        result = value
        done?.invoke(this)
    }

    fun reject(message: String) {
        error = message
        done?.invoke(this)
    }
}

open class Plugin {
    lateinit var activity: Activity
    lateinit var context: Context
    var bridge: Bridge? = null
    val listeners = HashMap<String, MutableList<(JSObject) -> Unit>>()

    protected fun notifyListeners(eventName: String, data: JSObject) {
        listeners[eventName]?.toList()?.forEach { it(data) }
    }
}

open class BridgeActivity : Activity() {
    private val initialPlugins = ArrayList<Class<out Plugin>>()
    var bridge: Bridge? = null
        private set

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins += plugin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, initialPlugins)
    }
}

/*
 * Returns the Firebase installation id to the web layer.
 */
package com.midanor.innawoods

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.installations.FirebaseInstallations

@CapacitorPlugin(name = "Firebase")
class FirebasePlugin : Plugin() {
    @PluginMethod
    fun getInstallationId(call: PluginCall) {
        val result = JSObject()
        val installations = FirebaseInstallations.getInstance()
        // The call stays pending until the asynchronous id task finishes. It then resolves with an
        // object holding id, or rejects with a fixed message that does not include the task's
        // exception.
        installations.id
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    result.put("id", task.result)
                    call.resolve(result)
                } else {
                    call.reject("Failed to get installation id")
                }
            }
    }
}

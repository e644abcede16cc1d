/*
 * Gives the web layer the Firebase installation id of this app install.
 */
package com.midanor.innawoods;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.installations.FirebaseInstallations;

@CapacitorPlugin(name = "Firebase")
public class FirebasePlugin extends Plugin {

    /**
     * The call is answered only from the completion listener, so the JavaScript promise stays
     * pending until the id task finishes. Success resolves with the id under the key id; failure
     * rejects with a fixed message and drops the task's exception.
     */
    @PluginMethod
    public void getInstallationId(PluginCall call) {
        JSObject ret = new JSObject();
        FirebaseInstallations fid = FirebaseInstallations.getInstance();
        fid.getId()
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                ret.put("id", task.getResult());
                                call.resolve(ret);
                            } else {
                                call.reject("Failed to get installation id");
                            }
                        });
    }
}

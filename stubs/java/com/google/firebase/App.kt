// Stand-in for Firebase's app context (Google's servers are not reached here): Firebase takes the
// running application as its context, as FirebaseApp does on a device.
package com.google.firebase

import android.content.Context
import android.content.SharedPreferences

internal object FirebaseContext {
    val application: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    fun prefs(name: String): SharedPreferences = application.getSharedPreferences(name, Context.MODE_PRIVATE)
}

// Stand-in for Firebase Installations (Google's servers are not reached here): the first getId makes
// an id and keeps it in the app's SharedPreferences; later calls give the same id. With the Java
// system property firebase.offline=true the server is out of reach, so an id not yet made fails.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseContext
import java.util.UUID

class FirebaseInstallations private constructor() {
    val id: Task<String>
        get() {
            val prefs = FirebaseContext.prefs("firebase_installations")
            prefs.getString("id", null)?.let { return Tasks.forResult(it) }
            if (System.getProperty("firebase.offline") == "true") {
                return Tasks.forException(FirebaseInstallationsException("Firebase Installations Service is unavailable."))
            }
            val id = UUID.randomUUID().toString().replace("-", "").substring(0, 22)
            prefs.edit().putString("id", id).apply()
            return Tasks.forResult(id)
        }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseInstallationsException(message: String) : Exception(message)

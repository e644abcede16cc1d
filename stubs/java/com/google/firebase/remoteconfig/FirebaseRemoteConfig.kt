// Stand-in for Firebase Remote Config (Google's servers are not reached here). Its "server" is a
// local JSON file of key/value pairs that the Java system property firebase.remoteConfig names.
// fetch reads it at most once per minimum fetch interval, activate makes the fetched values active;
// both are kept in the app's SharedPreferences, so they last across launches. Absent keys read ""
// and false.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseContext
import java.io.File
import org.json.JSONObject

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 12 * 3600L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfig private constructor() {
    private val prefs get() = FirebaseContext.prefs("firebase_remote_config")
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun fetch(): Task<Void?> {
        val lastFetch = prefs.getLong("lastFetch", 0L)
        if (lastFetch > 0 && System.currentTimeMillis() - lastFetch < settings.minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null)
        }
        return try {
            val server = File(System.getProperty("firebase.remoteConfig") ?: throw IllegalStateException("No Remote Config server"))
            val values = JSONObject(server.readText())
            prefs.edit().putString("fetched", values.toString()).putLong("lastFetch", System.currentTimeMillis()).apply()
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(FirebaseRemoteConfigException("Fetch failed: ${e.message}"))
        }
    }

    fun activate(): Task<Boolean> {
        val fetched = prefs.getString("fetched", null) ?: return Tasks.forResult(false)
        prefs.edit().putString("active", fetched).remove("fetched").apply()
        return Tasks.forResult(true)
    }

    private val active get() = JSONObject(prefs.getString("active", null) ?: "{}")

    fun getString(key: String): String = active.optString(key, "")

    fun getBoolean(key: String): Boolean = active.optString(key, "false").let { it == "true" || it == "1" }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigException(message: String) : Exception(message)

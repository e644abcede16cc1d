/*
 * Persists update state in a private SharedPreferences file. The list of bundle entries is stored
 * as one JSON array string, and three version strings are kept alongside it: the last native
 * version, the rolled-back version and the activated version. One instance per process is created
 * lazily. Every read and write of the bundle list holds bundleLock, so the read-modify-write in
 * updateBundles cannot interleave with another bundle-list access. The version-string accessors
 * take no lock, and all writes use apply().
 */
package com.midanor.innawoods

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONException

/**
 * Thread-safe storage manager for UpdateManager persistence.
 * Handles all SharedPreferences operations including bundle entries.
 */
internal class UpdateManagerStorage private constructor(
    private val prefs: SharedPreferences,
) {
    companion object {
        private const val TAG = "UpdateManagerStorage"
        private const val PREFS_NAME = "update_manager"

        // SharedPreferences keys
        private const val KEY_BUNDLE_ENTRIES = "bundleEntries"
        private const val KEY_ROLLED_BACK_VERSION = "rolledBackVersion"
        private const val KEY_ACTIVATED_VERSION = "activatedVersion"
        private const val KEY_LAST_NATIVE_VERSION = "lastNativeVersion"

        @Volatile
        private var instance: UpdateManagerStorage? = null

        fun getInstance(context: Context): UpdateManagerStorage {
            Log.d(TAG, "[${Thread.currentThread().name}] getInstance")
            // The second null check inside synchronized stops two threads that both saw null from
            // creating two instances.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // The application context is used, so the singleton does not keep alive
                    // whatever Activity or Service context was passed in.
                    val prefs = context.applicationContext.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE,
                    )
                    UpdateManagerStorage(prefs).also { instance = it }
                }
            }
        }
    }

    /**
     * This lock guards only the bundle-entry key. loadBundles and saveBundles are called only
     * while it is held.
     */
    private val bundleLock = Any()

    // --- Bundle Entries ---

    fun getBundles(): List<BundleEntry> {
        Log.d(TAG, "[${Thread.currentThread().name}] bundles.get")
        synchronized(bundleLock) {
            return loadBundles()
        }
    }

    /**
     * Replaces the whole stored list. Two callers that each built a list from an earlier
     * getBundles can overwrite each other's changes, which updateBundles avoids.
     */
    fun setBundles(value: List<BundleEntry>) {
        Log.d(TAG, "[${Thread.currentThread().name}] bundles.set")
        synchronized(bundleLock) {
            saveBundles(value)
        }
    }

    /**
     * Atomic read-modify-write for bundle entries.
     * Holds lock during entire operation to prevent TOCTOU race conditions.
     */
    fun updateBundles(update: (MutableList<BundleEntry>) -> Unit) {
        Log.d(TAG, "[${Thread.currentThread().name}] updateBundles")
        // Load, mutate and save happen under a single hold of the lock. The lambda edits a mutable
        // copy, and whatever it leaves in that list is saved: removing one of three entries stores
        // a two-element array.
        synchronized(bundleLock) {
            val bundles = loadBundles().toMutableList()
            update(bundles)
            saveBundles(bundles)
        }
    }

    // --- Native Version ---

    fun getLastNativeVersion(): String? {
        Log.d(TAG, "[${Thread.currentThread().name}] lastNativeVersion.get")
        return prefs.getString(KEY_LAST_NATIVE_VERSION, null)
    }

    fun setLastNativeVersion(value: String?) {
        Log.d(TAG, "[${Thread.currentThread().name}] lastNativeVersion.set")
        // A null value removes the key rather than storing null, so a later get returns its null
        // default.
        if (value != null) {
            prefs.edit().putString(KEY_LAST_NATIVE_VERSION, value).apply()
        } else {
            prefs.edit().remove(KEY_LAST_NATIVE_VERSION).apply()
        }
    }

    // --- Rolled Back Version ---

    fun getRolledBackVersion(): String? {
        Log.d(TAG, "[${Thread.currentThread().name}] rolledBackVersion.get")
        return prefs.getString(KEY_ROLLED_BACK_VERSION, null)
    }

    fun setRolledBackVersion(value: String?) {
        Log.d(TAG, "[${Thread.currentThread().name}] rolledBackVersion.set")
        if (value != null) {
            prefs.edit().putString(KEY_ROLLED_BACK_VERSION, value).apply()
        } else {
            prefs.edit().remove(KEY_ROLLED_BACK_VERSION).apply()
        }
    }

    /**
     * Removes only the rolled-back version, which has the same effect as
     * setRolledBackVersion(null).
     */
    fun clearRollbackInfo() {
        Log.d(TAG, "[${Thread.currentThread().name}] clearRollbackInfo")
        prefs.edit()
            .remove(KEY_ROLLED_BACK_VERSION)
            .apply()
    }

    // --- Activated Version ---

    fun getActivatedVersion(): String? {
        Log.d(TAG, "[${Thread.currentThread().name}] activatedVersion.get")
        return prefs.getString(KEY_ACTIVATED_VERSION, null)
    }

    fun setActivatedVersion(value: String?) {
        Log.d(TAG, "[${Thread.currentThread().name}] activatedVersion.set")
        if (value != null) {
            prefs.edit().putString(KEY_ACTIVATED_VERSION, value).apply()
        } else {
            prefs.edit().remove(KEY_ACTIVATED_VERSION).apply()
        }
    }

    fun clearActivatedVersion() {
        Log.d(TAG, "[${Thread.currentThread().name}] clearActivatedVersion")
        prefs.edit().remove(KEY_ACTIVATED_VERSION).apply()
    }

    // --- Cleanup ---

    fun clearAllBundleData() {
        // FAILED entries survive this call. For example, stored entries STAGED, ACTIVE and FAILED
        // leave only the FAILED one. The three version keys are untouched.
        Log.d(TAG, "[${Thread.currentThread().name}] clearAllBundleData")
        // Atomic operation: remove all non-FAILED bundles in single transaction
        updateBundles { bundles ->
            bundles.removeAll { it.status != BundleStatus.FAILED }
        }
    }

    fun clearAll() {
        Log.d(TAG, "[${Thread.currentThread().name}] clearAll")
        // Holding the lock keeps an updateBundles call that is in progress from writing entries
        // back after they are removed. The four removals share one editor, so they are applied
        // together.
        synchronized(bundleLock) {
            prefs.edit()
                .remove(KEY_BUNDLE_ENTRIES)
                .remove(KEY_ROLLED_BACK_VERSION)
                .remove(KEY_ACTIVATED_VERSION)
                .remove(KEY_LAST_NATIVE_VERSION)
                .apply()
        }
    }

    // --- Private helpers ---

    private fun loadBundles(): List<BundleEntry> {
        Log.d(TAG, "[${Thread.currentThread().name}] loadBundles")
        // A missing key yields an empty list, which is the state before any bundle has been saved.
        val jsonString = prefs.getString(KEY_BUNDLE_ENTRIES, null) ?: return emptyList()

        // Errors are handled at two levels. A malformed entry is dropped by mapNotNull while the
        // rest still load; for example, if index 1 of 3 lacks "version", two entries are returned.
        // A string that does not parse as an array yields an empty list.
        return try {
            val jsonArray = JSONArray(jsonString)
            (0 until jsonArray.length()).mapNotNull { index ->
                try {
                    BundleEntry.fromJson(jsonArray.getJSONObject(index))
                } catch (e: JSONException) {
                    Log.e(TAG, "Failed to decode bundle entry at index $index: ${e.message}")
                    null
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Failed to decode bundle entries: ${e.message}")
            emptyList()
        }
    }

    private fun saveBundles(bundles: List<BundleEntry>) {
        Log.d(TAG, "[${Thread.currentThread().name}] saveBundles")
        try {
            val jsonArray = JSONArray()
            bundles.forEach { jsonArray.put(it.toJson()) }
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // following loadBundles in the same process already sees the new array.
            prefs.edit().putString(KEY_BUNDLE_ENTRIES, jsonArray.toString()).apply()
        } catch (e: JSONException) {
            // On an encoding failure nothing is written, so the previously stored list stays as it
            // was.
            Log.e(TAG, "Failed to encode bundle entries: ${e.message}")
        }
    }
}

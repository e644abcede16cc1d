package com.midanor.innawoods

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Manages bundle directory operations for UpdateManager.
 * Handles creating, removing, and cleaning up bundle directories.
 */
internal class UpdateManagerFileManager private constructor(
    private val context: Context,
) {
    companion object {
        private const val TAG = "UpdateManagerFileMgr"
        private const val BUNDLES_DIR = "bundles"

        @Volatile
        private var instance: UpdateManagerFileManager? = null

        /**
         * Holds the application context, so no Activity is retained. The context passed on later
         * calls is ignored.
         */
        fun getInstance(context: Context): UpdateManagerFileManager {
            return instance ?: synchronized(this) {
                instance ?: UpdateManagerFileManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Base directory for bundle storage: filesDir/bundles/
     */
    val bundlesDirectory: File
        get() = File(context.filesDir, BUNDLES_DIR)

    /**
     * Gets the directory path for a specific version.
     */
    fun bundleDirectory(version: String): File = File(bundlesDirectory, version)

    /**
     * Gets the path to serve a bundle from.
     * Returns the directory containing index.html, or null if not found.
     */
    fun bundleServerPath(version: String): File? {
        val directory = bundleDirectory(version)
        // A version directory without index.html is treated as absent, even if other files are
        // present.
        if (!File(directory, "index.html").exists()) {
            return null
        }
        return directory
    }

    /**
     * Ensures the bundles directory exists.
     */
    fun createBundlesDirectoryIfNeeded() {
        val directory = bundlesDirectory
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    /**
     * Removes a bundle directory.
     * @param version the version to remove
     * @return true if removed successfully or didn't exist
     */
    fun removeBundle(version: String): Boolean {
        val directory = bundleDirectory(version)
        // A missing directory counts as success, so removing the same version twice is harmless.
        if (!directory.exists()) {
            return true
        }
        // On failure, part of the tree may already be deleted, leaving an incomplete bundle on
        // disk.
        val success = directory.deleteRecursively()
        if (success) {
            Log.d(TAG, "Removed bundle: $version")
        } else {
            Log.e(TAG, "Failed to remove bundle: $version")
        }
        return success
    }

    /**
     * Clears all bundles.
     * @return true if cleared successfully
     */
    fun clearAllBundles(): Boolean {
        val directory = bundlesDirectory
        if (!directory.exists()) {
            return true
        }
        return directory.deleteRecursively()
    }

    /**
     * Cleans up old bundles, keeping only specified versions.
     * @param versions versions to preserve
     */
    fun cleanupBundlesExcept(versions: Set<String>) {
        val directory = bundlesDirectory
        if (!directory.exists()) {
            return
        }

        // listFiles returns null on an I/O error, and then nothing is removed. Plain files are
        // matched by name too, and an empty set removes everything.
        directory.listFiles()?.forEach { file ->
            val version = file.name
            if (version !in versions) {
                if (file.deleteRecursively()) {
                    Log.d(TAG, "Cleaned up old bundle: $version")
                } else {
                    Log.e(TAG, "Failed to clean up bundle: $version")
                }
            }
        }
    }
}

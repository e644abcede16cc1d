/*
 * Manages downloadable web bundles for a Capacitor app on Android: it downloads a zip, checks its
 * SHA-256, unpacks it into a per-version folder, and tracks each version in UpdateManagerStorage
 * as STAGED, ACTIVE, OBSOLETE or FAILED. The web layer calls downloadBundle, then
 * activateStagedBundle to point the bridge at the new folder, then markBundleVerified once the new
 * content runs. The companion functions run natively through prepareBundleOnStart, which rolls
 * back an ACTIVE bundle left unverified and deletes folders of obsolete versions. FAILED entries
 * double as a blacklist that cleanObsoleteBundles keeps until clearBlacklist removes them.
 */
package com.midanor.innawoods

import android.content.Context
import android.content.pm.PackageManager
import android.os.StatFs
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONArray

@CapacitorPlugin(name = "UpdateManager")
class UpdateManagerPlugin : Plugin() {

    /**
     * Both getters call getInstance on every access instead of caching, so each use goes through
     * whatever instance those classes return for the current context.
     */
    private val storage: UpdateManagerStorage get() = UpdateManagerStorage.getInstance(context)
    private val fileManager: UpdateManagerFileManager get() = UpdateManagerFileManager.getInstance(context)

    companion object {
        private const val TAG = "UpdateManager"

        // Returns the folder of the first ACTIVE entry, or null when no entry is ACTIVE or when
        // bundleServerPath gives null for it.
        fun getCurrentBundlePath(context: Context): File? {
            val bundleStorage = UpdateManagerStorage.getInstance(context)
            val bundleFileManager = UpdateManagerFileManager.getInstance(context)
            val activeBundle = bundleStorage.getBundles().firstOrNull { it.status == BundleStatus.ACTIVE }
            return activeBundle?.let { bundleFileManager.bundleServerPath(it.version) }
        }

        /**
         * At each app start, before the web content is served: a new native version clears the
         * downloaded bundles, an active bundle that was never verified is rolled back, and
         * obsolete bundles are cleaned. Returns the active bundle's folder, if any.
         */
        fun prepareBundleOnStart(context: Context): File? {
            val bundleStorage = UpdateManagerStorage.getInstance(context)
            // Falls back to "0.0.0" when versionName is null, so all such builds compare as the
            // same native version.
            val nativeVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
            // Any change of versionName, upgrade or downgrade, clears every downloaded bundle
            // before the new native version is recorded, so bundles downloaded under another
            // native version are not kept.
            if (bundleStorage.getLastNativeVersion() != nativeVersion) {
                clearBundle(context)
                bundleStorage.setLastNativeVersion(nativeVersion)
            }
            // An ACTIVE entry without verifiedAt means markBundleVerified was not reached in the
            // run that activated it; the rollback marks it FAILED, and its version is recorded for
            // didAutoRollback.
            val unverified = bundleStorage.getBundles().firstOrNull { it.status == BundleStatus.ACTIVE && it.verifiedAt == null }
            if (unverified != null) {
                rollbackToPreviousBundle(context, unverified.version)
                bundleStorage.setRolledBackVersion(unverified.version)
            }
            // The path is read after the rollback, so it points at the bundle the rollback chose,
            // and before cleanup, which deletes only OBSOLETE and FAILED folders and so keeps this
            // one.
            val bundlePath = getCurrentBundlePath(context)
            cleanObsoleteBundles(context)
            return bundlePath
        }

        fun clearBundle(context: Context) {
            val bundleStorage = UpdateManagerStorage.getInstance(context)
            val bundleFileManager = UpdateManagerFileManager.getInstance(context)

            // Versions are collected before storage is cleared, only for the log line below.
            val bundleVersions = bundleStorage.getBundles().map { it.version }

            bundleStorage.clearAllBundleData()
            if (!bundleFileManager.clearAllBundles()) {
                Log.e(TAG, "Failed to clear bundles")
            }

            // Log what was cleared
            val clearedDesc = if (bundleVersions.isEmpty()) "none" else bundleVersions.joinToString(", ")
            Log.d(TAG, "Cleared bundles: $clearedDesc")
        }

        fun rollbackToPreviousBundle(context: Context, failedVersion: String?): File? {
            val bundleStorage = UpdateManagerStorage.getInstance(context)
            val bundleFileManager = UpdateManagerFileManager.getInstance(context)

            var targetVersion: String? = null

            // All steps run on the one list passed in by updateBundles; targetVersion is set
            // inside the lambda and read after it returns.
            bundleStorage.updateBundles { bundles ->
                if (failedVersion != null) {
                    markBundle(failedVersion, BundleStatus.FAILED, bundles)
                }

                // Every ACTIVE entry is demoted so that at most the one chosen below ends up
                // ACTIVE.
                val hadActive = bundles.any { it.status == BundleStatus.ACTIVE }
                if (hadActive) {
                    for (bundle in bundles) {
                        if (bundle.status == BundleStatus.ACTIVE) {
                            bundle.status = BundleStatus.OBSOLETE
                        }
                    }
                }

                // Walks verified, non-FAILED bundles from the newest verifiedAt down. Clearing
                // verifiedAt on a candidate without a folder keeps latestVerifiedBundle from
                // returning it again, so the loop ends. Example: C failed, B verified at 11:00
                // with no folder, A verified at 10:00 with a folder; B becomes OBSOLETE and loses
                // verifiedAt, then A is chosen.
                var candidate = latestVerifiedBundle(bundles)
                while (candidate != null) {
                    val path = bundleFileManager.bundleServerPath(candidate.version)
                    if (path != null) {
                        targetVersion = candidate.version
                        break
                    }

                    markBundle(candidate.version, BundleStatus.OBSOLETE, bundles)
                    // Without its folder it is no longer a verified candidate.
                    candidate.verifiedAt = null
                    candidate = latestVerifiedBundle(bundles)
                }

                val rollbackVersion = targetVersion
                // The chosen bundle becomes ACTIVE again but unverified, so if this run does not
                // call markBundleVerified, the next start rolls it back too and marks it FAILED.
                if (rollbackVersion != null) {
                    for (bundle in bundles) {
                        if (bundle.version == rollbackVersion) {
                            bundle.status = BundleStatus.ACTIVE
                            bundle.verifiedAt = null
                        }
                    }
                }
            }

            val selectedVersion = targetVersion
            if (selectedVersion == null) {
                // No valid bundle to rollback to, clear all
                clearBundle(context)
                return null
            }

            return bundleFileManager.bundleServerPath(selectedVersion)
        }

        fun cleanObsoleteBundles(context: Context) {
            val bundleStorage = UpdateManagerStorage.getInstance(context)
            val bundleFileManager = UpdateManagerFileManager.getInstance(context)

            val removedVersions = mutableSetOf<String>()

            // First pass: any entry not already OBSOLETE or FAILED whose folder bundleServerPath
            // cannot find is demoted to OBSOLETE so the steps below drop it.
            bundleStorage.updateBundles { bundles ->
                for (bundle in bundles) {
                    if (bundle.status == BundleStatus.OBSOLETE || bundle.status == BundleStatus.FAILED) {
                        continue
                    }
                    val path = bundleFileManager.bundleServerPath(bundle.version)
                    if (path == null) {
                        bundle.status = BundleStatus.OBSOLETE
                    }
                }
            }

            // Snapshot taken after the first pass, so it includes the entries just demoted.
            val allBundles = bundleStorage.getBundles()

            for (bundle in allBundles.filter { it.status == BundleStatus.OBSOLETE }) {
                // An OBSOLETE entry leaves storage only when its folder was removed; on failure it
                // stays OBSOLETE and is tried again at the next cleanup.
                if (bundleFileManager.removeBundle(bundle.version)) {
                    removedVersions.add(bundle.version)
                } else {
                    Log.e(TAG, "Cleanup failed for ${bundle.version}")
                }
            }

            // FAILED folders are deleted but their entries stay, because those entries are what
            // getBlacklistedVersions reports and what latestVerifiedBundle skips.
            for (bundle in allBundles.filter { it.status == BundleStatus.FAILED }) {
                if (!bundleFileManager.removeBundle(bundle.version)) {
                    Log.e(TAG, "Cleanup failed for ${bundle.version}")
                }
            }

            if (removedVersions.isNotEmpty()) {
                bundleStorage.updateBundles { bundles ->
                    bundles.removeAll { it.version in removedVersions }
                }
            }
        }

        // Blacklisting is the same as marking FAILED; a version that was never downloaded still
        // gets a new FAILED entry, so it is listed like any other.
        fun addToBlacklistInternal(context: Context, version: String) {
            markBundleFailed(context, version)
        }

        // Returns the non-FAILED entry with the newest verifiedAt; other statuses are not checked,
        // so an OBSOLETE entry with a timestamp qualifies. On equal timestamps the earlier entry
        // wins because after() is strict.
        private fun latestVerifiedBundle(bundles: MutableList<BundleEntry>): BundleEntry? {
            var latest: BundleEntry? = null
            var latestDate: Date? = null
            for (bundle in bundles) {
                val verifiedAt = bundle.verifiedAt
                if (verifiedAt == null || bundle.status == BundleStatus.FAILED) {
                    continue
                }
                if (latestDate == null || verifiedAt.after(latestDate)) {
                    latest = bundle
                    latestDate = verifiedAt
                }
            }
            return latest
        }

        // Sets the status on every entry with that version, not just the first; if none matches,
        // nothing is added.
        private fun markBundle(version: String, status: BundleStatus, bundles: MutableList<BundleEntry>) {
            for (bundle in bundles) {
                if (bundle.version == version) {
                    bundle.status = status
                }
            }
        }

        private fun markBundleFailed(context: Context, version: String) {
            val bundleStorage = UpdateManagerStorage.getInstance(context)
            bundleStorage.updateBundles { bundles ->
                var updated = false
                for (bundle in bundles) {
                    if (bundle.version == version) {
                        bundle.status = BundleStatus.FAILED
                        updated = true
                    }
                }
                if (!updated) {
                    bundles.add(BundleEntry(version, BundleStatus.FAILED, Date(), null, null))
                }
            }
        }
    }

    @PluginMethod
    fun getBundleVersion(call: PluginCall) {
        // Reports the version from the folder the bridge serves: a base path of
        // <bundlesDirectory>/1.2.3 gives "1.2.3". A missing bridge, any other base path or an
        // empty folder name falls back to getNativeVersion, which resolves this same call.
        val bridge = bridge
        if (bridge == null) {
            // No bridge, fall back to native version
            getNativeVersion(call)
            return
        }

        val basePath = bridge.serverBasePath
        if (basePath.isNullOrEmpty()) {
            getNativeVersion(call)
            return
        }

        val bundleDir = File(basePath)
        val bundlesDir = fileManager.bundlesDirectory

        val parent = bundleDir.parentFile
        // Absolute paths are compared, not canonical ones, so the base path must be in the same
        // form that bundlesDirectory returns.
        if (parent == null || parent.absolutePath != bundlesDir.absolutePath) {
            getNativeVersion(call)
            return
        }

        val version = bundleDir.name
        if (version.isEmpty()) {
            getNativeVersion(call)
            return
        }
        val ret = JSObject()
        ret.put("value", version)
        call.resolve(ret)
    }

    @PluginMethod
    fun getAvailableDiskSpace(call: PluginCall) {
        try {
            val dataDir = context.filesDir
            val stat = StatFs(dataDir.path)
            // Example: 1,000,000 available blocks of 4096 bytes gives 4,096,000,000 bytes;
            // availableBlocksLong counts only the blocks usable by apps.
            val freeBytes = stat.availableBlocksLong * stat.blockSizeLong
            val ret = JSObject()
            ret.put("bytes", freeBytes)
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject("Failed to get disk space: ${e.message}")
        }
    }

    @PluginMethod
    fun getNativeVersion(call: PluginCall) {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName and a missing package both report "0.0.0", so the call resolves
            // in either case.
            val versionName = packageInfo.versionName ?: "0.0.0"
            val ret = JSObject()
            ret.put("value", versionName)
            call.resolve(ret)
        } catch (e: PackageManager.NameNotFoundException) {
            val ret = JSObject()
            ret.put("value", "0.0.0")
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun downloadBundle(call: PluginCall) {
        val downloadUrl = call.getString("url")
        val version = call.getString("version")
        // expectedChecksum is optional; without it the zip is extracted with no hash check.
        val expectedChecksum = call.getString("expectedChecksum")

        if (downloadUrl == null || version == null) {
            call.reject("Invalid url or version parameter")
            return
        }

        Log.d(TAG, "Starting download for version $version from $downloadUrl")
        if (expectedChecksum != null) {
            Log.d(TAG, "Expected checksum: $expectedChecksum")
        }

        val targetBundleDir = fileManager.bundleDirectory(version)
        val tempZipFile = File(context.cacheDir, "$version.zip")

        // version names both the target folder and the temp zip, so a value such as "../x" or
        // "a/b" would resolve outside bundlesDirectory or cacheDir; isDirectChild rejects it with
        // the same message as a missing parameter.
        if (!isDirectChild(fileManager.bundlesDirectory, targetBundleDir) || !isDirectChild(context.cacheDir, tempZipFile)) {
            call.reject("Invalid url or version parameter")
            return
        }

        // Clean up old temporary file
        if (tempZipFile.exists()) {
            tempZipFile.delete()
        }

        // Download and extract on a background thread
        thread {
            // Network and disk work run on this background thread; the call is settled later
            // through activity.runOnUiThread.
            try {
                downloadAndExtract(downloadUrl, tempZipFile, targetBundleDir, version, expectedChecksum)

                // Store as STAGED only if not the currently active version
                Log.d(TAG, "Storing staged version: $version")
                // Only one STAGED bundle is kept: every other STAGED entry becomes OBSOLETE. If
                // the downloaded version is already ACTIVE its entry is left as is; otherwise any
                // old entry for it, FAILED included, is replaced by a new STAGED one.
                storage.updateBundles { bundles ->
                    val isCurrentlyActive = bundles.any { it.version == version && it.status == BundleStatus.ACTIVE }
                    for (bundle in bundles) {
                        if (bundle.status == BundleStatus.STAGED && bundle.version != version) {
                            bundle.status = BundleStatus.OBSOLETE
                        }
                    }
                    if (isCurrentlyActive) {
                        return@updateBundles
                    }
                    bundles.removeAll { it.version == version }
                    bundles.add(BundleEntry(version, BundleStatus.STAGED, Date(), null, null))
                }

                Log.d(TAG, "Download and extraction successful")
                activity.runOnUiThread {
                    call.resolve()
                }
            } catch (e: Exception) {
                // A non-200 status, a checksum mismatch or a zip entry outside the target folder
                // all end here, before any storage entry is written.
                Log.e(TAG, "Error: $e")
                activity.runOnUiThread {
                    call.reject("Download processing failed: ${e.message}")
                }
            }
        }
    }

    private fun downloadAndExtract(downloadUrl: String, tempZipFile: File, targetBundleDir: File, version: String, expectedChecksum: String?) {
        // Both timeouts are 30 seconds; a connect or read that stalls longer throws and rejects
        // the call.
        val url = URL(downloadUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 30000
        connection.readTimeout = 30000

        try {
            connection.connect()

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception("HTTP error code: $responseCode")
            }

            // contentLength is -1 when the server sends no length, and then no progress events are
            // sent.
            val totalLength = connection.contentLength.toLong()
            var downloadedLength = 0L

            connection.inputStream.use { input ->
                FileOutputStream(tempZipFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedLength += bytesRead

                        if (totalLength > 0) {
                            // The percentage is updated after each 8 KiB read, e.g. 4096 of 16384
                            // bytes gives 25.0, and one event per read is posted to the UI thread.
                            val progress = (downloadedLength.toDouble() / totalLength.toDouble()) * 100.0
                            activity.runOnUiThread {
                                val progressData = JSObject()
                                progressData.put("progress", progress)
                                progressData.put("bytesDownloaded", downloadedLength)
                                progressData.put("totalBytes", totalLength)
                                notifyListeners("downloadProgress", progressData)
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "Zip file downloaded to: ${tempZipFile.path}")
            Log.d(TAG, "Zip file size: ${tempZipFile.length()} bytes")

            // Verify checksum if provided
            if (expectedChecksum != null) {
                Log.d(TAG, "Verifying checksum...")
                val actualChecksum = calculateSHA256(tempZipFile)
                if (actualChecksum == null) {
                    throw Exception("Failed to calculate checksum")
                }

                Log.d(TAG, "Calculated checksum: $actualChecksum")
                // The computed value is lowercase hex and the comparison is exact, so an expected
                // checksum written in uppercase fails as a mismatch.
                if (actualChecksum != expectedChecksum) {
                    throw Exception("Checksum mismatch. Expected: $expectedChecksum, got: $actualChecksum")
                }
                Log.d(TAG, "Checksum verified successfully")
            }

            // Remove old directory if it exists
            if (targetBundleDir.exists()) {
                Log.d(TAG, "Removing existing bundle directory")
                // Deleting first keeps files from an earlier extraction of the same version out of
                // the new folder.
                targetBundleDir.deleteRecursively()
            }

            Log.d(TAG, "Creating bundles directory")
            fileManager.createBundlesDirectoryIfNeeded()

            Log.d(TAG, "Starting unzip to: ${targetBundleDir.path}")
            unzipFile(tempZipFile, targetBundleDir)
            Log.d(TAG, "Unzip complete")

            // Debug unzip contents
            val files = targetBundleDir.listFiles()
            Log.d(TAG, "Extracted files count: ${files?.size ?: 0}")

            // Clean up temporary zip file
            Log.d(TAG, "Cleaning up zip file")
            // The temp zip is deleted only on success; after an exception it stays in cacheDir
            // until the next download of the same version deletes it.
            tempZipFile.delete()

        } finally {
            connection.disconnect()
        }
    }

    private fun isDirectChild(parent: File, child: File): Boolean {
        return try {
            // Canonical forms resolve ".", ".." and symbolic links before comparing, so
            // "bundles/../x" is not a child of bundles; an IOException while resolving counts as
            // not a child.
            child.canonicalFile.parentFile == parent.canonicalFile
        } catch (e: Exception) {
            false
        }
    }

    private fun calculateSHA256(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val hashBytes = digest.digest()
            // Each of the 32 digest bytes becomes two lowercase hex digits, a 64-character string;
            // a read failure returns null, which the caller turns into an exception.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to calculate SHA256: ${e.message}")
            null
        }
    }

    private fun unzipFile(zipFile: File, destDir: File) {
        destDir.mkdirs()

        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zipIn ->
            var entry: ZipEntry?

            while (zipIn.nextEntry.also { entry = it } != null) {
                val entryName = entry!!.name
                val outFile = File(destDir, entryName)

                // Security check - prevent zip traversal attacks
                if (!outFile.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                    throw SecurityException("Zip entry is outside of the target dir: $entryName")
                }

                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Create parent directories if they don't exist
                    outFile.parentFile?.mkdirs()

                    FileOutputStream(outFile).use { fos ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // read returns -1 at the end of the current entry, which ends this loop so
                        // closeEntry can move on to the next entry.
                        while (zipIn.read(buffer).also { bytesRead = it } > 0) {
                            fos.write(buffer, 0, bytesRead)
                        }
                    }
                }
                zipIn.closeEntry()
            }
        }
    }

    @PluginMethod
    fun activateStagedBundle(call: PluginCall) {
        // Only the first STAGED entry is considered; downloadBundle demotes the others whenever it
        // stores one.
        val stagedBundle = storage.getBundles().firstOrNull { it.status == BundleStatus.STAGED }

        if (stagedBundle == null) {
            val ret = JSObject()
            ret.put("ok", false)
            ret.put("error", "No staged bundle to activate")
            call.resolve(ret)
            return
        }

        val version = stagedBundle.version
        val bundlePath = fileManager.bundleServerPath(version)

        // A staged entry whose folder is gone is demoted to OBSOLETE so the next cleanup drops it,
        // and the caller gets the same answer as when nothing is staged; this method reports
        // problems through ok=false instead of rejecting.
        if (bundlePath == null) {
            storage.updateBundles { bundles ->
                markBundle(version, BundleStatus.OBSOLETE, bundles)
            }
            val ret = JSObject()
            ret.put("ok", false)
            ret.put("error", "No staged bundle to activate")
            call.resolve(ret)
            return
        }

        val now = Date()
        // The new ACTIVE entry starts unverified. The previous ACTIVE one becomes OBSOLETE but
        // keeps its verifiedAt and its folder until the next cleanup, so if markBundleVerified is
        // not called before the next start, prepareBundleOnStart rolls back to it.
        storage.updateBundles { bundles ->
            for (bundle in bundles) {
                if (bundle.version == version) {
                    bundle.status = BundleStatus.ACTIVE
                    bundle.installedAt = now
                    bundle.verifiedAt = null
                } else {
                    if (bundle.status == BundleStatus.ACTIVE) {
                        bundle.status = BundleStatus.OBSOLETE
                    }
                }
            }
        }
        storage.setActivatedVersion(version)

        activity.runOnUiThread {
            // The base path is switched on the UI thread so the bridge serves the new folder, and
            // the call resolves only after that switch.
            bridge?.setServerBasePath(bundlePath.absolutePath)
            val ret = JSObject()
            ret.put("ok", true)
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun hasStagedBundle(call: PluginCall) {
        val stagedBundle = storage.getBundles().firstOrNull { it.status == BundleStatus.STAGED }

        // A staged entry whose folder is missing is reported as absent here but left unchanged in
        // storage.
        if (stagedBundle == null || fileManager.bundleServerPath(stagedBundle.version) == null) {
            val ret = JSObject()
            ret.put("hasStaged", false)
            call.resolve(ret)
            return
        }

        val ret = JSObject()
        ret.put("hasStaged", true)
        ret.put("version", stagedBundle.version)
        call.resolve(ret)
    }

    @PluginMethod
    fun markBundleVerified(call: PluginCall) {
        // Stamping verifiedAt is what stops prepareBundleOnStart from rolling back the active
        // bundle at the next start, and what makes it a rollback candidate later.
        storage.updateBundles { bundles ->
            val now = Date()
            for (bundle in bundles) {
                if (bundle.status == BundleStatus.ACTIVE) {
                    bundle.verifiedAt = now
                }
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun getBundleStatus(call: PluginCall) {
        val activeBundle = storage.getBundles().firstOrNull { it.status == BundleStatus.ACTIVE }

        if (activeBundle != null) {
            val ret = JSObject()
            // "none" is reported when no entry is ACTIVE, for example before any activation or
            // after a rollback that found no bundle.
            val status = if (activeBundle.verifiedAt == null) "unverified" else "verified"
            ret.put("status", status)
            call.resolve(ret)
        } else {
            val ret = JSObject()
            ret.put("status", "none")
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun didAutoRollback(call: PluginCall) {
        // The version is written by prepareBundleOnStart when it rolls back, and stays reported
        // until clearRollbackFlag is called.
        val rolledBackVersion = storage.getRolledBackVersion()
        if (rolledBackVersion != null) {
            val ret = JSObject()
            ret.put("didRollback", true)
            ret.put("version", rolledBackVersion)
            call.resolve(ret)
        } else {
            val ret = JSObject()
            ret.put("didRollback", false)
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun clearRollbackFlag(call: PluginCall) {
        storage.clearRollbackInfo()
        call.resolve()
    }

    @PluginMethod
    fun getActivatedVersion(call: PluginCall) {
        val activatedVersion = storage.getActivatedVersion()
        // With no activated version, the call resolves with an object that has no "version" key.
        if (activatedVersion != null) {
            val ret = JSObject()
            ret.put("version", activatedVersion)
            call.resolve(ret)
        } else {
            val ret = JSObject()
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun clearActivatedVersion(call: PluginCall) {
        storage.clearActivatedVersion()
        call.resolve()
    }

    @PluginMethod
    fun getBlacklistedVersions(call: PluginCall) {
        // Versions are sorted as plain strings, so "1.10.0" comes before "1.9.0".
        val versions = storage.getBundles()
            .filter { it.status == BundleStatus.FAILED }
            .map { it.version }
            .sorted()
        val jsonArray = JSONArray(versions)
        val ret = JSObject()
        ret.put("versions", jsonArray)
        call.resolve(ret)
    }

    @PluginMethod
    fun addToBlacklist(call: PluginCall) {
        val version = call.getString("version")
        // Both a missing and an empty version are rejected, so no FAILED entry is ever created
        // with an empty version.
        if (version.isNullOrEmpty()) {
            call.reject("Version is required")
            return
        }
        addToBlacklistInternal(context, version)
        call.resolve()
    }

    @PluginMethod
    fun clearBlacklist(call: PluginCall) {
        // The FAILED entries are removed outright rather than given another status, so nothing
        // about those versions remains in storage.
        storage.updateBundles { bundles ->
            bundles.removeAll { it.status == BundleStatus.FAILED }
        }
        call.resolve()
    }
}

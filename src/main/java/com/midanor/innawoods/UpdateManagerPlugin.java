package com.midanor.innawoods;

import android.content.pm.PackageManager;
import android.os.StatFs;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

import org.json.JSONArray;

/**
 * JavaScript looks the plugin up by this name, so renaming it breaks callers.
 */
@CapacitorPlugin(name = "UpdateManager")
public class UpdateManagerPlugin extends Plugin {

    /**
     * Get native app version name, or "0.0.0" if unavailable.
     */
    @PluginMethod
    public void getNativeVersion(PluginCall call) {
        try {
            String versionName = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0)
                .versionName;
            
            JSObject ret = new JSObject();
            // versionName can be null, so callers always get a string here, with "0.0.0" as the
            // fallback.
            ret.put("value", versionName != null ? versionName : "0.0.0");
            call.resolve(ret);
        } catch (PackageManager.NameNotFoundException e) {
            JSObject ret = new JSObject();
            ret.put("value", "0.0.0");
            call.resolve(ret);
        }
    }

    /**
     * Get bundle version.
     * On Android, this is the same as native version.
     */
    @PluginMethod
    public void getBundleVersion(PluginCall call) {
        // Resolves the same call under the same "value" key as getNativeVersion.
        getNativeVersion(call);
    }

    /**
     * Get available disk space in bytes.
     */
    @PluginMethod
    public void getAvailableDiskSpace(PluginCall call) {
        try {
            File filesDir = getContext().getFilesDir();
            StatFs stat = new StatFs(filesDir.getPath());
            
            // Available blocks count only the space this app may use, not the blocks reserved for
            // the system. For example, 1,000,000 blocks × 4096 bytes gives 4,096,000,000 bytes,
            // and the long math keeps such values from overflowing.
            long availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            
            JSObject ret = new JSObject();
            ret.put("bytes", availableBytes);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure, including a bad path, becomes a rejection, and a null message is
            // appended as "null".
            call.reject("Failed to get disk space: " + e.getMessage());
        }
    }

    /**
     * Download bundle (not supported on Android).
     */
    @PluginMethod
    public void downloadBundle(PluginCall call) {
        // This rejects, while activateStagedBundle resolves with ok false, so callers must handle
        // both failure styles.
        call.reject("Live updates are not supported on Android");
    }

    /**
     * Activate staged bundle (not supported on Android).
     */
    @PluginMethod
    public void activateStagedBundle(PluginCall call) {
        // Resolves instead of rejecting so the caller can read ok and error from the result.
        JSObject ret = new JSObject();
        ret.put("ok", false);
        ret.put("error", "Live updates are not supported on Android");
        call.resolve(ret);
    }

    /**
     * Check if staged bundle exists (always false on Android).
     */
    @PluginMethod
    public void hasStagedBundle(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("hasStaged", false);
        call.resolve(ret);
    }

    /**
     * Mark bundle as verified (no-op on Android).
     */
    @PluginMethod
    public void markBundleVerified(PluginCall call) {
        call.resolve();
    }

    /**
     * Get bundle status (always "none" on Android).
     */
    @PluginMethod
    public void getBundleStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("status", "none");
        call.resolve(ret);
    }

    /**
     * Check if app auto-rolled back (always false on Android).
     */
    @PluginMethod
    public void didAutoRollback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("didRollback", false);
        call.resolve(ret);
    }

    /**
     * Clear rollback flag (no-op on Android).
     */
    @PluginMethod
    public void clearRollbackFlag(PluginCall call) {
        call.resolve();
    }

    /**
     * Get blacklisted versions (returns empty array on Android).
     */
    @PluginMethod
    public void getBlacklistedVersions(PluginCall call) {
        JSObject ret = new JSObject();
        // An empty array, not null, so callers can iterate without a check.
        ret.put("versions", new JSONArray());
        call.resolve(ret);
    }

    /**
     * Add version to blacklist (no-op on Android).
     */
    @PluginMethod
    public void addToBlacklist(PluginCall call) {
        call.resolve();
    }

    /**
     * Clear blacklist (no-op on Android).
     */
    @PluginMethod
    public void clearBlacklist(PluginCall call) {
        call.resolve();
    }
}

/*
 * Converts one bundle's version, status and timestamps to and from a JSONObject so the list of
 * bundles can be persisted. Timestamps are written as UTC strings with millisecond precision. The
 * two optional timestamps are left out of the JSON when null and come back as null when absent.
 */
package com.midanor.innawoods

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Internal representation of a downloaded bundle.
 */
internal data class BundleEntry(
    val version: String,
    var status: BundleStatus,
    val downloadedAt: Date,
    var installedAt: Date? = null,
    var verifiedAt: Date? = null,
) {
    /**
     * Status is stored by its enum name, so renaming a BundleStatus constant makes previously
     * saved entries throw in valueOf when they are read back.
     */
    fun toJson(): JSONObject {
        val dateFormat = getDateFormat()
        return JSONObject().apply {
            put("version", version)
            put("status", status.name)
            put("downloadedAt", dateFormat.format(downloadedAt))
            installedAt?.let { put("installedAt", dateFormat.format(it)) }
            verifiedAt?.let { put("verifiedAt", dateFormat.format(it)) }
        }
    }

    companion object {
        /**
         * A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
         * literal 'Z' in the pattern is only accurate because the time zone is forced to UTC here.
         */
        private fun getDateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun fromJson(json: JSONObject): BundleEntry {
            val dateFormat = getDateFormat()
            // A null parse result for downloadedAt falls back to the current time, so that field
            // is never null after reading.
            return BundleEntry(
                version = json.getString("version"),
                status = BundleStatus.valueOf(json.getString("status")),
                downloadedAt = dateFormat.parse(json.getString("downloadedAt")) ?: Date(),
                installedAt = json.optString("installedAt", null)?.let { dateFormat.parse(it) },
                verifiedAt = json.optString("verifiedAt", null)?.let { dateFormat.parse(it) },
            )
        }
    }
}

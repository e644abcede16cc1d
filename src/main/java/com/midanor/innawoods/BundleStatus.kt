package com.midanor.innawoods

/**
 * Status of a downloaded bundle.
 */

internal enum class BundleStatus {
    /**
     * Names are persisted via name and valueOf, so renaming one breaks stored entries.
     */
    STAGED,
    ACTIVE, // Currently active bundle
    FAILED,
    OBSOLETE,
}

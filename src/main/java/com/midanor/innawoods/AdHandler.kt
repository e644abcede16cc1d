/*
 * Lets shared game code ask the platform layer to show an ad.
 */
package com.midanor.innawoods

interface AdHandler {
    fun showAd()
}

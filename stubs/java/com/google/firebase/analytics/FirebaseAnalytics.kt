// Stand-in for Firebase Analytics (Google's servers are not reached here): each event and its
// parameters are written to the log, tag FirebaseAnalytics.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.sorted()?.joinToString(", ", "{", "}") { "$it=${params.get(it)}" } ?: "{}"
        Log.i("FirebaseAnalytics", "Logging event: $name $text")
    }

    companion object {
        private val instances = HashMap<Context, FirebaseAnalytics>()

        /** One instance for each application, found through the caller's application context. */
        @JvmStatic
        fun getInstance(context: Context) = instances.getOrPut(context.applicationContext) { FirebaseAnalytics() }
    }
}

// Stand-in for the Google Mobile Ads SDK's initialization classes (an ad service, not rebuilt here).
package com.google.android.gms.ads.initialization

class AdapterStatus(val initializationState: State) {
    enum class State { NOT_READY, READY }
}

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

// Stand-in for Google's User Messaging Platform (a consent service, not rebuilt here): the members
// this app calls. Consent is kept across launches in the app's SharedPreferences. Two settings (Java
// system properties) stand for the service's answer: ump.consentRequired=true puts the device where
// consent is required (the form then shows, the user consents, and privacy options are required);
// ump.updateFails=true makes the consent information update request fail.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * ConsentInformation reads its status and privacy-options requirement from prefs, and
 * requestConsentInfoUpdate writes both from the system properties while keeping a consent already
 * obtained. Each form, like the update, posts to the main thread and only reads or changes that
 * stored status before calling its listener.
 */
class FormError(val errorCode: Int, val message: String)

class ConsentDebugSettings private constructor(val testDeviceHashedIds: List<String>) {
    class Builder(context: Context) {
        private val ids = ArrayList<String>()
        fun addTestDeviceHashedId(hashedId: String) = apply { ids += hashedId }
        fun build() = ConsentDebugSettings(ids)
    }
}

class ConsentRequestParameters private constructor(val consentDebugSettings: ConsentDebugSettings?) {
    class Builder {
        private var debugSettings: ConsentDebugSettings? = null
        fun setConsentDebugSettings(settings: ConsentDebugSettings?) = apply { debugSettings = settings }
        fun build() = ConsentRequestParameters(debugSettings)
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentInformation internal constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ump", Context.MODE_PRIVATE)

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    val consentStatus: Int get() = prefs.getInt("consentStatus", ConsentStatus.UNKNOWN)

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = PrivacyOptionsRequirementStatus.valueOf(prefs.getString("privacyOptions", null) ?: "UNKNOWN")

    fun canRequestAds() = consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED

    /**
     * No server is asked, unlike the SDK: params and its debug settings are not read, and the
     * answer comes from the system properties alone.
     */
    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener
    ) {
        mainHandler.post {
            if (System.getProperty("ump.updateFails") == "true") {
                onFailure.onConsentInfoUpdateFailure(FormError(2, "Error making request."))
                return@post
            }
            val required = System.getProperty("ump.consentRequired") == "true"
            val status = when {
                !required -> ConsentStatus.NOT_REQUIRED
                consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
                else -> ConsentStatus.REQUIRED
            }
            prefs.edit().putInt("consentStatus", status)
                .putString("privacyOptions", (if (required) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED).name)
                .apply()
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    internal fun giveConsent() = prefs.edit().putInt("consentStatus", ConsentStatus.OBTAINED).apply()
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    /** The form shows where consent is required; the user here always consents. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        mainHandler.post {
            val info = getConsentInformation(activity)
            if (info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) info.giveConsent()
            listener.onConsentFormDismissed(null)
        }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        mainHandler.post {
            val required = getConsentInformation(activity).privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            listener.onConsentFormDismissed(if (required) null else FormError(1, "Privacy options form is not required."))
        }
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

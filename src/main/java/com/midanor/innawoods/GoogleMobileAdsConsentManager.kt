package com.midanor.innawoods

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Wraps the User Messaging Platform to gather ad consent and show the privacy options form.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {
    /**
     * Process-wide consent state from UMP, shared through the single instance below.
     */
    private val consentInformation: ConsentInformation

    /** Helper variable to determine if the privacy options form is required.  */
    val isPrivacyOptionsRequired: Boolean
        get() = (consentInformation.privacyOptionsRequirementStatus
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)

    /** Helper method to determine if the app can request ads.  */
    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    /** Helper variable to determine if the consent status is obtained.  */
    val consentStatus: Int
        get() = consentInformation.consentStatus

    init {
        consentInformation = UserMessagingPlatform.getConsentInformation(context)
    }

    /** Interface definition for a callback to be invoked when consent gathering is complete.  */
    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    /**
     * Helper method to call the UMP SDK methods to request consent information and load/show a
     * consent form if necessary.
     */
    fun gatherConsent(
        activity: Activity, onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {
        // These debug settings are attached on every call to gatherConsent.
        val debugSettings =
            ConsentDebugSettings.Builder(activity)
                .addTestDeviceHashedId("TEST-DEVICE-HASHED-ID")
                .build()
        val params: ConsentRequestParameters =
            ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build()
        // The listener fires exactly once on either path: with the form error, which is null when
        // no form was needed or it closed normally, or with the update error.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {

                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity) { formError ->
                    onConsentGatheringCompleteListener.consentGatheringComplete(formError)
                }
            },
            { requestConsentError ->
                onConsentGatheringCompleteListener.consentGatheringComplete(
                    requestConsentError
                )
            })
    }

    /** Helper method to call the UMP SDK method to show the privacy options form.  */
    fun showPrivacyOptionsForm(
        activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    companion object {
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null
        @JvmStatic
        fun getInstance(context: Context): GoogleMobileAdsConsentManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) instance =
                        GoogleMobileAdsConsentManager(context)
                }
            }
            return instance!!
        }
    }
}

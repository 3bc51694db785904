/*
 * Defines the requests the mediation passes to adapters. Each format's request class only fixes
 * its AdFormat and forwards failures to an optional callback. MediationInitAdRequest tracks one
 * adapter's initialization: it records the outcome in the config's initError and reports it to
 * onComplete.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.AdFormat

/** What an adapter hands back for an ad request: it loads the format's ads. */
interface MediationAdLoader {
    val format: AdFormat
}

/**
 * An ad request of one format; a failure reaches the caller's own callback.
 */
open class MediationAdUnitRequest(val format: AdFormat, private val callback: ((AdError) -> Unit)?) {
    fun onFailure(error: AdError) {
        // With a null callback the error goes nowhere.
        callback?.invoke(error)
    }
}

class MediationAppOpenAdRequest(callback: ((AdError) -> Unit)?) : MediationAdUnitRequest(AdFormat.APP_OPEN, callback)

class MediationInterstitialAdRequest(callback: ((AdError) -> Unit)?) :
    MediationAdUnitRequest(AdFormat.INTERSTITIAL, callback)

class MediationRewardedAdRequest(callback: ((AdError) -> Unit)?) : MediationAdUnitRequest(AdFormat.REWARDED, callback)

class MediationNativeAdRequest(callback: ((AdError) -> Unit)?) : MediationAdUnitRequest(AdFormat.NATIVE, callback)

class MediationBannerAdRequest(callback: ((AdError) -> Unit)?) : MediationAdUnitRequest(AdFormat.BANNER, callback)

/**
 * One adapter's initialization: initialize() hands it to the adapter's initAds, which answers with
 * onSuccess or onFailure.
 */
class MediationInitAdRequest internal constructor(private val config: MediationAdapterConfig) {
    internal var onComplete: ((AdError?) -> Unit)? = null
    var isRunning = false
        private set
    var isSuccess = false
        private set

    val isTestRequest: Boolean
        get() = ServiceLocator.isTestMode()

    fun initialize() {
        // Without an attached adapter nothing runs and isRunning stays false.
        val adapter = config.adapter ?: return
        // Set before initAds, so an adapter that answers synchronously still ends in a consistent
        // state, and prepare refuses the request meanwhile.
        isRunning = true
        adapter.initAds(this)
    }

    fun onSuccess() {
        isRunning = false
        isSuccess = true
        // Clears an error left by an earlier failed attempt.
        config.initError = null
        onComplete?.invoke(null)
    }

    fun onFailure(error: AdError) {
        isRunning = false
        isSuccess = false
        config.initError = error
        onComplete?.invoke(error)
    }
}

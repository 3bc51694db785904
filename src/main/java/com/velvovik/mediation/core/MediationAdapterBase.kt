/*
 * Base class for network adapters. Each adapter owns one MediationAdapterConfig and reads its log
 * tag, init request and init state from it. Subclasses supply versions, an activity class and
 * initAds. Every loadAd overload by default fails the request with code 10 and returns null, so an
 * adapter overrides only the formats it serves.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.PrivacyService
import com.velvovik.mediation.DebugUnit

/**
 * A mediation adapter: one network's SDK behind the calls the mediation makes.
 */
abstract class MediationAdapterBase : DebugUnit {
    @JvmField
    val config = MediationAdapterConfig()

    override val logTag: String
        get() = config.network

    val initRequest: MediationInitAdRequest
        get() = config.initRequest

    /**
     * True only after the init request has called onSuccess; a later onFailure sets it back to
     * false.
     */
    val isInitialized: Boolean
        get() = initRequest.isSuccess

    abstract fun getActivityClass(): Class<*>

    abstract fun getAdapterVersion(): String

    abstract fun getSDKVersion(): String

    abstract fun initAds(request: MediationInitAdRequest)

    open fun onUserPrivacyChanged(privacy: PrivacyService) {
    }

    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = unsupported(request)

    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = unsupported(request)

    private fun unsupported(request: MediationAdUnitRequest): MediationAdLoader? {
        request.onFailure(AdError(10, "$logTag does not support the ${request.format.label} Ad format"))
        return null
    }
}

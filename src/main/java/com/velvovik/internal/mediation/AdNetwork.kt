/*
 * Lists the mediated networks and finds each one's adapter by class name through reflection,
 * creating and caching it, or hands out the shared UnavailableAdapter. Pausing a network by label
 * makes getAdapter return the unavailable one while pausedBy is set. The cached adapter is kept
 * through the pause.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdError
import com.velvovik.internal.SdkUtils
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest

/**
 * The mediated networks; the position is the network's index in the config. A network's adapter is
 * the class com.velvovik.mediation.adapters.<label>Adapter, when the app includes it.
 */
enum class AdNetwork(val label: String) {
    ADMOB("AdMob"),
    UNITY("UnityAds"),
    IRONSOURCE("IronSource"),
    CROSS_PROMO("CrossPromo"),
    VUNGLE("Vungle"),
    MAX("AppLovin"),
    INMOBI("InMobi"),
    MINTEGRAL("Mintegral"),
    PANGLE("Pangle"),
    AUDIENCE_NETWORK("AudienceNetwork"),
    YANDEX("Yandex");

    /** Why the network is paused, null while it is not. */
    internal var pausedBy: String? = null
    internal var adapter: MediationAdapterBase? = null

    /** The network's adapter; UnavailableAdapter.instance when it is missing, or paused unless [ignorePause]. */
    fun getAdapter(ignorePause: Boolean): MediationAdapterBase {
        // The pause check comes first, so a paused network gives UnavailableAdapter even when its
        // adapter is cached. Passing ignorePause as true reaches the adapter anyway.
        if (pausedBy != null && !ignorePause) return UnavailableAdapter.instance
        adapter?.let { return it }
        // For CROSS_PROMO the class looked up is
        // com.velvovik.mediation.adapters.CrossPromoAdapter. A missing class gives
        // UnavailableAdapter and nothing is cached, so each later call looks again.
        val adapterClass = SdkUtils.findClass("com.velvovik.mediation.adapters.${label}Adapter")
            ?: return UnavailableAdapter.instance
        // The class needs a public no-argument constructor. The new adapter gets the label and its
        // ordinal before it is cached.
        val created = adapterClass.getConstructor().newInstance() as MediationAdapterBase
        created.config.assignNetwork(label)
        created.config.attach(ordinal, created)
        adapter = created
        return created
    }

    companion object {
        /**
         * The index is the ordinal, and one outside 0..10 throws IndexOutOfBoundsException.
         */
        @JvmStatic
        fun fromIndex(index: Int): AdNetwork = entries[index]

        /** Pauses the networks whose labels are in [names], ignoring case. */
        @JvmStatic
        fun pause(names: List<String>, reason: String) {
            for (name in names) {
                // Labels match after trimming and ignoring case, so " crosspromo " pauses
                // CROSS_PROMO. Unknown names are skipped, and a later reason overwrites an earlier
                // one.
                val network = entries.firstOrNull { it.label.equals(name.trim(), true) } ?: continue
                network.pausedBy = reason
                Log.i("CAS.AI", "${network.label}: paused by $reason")
            }
        }
    }
}

/**
 * Stands for a network whose adapter is missing or paused: it initializes and loads nothing.
 */
class UnavailableAdapter private constructor() : MediationAdapterBase() {
    override fun getActivityClass(): Class<*> = javaClass

    override fun getAdapterVersion(): String = ""

    override fun getSDKVersion(): String = ""

    override fun initAds(request: MediationInitAdRequest) {
        // Init always fails with code 10, so callers get a failure rather than no answer.
        request.onFailure(AdError(10, "Adapter unavailable"))
    }

    companion object {
        @JvmField
        val instance = UnavailableAdapter()
    }
}

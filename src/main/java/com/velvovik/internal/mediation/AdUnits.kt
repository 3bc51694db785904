/*
 * Turns a config's units into one loader per format, with a UnitAgent for each unit, and holds the
 * host-facing manager and settings. AdUnitFactory filters the config's units by format, and the
 * loader keeps them in config order. The manager's Autoload flags and AdsSettingsImpl's debugMode
 * are the state that the host and the config change.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.content.AdContentCache
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.sdk.AdFormat

object AdUnitFactory {
    /** The loader of [format] over the config's units for it, null when the config has none. */
    @JvmStatic
    fun create(format: AdFormat, casId: String, config: ConfigData, priority: Int): AdUnitLoader? {
        // Units keep the config's order. A config with two banner units and one native unit gives
        // the banner loader two agents, and the interstitial call returns null.
        val units = config.units.filter { it.format == format }
        if (units.isEmpty()) return null
        return AdUnitLoader(format, casId, priority, units)
    }
}

/**
 * Loads one format of a CAS id through an agent for each of its units.
 */
class AdUnitLoader(
    override val format: AdFormat,
    val casId: String,
    val priority: Int,
    units: List<UnitConfig>
) : MediationAdLoader {
    /** The owner's listener, told when the loader has been rebuilt for a new config. */
    @JvmField
    var listener: Listener? = null
    /** Where the loaded content of the format goes. */
    @JvmField
    var delegate: AdContentCache? = null
    /**
     * Agents are built once, when the loader is constructed, so a new config needs a new loader.
     */
    @JvmField
    val agents = units.map { UnitAgent(it) }

    /** Takes up the owner's listener and delegate that were moved over from the old loader. */
    fun restore() {
        // Does nothing when no listener was moved over.
        listener?.onLoaderRestored(this)
    }

    fun interface Listener {
        fun onLoaderRestored(loader: AdUnitLoader)
    }
}

/** Runs the requests of one unit; released once its loader is replaced. */
class UnitAgent(val unit: UnitConfig) {
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}

/**
 * The host's handle on a CAS id: formats is the mask of formats it uses (1 shl AdFormat.value).
 */
class MediationManagerImpl(override val managerID: String, @JvmField val formats: Int) : MediationManager {
    @JvmField
    val interstitial = Autoload()
    @JvmField
    val rewarded = Autoload()

    class Autoload {
        var enabled = false
            private set

        fun setAutoloadEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }
}

/** The manager reported when the host gave none. */
class DisabledMediationManager(override val managerID: String) : MediationManager

class AdsSettingsImpl : AdsSettings, ConfigReceiver {
    override var debugMode = false
    override var loadingMode = 0

    /** The config can turn debug logs on for the app. */
    override fun applyConfig(adapter: MainAdAdapter) {
        // Only ever turns debug on: a later config without "debug": true leaves an earlier true in
        // place.
        if (adapter.appConfig.rawJson?.optBoolean("debug") == true) debugMode = true
    }
}

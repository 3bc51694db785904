/*
 * Holds one adapter's identity and remote settings and owns its single init request. attach links
 * a source index and an adapter. applyData then copies that source's JSON into remoteParams under
 * lock, and the typed getters read values back with defaults. prepare hands out the init request
 * only while it is idle and has not yet succeeded.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.internal.JsonMaps
import com.velvovik.internal.mediation.ConfigData
import org.json.JSONObject

/**
 * The settings an adapter runs with: its CAS id, network, remote parameters and init state.
 */
class MediationAdapterConfig {
    var casId = ""
        private set
    var network = ""
        private set
    /**
     * Stays -1 until attach; with -1, applyData finds no entry in the config's networks.
     */
    var sourceId = -1
        private set
    var adapter: MediationAdapterBase? = null
        private set

    @JvmField
    val lock = Any()
    @JvmField
    var remoteParams: Map<String, Any?>? = null
    @JvmField
    var initError: AdError? = null
    /** The adapter class to initialize; null while no settings for the network have been applied. */
    @JvmField
    var initClass: String? = null
    @JvmField
    var initMode = 0
    /**
     * In milliseconds; 60000 until setReloadInterval changes it.
     */
    var reloadInterval = 60000
        private set

    internal val initRequest = MediationInitAdRequest(this)

    fun bindCasId(casId: String) {
        this.casId = casId
    }

    fun assignNetwork(network: String) {
        this.network = network
    }

    fun attach(sourceId: Int, adapter: MediationAdapterBase) {
        this.sourceId = sourceId
        this.adapter = adapter
    }

    fun setReloadInterval(millis: Int) {
        reloadInterval = millis
    }

    /**
     * remoteParams is only replaced as a whole under the same lock, so a read sees either the old
     * map or the new one.
     */
    private fun param(name: String): Any? = synchronized(lock) { remoteParams?.get(name) }

    /**
     * Example: 5 or "5" give 5, a Double 2.7 gives 2, and "abc" or a missing key gives
     * defaultValue.
     */
    fun getIntParameter(name: String, defaultValue: Int): Int = when (val value = param(name)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }

    fun getStrParameter(name: String): String? = param(name)?.toString()

    /**
     * Among strings only "true" and "1" count; any other type or a missing key gives false.
     */
    fun isEnabled(name: String): Boolean = when (val value = param(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> false
    }

    /**
     * Takes the network's settings: [settings] when given, else the network's entry in [data].
     * A network without settings keeps no initClass.
     */
    fun applyData(data: ConfigData, settings: JSONObject?) {
        // Returns before touching any field when neither settings nor an entry at sourceId exists.
        val json = settings ?: data.networks.getOrNull(sourceId) ?: return
        synchronized(lock) {
            remoteParams = JsonMaps.toMap(json)
        }
        // A missing mode keeps the current initMode rather than resetting it to 0.
        initMode = json.optInt("mode", initMode)
        // Stays null while no adapter is attached.
        initClass = adapter?.javaClass?.name
    }

    /**
     * The init request when the adapter may initialize now, null while it runs or once it succeeded.
     */
    fun prepare(casId: String, onComplete: ((AdError?) -> Unit)?): MediationInitAdRequest? {
        // Returning null keeps a second caller from starting initAds while one runs or after it
        // succeeded, and before any adapter is attached.
        if (adapter == null || initRequest.isRunning || initRequest.isSuccess) return null
        bindCasId(casId)
        // Replaces any earlier callback; the new one hears the next onSuccess or onFailure.
        initRequest.onComplete = onComplete
        return initRequest
    }
}

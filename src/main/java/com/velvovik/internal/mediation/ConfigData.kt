/*
 * Holds the mediation config of one CAS id and where it came from, and loads it from the device.
 * The JSON constructor reads the country, the per-network settings, the per-format priorities and
 * the units. merge lays a newer config over an older one field by field, so values the newer one
 * lacks survive. UnitConfig ties a unit to its network and fetches the adapter on refresh.
 * ConfigStorage reads the cached or bundled file, or builds a test config.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.LogHelper
import com.velvovik.internal.ThrowableFormat
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.AdFormat
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

/** A service that takes its part of each config that MainAdAdapter applies. */
interface ConfigReceiver {
    fun applyConfig(adapter: MainAdAdapter)
}

/**
 * The mediation config of one CAS id. source: 0 defaults, 1 bundled asset, 2 received from the
 * server (also when read back from the cache).
 */
class ConfigData() {
    @JvmField
    var source = 0
    /** The config as received, kept until every receiver has read it. */
    @JvmField
    var rawJson: JSONObject? = null
    @JvmField
    var countryCode: String? = null
    /** Each network's settings, indexed by the network's position in AdNetwork. */
    @JvmField
    var networks = arrayOfNulls<JSONObject>(0)
    /** Each format's loader priority, indexed by AdFormat.value. */
    @JvmField
    var formatValues = IntArray(7)
    @JvmField
    var units: List<UnitConfig> = emptyList()

    /** A unit without its own id takes [casId]. */
    constructor(json: JSONObject, casId: String) : this() {
        rawJson = json
        // An empty or missing "country" becomes null, so a later merge keeps the older country.
        countryCode = json.optString("country").ifEmpty { null }
        // Keeps at most one entry per known network, so a 14-entry array keeps its first 11.
        // Entries that are not objects become null.
        json.optJSONArray("networks")?.let { array ->
            networks = Array(minOf(array.length(), AdNetwork.entries.size)) { array.optJSONObject(it) }
        }
        // There are always seven slots. A shorter array leaves 0 after its end, so [3, 1] gives 3,
        // 1, 0, 0, 0, 0, 0, and extra entries are ignored.
        json.optJSONArray("formats")?.let { array ->
            for (i in formatValues.indices) formatValues[i] = array.optInt(i)
        }
        // Units pick AdFormat and AdNetwork by position, so {"format":0,"net":3} is a unit of the
        // first format on CROSS_PROMO. A missing or out-of-range index, or an entry that is not an
        // object, drops the unit, and a missing id takes the CAS id.
        json.optJSONArray("units")?.let { array ->
            units = List(array.length()) { array.optJSONObject(it) }.filterNotNull().mapNotNull { unit ->
                val format = AdFormat.entries.getOrNull(unit.optInt("format", -1)) ?: return@mapNotNull null
                val network = AdNetwork.entries.getOrNull(unit.optInt("net", -1)) ?: return@mapNotNull null
                UnitConfig(format, unit.optString("id").ifEmpty { casId }, network)
            }
        }
    }

    /** The values that [other] holds replace these. */
    fun merge(other: ConfigData) {
        // source always follows the newer config, even when little else changes.
        source = other.source
        other.rawJson?.let { rawJson = it }
        other.countryCode?.let { countryCode = it }
        // For each index the newer non-null entry wins, so old [a, b] and new [null, c, d] give
        // [a, c, d].
        val merged = arrayOfNulls<JSONObject>(maxOf(networks.size, other.networks.size))
        for (i in merged.indices) merged[i] = other.networks.getOrNull(i) ?: networks.getOrNull(i)
        networks = merged
        // A 0 in the newer config means unset and keeps the older value.
        for (i in formatValues.indices) if (other.formatValues[i] != 0) formatValues[i] = other.formatValues[i]
        // Units are replaced as a whole, never combined.
        if (other.units.isNotEmpty()) units = other.units
    }
}

/**
 * A unit of one network that serves one format.
 */
class UnitConfig(val format: AdFormat, val identifier: String, val network: AdNetwork) {
    /** The network's adapter as of the last refresh: UnavailableAdapter while it is paused or missing. */
    var adapter: MediationAdapterBase = UnavailableAdapter.instance
        private set

    fun refresh() {
        // Refreshing after a pause change is what moves the unit between its real adapter and
        // UnavailableAdapter.
        adapter = network.getAdapter(false)
    }
}

/**
 * Where a config comes from before the server is asked: the received config stored on the device,
 * or the one that the app bundles in its assets. Both files are keyed by the hash of the CAS id.
 */
object ConfigStorage {
    @JvmStatic
    fun cacheFile(context: Context, hash: String) = File(context.filesDir, "cas_config_$hash.json")

    @JvmStatic
    fun readCache(context: Context, hash: String, casId: String): ConfigData? =
        read(casId, 2) { cacheFile(context, hash).readText() }

    @JvmStatic
    fun readAssets(context: Context, hash: String, casId: String): ConfigData? =
        read(casId, 1) { context.assets.open("cas_config_$hash.json").bufferedReader().use { it.readText() } }

    private fun read(casId: String, source: Int, text: () -> String): ConfigData? = try {
        // The source is stamped after parsing: 2 for the cache and 1 for assets. The asset has the
        // same name as the cache file.
        ConfigData(JSONObject(text()), casId).also { it.source = source }
    } catch (e: FileNotFoundException) {
        // A missing file gives null quietly. A file that fails to parse, or any other error, is
        // logged and also gives null.
        null
    } catch (e: Throwable) {
        LogHelper.print("Config Service: Read config", ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        null
    }

    /** Test units of the own network for each format that the SDK loads. */
    @JvmStatic
    fun createTest(casId: String): ConfigData = ConfigData().apply {
        // source stays 0, and every unit is on CROSS_PROMO with an id built from the CAS id,
        // "_test_" and the format's label.
        units = listOf(AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.APP_OPEN, AdFormat.NATIVE)
            .map { UnitConfig(it, "${casId}_test_${it.label}", AdNetwork.CROSS_PROMO) }
    }
}

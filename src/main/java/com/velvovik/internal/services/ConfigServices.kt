/*
 * Config receivers that each copy their piece of MainAdAdapter.appConfig into shared state when
 * applyConfig runs. They cover device identity, region, the privacy laws and stored consent, the
 * A/B group, the app's data-store values, the config cache file, and the Tenjin key and instance.
 * Most overwrite only when the config carries the value, so an older value survives a config that
 * leaves it out. Consent and data-store values go to the SDK's SharedPreferences, and Tenjin is
 * reached only through reflection.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import com.velvovik.internal.LogHelper
import com.velvovik.internal.SdkUtils
import com.velvovik.internal.ThrowableFormat
import com.velvovik.internal.mediation.ConfigReceiver
import com.velvovik.internal.mediation.ConfigStorage
import com.velvovik.internal.mediation.MainAdAdapter

// Each service takes its own part of the raw config that MainAdAdapter applies.

/**
 * The device's identity for requests. The advertising id and its tracking status come from the
 * host, which has the platform's ad id client; the config may give the user agent.
 */
class DeviceService : ConfigReceiver {
    @JvmField
    var advertisingId: String? = null
    /** 0 unknown, 1 tracking allowed, 2 limited. */
    @JvmField
    var adTrackingStatus = 0
    private var configUserAgent: String? = null

    /**
     * The config's agent wins; otherwise it falls back to the JVM's http.agent system property,
     * which may be null.
     */
    val userAgent: String?
        get() = configUserAgent ?: System.getProperty("http.agent")

    override fun applyConfig(adapter: MainAdAdapter) {
        // optString gives "" for a missing key and takeIf drops it, so only a non-empty value
        // replaces the agent.
        adapter.appConfig.rawJson?.optString("userAgent")?.takeIf { it.isNotEmpty() }?.let { configUserAgent = it }
    }
}

class RegionService : ConfigReceiver {
    @JvmField
    var countryCode: String? = null

    override fun applyConfig(adapter: MainAdAdapter) {
        // A config without a country keeps the last one.
        adapter.appConfig.countryCode?.let { countryCode = it }
    }
}

/**
 * Which privacy laws apply (from the config) and the user's choices (stored).
 */
class PrivacyService : ConfigReceiver {
    @JvmField
    var isAppliesGDPR = false
    @JvmField
    var isAppliesCCPA = false
    /** 0 undefined, 1 the user opted out of the sale of data, 2 opted in. */
    @JvmField
    var ccpaStatus = 0

    /** The stored choice of the user, null while none is stored; [sourceId] is the network asking. */
    fun hasConsent(sourceId: Int): Boolean? {
        val prefs = ServiceLocator.preferences()
        // contains tells "never chosen" (null) apart from a stored decline (false).
        return if (prefs.contains(CONSENT_KEY)) prefs.getBoolean(CONSENT_KEY, false) else null
    }

    fun setConsent(accepted: Boolean) {
        // apply writes to disk in the background, while the in-memory preferences already answer
        // the next hasConsent.
        ServiceLocator.preferences().edit().putBoolean(CONSENT_KEY, accepted).apply()
    }

    override fun applyConfig(adapter: MainAdAdapter) {
        // Without a "privacy" object both flags keep their values. With one, a missing key reads
        // as false.
        adapter.appConfig.rawJson?.optJSONObject("privacy")?.let {
            isAppliesGDPR = it.optBoolean("gdpr")
            isAppliesCCPA = it.optBoolean("ccpa")
        }
    }

    private companion object {
        const val CONSENT_KEY = "cas_user_consent"
    }
}

class ABTestService : ConfigReceiver {
    @JvmField
    var group: String? = null

    override fun applyConfig(adapter: MainAdAdapter) {
        adapter.appConfig.rawJson?.optString("abtest")?.takeIf { it.isNotEmpty() }?.let { group = it }
    }
}

/**
 * Keeps the values of the config's "dataStore" in the SDK's preferences, where the app reads them.
 */
class DataStoreService : ConfigReceiver {
    override fun applyConfig(adapter: MainAdAdapter) {
        val values = adapter.appConfig.rawJson?.optJSONObject("dataStore") ?: return
        val editor = ServiceLocator.preferences().edit()
        // Each key is stored as "cas_ds_" plus the key, as text, so 5 is stored as "5". A key that
        // is already stored is overwritten.
        for (key in values.keys()) editor.putString("cas_ds_$key", values.optString(key))
        editor.apply()
    }
}

/**
 * Stores a received config, so that the next start reads it from the cache.
 */
class CasConfigService(private val casId: String) : ConfigReceiver {
    override fun applyConfig(adapter: MainAdAdapter) {
        val config = adapter.appConfig
        val json = config.rawJson ?: return
        // Only a server config (source 2) is written. A config read back from the cache also has
        // source 2, so it is written again, while defaults and bundled configs are never cached.
        if (config.source != 2) return
        try {
            ConfigStorage.cacheFile(ServiceLocator.context.application, SdkUtils.hashOf(casId))
                .writeText(json.toString())
        } catch (e: Throwable) {
            // A write failure is only logged, and the config still applies.
            LogHelper.print("Config Service: Save cache", ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }
}

/**
 * The Tenjin attribution SDK, reached by reflection when the app includes it.
 */
class TenjinService : ConfigReceiver {
    @JvmField
    var apiKey: String? = null
    @JvmField
    var instance: Any? = null

    /** The SDK's instance for the API key, null without a key. */
    fun getInstance(tenjinClass: Class<*>): Any? {
        // The first instance found is kept, so a later key change does not create another.
        instance?.let { return it }
        val key = apiKey ?: return null
        return try {
            // Calls the static getInstance(Context, String) with the application and the key. On
            // any failure it logs and returns null, leaving instance unset so the next call tries
            // again.
            tenjinClass.getMethod("getInstance", Context::class.java, String::class.java)
                .invoke(null, ServiceLocator.context.application, key)
                .also { instance = it }
        } catch (e: Throwable) {
            LogHelper.print("Tenjin Service: Get instance", ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
            null
        }
    }

    fun connect() {
        // Does nothing until getInstance has produced an instance.
        val sdk = instance ?: return
        try {
            sdk.javaClass.getMethod("connect").invoke(sdk)
        } catch (e: Throwable) {
            LogHelper.print("Tenjin Service: Connect", ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }

    override fun applyConfig(adapter: MainAdAdapter) {
        // A missing or empty "tenjin" value keeps the earlier key.
        adapter.appConfig.rawJson?.optString("tenjin")?.takeIf { it.isNotEmpty() }?.let { apiKey = it }
    }
}

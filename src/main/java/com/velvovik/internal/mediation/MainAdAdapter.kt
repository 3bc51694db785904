/*
 * Loads the app's ad configuration and uses it to start mediation. The constructor takes the
 * configuration from the on-disk cache, then from the bundled assets, and otherwise uses an empty
 * ConfigData. initAds either applies the configuration it already holds or posts a configuration
 * request on the IO executor. applyRemoteConfig accepts parsed JSON, or null to use the held
 * configuration, hands it to the settings and services and then calls run(). run() sets up
 * tracking, starts early network init, rebuilds the per-format loaders and reports to listeners
 * through setInitError. The arrays are indexed by AdFormat.value, and lock guards formatConfigs.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.JsonMaps
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.LogHelper
import com.velvovik.internal.SdkUtils
import com.velvovik.internal.ThrowableFormat
import com.velvovik.internal.content.AdContentCache
import com.velvovik.internal.services.ABTestService
import com.velvovik.internal.services.CasConfigService
import com.velvovik.internal.services.ConfigRequest
import com.velvovik.internal.services.DataStoreService
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.TrackingService
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.io.File

class MainAdAdapter(context: Context, casId: String) : MediationAdapterBase(), Runnable {

    /**
     * One slot per format value. A slot stays null until getAdLoader creates its loader, and run()
     * replaces every filled slot when a new configuration is applied.
     */
    @JvmField
    var adLoaders = arrayOfNulls<AdUnitLoader>(7)
    @JvmField
    val formatCaches = arrayOfNulls<AdContentCache>(7)
    /**
     * Per-format UnitConfig lists. They are read and written only under lock: run() clears all of
     * them and removeFormatConfig drops single entries.
     */
    @JvmField
    val formatConfigs = arrayOfNulls<ArrayList<UnitConfig>>(7)
    @JvmField
    val lock = Any()
    @JvmField
    val abTest = ABTestService()
    @JvmField
    val dataStore = DataStoreService()

    val casConfig: CasConfigService
    val trackingService: TrackingService

    /**
     * The configuration in use. A remote JSON replaces it, except in test mode, where the remote
     * configuration is merged into it.
     */
    @JvmField
    var appConfig: ConfigData
    /**
     * While null, setInitError skips notification. It is set back to null only after a report with
     * no error, so listeners hear again after an earlier failure.
     */
    @JvmField
    var initListeners: ArrayList<InitializationListener>? = null
    /**
     * Counts "Connection failed" errors in handleError. Calls 1 and 2 report NO_CONNECTION, and
     * from call 3 on the held configuration is applied if it has units.
     */
    @JvmField
    var connectionFailures = 0
    /**
     * When set, run() applies the autoload flags to it and listeners receive it. Otherwise
     * listeners receive a DisabledMediationManager.
     */
    @JvmField
    var loadingState: MediationManagerImpl? = null
    /**
     * The last reported reason. setInitError uses it to suppress repeated reports, and run() uses
     * a non-null value to know the reload interval must be reset.
     */
    @JvmField
    var lastError: String? = null
    /**
     * Once the full request body fails to build, every later initAds call builds the fallback body
     * directly.
     */
    @JvmField
    var useFallbackRequest = false

    /**
     * Reads the id bound into config. Inside init, the name refers to the constructor parameter
     * instead, so it can be used before bindCasId runs.
     */
    val casId: String
        get() = config.casId

    init {
        casConfig = CasConfigService(casId)
        trackingService = TrackingService()
        val hash = SdkUtils.hashOf(casId)
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        appConfig = ConfigStorage.readCache(appContext, hash, casId)
            ?: ConfigStorage.readAssets(appContext, hash, casId)
                    ?: ConfigData()

        // In test mode, a fresh test configuration receives the loaded values by merge and then
        // becomes appConfig.
        if (ServiceLocator.isTestMode()) {
            val origin = ConfigStorage.createTest(casId)
            origin.merge(appConfig)
            appConfig = origin
        }

        config.bindCasId(casId)
        config.assignNetwork("Main")
        config.attach(33, this)
    }

    override fun getActivityClass(): Class<*> {
        return javaClass
    }

    override fun getAdapterVersion(): String {
        return "4.1.0"
    }

    override fun getSDKVersion(): String {
        return "4.1.0"
    }

    override fun initAds(request: MediationInitAdRequest) {
        // If build-time minification renamed this class, its simple name differs. This is only
        // logged, and init continues.
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            Log.e("CAS.AI", "$logTag: Failed to find some required classes. Please ensure proguard " +
                    "rules have not been omitted from the build.")
        }
        try {
            // A replacement org.json that lacks the Android wrap method throws here. The error is
            // only logged.
            JSONObject.wrap(JSONObject.NULL)
        } catch (t: Throwable) {
            Log.e("CAS.AI", "$logTag: Detected non-Android core JSON library. Please double-check " +
                    "that none of your third party libraries include custom implementation of " +
                    "org.json.JSONObject." + ThrowableFormat.format(t, StringBuilder(": ")))
        }

        // A test request whose id has no dot skips the network and applies the configuration
        // already held.
        if (request.isTestRequest && !config.casId.contains('.')) {
            applyRemoteConfig(null)
            return
        }

        // Source 2 is set by applyRemoteConfig for server JSON. A configuration that already came
        // from the server is applied again without a new request.
        if (appConfig.source == 2) {
            if (CAS.settings.debugMode)
                Log.d("CAS.AI", "$logTag: Remote configuration applied from cache")
            applyRemoteConfig(null)
            return
        }

        val context = ServiceLocator.context.application

        try {
            val httpRequest = ConfigRequest(context, this)
            // The fallback body is used when the flag is set. Otherwise the full body is tried,
            // and a failure switches the flag on for all later calls.
            if (useFallbackRequest) httpRequest.buildFallbackBody()
            else try {
                httpRequest.buildBody(context)
            } catch (e: Throwable) {
                Log.w("CAS.AI", "$logTag: Failed to create request body: " + Log.getStackTraceString(e))
                useFallbackRequest = true
                httpRequest.buildFallbackBody()
            }

            if (CAS.settings.debugMode)
                Log.d("CAS.AI", httpRequest.logger.logTag + ": Update Remote configuration")
            // The outer catch covers both building and posting the request. On any failure the
            // held configuration is applied instead.
            CASHandler.postIO(HttpRequestTask(httpRequest.builder, httpRequest, null, true))
        } catch (e: Throwable) {
            Log.e("CAS.AI", "$logTag: Failed to create server request" +
                    ThrowableFormat.format(e, StringBuilder(": ")))
            applyRemoteConfig(null)
        }
    }

    /**
     * Non-null JSON becomes a new configuration with source 2. Null reuses appConfig, but only
     * while connected; without a connection it reports NO_CONNECTION and returns without running
     * run().
     */
    fun applyRemoteConfig(json: JSONObject?) {
        if (json != null) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: Apply new remote configuration")
            }
            val newConfig = ConfigData(json, config.casId)
            newConfig.source = 2
            if (ServiceLocator.isTestMode()) appConfig.merge(newConfig)
            else appConfig = newConfig
        } else if (!ServiceLocator.connectivity.isConnected()) {
            setInitError(AdError.NO_CONNECTION, "Connection failed")
            return
        }

        // rawJson is nulled at the end of this method, so a later call for the same configuration
        // skips the mainConfig and pausedNets handling.
        appConfig.rawJson?.let { rawJson ->
            synchronized(config.lock) {
                // remoteParams is written under config.lock, and a missing mainConfig object sets
                // it to null.
                config.remoteParams = rawJson.optJSONObject("mainConfig")?.let { JsonMaps.toMap(it) }
            }

            SdkUtils.optStringArray(rawJson, "pausedNets")?.let { pausedNetworks ->
                AdNetwork.pause(pausedNetworks.toList(), "Remote config")
            }
        }
        // The metadata value is split on commas only. For example, "a,b" pauses the two entries
        // "a" and "b".
        ServiceLocator.getMetadata("disableMediationSources")?.let { disableFromMetadata ->
            AdNetwork.pause(disableFromMetadata.split(','), "Metadata")
        }

        // The default of -1 leaves the pool unchanged. A value of 4 sets the IO executor's core
        // pool size to 4.
        config.getIntParameter("io_threads", -1).takeIf { it > -1 }?.let { size ->
            CASHandler.ioExecutor.corePoolSize = size
        }

        // Every receiver reads its part of the configuration from this adapter, in this array's
        // order.
        arrayOf<ConfigReceiver>(
            CAS.settings as AdsSettingsImpl, ServiceLocator.device, ServiceLocator.region,
            ServiceLocator.privacy, abTest, dataStore, trackingService, casConfig
        ).forEach { processor ->
            processor.applyConfig(this)
        }
        ServiceLocator.tenjin?.applyConfig(this)
        appConfig.rawJson = null
        run()
    }

    /**
     * This method is the Runnable entry and also the tail of applyRemoteConfig. When postponeInit
     * takes the adapter, it returns before any side effect.
     */
    final override fun run() {
        if (ServiceLocator.postponeInit(this)) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: postponed")
            }
            return
        }

        // Init stops only when the consent form was shown and init is postponed as a result.
        if (ServiceLocator.consent.showIfRequired(appConfig) && ServiceLocator.postponeInit(this)) {
            return
        }

        if (ServiceLocator.isTestMode()) {
            Log.e(
                "CAS.AI",
                "$logTag: complete (4.1.0) " +
                        "in TEST AD MODE '$casId'\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.i(
                "CAS.AI",
                "$logTag: complete (4.1.0) for '$casId' from ${appConfig.countryCode}"
            )
        }

        // Tracking needs a non-zero level, a non-empty endpoint and no test mode.
        val trackingEnabled = trackingService.level != 0 && trackingService.endpoint.isNotEmpty() &&
                !ServiceLocator.isTestMode()
        // The common parameters are built once. On a later run with them already set, this block
        // is skipped.
        if (trackingEnabled && trackingService.commonParams.isEmpty()) {
            val writer = JsonWriter()
            writer.open(JsonWriter.EMPTY_OBJECT, "{")
            writer.name("app_id")
            writer.stringValue(casId)
            val country = ServiceLocator.region.countryCode ?: "--"
            writer.name("country")
            writer.stringValue(country)
            val device = ServiceLocator.device
            val advertisingId = device.advertisingId
            if (advertisingId != null) {
                writer.name("advertising_id")
                writer.objectValue(advertisingId)
            }
            writer.name("ad_id_tracking")
            writer.intValue(device.adTrackingStatus)
            val group = abTest.group
            if (group != null) {
                writer.name("abtest")
                writer.objectValue(group)
            }
            writer.name("config_actual")
            writer.intValue(appConfig.source)
            writer.close("}", JsonWriter.EMPTY_OBJECT, JsonWriter.NONEMPTY_OBJECT)
            // Keep the fields without the enclosing braces
            val buffer = writer.buffer
            // For example, the buffer {"app_id":"x","country":"--"} becomes
            // "app_id":"x","country":"--", ready to splice into other JSON objects.
            trackingService.commonParams = buffer.substring(1, buffer.length - 1)

            val filesDir = ServiceLocator.context.application.filesDir
            trackingService.run {
                idHash = SdkUtils.hashOf(casId)
                // Both files share the hash suffix, for example cas_track_events_<hash>.dat for
                // the queue and cas_temp_track_events_<hash>.dat for the progress file.
                val suffix = "_track_events_$idHash.dat"
                queueFile = File(filesDir, "cas$suffix")
                progressFile = File(filesDir, "cas_temp$suffix")
                trackNumber = ServiceLocator.preferences().getInt("cas_track_number$idHash", 0)

                try {
                    // Events in progress are read before the queue. Each read failure is only
                    // logged, so the other file still loads.
                    TrackingService.readEvents(progressFile, events)
                } catch (e: Throwable) {
                    LogHelper.print(
                        "Tracking Service: Read events for last progress",
                        ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                    )
                }
                try {
                    TrackingService.readEvents(queueFile, events)
                } catch (e: Throwable) {
                    LogHelper.print(
                        "Tracking Service: Read events queue",
                        ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                    )
                }
                createSender(6)?.run()
            }
        } else if (!trackingEnabled) {
            trackingService.commonParams = ""
        }

        synchronized(lock) {
            for (i in formatConfigs.indices) {
                formatConfigs[i] = null
            }
        }

        // Every network with a non-null config entry gets a non-forced init. The network at index
        // 3 is always attempted.
        for ((i, config) in appConfig.networks.withIndex()) {
            if (config != null) initMediation(AdNetwork.fromIndex(i), false)
        }
        initMediation(AdNetwork.fromIndex(3), false)
        AdNetwork.fromIndex(9).getAdapter(false).onUserPrivacyChanged(ServiceLocator.privacy)

        // The names admob, max and is map to a network and force its early init. cas opens the
        // test suite by reflection and yields null, as does any other value, so no network init
        // follows.
        ServiceLocator.getMetadata("OpenTestSuit")?.let { suite ->
            when (suite) {
                "admob" -> AdNetwork.ADMOB
                "max" -> AdNetwork.MAX
                "is" -> AdNetwork.IRONSOURCE
                "cas" -> {
                    try {
                        val testSuit = Class.forName("com.velvovik.testsuit.TestSuit")
                        val contextService = ServiceLocator.context
                        // The current activity is preferred, and the application context is used
                        // when there is none.
                        val context = contextService.activityOrNull ?: contextService.application
                        testSuit.getMethod("open", Context::class.java, String::class.java)
                            .invoke(null, context, casId)
                    } catch (e: Throwable) {
                        LogHelper.print(
                            "Service: Open Test Suit failed",
                            ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    null
                }
                else -> null
            }
        }?.let { network ->
            if (CAS.settings.debugMode)
                Log.v("CAS.AI", "$logTag: ${network.label} Begin early init for Test Suit")
            initMediation(network, true)
        }

        // Each filled slot gets a loader built from the new configuration, and the old loader's
        // listener and delegate move to it. The old loader loses its listener and its agents are
        // released even if creation returns null. A null slot is created again later by
        // getAdLoader.
        adLoaders = adLoaders.map { loader ->
            loader?.let { old ->
                AdUnitFactory.create(
                    old.format, casId, appConfig, appConfig.formatValues[old.format.value]
                )?.also { new ->
                    new.listener = old.listener
                    new.delegate = old.delegate
                    new.restore()
                }.also {
                    old.listener = null
                    old.agents.forEach(UnitAgent::release)
                }
            }
        }.toTypedArray()

        // Every unit config is refreshed after the loaders are rebuilt.
        appConfig.units.forEach(UnitConfig::refresh)

        // Clear the previous init error and restore the reload interval.
        lastError?.also {
            lastError = null
            config.setReloadInterval(60000)
        }

        // If the Tenjin SDK class is absent, the service is dropped and nothing below runs.
        ServiceLocator.tenjin?.also { tenjin ->
            val tenjinClass = SdkUtils.findClass("com.tenjin.android.TenjinSDK")
            if (tenjinClass == null) {
                if (CAS.settings.debugMode)
                    Log.d("CAS.AI", "Tenjin Service: SDK Not included")
                ServiceLocator.tenjin = null
            }
            tenjinClass?.let { tenjin.getInstance(it) }?.let { instance ->
                    try {
                        // A group such as "grp-12" appends subversion 12. "grp-x" and groups
                        // without a dash append nothing.
                        abTest.group?.let { version ->
                            val i = version.lastIndexOf("-")
                            if (i != -1) {
                                version.substring(i + 1).toIntOrNull()?.also { subversion ->
                                    if (CAS.settings.debugMode)
                                        Log.d("CAS.AI", "Tenjin Service: Append app subversion: $subversion")
                                    tenjinClass.getMethod("appendAppSubversion", Int::class.javaPrimitiveType)
                                        .invoke(instance, subversion)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        LogHelper.print(
                            "Tenjin Service: Failed to set A/B test subversion",
                            ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    // Consent, caching and connect all require an API key.
                    if (tenjin.apiKey != null) {
                        try {
                            if (config.isEnabled("tenjin_set_consent")) {
                                val privacy = ServiceLocator.privacy
                                // The user is opted in when CCPA status is not 1 and hasConsent
                                // returns true or null. Otherwise tenjin_opt_out_list decides:
                                // missing opts out three params, "none" opts in, "all" opts out,
                                // and "a,b" opts out two params.
                                if (privacy.ccpaStatus != 1 && privacy.hasConsent(33) != false) {
                                    tenjinClass.getMethod("optIn").invoke(instance)
                                } else {
                                    when (val optOutList = config.getStrParameter("tenjin_opt_out_list")) {
                                        null -> tenjinClass.getMethod(
                                            "optOutParams", Array<String>::class.java
                                        ).invoke(
                                            tenjin.instance, arrayOf(
                                                "advertising_id", "limit_ad_tracking", "imei"
                                            )
                                        )
                                        "none" -> tenjinClass.getMethod("optIn").invoke(instance)
                                        "all" -> tenjinClass.getMethod("optOut").invoke(instance)
                                        else -> tenjinClass.getMethod("optOutParams", Array<String>::class.java)
                                            .invoke(tenjin.instance, optOutList.split(',').toTypedArray())
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            LogHelper.print(
                                "Tenjin Service: Failed to set User consent",
                                ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                            )
                        }
                        // The cache setting runs whether or not the consent step failed.
                        try {
                            tenjinClass.getMethod(
                                "setCacheEventSetting", java.lang.Boolean::class.java
                            ).invoke(instance, config.isEnabled("tenjin_cache"))
                        } catch (e: Throwable) {
                            LogHelper.print(
                                "Tenjin Service: Failed to setCacheEventSetting",
                                ThrowableFormat.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                            )
                        }
                        tenjin.connect()
                    }
                }
        }

        // Success is reported before the autoload flags are set and before listeners are notified.
        initRequest.onSuccess()

        loadingState?.let { state ->
            val hasLoadOnStart = CAS.settings.loadingMode != 5
            // The formats field is a bitmask. A value of 6 enables interstitial and rewarded
            // autoload, a value of 2 enables interstitial only, and loading mode 5 disables both.
            state.interstitial.setAutoloadEnabled(hasLoadOnStart && (state.formats and 2) == 2)
            state.rewarded.setAutoloadEnabled(hasLoadOnStart && (state.formats and 4) == 4)
        }

        // With no error and no reason, lastError is cleared and listeners receive a configuration
        // without an error, after which initListeners is cleared.
        setInitError(null, null)
    }

    /**
     * Returns early for an unavailable adapter or one without an init class. Without forceInit,
     * early_init must equal 1, and its default is 1 only when initMode is 3.
     */
    fun initMediation(source: AdNetwork, forceInit: Boolean) {
        source.getAdapter(false).also { adapter ->
            if (adapter == UnavailableAdapter.instance) return
            adapter.config.applyData(appConfig, null)
            adapter.config.initClass ?: return
            if (!forceInit && adapter.config.getIntParameter(
                    "early_init", if (adapter.config.initMode == 3) 1 else 0
                ) != 1
            ) return

            adapter.config.prepare(casId, null)?.initialize()
        }
    }

    /**
     * Maps request error strings either to an init error or to applying the held configuration.
     * Server and connection errors still start ads when units exist.
     */
    fun handleError(error: String) {
        when (error) {
            "Server error" -> {
                if (appConfig.units.isEmpty()) setInitError(AdError(0, error), error)
                else applyRemoteConfig(null)
            }

            "Bad internet" -> setInitError(AdError.NO_CONNECTION, "Connection failed")

            "Connection failed" -> {
                connectionFailures++
                when {
                    connectionFailures < 3 -> setInitError(AdError.NO_CONNECTION, error)
                    appConfig.units.isEmpty() -> setInitError(AdError(0, error), error)
                    else -> applyRemoteConfig(null)
                }
            }

            else -> {
                if (error == "Not registered ID") {
                    Log.e("CAS.AI", "$logTag: CAS ID is not registered in system: $casId")
                }
                setInitError(AdError(10, error), error)
            }
        }
    }

    /**
     * onFailure is sent for every non-null error, even a repeated one. A reason equal to lastError
     * stops here, so listeners are not notified twice.
     */
    fun setInitError(error: AdError?, reason: String?) {
        if (error != null) initRequest.onFailure(error)
        if (reason != null && reason == lastError) return
        lastError = reason
        if (reason != null) {
            if (CAS.settings.debugMode)
                Log.d("CAS.AI", "$logTag: $reason")
            val consent = ServiceLocator.consent
            consent.onFlowResult(11, consent.flow?.dismissListener)
        }
        if (initListeners == null) return
        CASHandler.main {
            // Runs on the main thread and reads lastError at that time, which may differ from this
            // call's reason.
            val listeners = initListeners ?: return@main
            val currentError = lastError
            val state: MediationManager = loadingState ?: DisabledMediationManager(config.casId)
            val privacy = ServiceLocator.privacy
            val consent = ServiceLocator.consent
            val completion = InitialConfiguration(
                currentError,
                state,
                appConfig.countryCode,
                privacy.ccpaStatus != 1 && consent.status <= 3 &&
                        (privacy.isAppliesCCPA || privacy.isAppliesGDPR),
                if (currentError != null) 11 else consent.status
            )
            // A listener that throws is logged, and the remaining listeners are still called.
            for (listener in listeners) try {
                listener.onCASInitialized(completion)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "$logTag: Init listener" + ThrowableFormat.format(e, StringBuilder(": ")))
            }
            if (completion.error == null) {
                initListeners = null
            }
        }
    }

    /**
     * When dropPreload is true, requests before init fail. App open passes false and can get a
     * loader earlier. Any index beyond the array always fails.
     */
    fun getAdLoader(request: MediationAdUnitRequest, dropPreload: Boolean): AdUnitLoader? {
        val index = request.format.value
        if (dropPreload && !isInitialized || adLoaders.size <= index) {
            request.onFailure(config.initError ?: AdError.NOT_INITIALIZED)
            return null
        }

        var loader = adLoaders[index]
        // Created lazily from the current configuration. A null result leaves the slot empty, so
        // creation is tried again on the next request.
        if (loader == null) {
            loader = AdUnitFactory.create(
                request.format, casId, appConfig, appConfig.formatValues[index]
            )
            adLoaders[index] = loader
        }
        if (loader == null) {
            request.onFailure(
                AdError(
                    10,
                    "CAS Id '$casId' has no configuration for the ${request.format.label} Ad format. "
                            + "Please contact our manager."
                )
            )
        }
        return loader
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return getAdLoader(request, false)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return getAdLoader(request, true)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return getAdLoader(request, true)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return getAdLoader(request, true)
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        return getAdLoader(request, true)
    }

    /**
     * Removal happens under lock. A missing list or an absent entry is a no-op, but the warning is
     * logged either way.
     */
    fun removeFormatConfig(format: AdFormat, data: UnitConfig) {
        synchronized(lock) {
            formatConfigs[format.value]?.remove(data)
        }

        Log.w("CAS.AI", "$logTag: ${data.identifier} configuration disabled as invalid")
    }


}

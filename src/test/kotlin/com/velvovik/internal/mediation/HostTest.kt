/*
 * Base class for Robolectric tests of the mediation host. Before each test it points
 * ServiceLocator at the test application and replaces its services. It also clears pause state and
 * adapters on every AdNetwork, and resets the loading mode and recorded Tenjin calls. Helpers set
 * application meta-data and the config endpoint, step the main looper until a condition holds, and
 * start an adapter through its init request.
 */
package com.velvovik.internal.mediation

import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.consent.ConsentService
import com.velvovik.internal.services.ConfigRequest
import com.velvovik.internal.services.DeviceService
import com.velvovik.internal.services.PrivacyService
import com.velvovik.internal.services.RegionService
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.TenjinService
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as an app does it: the application for ServiceLocator, its meta-data, and a
 * start through the adapter's init request. Static SDK state is set anew for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var app: Application

    @Before
    fun resetHost() {
        app = RuntimeEnvironment.getApplication()
        ServiceLocator.context.application = app
        // Services are replaced with new instances, so state one test leaves in them cannot reach
        // the next.
        ServiceLocator.testMode = false
        ServiceLocator.device = DeviceService()
        ServiceLocator.region = RegionService()
        ServiceLocator.privacy = PrivacyService()
        ServiceLocator.consent = ConsentService()
        ServiceLocator.tenjin = TenjinService()
        // Enum entries outlive a single test, so every network's pause reason and adapter is
        // cleared.
        AdNetwork.entries.forEach { it.pausedBy = null; it.adapter = null }
        CAS.settings.loadingMode = 0
        TenjinSDK.calls.clear()
    }

    fun metadata(vararg values: Pair<String, String>) {
        // Replaces the whole meta-data bundle, so each call drops the keys set by an earlier call.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { values.forEach { putString(it.first, it.second) } }
    }

    fun endpoint(url: String) = metadata(ConfigRequest.ENDPOINT_KEY to url)

    /** Runs the main thread's tasks until [condition] holds. */
    fun awaitMain(condition: () -> Boolean) {
        // Gives up with IllegalStateException "Timed out" after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle() runs every task queued on the main looper; the sleep gives IO threads time to
            // post new ones.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    /** Starts [adapter] as initMediation does and collects what its listener gets. */
    fun start(adapter: MainAdAdapter, results: MutableList<InitialConfiguration> = ArrayList()): MutableList<InitialConfiguration> {
        adapter.initListeners = arrayListOf(InitializationListener { results.add(it) })
        // Returns the same list it fills; nothing starts when prepare returns null.
        adapter.config.prepare(adapter.casId, null)?.initialize()
        return results
    }
}

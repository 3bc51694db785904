/*
 * Exercises the config request and init path of MainAdAdapter against a ConfigServer built over
 * stubs/configs. It covers a registered id, an unknown id, a stopped server, the fallback body and
 * local configs. It also covers the cache-asset-defaults lookup order, each HTTP response branch,
 * and a device with no network.
 */
package com.velvovik.internal.mediation

import android.net.ConnectivityManager
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.velvovik.internal.SdkUtils
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.services.ConfigRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.stubs.ConfigServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class InitTest : HostTest() {
    /**
     * Stopped after every test, including tests that already stopped it.
     */
    private val server = ConfigServer(File("stubs/configs"))

    @After
    fun stopServer() = server.stop()

    @Test
    fun registeredIdInitializesAndTheNextStartReadsTheCache() {
        endpoint("${server.url}/config")
        val results = start(MainAdAdapter(app, "demo.app"))
        awaitMain { results.isNotEmpty() }
        assertNull(results[0].error)
        assertEquals("DE", results[0].countryCode)

        // A second adapter for the same id finds the config the first one cached, so source is 2
        // and the server sees one request in total.
        val next = MainAdAdapter(app, "demo.app")
        assertEquals(2, next.appConfig.source)
        val again = start(next)
        awaitMain { again.isNotEmpty() }
        assertNull(again[0].error)
        assertEquals(1, server.configRequests.size)
    }

    @Test
    fun unknownIdAndMissingServerFail() {
        endpoint("${server.url}/config")
        val unknown = start(MainAdAdapter(app, "nobody.app"))
        awaitMain { unknown.isNotEmpty() }
        assertEquals("Not registered ID", unknown[0].error)

        // With the server gone the request cannot connect, and initError is the shared
        // NO_CONNECTION instance.
        server.stop()
        val adapter = MainAdAdapter(app, "demo.app")
        val offline = start(adapter)
        awaitMain { offline.isNotEmpty() }
        assertSame(AdError.NO_CONNECTION, adapter.config.initError)
    }

    @Test
    fun fallbackBodyCarriesOnlyTheIds() {
        endpoint("${server.url}/config")
        val adapter = MainAdAdapter(app, "demo.app")
        adapter.useFallbackRequest = true
        val results = start(adapter)
        awaitMain { results.isNotEmpty() }
        assertEquals(setOf("id", "bundle"), JSONObject(server.configRequests[0]).keys().asSequence().toSet())
    }

    @Test
    fun withoutEndpointOrForLocalTestIdsInitUsesTheLocalConfig() {
        // No endpoint meta-data is set yet, so local.app initializes without any request.
        val results = start(MainAdAdapter(app, "local.app"))
        awaitMain { results.isNotEmpty() }
        assertNull(results[0].error)

        endpoint("${server.url}/config")
        // In test mode, demo loads a local config with five units and never reaches the server,
        // even with an endpoint set.
        ServiceLocator.testMode = true
        val adapter = MainAdAdapter(app, "demo")
        val test = start(adapter)
        awaitMain { test.isNotEmpty() }
        assertNull(test[0].error)
        assertEquals(5, adapter.appConfig.units.size)
        assertEquals(0, server.configRequests.size)
    }

    @Test
    fun configLookupTakesCacheThenAssetThenDefaults() {
        // source tells where appConfig came from: 0 for defaults, 1 for the asset, 2 for the
        // cache. A cache file written under the id's hash wins over the asset.
        assertEquals(1, MainAdAdapter(app, "asset.app").appConfig.source)
        ConfigStorage.cacheFile(app, SdkUtils.hashOf("asset.app")).writeText("{\"country\":\"PL\"}")
        val cached = MainAdAdapter(app, "asset.app").appConfig
        assertEquals(2, cached.source)
        assertEquals("PL", cached.countryCode)
        assertEquals(0, MainAdAdapter(app, "none.app").appConfig.source)

        // Test mode keeps the cached country but gives units identifiers made of the id, "_test_"
        // and the format label.
        ServiceLocator.testMode = true
        val test = MainAdAdapter(app, "asset.app").appConfig
        assertEquals("PL", test.countryCode)
        assertEquals("asset.app_test_Banner", test.units[0].identifier)
    }

    @Test
    fun responsesReachEachErrorBranchAndListenersHearEachReasonOnce() {
        endpoint("${server.url}/config")
        val adapter = MainAdAdapter(app, "demo.app")
        val results = ArrayList<InitialConfiguration>()
        adapter.initListeners = arrayListOf(InitializationListener { results.add(it) })
        // Responses go straight into onReceiveHttpResponse, so each branch is reached without a
        // server.
        val request = ConfigRequest(app, adapter)
        fun answer(code: Int, body: String?, reason: String, errorCode: Int) {
            request.onReceiveHttpResponse(HttpResponse(code, body?.toByteArray()))
            assertEquals(reason, adapter.lastError)
            assertEquals(errorCode, adapter.config.initError?.code)
            // Lets posted listener calls run before the next answer.
            awaitMain { true }
        }
        // A 200 with HTML counts as a failed connection, and a 200 with an error field as that
        // error. A reason equal to the one before adds no listener result, so seven answers yield
        // five results.
        answer(500, "", "Server error", 0)
        answer(200, "<html>Sign in to the network</html>", "Connection failed", 2)
        answer(0, null, "Connection failed", 2)
        answer(200, "{\"error\":\"Not registered ID\"}", "Not registered ID", 10)
        answer(404, "", "Http error 404", 10)
        answer(0, null, "Connection failed", 2)
        answer(0, null, "Connection failed", 0)
        assertEquals(listOf("Server error", "Connection failed", "Not registered ID", "Http error 404", "Connection failed"),
            results.map { it.error })

        // With units to fall back on, a server error and a third failed connection go on with them.
        adapter.appConfig = ConfigData(JSONObject("{\"units\":[{\"format\":1,\"net\":0}]}"), "demo.app")
        // A 503 with fallback units completes init without error and clears initListeners, so
        // later answers reach no listener.
        request.onReceiveHttpResponse(HttpResponse(503, null))
        awaitMain { results.size == 6 }
        assertNull(results[5].error)
        assertNull(adapter.initListeners)
    }

    @Test
    fun offlineWithoutConfigFailsWithNoConnection() {
        // With no active network and a null config, applyRemoteConfig records NO_CONNECTION before
        // returning.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val adapter = MainAdAdapter(app, "demo.app")
        adapter.applyRemoteConfig(null)
        assertSame(AdError.NO_CONNECTION, adapter.config.initError)
    }
}

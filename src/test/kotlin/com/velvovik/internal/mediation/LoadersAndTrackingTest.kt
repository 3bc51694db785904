/*
 * Checks how MainAdAdapter turns config units into ad loaders and how queued tracking events get
 * posted. Loaders are built per format from the units, reused for repeated requests and rebuilt
 * for a new config. Tracking takes its common params from the config and the device, and posts the
 * queue file left from before.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.SdkUtils
import com.velvovik.internal.http.LoggingCallback
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.TrackingService
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.stubs.ConfigServer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class LoadersAndTrackingTest : HostTest() {
    /**
     * One unit of format 1 (INTERSTITIAL) and one of format 3 (APP_OPEN), both on net 0.
     */
    private val units = "{\"units\":[{\"format\":1,\"net\":0,\"id\":\"i1\"},{\"format\":3,\"net\":0,\"id\":\"o1\"}]}"

    @Test
    fun onlyAppOpenLoadsBeforeInit() {
        val adapter = MainAdAdapter(app, "demo.app")
        adapter.appConfig = ConfigData(JSONObject(units), "demo.app")
        val errors = ArrayList<AdError>()
        // Before init, an interstitial request fails with NOT_INITIALIZED, while app open is
        // served anyway.
        assertNull(adapter.loadAd(MediationInterstitialAdRequest { errors.add(it) }))
        assertSame(AdError.NOT_INITIALIZED, errors.single())
        assertNotNull(adapter.loadAd(MediationAppOpenAdRequest(null)))
    }

    @Test
    fun loadersComeFromTheConfigAndAreRebuiltForANewOne() {
        val adapter = MainAdAdapter(app, "demo.app")
        adapter.loadingState = MediationManagerImpl("demo.app", 2)
        adapter.applyRemoteConfig(JSONObject(units))
        assertTrue(adapter.loadingState!!.interstitial.enabled)
        assertFalse(adapter.loadingState!!.rewarded.enabled)
        val loader = adapter.loadAd(MediationInterstitialAdRequest(null)) as AdUnitLoader
        assertSame(loader, adapter.loadAd(MediationInterstitialAdRequest(null)))
        assertEquals(listOf("i1"), loader.agents.map { it.unit.identifier })
        val errors = ArrayList<AdError>()
        assertNull(adapter.loadAd(MediationRewardedAdRequest { errors.add(it) }))
        // The config has no rewarded unit, so the request fails with a message naming the format's
        // label.
        assertTrue(errors.single().message.contains("no configuration for the Rewarded Ad format"))

        var restored: AdUnitLoader? = null
        // The listener hears the loader that replaces this one.
        loader.listener = AdUnitLoader.Listener { restored = it }
        CAS.settings.loadingMode = 5
        adapter.applyRemoteConfig(JSONObject("{\"units\":[{\"format\":1,\"net\":0,\"id\":\"i2\"}]}"))
        assertFalse(adapter.loadingState!!.interstitial.enabled)
        // adLoaders is indexed by AdFormat.value, so slot 1 holds the interstitial loader.
        assertSame(adapter.adLoaders[1], restored)
        assertEquals(listOf("i2"), restored!!.agents.map { it.unit.identifier })
        // The replaced loader loses its listener and releases its agents.
        assertNull(loader.listener)
        assertTrue(loader.agents.all { it.isReleased })
    }

    @Test
    fun queuedEventsArePostedWithTheCommonParams() {
        val server = ConfigServer(File("stubs/configs"))
        val hash = SdkUtils.hashOf("track.app")
        // The queue file name carries the hash of the id, so events written before the adapter
        // exists are read when it starts.
        val queue = File(app.filesDir, "cas_track_events_$hash.dat")
        queue.writeText("{\"e\":1}\n{\"e\":2}\n")
        ServiceLocator.device.advertisingId = "ad-id"
        val adapter = MainAdAdapter(app, "track.app")
        adapter.applyRemoteConfig(JSONObject(
            "{\"country\":\"US\",\"abtest\":\"g-1\",\"tracking\":{\"level\":1,\"endpoint\":\"${server.url}/track\"}}"
        ))
        val params = "\"app_id\":\"track.app\",\"country\":\"US\",\"advertising_id\":\"ad-id\",\"ad_id_tracking\":0," +
                "\"abtest\":\"g-1\",\"config_actual\":2"
        assertEquals(params, adapter.trackingService.commonParams)
        // Waits until the temp events file is gone, as it is once a batch has been accepted.
        awaitMain { !File(app.filesDir, "cas_temp_track_events_$hash.dat").exists() }
        server.stop()
        // Both queued lines arrive in one batch with track 0; afterwards the queue is empty and
        // the saved track number is 1.
        assertEquals(listOf("{$params,\"track\":0,\"events\":[{\"e\":1},{\"e\":2}]}"), server.tracked)
        assertEquals(0, queue.length())
        assertEquals(1, ServiceLocator.preferences().getInt("cas_track_number$hash", 0))
    }

    @Test
    fun aPostWithoutCallbackReleasesItsConnection() {
        val server = ConfigServer(File("stubs/configs"))
        val pool = ServiceLocator.client.connectionPool
        pool.evictAll()
        // Passes no callback, yet the connection must still return idle to the pool.
        LoggingCallback(Request.Builder().url("${server.url}/track").post("{}".toRequestBody()), TrackingService(), null).run()
        // evictAll above makes sure the one idle connection counted here belongs to this post.
        awaitMain { server.tracked.size == 1 && pool.idleConnectionCount() == 1 }
        server.stop()
    }

    @Test
    fun noTrackingWithoutLevelOrInTestMode() {
        val tracking = "{\"tracking\":{\"level\":%d,\"endpoint\":\"http://localhost/track\"}}"
        // Level 0 leaves commonParams empty, and so does level 1 in test mode.
        assertEquals("", MainAdAdapter(app, "a.app").also { it.applyRemoteConfig(JSONObject(tracking.format(0))) }
            .trackingService.commonParams)
        ServiceLocator.testMode = true
        assertEquals("", MainAdAdapter(app, "a.app").also { it.applyRemoteConfig(JSONObject(tracking.format(1))) }
            .trackingService.commonParams)
    }
}

/*
 * Checks what applyRemoteConfig does with one parsed config. It covers which services take each
 * part, which networks get paused and by which source, which adapters initialize early, and which
 * TenjinSDK calls follow from consent and the mainConfig keys.
 */
package com.velvovik.internal.mediation

import com.tenjin.android.TenjinSDK
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.TenjinService
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplyAndNetworksTest : HostTest() {
    /**
     * Builds a fresh adapter for demo.app and applies json to it, as if a remote config had
     * arrived.
     */
    private fun apply(json: String) = MainAdAdapter(app, "demo.app").also { it.applyRemoteConfig(JSONObject(json)) }

    @Test
    fun configPartsReachTheirReceivers() {
        // Meta-data pauses Vungle and Pangle while the config's pausedNets pauses UnityAds, so
        // both pause sources are checked in one run.
        metadata("disableMediationSources" to "Vungle,Pangle")
        val adapter = apply(
            "{\"country\":\"BR\",\"abtest\":\"a-1\",\"privacy\":{\"gdpr\":true},\"pausedNets\":[\"UnityAds\"]," +
                    "\"mainConfig\":{\"io_threads\":4,\"tenjin_opt_out_list\":\"imei\"}}"
        )
        // ioExecutor is shared across the process, so its core size is set back to 2 even when the
        // assertion fails.
        try {
            assertEquals(4, CASHandler.ioExecutor.corePoolSize)
        } finally {
            CASHandler.ioExecutor.corePoolSize = 2
        }
        assertEquals("imei", adapter.config.getStrParameter("tenjin_opt_out_list"))
        assertEquals("Remote config", AdNetwork.UNITY.pausedBy)
        assertEquals("Metadata", AdNetwork.PANGLE.pausedBy)
        assertEquals("BR", ServiceLocator.region.countryCode)
        assertTrue(ServiceLocator.privacy.isAppliesGDPR)
        assertEquals("a-1", adapter.abTest.group)
        assertNull(adapter.appConfig.rawJson)
    }

    @Test
    fun earlyInitNetworksStartAndPausedOnesDoNot() {
        // IronSource is paused: getAdapter(false) gives UnavailableAdapter.instance for it, as for
        // MAX, and getAdapter(true) still returns an adapter that never initializes.
        apply("{\"pausedNets\":[\"IronSource\"],\"networks\":[{\"mode\":3},null,{\"mode\":3,\"early_init\":1}]}")
        assertTrue(AdNetwork.ADMOB.adapter!!.isInitialized)
        assertFalse(AdNetwork.IRONSOURCE.getAdapter(true).isInitialized)
        assertSame(UnavailableAdapter.instance, AdNetwork.IRONSOURCE.getAdapter(false))
        assertSame(UnavailableAdapter.instance, AdNetwork.MAX.getAdapter(false))
    }

    @Test
    fun openTestSuitForcesTheNetworksInit() {
        // With early_init 0, ADMOB does not start; the same config starts it once the OpenTestSuit
        // meta-data names admob.
        apply("{\"networks\":[{\"early_init\":0}]}")
        assertFalse(AdNetwork.ADMOB.adapter!!.isInitialized)
        metadata("OpenTestSuit" to "admob")
        apply("{\"networks\":[{\"early_init\":0}]}")
        assertTrue(AdNetwork.ADMOB.adapter!!.isInitialized)
    }

    /**
     * Clears recorded calls and the service, applies a config with a tenjin key and an abtest
     * group ending in 3, and returns the calls in order.
     */
    private fun tenjinCalls(mainConfig: String): List<String> {
        TenjinSDK.calls.clear()
        ServiceLocator.tenjin = TenjinService()
        apply("{\"tenjin\":\"KEY\",\"abtest\":\"tenjin-3\",\"mainConfig\":$mainConfig}")
        return TenjinSDK.calls.toList()
    }

    @Test
    fun tenjinOptsInOrOutByConsent() {
        // With the default privacy state and tenjin_set_consent 1, the sequence ends with optIn,
        // event caching off and connect.
        assertEquals(
            listOf("getInstance(KEY)", "appendAppSubversion(3)", "optIn", "setCacheEventSetting(false)", "connect"),
            tenjinCalls("{\"tenjin_set_consent\":1}")
        )
        // After a refusal, the listed params are opted out by default. The value "all" gives a
        // full optOut, and tenjin_set_consent 0 sends no optIn.
        ServiceLocator.privacy.setConsent(false)
        assertTrue("optOutParams(advertising_id, limit_ad_tracking, imei)" in tenjinCalls("{\"tenjin_set_consent\":1}"))
        assertTrue("optOut" in tenjinCalls("{\"tenjin_set_consent\":1,\"tenjin_opt_out_list\":\"all\"}"))
        assertTrue("optIn" !in tenjinCalls("{\"tenjin_set_consent\":0}"))
    }
}

/*
 * A Robolectric test that runs one whole start of the SDK against a stub config server and prints
 * what each step gave. It seeds the tracking queue file for the CAS id and starts a MainAdAdapter
 * with a manager. It waits for the init result, and if the consent screen comes up first, it
 * accepts it and waits again. It then reports the init outcome, the network states and the units
 * that loadAd finds for every format. Last, it waits for the queued tracking events to drain
 * before stopping the server.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.SdkUtils
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.android.R
import com.velvovik.stubs.ConfigServer
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/**
 * The example start: an app that initializes the SDK for the CAS id -Dcas.id (demo.app by default)
 * against the stubs/ config server; -Dcas.server=off stops the server first.
 */
class ExampleStart : HostTest() {
    @Test
    fun start() {
        val casId = System.getProperty("cas.id", "demo.app")
        val server = ConfigServer(File("stubs/configs"))
        // Stopping the server before the adapter starts means the config request gets no answer,
        // which is how the run shows a start without a server.
        if (System.getProperty("cas.server") == "off") server.stop()
        endpoint("${server.url}/config")
        Robolectric.buildActivity(Activity::class.java).setup()

        // Two events that the SDK queued in an earlier session.
        val queue = File(app.filesDir, "cas_track_events_${SdkUtils.hashOf(casId)}.dat")
        // The file holds one JSON object per line. Its name carries SdkUtils.hashOf(casId), so the
        // queue belongs to this CAS id only, and the drain loop at the end polls the same file.
        queue.writeText("{\"event\":\"impression\",\"unit\":\"demo_banner\"}\n{\"event\":\"click\",\"unit\":\"demo_banner\"}\n")

        val adapter = MainAdAdapter(app, casId)
        // The mask 6 is binary 110: bits 1 and 2, the formats whose AdFormat.value is 1 and 2.
        adapter.loadingState = MediationManagerImpl(casId, 6)
        val results = start(adapter)
        // The consent screen can appear before any result, so either one ends this wait. The
        // second wait below covers the result that follows the user's choice.
        awaitMain { results.isNotEmpty() || ServiceLocator.consent.dialog != null }
        ServiceLocator.consent.dialog?.let { dialog ->
            println("Consent screen (${dialog.javaClass.simpleName}):")
            for (id in intArrayOf(R.id.cas_consent_body, R.id.cas_consent_agrees, R.id.cas_consent_accept, R.id.cas_consent_decline)) {
                println("  " + dialog.findViewById<TextView>(id)?.text)
            }
            println("The user presses \"Accept\"")
            // The accept button's listener calls ConsentService.onChoice(true), which stores the
            // choice, dismisses and clears the dialog, sets status 4 and runs a task held by
            // postponeInit.
            dialog.findViewById<TextView>(R.id.cas_consent_accept)?.performClick()
            println("Stored consent: ${ServiceLocator.privacy.hasConsent(33)}, consent status ${ServiceLocator.consent.status}")
            awaitMain { results.isNotEmpty() }
        }
        val result = results.first()
        println("Initialized '$casId': error=${result.error}, country=${result.countryCode}, " +
                "consent required=${result.isConsentRequired}, consent status=${result.consentFlowStatus}")
        adapter.config.initError?.let {
            println("Init error: code ${it.code}" + if (it === AdError.NO_CONNECTION) " (NO_CONNECTION)" else "")
        }
        println("Autoload: interstitial ${adapter.loadingState?.interstitial?.enabled}, rewarded ${adapter.loadingState?.rewarded?.enabled}")
        for (network in AdNetwork.entries) {
            // A pause reason is printed in place of the adapter state. A network that is neither
            // paused nor holding a created adapter yields null and is not printed.
            val state = network.pausedBy?.let { "paused by $it" } ?: network.adapter?.let { "initialized=${it.isInitialized}" }
            if (state != null) println("Network ${network.label}: $state")
        }
        if (TenjinSDK.calls.isNotEmpty()) println("Tenjin was told: ${TenjinSDK.calls}")

        val failure = { error: AdError -> println("  failed: code ${error.code}, $error") }
        for (request in listOf(
            MediationAppOpenAdRequest(failure), MediationInterstitialAdRequest(failure), MediationRewardedAdRequest(failure),
            MediationNativeAdRequest(failure), MediationBannerAdRequest(failure)
        )) {
            println("loadAd ${request.format.label}:")
            // Each branch hands the request to the loadAd overload for its own type. The cast to
            // AdUnitLoader? reaches the agents, and a null loader prints no units.
            val loader = when (request) {
                is MediationAppOpenAdRequest -> adapter.loadAd(request)
                is MediationInterstitialAdRequest -> adapter.loadAd(request)
                is MediationRewardedAdRequest -> adapter.loadAd(request)
                is MediationNativeAdRequest -> adapter.loadAd(request)
                else -> adapter.loadAd(request as MediationBannerAdRequest)
            } as AdUnitLoader?
            loader?.agents?.forEach { agent ->
                val unit = agent.unit
                // A unit shows as unavailable while its adapter is still the UnavailableAdapter
                // singleton. It holds that until a refresh finds the network unpaused and its
                // adapter class present.
                println("  unit ${unit.identifier} of ${unit.network.label}" + if (unit.adapter === UnavailableAdapter.instance) " (unavailable)" else "")
            }
        }
        // The wait happens only when tracking has common parameters. It lasts up to 5000 ms,
        // polling every 20 ms, until the queue file is empty and the temporary file is gone.
        // File.length() is 0 for a missing file, so a deleted queue also counts as drained.
        if (adapter.trackingService.commonParams.isNotEmpty()) {
            val end = System.currentTimeMillis() + 5000
            while (queue.length() > 0 || File(app.filesDir, "cas_temp_track_events_${SdkUtils.hashOf(casId)}.dat").exists()) {
                if (System.currentTimeMillis() > end) break
                Thread.sleep(20)
            }
            println("Tracking: ${server.tracked.size} post(s) arrived, queue file now ${queue.length()} bytes")
        }
        server.stop()
    }
}

/*
 * Drives the consent dialog that a GDPR config opens, and checks that initialization waits for a
 * button press.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.widget.Button
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.velvovik.internal.consent.ConsentDialogImpl
import com.velvovik.internal.consent.ConsentFlow
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.android.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Runs without Material on the class path, so the plain consent dialog shows. */
class ConsentTest : HostTest() {
    private val results = ArrayList<InitialConfiguration>()
    private var flowStatus = 0

    /**
     * Both buttons lead to the same flow status 4 and one listener result; only the stored consent
     * differs.
     */
    private fun choose(button: Int) {
        // setup() takes the activity through create, start and resume before the GDPR config
        // arrives.
        Robolectric.buildActivity(Activity::class.java).setup()
        ServiceLocator.consent.flow = ConsentFlow { flowStatus = it }
        val adapter = MainAdAdapter(app, "demo.app")
        adapter.initListeners = arrayListOf(InitializationListener { results.add(it) })
        adapter.applyRemoteConfig(JSONObject("{\"privacy\":{\"gdpr\":true}}"))
        val dialog = ServiceLocator.consent.dialog!!
        assertTrue(dialog is ConsentDialogImpl && dialog.isShowing)
        // Runs the queued main-thread work once; no listener may have been told yet, because init
        // waits for the dialog.
        awaitMain { true }
        assertTrue(results.isEmpty())
        dialog.findViewById<Button>(button)!!.performClick()
        // Steps the main thread until the listener hears the result of the click.
        awaitMain { results.isNotEmpty() }
        assertFalse(dialog.isShowing)
        assertEquals(4, flowStatus)
        assertEquals(4, results[0].consentFlowStatus)
    }

    @Test
    fun acceptRecordsConsentAndCompletesInit() {
        choose(R.id.cas_consent_accept)
        assertEquals(true, ServiceLocator.privacy.hasConsent(33))
    }

    @Test
    fun declineRecordsTheRefusal() {
        choose(R.id.cas_consent_decline)
        assertEquals(false, ServiceLocator.privacy.hasConsent(33))
    }
}

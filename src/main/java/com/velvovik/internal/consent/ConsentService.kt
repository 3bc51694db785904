/*
 * Decides whether to show the consent screen, shows it, and turns the user's choice into a stored
 * consent, a status and callbacks. showIfRequired builds the dialog once and wires its buttons to
 * onChoice. onChoice stores the choice, closes the dialog and reports status 4 through the host's
 * flow listener. It then runs the init step that ServiceLocator.postponeInit held.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.widget.Button
import android.util.Log
import com.velvovik.internal.mediation.ConfigData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.android.R
import com.cleversolutions.ads.android.CAS

/** The host's consent flow: dismissListener gets the status the flow ended with. */
class ConsentFlow(@JvmField var dismissListener: ((Int) -> Unit)?)

/**
 * Shows the consent screen when a privacy law applies and the user has not chosen yet.
 * Status: 0 unknown, 3 the screen waits for the user, 4 the user has chosen, 11 skipped by an
 * init error.
 */
class ConsentService {
    @JvmField
    var status = 0
    @JvmField
    var flow: ConsentFlow? = null
    internal var dialog: Dialog? = null
    internal var postponed: Runnable? = null

    fun showIfRequired(config: ConfigData): Boolean {
        // A dialog that is already showing counts as shown, so repeated calls never stack a second
        // one.
        if (dialog != null) return true
        val privacy = ServiceLocator.privacy
        // Any stored choice, accept or decline, ends the flow with status 4 and no screen.
        if (privacy.hasConsent(33) != null) {
            status = 4
            return false
        }
        // Returns false, with the status unchanged, when the user opted out of sale under CCPA or
        // neither law applies.
        if (privacy.ccpaStatus == 1 || !(privacy.isAppliesGDPR || privacy.isAppliesCCPA)) return false
        val activity = ServiceLocator.context.activityOrNull ?: return false
        val dialog = try {
            // When building the bottom sheet throws ClassNotFoundException, the plain dialog is
            // used instead.
            createBottomSheetConsent(activity)
        } catch (e: ClassNotFoundException) {
            createConsentDialog(activity) as Dialog
        }
        dialog.findViewById<Button>(R.id.cas_consent_accept)?.setOnClickListener { onChoice(true) }
        // When only CCPA applies, the decline button reads as the do-not-sell choice.
        dialog.findViewById<Button>(R.id.cas_consent_decline)?.let { decline ->
            if (privacy.isAppliesCCPA && !privacy.isAppliesGDPR) decline.setText(R.string.cas_consent_do_not_sell)
            decline.setOnClickListener { onChoice(false) }
        }
        if (CAS.settings.debugMode) Log.d("CAS.AI", "Consent: show for ${config.countryCode}")
        this.dialog = dialog
        // The dialog field and status 3 are set before show, so postponeInit already holds tasks
        // while the screen is up.
        status = 3
        dialog.show()
        return true
    }

    private fun onChoice(accepted: Boolean) {
        ServiceLocator.privacy.setConsent(accepted)
        dialog?.dismiss()
        dialog = null
        // The status is set before the listener runs, so a listener that reads
        // ConsentService.status sees 4.
        onFlowResult(4, flow?.dismissListener)
        // The held task is cleared before it runs. A task that the run itself postpones again is
        // therefore kept rather than wiped.
        postponed?.let {
            postponed = null
            it.run()
        }
    }

    fun onFlowResult(status: Int, listener: ((Int) -> Unit)?) {
        this.status = status
        listener?.invoke(status)
    }
}

/*
 * Public types that the host sees: errors, the result of initialization and its listener, the
 * manager handle and the settings.
 */
package com.cleversolutions.ads

/**
 * An error of initialization or of an ad request: a code and a readable message.
 */
class AdError @JvmOverloads constructor(val code: Int, val message: String = "Error code $code") {
    /**
     * String templates print the message, so AdError(5) prints "Error code 5".
     */
    override fun toString(): String = message

    companion object {
        /**
         * These are shared instances, so a caller can tell them apart by identity, as with ===.
         */
        @JvmField
        val NO_CONNECTION = AdError(2, "Connection failed")
        @JvmField
        val NOT_INITIALIZED = AdError(7, "Not initialized")
    }
}

/**
 * What initialization ended with, handed to each [InitializationListener].
 */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean,
    val consentFlowStatus: Int
)

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

/**
 * The host's handle on the ads of one CAS id.
 */
interface MediationManager {
    val managerID: String
}

interface AdsSettings {
    var debugMode: Boolean
    /** 5 is the manual mode: nothing loads on start. */
    var loadingMode: Int
}

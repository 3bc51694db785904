/*
 * Holds one settings object for the whole process, an AdsSettingsImpl that a config can update.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.velvovik.internal.mediation.AdsSettingsImpl

object CAS {
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()
}

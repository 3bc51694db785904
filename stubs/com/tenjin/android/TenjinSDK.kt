// Stand-in for the Tenjin attribution SDK (not served here): only the members that MainAdAdapter
// calls by reflection, each written to calls, as the attribution service would be told.
package com.tenjin.android

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class TenjinSDK private constructor(val apiKey: String) {
    fun appendAppSubversion(subversion: Int) {
        calls.add("appendAppSubversion($subversion)")
    }

    fun optIn() {
        calls.add("optIn")
    }

    fun optOut() {
        calls.add("optOut")
    }

    fun optOutParams(params: Array<String>) {
        calls.add("optOutParams(${params.joinToString()})")
    }

    fun setCacheEventSetting(cache: Boolean?) {
        calls.add("setCacheEventSetting($cache)")
    }

    /**
     * Only records the call, unlike the Tenjin SDK, whose connect sends the session event to
     * Tenjin.
     */
    fun connect() {
        calls.add("connect")
    }

    companion object {
        @JvmField
        val calls = CopyOnWriteArrayList<String>()

        @JvmStatic
        fun getInstance(context: Context, apiKey: String): TenjinSDK {
            calls.add("getInstance($apiKey)")
            return TenjinSDK(apiKey)
        }
    }
}

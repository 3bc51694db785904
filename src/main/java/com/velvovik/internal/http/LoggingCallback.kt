/*
 * Sends one HTTP request asynchronously through the shared client after adding fixed charset,
 * language and no-cache settings, plus a User-Agent if asked. withUserAgent must be called before
 * run, because run takes and clears the builder, and later calls find nothing to change.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory
import com.cleversolutions.ads.android.CAS
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Enqueues the request asynchronously. Its own Callback methods only log the outcome, closing the
 * response, and are used only when no callback is given.
 */
internal class LoggingCallback(
    var requestBuilder: Request.Builder?,
    private val logger: DebugUnit,
    private val callback: Callback?
) : Runnable, Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE, "CAS.AI",
                "${logger.logTag}: Http response error from ${call.request().url.host}: " +
                        Log.getStackTraceString(e)
            )
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Closing the response releases the connection, since the body is never read.
        response.close()
        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE, "CAS.AI",
                "${logger.logTag}: Http response ${response.code} from ${call.request().url.host}"
            )
        }
    }

    override fun run() {
        // A second run finds no builder and does nothing.
        val builder = requestBuilder ?: return
        requestBuilder = null
        builder.header("Accept-Charset", "UTF-8")
        builder.header("Accept-Language", "en-US")
        builder.cacheControl(CacheControl.FORCE_NETWORK)

        val request = builder.build()

        if (MediationAdFactory.isDevLogsEnabled()) {
            if (CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${logger.logTag}: (DEBUG) Request: " + request.url)
            }
        }

        val call = ServiceLocator.client.newCall(request)
        // A given callback replaces both logging methods entirely.
        call.enqueue(callback ?: this)
    }

    fun withUserAgent(): LoggingCallback {
        // Adds the device user agent only when one is known, and returns this so it can be chained
        // before run.
        ServiceLocator.device.userAgent?.let {
            requestBuilder?.header("User-Agent", it)
        }
        return this
    }
}

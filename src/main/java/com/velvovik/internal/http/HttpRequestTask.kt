/*
 * Runs a blocking HTTP call through the shared client and delivers the result by posting a second
 * instance of itself to CASHandler. That second instance carries only the finished response, so
 * its run just hands the response to the listener. The first instance builds the request once and
 * adds fixed charset, language and no-cache settings, plus JSON headers when there is a body. It
 * then wraps either the status, body and optional headers or the thrown error into a response.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.asString
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import okhttp3.CacheControl
import okhttp3.Request

internal class HttpRequestTask(
    var requestBuilder: Request.Builder?,
    private val listener: HttpResponseListener?,
    private val response: HttpResponse?,
    private val withHeaders: Boolean
) : Runnable {

    constructor(requestBuilder: Request.Builder, listener: HttpResponseListener?)
            : this(requestBuilder, listener, null, false)

    override fun run() {
        if (response != null) {
            listener?.onReceiveHttpResponse(response)
            return
        }

        // Taking and clearing the builder means the task runs the request at most once.
        val builder = requestBuilder ?: return
        requestBuilder = null
        builder.header("Accept-Charset", "UTF-8")
        builder.header("Accept-Language", "en-US")
        builder.cacheControl(CacheControl.FORCE_NETWORK)

        var request = builder.build()
        // JSON content headers are added only to requests that carry a body.
        if (request.body != null) {
            val jsonBuilder = request.newBuilder()
            jsonBuilder.header("Content-Type", "application/json; charset=utf-8")
            jsonBuilder.header("Accept", "application/json")
            request = jsonBuilder.build()
        }

        if (MediationAdFactory.isDevLogsEnabled()) {
            if (CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "Service: (DEBUG) Request: " + request.url)
            }
        }

        // Holds the status once it is known, so an error while reading the body is reported with
        // that code; otherwise it stays 0.
        var errorCode = 0
        try {
            // use closes the response after the body is read, or when an exception is thrown.
            ServiceLocator.client.newCall(request).execute().use {
                val code = it.code
                errorCode = code
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "Service: Http response $code from ${request.url.host}"
                    )
                }

                if (listener != null) {
                    // No content and not modified responses carry no body
                    val rawResponse = when {
                        // These status codes skip reading the body and give an empty array instead
                        // of null.
                        code == 204 || code == 304 -> ByteArray(0)
                        else -> it.body?.bytes()
                    }
                    val response = when {
                        withHeaders -> {
                            val headers = it.headers.newBuilder().build()
                            HeadersHttpResponse(code, headers, rawResponse, null)
                        }
                        else -> HttpResponse(code, rawResponse)
                    }
                    // The listener is called from the posted task, not from the thread running the
                    // request.
                    CASHandler.post(
                        HttpRequestTask(
                            null,
                            listener,
                            response,
                            withHeaders
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            // Without a listener, the error is only logged in debug mode.
            if (listener != null) {
                CASHandler.post(
                    HttpRequestTask(
                        null,
                        listener,
                        HttpResponse(errorCode, null, e),
                        withHeaders
                    )
                )
            } else if (CAS.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "Service: Http response error from ${request.url.host}" + e.asString(StringBuilder(": "))
                )
            }
        }
    }
}

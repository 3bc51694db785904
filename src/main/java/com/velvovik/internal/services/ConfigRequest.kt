/*
 * Prepares the POST for the remote config and sorts its answer. Construction needs the endpoint in
 * the application's meta-data. buildBody or buildFallbackBody then puts a JSON body on the shared
 * builder. The response callback sends a usable config to MainAdAdapter.applyRemoteConfig and
 * every failure, with a reason, to handleError.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Build
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.DebugUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The request for the remote config of the adapter's CAS id, posted to the endpoint that the
 * app's meta-data names, and the reading of its answer.
 */
internal class ConfigRequest(context: Context, private val adapter: MainAdAdapter) : HttpResponseListener {
    val logger: DebugUnit = adapter
    val builder: Request.Builder
    private val packageName = context.packageName

    init {
        // Without that meta-data the constructor throws IllegalStateException, and no request
        // object exists.
        val endpoint = ServiceLocator.getMetadata(ENDPOINT_KEY)
            ?: throw IllegalStateException("No config endpoint in the meta-data $ENDPOINT_KEY")
        builder = Request.Builder().url(endpoint)
    }

    fun buildBody(context: Context) {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        post(
            fallbackBody()
                .put("appVersion", info.versionName)
                .put("sdk", adapter.getSDKVersion())
                .put("os", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL)
                .put("test", ServiceLocator.isTestMode())
        )
    }

    /** Only what the server needs to find the config. */
    fun buildFallbackBody() {
        post(fallbackBody())
    }

    private fun fallbackBody() = JSONObject().put("id", adapter.casId).put("bundle", packageName)

    /**
     * Each call replaces the builder's body, so the last build decides what is sent.
     */
    private fun post(body: JSONObject) {
        builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
    }

    /**
     * A config goes to applyRemoteConfig; anything else to handleError with its reason.
     */
    override fun onReceiveHttpResponse(response: HttpResponse) {
        val json = try {
            // A null body parses as empty text, which throws JSONException and leaves json null.
            JSONObject(String(response.raw ?: ByteArray(0)))
        } catch (e: JSONException) {
            null
        }
        // The code is checked before the body, so a 404 with a JSON page reports "Http error 404".
        // A 200 answer of {"country":"DE"} has no "error", gives an empty reason and goes to
        // applyRemoteConfig. A 200 answer of {"error":"Unknown id"} goes to handleError("Unknown
        // id"), and a 503 gives "Server error".
        val reason = when {
            response.code == 0 -> "Connection failed"
            response.code >= 500 -> "Server error"
            response.code != 200 -> "Http error ${response.code}"
            // Not the config server's answer, such as a captive portal's page.
            json == null -> "Bad internet"
            else -> json.optString("error")
        }
        if (json != null && reason.isEmpty()) adapter.applyRemoteConfig(json)
        else adapter.handleError(reason)
    }

    companion object {
        const val ENDPOINT_KEY = "CASConfigEndpoint"
    }
}

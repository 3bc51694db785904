/*
 * Sends queued events in a chain of batches. createSender takes up to a limit of events from the
 * in-memory list, saves the batch and the rest to disk, and builds a POST whose callbacks come
 * back to this object. On success, onResponse counts the batch, saves that count in preferences,
 * deletes the batch file and starts the next batch of the same size, so one call drains the whole
 * list. A rejected or failed post ends the chain. The events list is also the lock for both files
 * and trackNumber.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.http.LoggingCallback
import com.velvovik.internal.mediation.ConfigReceiver
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.DebugUnit
import com.cleversolutions.ads.android.CAS
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Posts the queued tracking events to the config's endpoint. Events wait one JSON object a line in
 * queueFile; a batch in flight stands in progressFile until the endpoint accepts it.
 */
class TrackingService : ConfigReceiver, DebugUnit, Callback {
    override val logTag: String
        get() = "Tracking Service"

    /** The fields sent with every batch, without braces; empty while tracking is not set up. */
    @JvmField
    var commonParams = ""
    /**
     * Taken from the tracking object's level; optInt gives 0 when the key is missing.
     */
    @JvmField
    var level = 0
    @JvmField
    var endpoint = ""
    @JvmField
    var idHash = ""
    /**
     * Both files are lateinit, so createSender throws if it runs before they are assigned.
     */
    lateinit var queueFile: File
    lateinit var progressFile: File
    /**
     * Counts accepted batches. It is sent as track in each body and saved under cas_track_number
     * followed by idHash.
     */
    @JvmField
    var trackNumber = 0
    @JvmField
    val events = ArrayList<String>()
    /**
     * The limit of the last createSender call, kept so that onResponse sends the next batch with
     * the same size.
     */
    private var batchSize = 0

    override fun applyConfig(adapter: MainAdAdapter) {
        // Without a tracking object, level and endpoint keep their earlier values.
        adapter.appConfig.rawJson?.optJSONObject("tracking")?.let {
            level = it.optInt("level")
            endpoint = it.optString("endpoint")
        }
    }

    /**
     * A sender that posts up to [limit] events, null when none wait.
     */
    internal fun createSender(limit: Int): LoggingCallback? = synchronized(events) {
        if (events.isEmpty()) return null
        batchSize = limit
        // Example: with 5 events and a limit of 2, the first two form the batch and three stay in
        // events and in queueFile.
        val batch = events.take(limit)
        events.subList(0, batch.size).clear()
        // Written before the request is built, so the batch is on disk for as long as it has not
        // been accepted.
        progressFile.writeText(batch.joinToString("\n"))
        queueFile.writeText(events.joinToString("\n"))
        // Each event is already a JSON object, so events are joined as they are into the array;
        // commonParams supplies the leading fields.
        val body = "{$commonParams,\"track\":$trackNumber,\"events\":[${batch.joinToString(",")}]}"
        val builder = Request.Builder().url(endpoint)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        LoggingCallback(builder, this, this).withUserAgent()
    }

    override fun onResponse(call: Call, response: Response) {
        // Closed first, since only the status code is read.
        response.close()
        if (!response.isSuccessful) {
            Log.w("CAS.AI", "$logTag: Events rejected with ${response.code}")
            return
        }
        synchronized(events) {
            trackNumber++
            ServiceLocator.preferences().edit().putInt("cas_track_number$idHash", trackNumber).apply()
            progressFile.delete()
        }
        // Called outside the lock because createSender takes it again; a null sender ends the
        // chain.
        createSender(batchSize)?.run()
    }

    /** The batch stays in progressFile and is read again on the next start. */
    override fun onFailure(call: Call, e: IOException) {
        if (CAS.settings.debugMode) Log.d("CAS.AI", "$logTag: Send failed: $e")
    }

    companion object {
        /**
         * Appends every non-blank line of file to events; a missing file adds nothing.
         */
        @JvmStatic
        fun readEvents(file: File, events: MutableList<String>) {
            if (!file.exists()) return
            file.forEachLine { if (it.isNotBlank()) events.add(it) }
        }
    }
}

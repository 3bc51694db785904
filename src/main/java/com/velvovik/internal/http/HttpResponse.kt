/*
 * Carries the result of one HTTP request to the callback that receives it.
 */
package com.velvovik.internal.http

/**
 * What a request gave: the HTTP code (0 when none came), the body, and the error that ended it.
 */
internal open class HttpResponse(val code: Int, val raw: ByteArray?, val err: Throwable? = null)

internal fun interface HttpResponseListener {
    fun onReceiveHttpResponse(response: HttpResponse)
}

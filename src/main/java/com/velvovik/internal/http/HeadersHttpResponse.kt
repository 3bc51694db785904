/*
 * Adds the response headers to an HttpResponse.
 */
package com.velvovik.internal.http

import okhttp3.Headers

internal class HeadersHttpResponse(
    code: Int,
    val headers: Headers,
    rawResponse: ByteArray?,
    err: Throwable?
) : HttpResponse(code, rawResponse, err)

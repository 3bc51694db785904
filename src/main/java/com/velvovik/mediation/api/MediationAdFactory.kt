/*
 * Holds a global flag, false until the host sets it, read through isDevLogsEnabled.
 */
package com.velvovik.mediation.api

object MediationAdFactory {
    /** Set by the host to log each request's url in debug mode. */
    @JvmStatic
    var devLogs = false

    @JvmStatic
    fun isDevLogsEnabled(): Boolean = devLogs
}

/*
 * Names a unit in its log lines and error messages.
 */
package com.velvovik.mediation

interface DebugUnit {
    val logTag: String
}

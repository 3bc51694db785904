/*
 * Lists each ad format with its fixed index and the label used in messages such as the
 * unsupported-format error.
 */
package com.velvovik.sdk

/**
 * value indexes the per-format arrays; 1 shl value is the format's bit in a formats mask.
 */
enum class AdFormat(val value: Int, val label: String) {
    BANNER(0, "Banner"),
    INTERSTITIAL(1, "Interstitial"),
    REWARDED(2, "Rewarded"),
    APP_OPEN(3, "AppOpen"),
    NATIVE(4, "Native"),
    MREC(5, "MREC"),
    LEADERBOARD(6, "Leaderboard")
}

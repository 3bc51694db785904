/*
 * Describes one mediation unit: its ad source, label, settings JSON and level, built either from
 * values or from a JSON object. Its derived properties forward to the source. key() builds a
 * placement key from a name, format bits and banner size. readSettings parses the settings string
 * into a MediationSettings map under the inherited lock.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.asString
import com.velvovik.internal.content.AdContent
import com.velvovik.internal.main.MainConfig
import com.velvovik.internal.toMap
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class MediationInfoImpl(
    val source: AdSource,
    override val unitLabel: String,
    override val settings: String,
    override val lvl: Int
) : AdContent(null), MediationInfo {

    constructor(source: AdSource, unitLabel: String = "")
            : this(source, unitLabel, "", 0)

    /**
     * A missing label or settings becomes an empty string, and a missing lvl becomes 0.
     */
    constructor(json: JSONObject) : this(
        AdSourceParser.parse(json),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    override val label: String
        get() = unitLabel

    override val sourceId: Int
        get() = source.sourceId

    override val net: String
        get() = source.net

    /**
     * For net "a" and label "b" this gives "a_b"; with no label it gives just "a".
     */
    override val identifier: String
        get() = if (unitLabel.isEmpty()) net else "${net}_$unitLabel"

    override fun key(
        name: String,
        format: Int,
        size: AdSize?,
        isFlexible: Boolean,
        isLargeDevice: Boolean
    ): String? {
        val placementType = when (format) {
            1 -> {
                // Banner keys are returned whole here, chosen by size. A height over 249 is an
                // mrec size; a height over 89 with at least leaderboard width on a large device
                // gets LEAD; a height over 49 gets a plain banner key; smaller or missing sizes
                // yield null. For name "x", a 320x50 size gives "banner_x".
                return if (size != null) {
                    if (size.height > 249) {
                        if (MainConfig.mrecKeyEnabled) "mrec_$name"
                        else if (isFlexible) "banner_${name}MREC" else "banner_$name"
                    } else if (isLargeDevice && size.height > 89 && size.width >= AdSize.LEADERBOARD.width) {
                        "banner_${name}LEAD"
                    } else if (size.height > 49) {
                        "banner_$name"
                    } else null
                } else null
            }
            2 -> "inter_"
            4 -> "reward_"
            8 -> "native_"
            64 -> "appopen_"
            else -> {
                // Banner combined with native
                if ((format and 8) == 8 && (format and 8.inv()) == 1) {
                    "banner_native_"
                } else null
            }
        } ?: return null
        // Other formats join prefix and name, so format 4 with name "x" gives "reward_x". Format
        // 9, which is bit 8 plus 1, gives "banner_native_x", and unknown formats return null.
        return placementType + name
    }

    override fun readSettings(): MediationSettings {
        // The settings are parsed again on every call.
        synchronized(lock) {
            parseSettings()
            return MediationSettings(settingsMap ?: emptyMap())
        }
    }

    override fun parseSettings() {
        val err = "Invalid json $identifier: $settings"
        try {
            // An empty string clears the map, and a JSON value that is not an object counts as an
            // error. On any error the assignment is skipped, so the previous map is kept.
            settingsMap = if (settings.length > 0) {
                val json = JSONTokener(settings).nextValue()
                if (json is JSONObject) json.toMap() else throw JSONException(
                    "Unterminated object"
                )
            } else null
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "Service: $err" + e.asString(StringBuilder(": ")))
        }
    }

    override fun toString(): String {
        return identifier
    }
}

/*
 * Small helpers shared by the SDK: the text of an exception chain, logging, conversion of org.json
 * trees to plain maps and lists, file-name hashes and class lookup.
 */
package com.velvovik.internal

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Appends the throwable and its causes to [builder] and returns the whole text.
 */
fun Throwable.asString(builder: StringBuilder): String {
    builder.append(this)
    // Recurses through the cause chain and puts " Caused by " before each cause, so A caused by B
    // becomes "A Caused by B" on one line.
    cause?.let { builder.append(" Caused by "); it.asString(builder) }
    return builder.toString()
}

object ThrowableFormat {
    @JvmStatic
    fun format(t: Throwable, builder: StringBuilder): String = t.asString(builder)
}

object LogHelper {
    @JvmStatic
    fun print(title: String, detail: String, priority: Int, tag: String) {
        Log.println(priority, tag, title + detail)
    }
}

object JsonMaps {
    @JvmStatic
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { toValue(json.opt(it)) }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> List(value.length()) { toValue(value.opt(it)) }
        // JSONObject.NULL becomes a Kotlin null, and nested objects and arrays turn into maps and
        // lists at every depth.
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * hashOf is Integer.toHexString of String.hashCode. "a" hashes to 97 and gives "61". A negative
 * hash gives eight hex digits, so -1 gives "ffffffff".
 */
object SdkUtils {
    /** A short stable key for files that belong to one CAS id. */
    @JvmStatic
    fun hashOf(value: String): String = Integer.toHexString(value.hashCode())

    @JvmStatic
    fun optStringArray(json: JSONObject, key: String): Array<String>? {
        val array = json.optJSONArray(key) ?: return null
        return Array(array.length()) { array.optString(it) }
    }

    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        // A class that is absent yields null instead of an exception.
        null
    }
}

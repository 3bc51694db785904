package com.velvovik.internal

import org.json.JSONObject

/**
 * Streams JSON into [buffer]. The caller names the scope states: open pushes the empty state,
 * a value turns it to the non-empty one (5), and close pops it.
 */
class JsonWriter {
    private val out = StringBuilder()
    private val stack = ArrayList<Int>()

    val buffer: String
        get() = out.toString()

    fun open(empty: Int, bracket: String) {
        stack.add(empty)
        out.append(bracket)
    }

    fun name(name: String) {
        if (stack.last() == NONEMPTY_OBJECT) out.append(',')
        out.append(JSONObject.quote(name)).append(':')
    }

    fun stringValue(value: String) {
        out.append(JSONObject.quote(value))
        stack[stack.size - 1] = NONEMPTY_OBJECT
    }

    fun intValue(value: Int) {
        out.append(value)
        stack[stack.size - 1] = NONEMPTY_OBJECT
    }

    fun objectValue(value: Any) {
        if (value is Number || value is Boolean) {
            out.append(value)
            stack[stack.size - 1] = NONEMPTY_OBJECT
        } else stringValue(value.toString())
    }

    fun close(bracket: String, empty: Int, nonempty: Int) {
        val state = stack.removeAt(stack.size - 1)
        check(state == empty || state == nonempty) { "Nesting problem" }
        out.append(bracket)
    }

    private companion object {
        const val NONEMPTY_OBJECT = 5
    }
}

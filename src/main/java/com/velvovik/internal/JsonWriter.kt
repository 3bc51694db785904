/*
 * Builds JSON text by hand. A stack records, for each open object or array, whether it holds a
 * value yet, and that decides where commas go.
 */
package com.velvovik.internal

import org.json.JSONObject

/**
 * Streams JSON into [buffer]. The caller names the scope states: open pushes the empty state,
 * a value turns it to [NONEMPTY_OBJECT], and close pops it.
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
        // The comma depends on the state that the last value left. After {"a":1, calling name("b")
        // finds state 5 and adds a comma first, while the first name in a fresh object gets none.
        if (stack.last() == NONEMPTY_OBJECT) out.append(',')
        out.append(JSONObject.quote(name)).append(':')
    }

    fun stringValue(value: String) = literal(JSONObject.quote(value))

    fun intValue(value: Int) = literal(value)

    fun objectValue(value: Any) {
        if (value is Number || value is Boolean) literal(value) else stringValue(value.toString())
    }

    private fun literal(value: Any) {
        out.append(value)
        stack[stack.size - 1] = NONEMPTY_OBJECT
    }

    fun close(bracket: String, empty: Int, nonempty: Int) {
        val state = stack.removeAt(stack.size - 1)
        // Closing checks that the popped state is one the caller allows, so a mismatched close
        // throws IllegalStateException.
        check(state == empty || state == nonempty) { "Nesting problem" }
        out.append(bracket)
    }

    companion object {
        const val EMPTY_OBJECT = 3
        const val NONEMPTY_OBJECT = 5
    }
}

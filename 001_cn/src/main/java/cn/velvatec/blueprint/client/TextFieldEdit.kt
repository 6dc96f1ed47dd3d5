/*
 * Applies pure string edits that return a TextEditResult. Each one clamps the cursor and selection
 * to the text, acts on the selected range when it is non-empty, and otherwise acts at the cursor.
 */
package cn.velvatec.blueprint.client

object TextFieldEdit {
    /**
     * Returns null both when there is no selection and when it is empty; otherwise the range is
     * clamped and ordered, so (7, 2) on length 5 gives (2, 5).
     */
    fun range(selection: Pair<Int, Int>?, length: Int): Pair<Int, Int>? {
        val pair = selection ?: return null
        val start = pair.first.coerceIn(0, length)
        val end = pair.second.coerceIn(0, length)
        if (start == end) return null
        return if (start < end) start to end else end to start
    }

    fun selectedText(value: String, selection: Pair<Int, Int>?): String {
        val pair = range(selection, value.length) ?: return ""
        return value.substring(pair.first, pair.second)
    }

    /**
     * The text replaces the selection or goes in at the clamped cursor, and the cursor ends after
     * it: "abc" with cursor 1 and "XY" gives "aXYbc" with cursor 3.
     */
    fun insert(value: String, cursor: Int, selection: Pair<Int, Int>?, text: String): TextEditResult {
        val pair = range(selection, value.length)
        val start = pair?.first ?: cursor.coerceIn(0, value.length)
        val end = pair?.second ?: start
        val next = value.substring(0, start) + text + value.substring(end)
        return TextEditResult(next, (start + text.length).coerceIn(0, next.length))
    }

    /**
     * Removes the selection, or else the character before the cursor; at position 0 the text is
     * unchanged.
     */
    fun deleteBefore(value: String, cursor: Int, selection: Pair<Int, Int>?): TextEditResult {
        range(selection, value.length)?.let { pair ->
            val next = value.removeRange(pair.first, pair.second)
            return TextEditResult(next, pair.first.coerceIn(0, next.length))
        }
        val safeCursor = cursor.coerceIn(0, value.length)
        if (safeCursor <= 0 || value.isEmpty()) return TextEditResult(value, safeCursor)
        val next = value.removeRange(safeCursor - 1, safeCursor)
        return TextEditResult(next, (safeCursor - 1).coerceIn(0, next.length))
    }

    /**
     * Removes the selection, or else the character at the cursor, leaving the cursor in place; at
     * the end of the text nothing changes.
     */
    fun deleteAfter(value: String, cursor: Int, selection: Pair<Int, Int>?): TextEditResult {
        range(selection, value.length)?.let { pair ->
            val next = value.removeRange(pair.first, pair.second)
            return TextEditResult(next, pair.first.coerceIn(0, next.length))
        }
        val safeCursor = cursor.coerceIn(0, value.length)
        if (safeCursor >= value.length || value.isEmpty()) return TextEditResult(value, safeCursor)
        val next = value.removeRange(safeCursor, safeCursor + 1)
        return TextEditResult(next, safeCursor.coerceIn(0, next.length))
    }
}

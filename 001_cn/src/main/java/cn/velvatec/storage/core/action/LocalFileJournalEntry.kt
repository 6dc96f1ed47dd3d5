/*
 * Holds one file operation with its names, detail and time, rendered as one tab-separated journal
 * line.
 */
package cn.velvatec.storage.core.action

import java.time.Instant

data class LocalFileJournalEntry(
    val operation: LocalFileOperation,
    val label: String,
    val official: String,
    val draft: String,
    val generated: String,
    val temporary: String,
    val detail: String,
    val at: Instant = Instant.now()
) {
    fun toLine(): String = listOf(
        at.toString(),
        operation.name,
        label,
        official,
        draft,
        generated,
        temporary,
        detail
    ).joinToString("\t") { it.escapeJournalPart() }

    /**
     * Escaping backslash first keeps the added escapes from being doubled, so a tab inside a field
     * never splits the line.
     */
    private fun String.escapeJournalPart(): String = replace("\\", "\\\\")
        .replace("\t", "\\t")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
}

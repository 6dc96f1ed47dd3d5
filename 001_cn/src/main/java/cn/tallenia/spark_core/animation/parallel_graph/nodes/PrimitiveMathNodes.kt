/*
 * Matches a tag against a collection after trimming both sides: a blank request never matches,
 * equal tags always match, and without exact a dotted child also matches, so "a.b" matches "a.b.c"
 * but not "a.bc".
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

fun gameplayTagMatches(tags: Collection<String>, requested: String, exact: Boolean): Boolean {
    val cleanRequested = requested.trim()
    if (cleanRequested.isEmpty()) {
        return false
    }

    return tags.any { actual ->
        val cleanActual = actual.trim()
        cleanActual == cleanRequested || (!exact && cleanActual.startsWith("$cleanRequested."))
    }
}

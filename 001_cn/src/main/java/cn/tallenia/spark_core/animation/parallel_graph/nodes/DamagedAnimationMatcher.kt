package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * Picks the damaged animation whose name contains every parameter value as a keyword, ignoring
 * case, e.g. values "fire" and "heavy" pick "hurt_fire_heavy" over "hurt_fire".
 */
internal object DamagedAnimationMatcher {
    fun match(
        animationNames: Collection<String>,
        parameterValues: List<String>,
        defaultAnimation: String,
    ): DamagedAnimationMatchResult {
        // A blank default means there is no fallback, so a miss returns a null animation.
        val fallback = defaultAnimation.trim().ifBlank { null }
        // Blank values are dropped; duplicates are kept once, in first-seen order.
        val keywords = parameterValues.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toCollection(linkedSetOf())
        if (keywords.isEmpty()) {
            return DamagedAnimationMatchResult(fallback, keywords, 0, "no_parameters")
        }
        val candidates = animationNames.filter { name ->
            val lower = name.lowercase()
            keywords.all { lower.contains(it) }
        }
        if (candidates.isEmpty()) {
            return DamagedAnimationMatchResult(fallback, keywords, 0, if (fallback != null) "default" else "no_match")
        }
        // The shortest name carries the fewest words beyond the keywords, so it is the closest
        // match; equal lengths resolve alphabetically so the choice never depends on map order.
        val chosen = candidates.minWith(compareBy<String> { it.length }.thenBy { it })
        // The count reports how many names matched, not only the chosen one.
        return DamagedAnimationMatchResult(chosen, keywords, candidates.size, "matched")
    }
}

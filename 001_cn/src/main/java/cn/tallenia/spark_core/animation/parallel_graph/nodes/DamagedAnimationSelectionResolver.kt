/*
 * Turns named parameters into a damaged-animation selection. Each parameter is read through the
 * supplied lookup, converted to a string, trimmed and kept only if non-blank. The surviving
 * values, in parameter order, go to DamagedAnimationMatcher along with the animation names and the
 * default.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * Collects the non-blank, trimmed parameter values and matches them against the available animation names.
 */
internal object DamagedAnimationSelectionResolver {
    fun resolve(
        animationNames: Collection<String>,
        parameterNames: List<String>,
        parameterValue: (String) -> Any?,
        defaultAnimation: String
    ): DamagedAnimationSelection {
        // Null or blank values drop out, so a parameter reading "  " appears neither in the
        // recorded pairs nor in the match input.
        val values = parameterNames.mapNotNull { parameterName ->
            parameterValue(parameterName)
                ?.toString()
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?.let { parameterName to it }
        }
        return DamagedAnimationSelection(
            parameterValues = values,
            match = DamagedAnimationMatcher.match(
                animationNames = animationNames,
                parameterValues = values.map(Pair<String, String>::second),
                defaultAnimation = defaultAnimation
            )
        )
    }
}

/*
 * Versioned container of input bindings and tag combination rules; normalized stamps the current
 * schema and normalizes every entry.
 */
package cn.velvatec.input.asset

data class InputMappingAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val bindings: List<InputMappingBinding> = emptyList(),
    val combinations: List<InputTagCombinationRule> = emptyList(),
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION = 2
    }

    fun normalized(): InputMappingAsset = copy(
        schemaVersion = CURRENT_SCHEMA_VERSION,
        bindings = bindings.map(InputMappingBinding::normalized),
        combinations = combinations.map(InputTagCombinationRule::normalized),
    )

    /**
     * Collects output, input and cancel tags in insertion order, then drops blank ones into a new
     * LinkedHashSet so that order survives.
     */
    fun referencedTags(): Set<String> = buildSet {
        bindings.forEach { add(it.outputTag) }
        combinations.forEach { rule ->
            addAll(rule.inputTags)
            addAll(rule.cancelTags)
            add(rule.outputTag)
        }
    }.filterTo(linkedSetOf(), String::isNotBlank)
}

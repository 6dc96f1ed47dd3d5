package cn.velvatec.action.registry

/**
 * Type and model ids have the form "namespace:path" in lowercase.
 */
object ActionTypeIds {
    /**
     * The namespace may not contain "/" but the path may. "dbe:section" matches, "Dbe:section"
     * does not.
     */
    private val PATTERN = Regex("^[a-z0-9_.-]+:[a-z0-9_./-]+$")

    fun isValid(id: String): Boolean = PATTERN.matches(id)
}

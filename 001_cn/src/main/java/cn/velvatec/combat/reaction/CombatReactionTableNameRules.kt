/*
 * Checks table names after trimming: non-empty, at most 96 characters, and only letters, digits,
 * underscore, dot or hyphen.
 */
package cn.velvatec.combat.reaction

object CombatReactionTableNameRules {
    fun normalize(raw: String): String = raw.trim()

    fun isValid(raw: String): Boolean {
        val value = normalize(raw)
        return value.isNotEmpty() && value.length <= 96 && value.matches(allowed)
    }

    private val allowed = Regex("[\\p{L}\\p{N}_.-]+")
}

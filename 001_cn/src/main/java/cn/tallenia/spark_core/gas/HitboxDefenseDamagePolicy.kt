/*
 * Reduces the damage an entity takes according to the defense-box contacts in a hitbox payload.
 * `contacts` gathers the map entries from three list-valued payload keys. `targetEntityIds` adds
 * the ids of defense-box contacts to the body ids. `damageForTarget` scales damage by the highest
 * `damage_immunity` among one entity's defense-box contacts.
 */
package cn.tallenia.spark_core.gas

object HitboxDefenseDamagePolicy {

    private const val COLLISION_CONTACTS = "collision_contacts"
    private const val OBSERVED_COLLISION_CONTACTS = "observed_collision_contacts"
    private const val COLLECTED_OBSERVED_COLLISION_CONTACTS = "collected_observed_collision_contacts"
    private const val ENTITY_ID = "entity_id"
    private const val OBJECT_TYPE = "object_type"
    private const val CUSTOM_FIELDS = "custom_fields"
    private const val DEFENSE_BOX = "defense_box"
    private const val DAMAGE_IMMUNITY = "damage_immunity"

    /**
     * Body entity ids followed by the entity ids of defense-box contacts in the
     * payload, without duplicates.
     */
    @JvmStatic
    fun targetEntityIds(payload: Any?, bodyEntityIds: List<Int>): List<Int> {
        // Keeps body ids first and drops any repeated ids while preserving order.
        val result = LinkedHashSet<Int>(bodyEntityIds)
        result.addAll(contacts(payload)
            .filter { it[OBJECT_TYPE]?.toString() == DEFENSE_BOX }
            .mapNotNull { number(it[ENTITY_ID])?.toInt() })
        return result.toList()
    }

    @JvmStatic
    fun damageForTarget(payload: Any?, entityId: Int, originalDamage: Float): Float {
        // NaN, infinite, zero or negative damage all yield 0.
        if (!originalDamage.isFinite() || originalDamage <= 0.0f) return 0.0f
        val immunity = contacts(payload)
            .asSequence()
            .filter { number(it[ENTITY_ID])?.toInt() == entityId && it[OBJECT_TYPE]?.toString() == DEFENSE_BOX }
            .mapNotNull { contact ->
                val fields = contact[CUSTOM_FIELDS] as? Map<*, *>
                // Immunity is clamped to 0..1, so "1.5" becomes 1.0 and -0.2 becomes 0.0.
                number(fields?.get(DAMAGE_IMMUNITY))?.toDouble()?.coerceIn(0.0, 1.0)
            }
            .maxOrNull()
            ?: 0.0
        // Example: immunities 0.25 and 0.6 give a max of 0.6, so damage 10 becomes 4.0.
        return (originalDamage.toDouble() * (1.0 - immunity)).toFloat().coerceAtLeast(0.0f)
    }

    private fun contacts(payload: Any?): List<Map<*, *>> {
        val root = payload as? Map<*, *> ?: return emptyList()
        val fields = listOf(
            COLLISION_CONTACTS,
            OBSERVED_COLLISION_CONTACTS,
            COLLECTED_OBSERVED_COLLISION_CONTACTS,
        )
        // Missing keys and non-iterable values are skipped, and non-map elements are dropped.
        return fields.flatMap { (root[it] as? Iterable<*>)?.toList().orEmpty() }.mapNotNull { it as? Map<*, *> }
    }

    /**
     * Numeric strings are accepted, so " 3 " gives 3.0; callers' `toInt` truncates "2.9" to 2.
     */
    private fun number(value: Any?): Number? = when (value) {
        is Number -> value
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
}

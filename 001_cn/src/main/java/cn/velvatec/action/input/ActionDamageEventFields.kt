/*
 * Builds string field maps for damage-applied events, for hits and for deaths; deaths omit the
 * damage amounts. Every write goes through putField, which truncates, drops non-simple values, and
 * admits new keys only while fewer than 64 exist. Core fields are written before hitbox fields, so
 * they claim slots first, and again after, so they end with their own values.
 */
package cn.velvatec.action.input

/**
 * Damage Applied 事件的字段构造。
 */
object ActionDamageEventFields {
    /**
     * damage_amount and final_damage both carry finalDamage.
     */
    fun build(
        originalDamage: Float,
        finalDamage: Float,
        damageSource: String,
        isDead: Boolean,
        hitboxFields: Map<String, Any?>,
    ): Map<String, String> = buildFields(
        originalDamage = originalDamage,
        finalDamage = finalDamage,
        damageSource = damageSource,
        isDead = isDead,
        hitboxFields = hitboxFields,
    )

    fun buildDeath(
        damageSource: String,
        hitboxFields: Map<String, Any?>,
    ): Map<String, String> = buildFields(
        originalDamage = null,
        finalDamage = null,
        damageSource = damageSource,
        isDead = true,
        hitboxFields = hitboxFields,
    )

    private fun buildFields(
        originalDamage: Float?,
        finalDamage: Float?,
        damageSource: String,
        isDead: Boolean,
        hitboxFields: Map<String, Any?>,
    ): Map<String, String> {
        val fields = linkedMapOf<String, String>()
        if (finalDamage != null) putField(fields, "damage_amount", finalDamage)
        if (originalDamage != null) putField(fields, "original_damage", originalDamage)
        if (finalDamage != null) putField(fields, "final_damage", finalDamage)
        putField(fields, "damage_source", damageSource)
        // damage_type repeats the damage source string.
        putField(fields, "damage_type", damageSource)
        putField(fields, "IsDead", isDead)
        hitboxFields.forEach { (key, value) -> putField(fields, key, value) }
        // 再写一次核心字段，防止被 hitbox 字段覆盖
        if (finalDamage != null) putField(fields, "damage_amount", finalDamage)
        if (originalDamage != null) putField(fields, "original_damage", originalDamage)
        if (finalDamage != null) putField(fields, "final_damage", finalDamage)
        putField(fields, "damage_source", damageSource)
        putField(fields, "IsDead", isDead)
        // Returns a copy, so the working map never reaches callers.
        return fields.toMap()
    }

    /**
     * Null maps to an empty string, so the key is still written. Collections and other objects map
     * to null, which putField skips.
     */
    private fun simpleString(value: Any?): String? = when (value) {
        null -> ""
        is String, is Number, is Boolean, is Char, is Enum<*> -> value.toString()
        else -> null
    }

    private fun putField(fields: LinkedHashMap<String, String>, rawKey: String, rawValue: Any?) {
        val key = rawKey.trim().take(128)
        val value = simpleString(rawValue)?.trim()?.take(2048) ?: return
        if (key.isEmpty()) return
        // A full map still overwrites existing keys. Example: at 64 entries a new hitbox key is
        // dropped, but "IsDead" is still replaced.
        if (fields.size < 64 || key in fields) fields[key] = value
    }
}

/*
 * Holds one entity's combat spacing settings: a flag for skipping root-motion spacing and an
 * attack distance. The attack distance round-trips through an NBT tag, and save writes only that
 * distance.
 */
package cn.velvatec.npc.control.combat_spacing

import net.minecraft.nbt.CompoundTag

class CombatSpacingData {

    var ignoreRootMotionSpacing = false
        internal set

    var attackDistance = DEFAULT_ATTACK_DISTANCE
        internal set(value) {
            field = normalizeAttackDistance(value)
        }

    fun save(tag: CompoundTag): CompoundTag {
        tag.putDouble(ATTACK_DISTANCE_TAG, attackDistance)
        return tag
    }

    fun load(tag: CompoundTag) {
        attackDistance = if (tag.contains(ATTACK_DISTANCE_TAG)) {
            tag.getDouble(ATTACK_DISTANCE_TAG)
        } else {
            DEFAULT_ATTACK_DISTANCE
        }
    }

    companion object {
        const val DEFAULT_ATTACK_DISTANCE = 1.5

        private const val ATTACK_DISTANCE_TAG = "CombatSpacingAttackDistance"

        /**
         * Rejects NaN, infinities and negative values in favour of 1.5, so a corrupt tag such as
         * -2.0 loads as 1.5, while 0.0 is kept.
         */
        fun normalizeAttackDistance(value: Double): Double {
            return value
                .takeIf { it.isFinite() && it >= 0.0 }
                ?: DEFAULT_ATTACK_DISTANCE
        }
    }
}

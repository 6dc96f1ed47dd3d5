/*
 * Maps lowercase JSON slot names to armor binding slots, each tied to a vanilla equipment slot;
 * fromJsonName resolves a name through a prebuilt lookup table.
 */
package cn.tallenia.spark_core.animation.equipment

import net.minecraft.world.entity.EquipmentSlot

enum class SparkArmorBindingSlot(
    val jsonName: String,
    val equipmentSlot: EquipmentSlot
) {
    HELMET("helmet", EquipmentSlot.HEAD),
    CHEST("chest", EquipmentSlot.CHEST),
    LEGGINGS("leggings", EquipmentSlot.LEGS),
    /**
     * The arm bindings share EquipmentSlot.CHEST with CHEST, so several entries can have the same
     * equipmentSlot.
     */
    LEFT_ARM("left_arm", EquipmentSlot.CHEST),
    RIGHT_ARM("right_arm", EquipmentSlot.CHEST),
    LEFT_LEG("left_leg", EquipmentSlot.LEGS),
    RIGHT_LEG("right_leg", EquipmentSlot.LEGS),
    LEFT_BOOT("left_boot", EquipmentSlot.FEET),
    RIGHT_BOOT("right_boot", EquipmentSlot.FEET);

    companion object {
        private val BY_NAME = entries.associateBy { it.jsonName }

        @JvmStatic
        fun fromJsonName(name: String): SparkArmorBindingSlot? {
            // The name is lowercased first, so "HELMET" matches HELMET; unknown names return null.
            return BY_NAME[name.lowercase()]
        }
    }
}

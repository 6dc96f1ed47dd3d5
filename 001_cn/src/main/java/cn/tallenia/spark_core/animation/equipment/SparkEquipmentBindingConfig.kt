/*
 * Holds where a model carries equipment: a list of attachments for each hand's item and at most
 * one attachment per armor slot. Configs come from three places. JSON text goes through parse and
 * fromJson, and an explicit config may be built from its fields. defaultFor builds one by probing
 * a model for conventional bone names. toJson writes a config back out in the shape that fromJson
 * reads. The hand lookups swap the two item lists when the main hand is the left one.
 */
package cn.tallenia.spark_core.animation.equipment

import cn.tallenia.spark_core.animation.model.origin.OModel
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

data class SparkEquipmentBindingConfig(
    val itemsMain: List<SparkEquipmentAttachment> = emptyList(),
    val itemsOff: List<SparkEquipmentAttachment> = emptyList(),
    val armorSlots: Map<SparkArmorBindingSlot, SparkEquipmentAttachment> = emptyMap(),
) {
    /**
     * True when any list or the armor map has an entry, so a config parsed from an empty object
     * counts as having no binding.
     */
    val hasAnyBinding: Boolean
        get() = itemsMain.isNotEmpty() || itemsOff.isNotEmpty() || armorSlots.isNotEmpty()

    val hasArmorBinding: Boolean
        get() = armorSlots.isNotEmpty()

    /**
     * With a left main hand the off list serves the main hand, e.g. mainHandIsLeft = true returns
     * itemsOff; attachmentsForOffHand mirrors this.
     */
    fun attachmentsForMainHand(mainHandIsLeft: Boolean): List<SparkEquipmentAttachment> =
        if (mainHandIsLeft) itemsOff else itemsMain

    fun attachmentsForOffHand(mainHandIsLeft: Boolean): List<SparkEquipmentAttachment> =
        if (mainHandIsLeft) itemsMain else itemsOff

    /**
     * Keys record where each bone came from, e.g. the second main-hand attachment gives
     * "items_main[1]". Index and slot names keep keys distinct, so no entry overwrites another
     * even when bones repeat.
     */
    fun referencedBones(): Map<String, String> = buildMap {
        itemsMain.forEachIndexed { index, attachment -> put("items_main[$index]", attachment.bone) }
        itemsOff.forEachIndexed { index, attachment -> put("items_off[$index]", attachment.bone) }
        armorSlots.forEach { (slot, attachment) -> put("armor_slots.${slot.jsonName}", attachment.bone) }
    }

    /**
     * Both item arrays are always written, even when empty. Armor slots are written in enum
     * declaration order, not map order, and slots without an attachment are left out.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        add("items_main", JsonArray().also { array -> itemsMain.forEach { array.add(it.toJson()) } })
        add("items_off", JsonArray().also { array -> itemsOff.forEach { array.add(it.toJson()) } })
        add("armor_slots", JsonObject().also { slots ->
            SparkArmorBindingSlot.entries.forEach { type ->
                armorSlots[type]?.let { slots.add(type.jsonName, it.toJson()) }
            }
        })
    }

    companion object {
        /**
         * Throws IllegalArgumentException when the root is not an object. A missing or non-object
         * armor_slots gives an empty armor map. Entries whose key is not a known slot name, or
         * whose value SparkEquipmentAttachment.fromJson rejects with null, are dropped without
         * error.
         */
        fun fromJson(element: JsonElement): SparkEquipmentBindingConfig {
            require(element.isJsonObject) { "Equipment binding root must be a JSON object." }
            val obj = element.asJsonObject
            val itemsMain = obj.attachments("items_main")
            val itemsOff = obj.attachments("items_off")
            val armor = buildMap {
                val armorElement = obj.get("armor_slots")
                if (armorElement != null && armorElement.isJsonObject) {
                    for ((key, value) in armorElement.asJsonObject.entrySet()) {
                        val slot = SparkArmorBindingSlot.fromJsonName(key) ?: continue
                        val attachment = SparkEquipmentAttachment.fromJson(value) ?: continue
                        put(slot, attachment)
                    }
                }
            }
            return SparkEquipmentBindingConfig(itemsMain, itemsOff, armor)
        }

        /**
         * JsonParser.parseString throws on malformed JSON text; a well-formed non-object root then
         * fails in fromJson's require.
         */
        fun parse(raw: String): SparkEquipmentBindingConfig =
            fromJson(JsonParser.parseString(raw))

        /**
         * Each slot takes the first candidate name the model has as a bone. With a null model
         * nothing matches and the config is empty. Slots may share a bone: a model with only
         * "body" binds both CHEST and LEGGINGS to it, and one with "leftLeg" but no foot bone
         * binds LEFT_LEG and LEFT_BOOT to "leftLeg".
         */
        fun defaultFor(model: OModel?): SparkEquipmentBindingConfig {
            val main = firstExisting(model, "rightItem", "right_item", "right_arm_item")
            val off = firstExisting(model, "leftItem", "left_item", "left_arm_item")
            val armor = buildMap {
                firstExisting(model, "armor_helmet", "head")?.let { put(SparkArmorBindingSlot.HELMET, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_chest", "waist", "body", "torso")?.let { put(SparkArmorBindingSlot.CHEST, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_legs", "waist", "body", "torso")?.let { put(SparkArmorBindingSlot.LEGGINGS, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_leftArm", "armor_left_arm", "leftArm", "left_arm")?.let { put(SparkArmorBindingSlot.LEFT_ARM, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_rightArm", "armor_right_arm", "rightArm", "right_arm")?.let { put(SparkArmorBindingSlot.RIGHT_ARM, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_leftLeg", "armor_left_leg", "leftLeg", "left_leg")?.let { put(SparkArmorBindingSlot.LEFT_LEG, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_rightLeg", "armor_right_leg", "rightLeg", "right_leg")?.let { put(SparkArmorBindingSlot.RIGHT_LEG, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_leftBoot", "armor_left_boot", "leftFoot", "left_foot", "leftLeg", "left_leg")?.let { put(SparkArmorBindingSlot.LEFT_BOOT, SparkEquipmentAttachment(it)) }
                firstExisting(model, "armor_rightBoot", "armor_right_boot", "rightFoot", "right_foot", "rightLeg", "right_leg")?.let { put(SparkArmorBindingSlot.RIGHT_BOOT, SparkEquipmentAttachment(it)) }
            }
            // Each hand gets at most one attachment; a hand with no matching bone gets an empty
            // list.
            return SparkEquipmentBindingConfig(
                itemsMain = main?.let { listOf(SparkEquipmentAttachment(it)) } ?: emptyList(),
                itemsOff = off?.let { listOf(SparkEquipmentAttachment(it)) } ?: emptyList(),
                armorSlots = armor,
            )
        }

        // Returns the first candidate bone name present in the model, or null.
        private fun firstExisting(model: OModel?, vararg names: String): String? =
            names.firstOrNull { model?.hasBone(it) == true }
    }
}

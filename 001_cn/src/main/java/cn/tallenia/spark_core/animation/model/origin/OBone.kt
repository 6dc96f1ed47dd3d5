package cn.tallenia.spark_core.animation.model.origin

import net.minecraft.world.phys.Vec3

/**
 * A bone of a model: its [pivot] (model units), its rest [rotation] (radians, Z-Y-X), its parent
 * by name and the cubes and locators it carries.
 */
class OBone(
    val name: String,
    val pivot: Vec3,
    val rotation: Vec3,
    val parentName: String?,
    val cubes: List<OCube> = emptyList(),
    val locators: LinkedHashMap<String, OLocator> = LinkedHashMap(),
) {
    /** The parent bone, linked when the model is built; null for a root bone. */
    var parent: OBone? = null
        /**
         * Only OModel links the parent; other code can read it but not set it.
         */
        internal set

    /**
     * Filled by OModel's init, in the order the bones are listed.
     */
    val children: MutableList<OBone> = mutableListOf()

    override fun toString(): String = "OBone($name)"
}

package cn.tallenia.spark_core.animation.model.origin

import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.world.phys.Vec3
import java.util.concurrent.ConcurrentHashMap

/**
 * A model's skeleton: bones in parent-before-child order, with their cubes and locators. Read from
 * the Bedrock geometry format (`*.geo.json`): lengths in pixels become blocks (1/16), angles in
 * degrees become radians.
 */
class OModel(
    bones: List<OBone>,
) {
    /**
     * Keeps the order of the given list, which parse makes parent-first.
     */
    val bones: LinkedHashMap<String, OBone> = LinkedHashMap()

    /** Every locator of every bone by name; each locator knows its bone. */
    val locators: LinkedHashMap<String, OLocator> = LinkedHashMap()

    init {
        // Every bone is registered before any links are made, so a parent listed after its child
        // is still found.
        bones.forEach { this.bones[it.name] = it }
        bones.forEach { bone ->
            bone.parent = bone.parentName?.let { this.bones[it] }
            // An unknown parent name leaves parent null, and the bone acts as a root.
            bone.parent?.children?.add(bone)
            bone.cubes.forEach { it.rootBone = bone }
            bone.locators.forEach { (name, locator) ->
                locator.bone = bone
                // Locator names are shared across bones: a later bone's locator with the same name
                // replaces the earlier one.
                locators[name] = locator
            }
        }
    }

    fun getBone(name: String): OBone? = bones[name]

    fun hasBone(name: String): Boolean = bones.containsKey(name)

    fun getLocator(name: String): OLocator? = locators[name]

    /** The bone's name as the model spells it: an exact match first, then one ignoring case. */
    fun findBoneName(name: String): String? {
        if (bones.containsKey(name)) return name
        // If several bones differ from the name only by case, the first in bone order wins.
        return bones.keys.firstOrNull { it.equals(name, ignoreCase = true) }
    }

    companion object {
        /**
         * Bedrock lengths are in pixels, 16 to a block, so 8 pixels becomes 0.5.
         */
        private const val PIXEL = 1.0 / 16.0

        /**
         * Shared by every index without a loaded model; it has no bones or locators.
         */
        @JvmStatic
        val EMPTY = OModel(emptyList())

        /** The loaded models: the built-in humanoid models, read from the classpath on first use. */
        @JvmStatic
        val ORIGINS: MutableMap<ModelIndex, OModel> = ConcurrentHashMap<ModelIndex, OModel>().also { origins ->
            DefaultHumanoidModel.builtinModelResources.forEach { (index, path) ->
                readResource(path)?.let { origins[index] = parse(it) }
            }
        }

        /**
         * Returns EMPTY rather than null, so callers always get a model.
         */
        @JvmStatic
        fun getOrEmpty(index: ModelIndex): OModel = ORIGINS[index] ?: EMPTY

        /**
         * A missing resource gives null, and that built-in model is skipped.
         */
        private fun readResource(path: String): String? =
            OModel::class.java.classLoader.getResourceAsStream(path)?.use { String(it.readAllBytes(), Charsets.UTF_8) }

        /** Reads the first geometry of a Bedrock geometry document. */
        @JvmStatic
        fun parse(json: String): OModel {
            // Malformed JSON or a root that is not an object throws.
            val root = JsonParser.parseString(json).asJsonObject
            // Only the first geometry is read; any others are ignored.
            val geometry = root.getAsJsonArray("minecraft:geometry")?.firstOrNull()?.asJsonObject
                ?: throw IllegalArgumentException("no minecraft:geometry")
            val bones = geometry.getAsJsonArray("bones")?.map { parseBone(it.asJsonObject) } ?: emptyList()
            // Parents are placed before their children, so a bone's pose is always built after its
            // parent's.
            val byName = bones.associateBy { it.name }
            val ordered = LinkedHashMap<String, OBone>()
            // Depth-first, so a parent is placed before its child. A bone already placed is not
            // added again, and a parent name with no bone is skipped.
            fun visit(bone: OBone) {
                if (bone.name in ordered) return
                bone.parentName?.let { byName[it] }?.let(::visit)
                ordered[bone.name] = bone
            }
            // Bones with no parent-child relation keep their file order.
            bones.forEach(::visit)
            return OModel(ordered.values.toList())
        }

        private fun parseBone(obj: JsonObject): OBone {
            val locators = LinkedHashMap<String, OLocator>()
            obj.getAsJsonObject("locators")?.entrySet()?.forEach { (name, value) ->
                locators[name] = if (value.isJsonArray) {
                    // A locator given as a bare array is an offset with no rotation.
                    OLocator(vec(value, PIXEL), Vec3.ZERO)
                } else {
                    val o = value.asJsonObject
                    OLocator(vec(o.get("offset"), PIXEL), radians(o.get("rotation")))
                }
            }
            val cubes = obj.getAsJsonArray("cubes")?.map { c ->
                val cube = c.asJsonObject
                OCube(
                    originPos = vec(cube.get("origin"), PIXEL),
                    size = vec(cube.get("size"), PIXEL),
                    pivot = vec(cube.get("pivot"), PIXEL),
                    rotation = radians(cube.get("rotation")),
                    inflate = (cube.get("inflate")?.asDouble ?: 0.0) * PIXEL,
                )
            } ?: emptyList()
            // The name is required; a bone without one throws.
            return OBone(
                name = obj.get("name").asString,
                pivot = vec(obj.get("pivot"), PIXEL),
                rotation = radians(obj.get("rotation")),
                parentName = obj.get("parent")?.asString,
                cubes = cubes,
                locators = locators,
            )
        }

        private fun vec(element: JsonElement?, scale: Double): Vec3 {
            // A missing or non-array value gives zero. An array with fewer than three entries
            // throws.
            val array = element as? JsonArray ?: return Vec3.ZERO
            return Vec3(array[0].asDouble * scale, array[1].asDouble * scale, array[2].asDouble * scale)
        }

        /**
         * Converts degrees to radians: 90 becomes about 1.5708.
         */
        private fun radians(element: JsonElement?): Vec3 = vec(element, Math.PI / 180.0)
    }
}

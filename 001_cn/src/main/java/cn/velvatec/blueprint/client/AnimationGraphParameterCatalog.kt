/*
 * Sorts, groups and describes animation graph parameter names for a sidebar suggestion list. A
 * trimmed name found in the library's standard parameter list goes into the animation, kinematics
 * or other category by substring matching, and any other name is custom. Kinematic names also get
 * a subgroup, so their path has two segments. That path decides sort order through groupOrder and
 * becomes display text through localizedGroupPath, which uses I18n keys and falls back to the
 * built-in titles. Descriptions come first from the standard parameter, then from a "description"
 * string in the JSON definition, and last from fixed text.
 */
package cn.velvatec.blueprint.client

import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphInputParameters
import com.google.gson.JsonObject
import net.minecraft.client.resources.language.I18n
import net.minecraft.network.chat.Component
import java.util.Locale

object AnimationGraphParameterCatalog {
    /**
     * The order value fills the hundreds place of the key that groupOrder returns, so every
     * category sorts as a block before the next one.
     */
    enum class Category(val title: String, val order: Int) {
        KINEMATICS("实体运动学参数", 0),
        ANIMATION("动画参数", 1),
        OTHER("其他参数", 2),
        CUSTOM("自定义参数", 3),
    }

    /**
     * Titles become the second segment of a kinematic categoryPath, and order becomes the
     * sub-order inside the kinematics block.
     */
    private enum class KinematicGroup(val title: String, val order: Int) {
        INPUT("移动输入", 0),
        SPEED("速度与加速度", 1),
        AIR("地面与空中", 2),
        FACING("朝向与身体", 3),
        GAIT("步态与过渡", 4),
        OTHER("其他运动学", 5),
    }

    /**
     * Keys are exact names, and if two standard parameters share a name, associateBy keeps the
     * last one.
     */
    private val standardByName = AnimationGraphInputParameters.STANDARD_PARAMETERS.associateBy { it.name }

    /**
     * Names listed here go to ANIMATION even when they also hold kinematic keywords. For example,
     * "locomotion_target_speed_per_tick" contains "speed" but is tested first.
     */
    private val animationStandardNames = setOf(
        "root_motion_body_yaw",
        "jumpAnimationMode",
        "locomotion_root_motion_visual_yaw",
        "locomotion_root_motion_visual_yaw_active",
        "locomotion_target_speed_per_tick",
        "turn_request",
        "turn_layer_weight",
        "turn_play_rate",
        "turn_request_generation",
        "is_playing_turn",
        "overlay_mode_id",
        "overlay_mode_tag",
        "locomotion_action_id",
        "locomotion_action_tag",
    )

    /**
     * These keywords are matched as plain substrings of the lowercased name, and only after every
     * animation test has failed.
     */
    private val kinematicKeywords = setOf(
        "speed",
        "input",
        "locomotion",
        "ground",
        "jump",
        "fall",
        "sprint",
        "crouch",
        "swim",
        "fly",
        "climb",
        "vertical",
        "velocity",
        "acceleration",
        "movement",
        "moving",
        "gait",
        "yaw",
        "pitch",
        "aim",
        "hips",
    )

    fun category(name: String): Category {
        val cleanName = name.trim()
        // Membership is checked on the trimmed name with its case kept, while later tests use the
        // lowercased form.
        if (!standardByName.containsKey(cleanName)) return Category.CUSTOM
        val normalized = cleanName.lowercase(Locale.ROOT)
        return when {
            // This branch comes before the kinematic one, so the short substrings "ik" and "anim"
            // send any standard name that contains those letters to ANIMATION.
            cleanName in animationStandardNames ||
                normalized.contains("root_motion") ||
                normalized.contains("rootmotion") ||
                normalized.contains("ik") ||
                normalized.contains("animation") ||
                normalized.contains("anim") ||
                normalized.contains("layer") ||
                normalized.contains("overlay") ||
                normalized.contains("turn_") -> Category.ANIMATION
            // For example, a standard name containing "sprint" and no animation substring becomes
            // KINEMATICS.
            kinematicKeywords.any { normalized.contains(it) } -> Category.KINEMATICS

            else -> Category.OTHER
        }
    }

    fun categoryTitle(name: String): String = category(name).title

    /**
     * Only kinematic names get two segments. A standard name containing "velocity" gives the
     * kinematics title, a slash, then the speed-group title.
     */
    fun categoryPath(name: String): String = when (val category = category(name)) {
        Category.KINEMATICS -> "${category.title}/${kinematicGroup(name).title}"
        Category.ANIMATION,
        Category.OTHER,
        Category.CUSTOM,
        -> category.title
    }

    /**
     * The group is split only at the first slash and compared against the built-in titles, so it
     * must be a path built by categoryPath. Unknown groups are returned unchanged.
     */
    fun localizedGroupPath(group: String): String {
        val parts = group.split('/', limit = 2)
        return if (parts.firstOrNull() == Category.KINEMATICS.title) {
            if (parts.size == 1) {
                text(
                    "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics",
                    Category.KINEMATICS.title,
                )
            } else {
                // A second segment that matches no subgroup title passes through untranslated.
                val child = when (parts[1]) {
                    KinematicGroup.INPUT.title -> text(
                        "screen.dbe_npc.animation_graph.sidebar.suggestion.group.input",
                        parts[1],
                    )

                    KinematicGroup.SPEED.title -> text(
                        "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics_speed",
                        parts[1],
                    )

                    KinematicGroup.AIR.title -> text(
                        "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics_ground",
                        parts[1],
                    )

                    KinematicGroup.FACING.title -> text(
                        "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics_facing",
                        parts[1],
                    )

                    KinematicGroup.GAIT.title -> text(
                        "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics_gait",
                        parts[1],
                    )

                    KinematicGroup.OTHER.title -> text(
                        "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics_other",
                        parts[1],
                    )

                    else -> parts[1]
                }
                // The translated child is put into the path key's pattern, or into "Kinematics/%s"
                // when that key is missing.
                formatted(
                    "screen.dbe_npc.animation_graph.sidebar.suggestion.group.kinematics_path",
                    "Kinematics/%s",
                    child,
                )
            }
        } else {
            when (group) {
                Category.ANIMATION.title -> text("screen.dbe_npc.animation_graph.sidebar.suggestion.group.animation", group)
                Category.OTHER.title -> text("screen.dbe_npc.animation_graph.sidebar.suggestion.group.other", group)
                Category.CUSTOM.title -> text("screen.dbe_npc.animation_graph.sidebar.suggestion.group.custom", group)
                else -> group
            }
        }
    }

    /**
     * Segments are trimmed and blank ones are dropped. Kinematics/gait gives 0*100+4 = 4,
     * animation gives 100, and custom gives 300. An unknown kinematic subgroup gives 99, and an
     * unknown category gives 999.
     */
    fun groupOrder(group: String): Int {
        val parts = group.split('/').map { it.trim() }.filter { it.isNotBlank() }
        val category = Category.entries.firstOrNull { it.title == parts.firstOrNull() } ?: return 999
        val subOrder = if (category == Category.KINEMATICS) {
            KinematicGroup.entries.firstOrNull { it.title == parts.getOrNull(1) }?.order ?: 99
        } else {
            0
        }
        return category.order * 100 + subOrder
    }

    /**
     * Unlike category, the name is not trimmed here. A standard parameter with a blank description
     * gets fixed text instead of falling through to the definition.
     */
    fun description(name: String, definition: JsonObject? = null): String {
        standardByName[name]?.let {
            return it.description.ifBlank { "标准动画参数" }
        }
        // The primitive check keeps asString off JSON objects and arrays, and a non-blank
        // primitive string wins over the fixed fallback.
        definition?.get("description")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return "玩家自定义动画图参数"
    }

    /**
     * This follows the same fallback order as description, but standard parameters always use the
     * translated built-in text and ignore their own description field.
     */
    fun localizedDescription(name: String, definition: JsonObject? = null): String {
        standardByName[name]?.let { return localizedStandardDescription(it) }
        definition?.get("description")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return text(
            "screen.dbe_npc.animation_graph.sidebar.suggestion.custom_parameter",
            "Custom animation graph parameter",
        )
    }

    fun localizedStandardDescription(parameter: AnimationGraphInputParameters.StandardParameter): String {
        // The key is built from the parameter name, and the library's displayName is used when
        // that key has no translation.
        val displayKey = "screen.dbe_npc.animation_graph.sidebar.suggestion.standard_parameter.name.${parameter.name}"
        val displayName = text(displayKey, parameter.displayName)
        return formatted(
            "screen.dbe_npc.animation_graph.sidebar.suggestion.standard_parameter",
            "%s: Built-in animation graph parameter",
            displayName,
        )
    }

    /**
     * Only the keys of the JSON object are used. A blank query keeps every key, and any other
     * query keeps keys that contain it, ignoring case. Keys sort by group order, then by
     * lowercased name.
     */
    fun sortedNames(parameters: JsonObject, query: String = ""): List<String> {
        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        return parameters.entrySet()
            .asSequence()
            .map { it.key }
            .filter {
                normalizedQuery.isBlank() ||
                    it.lowercase(Locale.ROOT).contains(normalizedQuery)
            }
            .sortedWith(
                compareBy<String> { groupOrder(categoryPath(it)) }
                    .thenBy { it.lowercase(Locale.ROOT) },
            )
            .toList()
    }

    /**
     * Only kinematic names reach this method, and the first matching list wins. A name with both
     * "input" and "speed" lands in INPUT, while "vertical_speed" lands in SPEED.
     */
    private fun kinematicGroup(name: String): KinematicGroup {
        val normalized = name.trim().lowercase(Locale.ROOT)
        return when {
            listOf("input", "intent", "blend", "should_move", "has_input")
                .any { normalized.contains(it) } -> KinematicGroup.INPUT

            listOf("speed", "velocity", "acceleration", "vertical")
                .any { normalized.contains(it) } -> KinematicGroup.SPEED

            listOf("jump", "ground", "fall", "fly", "swim", "climb")
                .any { normalized.contains(it) } -> KinematicGroup.AIR

            listOf("yaw", "pitch", "aim", "facing", "rotation", "hips", "head")
                .any { normalized.contains(it) } -> KinematicGroup.FACING

            listOf("gait", "transition", "sprint", "crouch")
                .any { normalized.contains(it) } -> KinematicGroup.GAIT

            else -> KinematicGroup.OTHER
        }
    }

    /**
     * This returns the translation for the client's current language when the key exists, and
     * otherwise returns the fallback.
     */
    private fun text(key: String, fallback: String): String {
        return if (I18n.exists(key)) I18n.get(key) else fallback
    }

    /**
     * The translated path resolves the arguments through a translatable component. The fallback is
     * formatted with Locale.ROOT so that number formatting does not depend on the system locale.
     */
    private fun formatted(key: String, fallback: String, vararg args: Any): String {
        return if (I18n.exists(key)) {
            Component.translatable(key, *args).string
        } else {
            String.format(Locale.ROOT, fallback, *args)
        }
    }
}

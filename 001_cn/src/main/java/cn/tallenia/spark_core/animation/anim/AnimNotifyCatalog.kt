/*
 * Builds a fixed registry of animation notify types. Each type maps to a descriptor holding its
 * kind (point or time-range state), its authoring field schemas with defaults, a category, a
 * description and an icon key. Lookups by type name ignore case. editableDescriptors filters and
 * orders descriptors for editing, and descriptorsByCategory groups that ordered list, so the
 * groups keep the same category order. One helper builds the particle effect fields for both the
 * point variant and the state variant.
 */
package cn.tallenia.spark_core.animation.anim

import cn.velvatec.authoring.AuthoringFieldSchema
import cn.velvatec.authoring.AuthoringFieldType

object AnimNotifyCatalog {
    /**
     * These strings serve both as keys in descriptors and as the first argument of each
     * descriptor.
     */
    const val FOOTSTEP = "Footstep"
    const val PARTICLE_EFFECT = "ParticleEffect"
    const val PARTICLE_EFFECT_STATE = "ParticleEffectState"
    const val MOTION_WARP = "MotionWarp"
    const val IK_LOCK = "IkLock"
    const val LEGACY_SCRIPT = "LegacyScript"

    /**
     * Leaves out LEGACY_SCRIPT even though it has a descriptor. linkedSetOf keeps this insertion
     * order when the set is iterated.
     */
    val standardTypes: Set<String> = linkedSetOf(FOOTSTEP, PARTICLE_EFFECT, PARTICLE_EFFECT_STATE, MOTION_WARP, IK_LOCK)
    /**
     * Holds the same five types as standardTypes but in a different order, with FOOTSTEP last.
     * LEGACY_SCRIPT is absent from both.
     */
    val editableTypes: List<String> = listOf(PARTICLE_EFFECT, PARTICLE_EFFECT_STATE, MOTION_WARP, IK_LOCK, FOOTSTEP)
    /**
     * The index here is the sort rank in editableDescriptors: Motion is 0, Effects is 1 and Legacy
     * is 2.
     */
    private val categoryOrder = listOf("Motion", "Effects", "Legacy")

    /**
     * linkedMapOf keeps insertion order, so descriptors.values and descriptor() both scan in this
     * order. All keys are distinct even when case is ignored, so at most one entry can match a
     * lookup.
     */
    val descriptors: Map<String, AnimNotifyDescriptor> = linkedMapOf(
        FOOTSTEP to AnimNotifyDescriptor(FOOTSTEP, AnimNotifyKind.POINT, listOf(
            AuthoringFieldSchema("foot", AuthoringFieldType.ENUM, "left", listOf("left", "right")),
            AuthoringFieldSchema("surface", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("effectTag", AuthoringFieldType.GAMEPLAY_TAG, "ability.footstep"),
            AuthoringFieldSchema("volume", AuthoringFieldType.FLOAT, 1.0)
        ), category = "Effects", description = "Point event for footstep effects and surface-aware audio.", iconKey = "footstep"),
        PARTICLE_EFFECT to AnimNotifyDescriptor(PARTICLE_EFFECT, AnimNotifyKind.POINT, particleEffectFields(false),
            category = "Effects", description = "Spawn a particle effect at a point in the animation.", iconKey = "particle"),
        PARTICLE_EFFECT_STATE to AnimNotifyDescriptor(
            PARTICLE_EFFECT_STATE, AnimNotifyKind.STATE,
            particleEffectFields(true),
            category = "Effects", description = "Spawn and control a particle effect during an animation time range.",
            iconKey = "particle_range"
        ),
        MOTION_WARP to AnimNotifyDescriptor(
            MOTION_WARP, AnimNotifyKind.STATE, listOf(
                AuthoringFieldSchema("mode", AuthoringFieldType.ENUM, "rotation", listOf("rotation", "skew")),
                AuthoringFieldSchema("id", AuthoringFieldType.STRING, "MotionWarp"),
                AuthoringFieldSchema("rootBoneName", AuthoringFieldType.BONE, "root"),
                AuthoringFieldSchema("warpTargetName", AuthoringFieldType.STRING, "target"),
                AuthoringFieldSchema("warpTranslation", AuthoringFieldType.BOOLEAN, true),
                AuthoringFieldSchema("ignoreYAxis", AuthoringFieldType.BOOLEAN, false),
                AuthoringFieldSchema("warpRotation", AuthoringFieldType.BOOLEAN, true),
                AuthoringFieldSchema("rotationType", AuthoringFieldType.ENUM, "default", listOf("default", "facing")),
                AuthoringFieldSchema("rotationMethod", AuthoringFieldType.ENUM, "slerp", listOf("slerp", "slerp_clamped", "constant_rate")),
                AuthoringFieldSchema("warpRotationTimeMultiplier", AuthoringFieldType.FLOAT, 1.0),
                AuthoringFieldSchema("maxRotationRate", AuthoringFieldType.FLOAT, 0.0),
                AuthoringFieldSchema("warpPointAnimProvider", AuthoringFieldType.ENUM, "none", listOf("none", "static", "bone")),
                AuthoringFieldSchema("warpPointBoneName", AuthoringFieldType.BONE, ""),
                AuthoringFieldSchema("addTranslationEasing", AuthoringFieldType.ENUM, "linear", listOf("linear", "ease_in", "ease_out", "ease_in_out")),
                AuthoringFieldSchema("clampTargetByCollision", AuthoringFieldType.BOOLEAN, false),
                AuthoringFieldSchema("pathMode", AuthoringFieldType.ENUM, "direct", listOf("direct", "avoid_obstacles"))
            ), category = "Motion", description = "Motion warping window for rotation or skew adjustment.", iconKey = "warp"
        ),
        IK_LOCK to AnimNotifyDescriptor(IK_LOCK, AnimNotifyKind.STATE, listOf(
            AuthoringFieldSchema("boneName", AuthoringFieldType.BONE, "leftFoot"), AuthoringFieldSchema("amount", AuthoringFieldType.FLOAT, 1.0)
        ), category = "Motion", description = "Timed IK lock amount for a named bone.", iconKey = "anchor"),
        LEGACY_SCRIPT to AnimNotifyDescriptor(LEGACY_SCRIPT, AnimNotifyKind.POINT, listOf(
            AuthoringFieldSchema("script", AuthoringFieldType.STRING, "")
        ), category = "Legacy", description = "Raw timeline script escape hatch for hand-authored JS.", iconKey = "script", legacy = true)
    )

    /**
     * Does a linear case-insensitive scan. "footstep" returns true, but "legacyscript" returns
     * false because that type is not in standardTypes.
     */
    fun isStandard(type: String): Boolean = standardTypes.any { it.equals(type, ignoreCase = true) }

    /**
     * Returns the first key that matches when case is ignored, or null when no key matches.
     */
    fun descriptor(type: String): AnimNotifyDescriptor? =
        descriptors.entries.firstOrNull { it.key.equals(type, ignoreCase = true) }?.value

    /**
     * Unknown types fall back to POINT, so callers get the same result for an unknown type as for
     * a real point notify.
     */
    fun kindFor(type: String): AnimNotifyKind = descriptor(type)?.kind ?: AnimNotifyKind.POINT

    /**
     * A descriptor is dropped when it is not editable or when it is legacy, so LEGACY_SCRIPT is
     * always excluded. A null kind keeps both kinds. Sorting ranks by categoryOrder index first,
     * then by category name, then by displayName. For example, with kind STATE the Motion entries
     * MotionWarp and IkLock (rank 0) come before ParticleEffectState (Effects, rank 1).
     */
    fun editableDescriptors(kind: AnimNotifyKind? = null): List<AnimNotifyDescriptor> =
        descriptors.values
            .filter { it.editable && !it.legacy && (kind == null || it.kind == kind) }
            // Categories missing from categoryOrder sort after the known ones
            .sortedWith(
                compareBy<AnimNotifyDescriptor> { categoryOrder.indexOf(it.category).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                    .thenBy { it.category }
                    .thenBy { it.displayName }
            )

    /**
     * groupBy keeps keys in the order it first sees them, so the map iterates categories in sorted
     * order. With kind null that gives Motion, then Effects.
     */
    fun descriptorsByCategory(kind: AnimNotifyKind? = null): Map<String, List<AnimNotifyDescriptor>> =
        editableDescriptors(kind).groupBy { it.category }

    /**
     * Called once per particle descriptor. false gives the 12 shared fields with binding
     * defaulting to "detached". true gives a binding default of "bound_to_anchor" plus 5 lifetime
     * fields, 17 fields in total.
     */
    private fun particleEffectFields(includeStateFields: Boolean): List<AuthoringFieldSchema> {
        // A mutable list is needed so the state-only fields can be appended below.
        val fields = mutableListOf(
            AuthoringFieldSchema("effectId", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("effectAlias", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("anchorType", AuthoringFieldType.ENUM, "entity", listOf("entity", "locator", "bone", "socket", "world")),
            AuthoringFieldSchema("locator", AuthoringFieldType.STRING, ""),
            AuthoringFieldSchema("boneName", AuthoringFieldType.BONE, ""),
            AuthoringFieldSchema("socketName", AuthoringFieldType.SOCKET, ""),
            AuthoringFieldSchema("offset", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
            AuthoringFieldSchema("offsetSpace", AuthoringFieldType.ENUM, "anchor", listOf("anchor", "world")),
            AuthoringFieldSchema("rotationMode", AuthoringFieldType.ENUM, "anchor_plus_custom", listOf("none", "anchor", "custom", "anchor_plus_custom")),
            AuthoringFieldSchema("rotation", AuthoringFieldType.VEC3, listOf(0.0, 0.0, 0.0)),
            AuthoringFieldSchema("scale", AuthoringFieldType.VEC3, listOf(1.0, 1.0, 1.0)),
            AuthoringFieldSchema(
                "binding", AuthoringFieldType.ENUM,
                if (includeStateFields) "bound_to_anchor" else "detached",
                listOf("detached", "bound_to_entity", "bound_to_anchor")
            )
        )
        // Time-range variants also control the effect's lifetime
        if (includeStateFields) {
            // The state-only fields are appended after the shared ones, so the shared fields sit
            // at the same positions in both variants.
            fields += AuthoringFieldSchema("updateTransform", AuthoringFieldType.BOOLEAN, true)
            fields += AuthoringFieldSchema("stopOnEnd", AuthoringFieldType.BOOLEAN, true)
            fields += AuthoringFieldSchema("stopMode", AuthoringFieldType.ENUM, "remove_immediately", listOf("remove_immediately", "stop_emitting", "let_particles_finish"))
            fields += AuthoringFieldSchema("restartPolicy", AuthoringFieldType.ENUM, "restart", listOf("restart", "reuse_existing", "ignore_if_active"))
            fields += AuthoringFieldSchema("instanceKey", AuthoringFieldType.STRING, "")
        }
        // Each call builds a new list, so the two particle descriptors do not share a field list
        // instance.
        return fields
    }
}

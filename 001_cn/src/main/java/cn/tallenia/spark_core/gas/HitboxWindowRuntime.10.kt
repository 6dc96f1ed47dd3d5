package cn.tallenia.spark_core.gas

import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {

    /**
     * priority orders object types; lower values come first, so BODY ranks ahead of attack,
     * defense and collision boxes.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    /**
     * detectedObjectTypes defaults from role, so changing role without passing types also changes
     * what the window detects.
     */
    data class WindowConfig @JvmOverloads constructor(
        val hitOnce: Boolean = true,
        val shape: Vec3 = Vec3(1.0, 1.0, 1.0),
        val offset: Vec3 = Vec3.ZERO,
        val sourceBone: String? = null,
        val sourceSocket: String? = null,
        val livingOnly: Boolean = true,
        val includeOwner: Boolean = false,
        val maxTargets: Int = Int.MAX_VALUE,
        val customFields: Map<String, Any> = emptyMap(),
        val role: WindowRole = WindowRole.ATTACK,
        val detectedObjectTypes: Set<CollisionObjectType> = defaultDetectedObjectTypes(role),
        val noVolume: Boolean = false,
    )

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    /**
     * generation distinguishes successive windows under the same key.
     */
    data class WindowHandle(
        val key: WindowKey,
        val generation: Long,
    )

}

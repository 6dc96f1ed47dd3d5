package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {
    // Where a target candidate was found.
    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds"),
    }

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION
    }

    data class CollisionContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val position: Vec3,
        val targetFields: Map<String, Any>,
    ) {
        /**
         * scope_id and window_id are null when the contact has no target window.
         */
        fun toPayload(): Map<String, Any?> = linkedMapOf(
            "entity_id" to entityId,
            "object_type" to objectType.payloadName,
            "scope_id" to targetWindow?.scopeId,
            "window_id" to targetWindow?.windowId,
            "position" to position,
            "custom_fields" to targetFields,
        )
    }

    /**
     * Ordered from BODY at 0 to COLLISION_BOX at 3; the priority value is internal so only this
     * module can rank contact types by it.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    /**
     * Keeps targetNoVolume, which CollisionContact drops, so it must be used before a pending
     * contact is turned into a public one.
     */
    private data class PendingContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>,
    )

    private class HitboxSensorOwner(
        override val physicsLevel: PhysicsLevel,
        val entity: Entity,
        val key: WindowKey,
        role: WindowRole,
        customFields: Map<String, Any>,
        noVolume: Boolean,
    ) : PhysicsHost {
        /**
         * Concurrent map because the sensor's bodies may be added or removed from a physics thread
         * while game code reads them.
         */
        override val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject> = ConcurrentHashMap()

        /**
         * Role, fields and noVolume are volatile so a thread reading contacts sees the latest
         * update() values without locking.
         */
        @Volatile
        var role: WindowRole = role

        @Volatile
        var customFields: Map<String, Any> = customFields

        @Volatile
        var noVolume: Boolean = noVolume

        /**
         * The three fields are written one by one, so a concurrent reader may briefly see a new
         * role with old custom fields.
         */
        fun update(role: WindowRole, customFields: Map<String, Any>, noVolume: Boolean) {
            this.role = role
            this.customFields = customFields
            this.noVolume = noVolume
        }
    }

    data class DebugSnapshot(
        val key: WindowKey,
        val dimension: ResourceKey<Level>,
        val bounds: AABB,
        val hitCount: Int,
    )

}

package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.gas.sync.HitboxWindowDebugSyncPayload
import cn.tallenia.spark_core.util.math.toQuaternionf
import com.jme3.math.Vector3f
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Quaternionf
import org.slf4j.Logger

// This file shows part 4 of 12 of the HitboxWindowRuntime object. This part builds the debug
// payload of a hitbox window and computes swept boxes, sensor bounds and oriented offsets.
// Members used here, declared in other parts:
//   fun consumePendingHits(owner, key, state, from, to, attachedSamples: List<SensorBounds>? = null): SampleResult
//   val config: WindowConfig
//   val collectedTargets: LinkedHashMap<Int, AbilityTargetData.EntityTarget>
//   val collectedContacts: LinkedHashMap<HitboxContactKey, CollisionContact>
//   val collectedObservedContacts: LinkedHashMap<ObservedHitboxContactKey, CollisionContact>
//   class CollisionContact
//   class SampleResult
//   class SensorBounds
//   class WindowConfig
//   class WindowKey
//   class WindowState
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
object HitboxWindowRuntime {
    private val logger: Logger = SparkCore.logger("HitboxWindow")

    // Debug payload describing everything the window has collected so far.
    private fun collectedPayload(state: WindowState): Map<String, Any> = mapOf(
        "target_data" to AbilityTargetData.EntityList(state.collectedTargets.values.toList()),
        "entity_ids" to state.collectedTargets.keys.toList(),
        "hit_count" to state.collectedContacts.size,
        "body_hit_count" to state.collectedTargets.size,
        "collision_contacts" to state.collectedContacts.values.map { it.toPayload() },
        "collision_entity_ids" to state.collectedContacts.values.map { it.entityId },
        "observed_collision_contacts" to state.collectedObservedContacts.values.map { it.toPayload() },
        "observed_collision_entity_ids" to state.collectedObservedContacts.values.map { it.entityId },
        "collected_target_data" to AbilityTargetData.EntityList(state.collectedTargets.values.toList()),
        "collected_entity_ids" to state.collectedTargets.keys.toList(),
        "collected_hit_count" to state.collectedContacts.size,
        "collected_body_hit_count" to state.collectedTargets.size,
        "collected_collision_contacts" to state.collectedContacts.values.map { it.toPayload() },
        "collected_collision_entity_ids" to state.collectedContacts.values.map { it.entityId },
        "max_targets" to state.config.maxTargets,
        "hit_once" to state.config.hitOnce,
        "custom_fields" to state.config.customFields,
    )

    /**
     * The box covers both the start and end positions grown by the half extents, so a fast sweep
     * between samples still overlaps anything it passed through. Example: from (0,0,0), to
     * (2,0,0), shape (1,1,1) gives x from -0.5 to 2.5.
     */
    private fun sweptBox(from: Vec3, to: Vec3, shape: Vec3, offset: Vec3, owner: Entity?): AABB {
        val half = resolvedHalfExtents(shape)
        val orientedOffset = orientedOffset(owner = owner, offset = offset)
        val shiftedFrom = from.add(orientedOffset)
        val shiftedTo = to.add(orientedOffset)
        return AABB(
            min(shiftedFrom.x, shiftedTo.x) - half.x,
            min(shiftedFrom.y, shiftedTo.y) - half.y,
            min(shiftedFrom.z, shiftedTo.z) - half.z,
            max(shiftedFrom.x, shiftedTo.x) + half.x,
            max(shiftedFrom.y, shiftedTo.y) + half.y,
            max(shiftedFrom.z, shiftedTo.z) + half.z,
        )
    }

    /**
     * Negative shape sizes count by magnitude, and each half extent is at least 0.001, so a zero
     * shape still yields a box with volume.
     */
    private fun resolvedHalfExtents(shape: Vec3): Vec3 = Vec3(
        max(abs(shape.x) * 0.5, 0.001),
        max(abs(shape.y) * 0.5, 0.001),
        max(abs(shape.z) * 0.5, 0.001),
    )

    private fun sensorBounds(from: Vec3, to: Vec3, shape: Vec3, offset: Vec3, owner: Entity?): SensorBounds {
        val box = sweptBox(from = from, to = to, shape = shape, offset = offset, owner = owner)
        // Half extents come from the swept box, not from the shape, so they include the travel
        // between from and to.
        val half = Vec3(
            max((box.maxX - box.minX) * 0.5, 0.001),
            max((box.maxY - box.minY) * 0.5, 0.001),
            max((box.maxZ - box.minZ) * 0.5, 0.001),
        )
        // The rotation is null here; the debug sync then sends an identity quaternion.
        return SensorBounds(box, box.center, half, null)
    }

    private fun orientedOffset(owner: Entity?, offset: Vec3): Vec3 {
        // A null owner or a zero offset returns the offset unrotated, in world axes.
        if (owner == null || offset.lengthSqr() == 0.0) {
            return offset
        }
        // Drops the pitch so looking up or down never tilts the offset; only yaw steers it.
        val forwardRaw = owner.lookAngle.multiply(1.0, 0.0, 1.0)
        // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
        // normalized, so the body yaw supplies the heading instead.
        val forward = if (forwardRaw.lengthSqr() > 1.0e-6) {
            forwardRaw.normalize()
        } else {
            Vec3.directionFromRotation(0f, owner.yRot)
        }
        // Rotates forward 90 degrees about Y in the horizontal plane; for forward (0,0,1) this
        // gives right (-1,0,0).
        val right = Vec3(-forward.z, 0.0, forward.x)
        // Offset x runs along right, y stays world-up and z runs along forward; e.g. offset
        // (0,1,2) with forward (1,0,0) gives (0,1,2) rotated to (2,1,0).
        return right.scale(offset.x)
            .add(0.0, offset.y, 0.0)
            .add(forward.scale(offset.z))
    }

    private fun vector3f(value: Vec3): Vector3f = Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())

    private fun syncDebug(
        owner: Entity,
        key: WindowKey,
        generation: Long,
        config: WindowConfig,
        bounds: SensorBounds,
        active: Boolean,
    ) {
        // Only the server sends debug state; the client side returns without sending.
        if (owner.level().isClientSide) {
            return
        }
        // A failed send is logged and dropped so that debug display never interrupts hit
        // processing.
        runCatching {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                owner,
                HitboxWindowDebugSyncPayload(
                    owner.id,
                    key.ownerUuid,
                    key.scopeId,
                    key.windowId,
                    generation,
                    active,
                    bounds.center,
                    bounds.half,
                    bounds.rotation?.toQuaternionf() ?: Quaternionf(),
                    config.offset,
                    config.sourceBone,
                    config.sourceSocket,
                ),
            )
        }.onFailure {
            logger.warn(
                "同步战斗碰撞窗口调试显示失败 scope={} window={} active={}",
                key.scopeId,
                key.windowId,
                active,
                it,
            )
        }
    }
}

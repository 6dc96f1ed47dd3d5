package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.body.PhysicsBodyEvent
import cn.tallenia.spark_core.physics.body.getOwner

import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

/**
 * 物理层打击判定窗口系统。
 *
 * 它的核心职责是：给一个 PhysicsHost 宿主动态创建、维护并队列化消费一组碰撞传感器。
 */
object HitboxWindowRuntime {
    private val logger = SparkCore.logger("HitboxWindow")
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    /**
     * The priority orders object types from body at 0 to collision box at 3; payloadName is the
     * key used for each type in payloads.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
        ;

    }

    private class HitboxSensorOwner(
        val key: WindowKey,
        val physicsHost: PhysicsHost,
        val role: WindowRole,
        val noVolume: Boolean,
        val customFields: Map<String, Double>,
    ) : PhysicsHost {
        /**
         * Construction fails unless the host is backed by an entity, so entity is never null
         * inside this owner.
         */
        val entity: Entity = requireNotNull(physicsHost.physicsHostEntity) {
            "HitboxWindowRuntime requires a physics host backed by an Entity"
        }

        override val level: Level
            get() = physicsHost.level

        override val physicsDimensionId: ResourceLocation
            get() = physicsHost.physicsDimensionId

        override val physicsHostEntity: Entity
            get() = physicsHost.physicsHostEntity

        override val physicsHostAnimatable: AnimatedEntity<*>?
            get() = physicsHost.physicsHostAnimatable
    }

    private class WindowState(
        @Volatile var config: WindowConfig,
        val generation: Long,
    ) {
        val objects = ConcurrentHashMap<Long, WindowObjectState>()
        val pendingContacts = ConcurrentHashMap<String, PendingContact>()
        val contactCount = AtomicInteger()

        @Volatile
        var closed: Boolean = false

        @Volatile
        private var lastRefreshDiagnosticNanos: Long = 0L

        @Volatile
        private var lastContactEventDiagnosticNanos: Long = 0L

        /**
         * Idempotent: a second close is a no-op, and bodies are removed before the map is cleared
         * so none stay in the physics space.
         */
        fun close(owner: Entity) {
            if (closed) return
            closed = true
            objects.values.forEach { it.remove(owner) }
            objects.clear()
        }

        fun refresh(owner: PhysicsHost, key: WindowKey) {
            if (closed) return
            val ownerEntity = owner.physicsHostEntity ?: return
            val anim = owner.physicsHostAnimatable ?: run {
                if (config.focusRange > 0.0f) {
                    logMissingPose(ownerEntity, key, "missing animatable with positive focus range")
                }
                return
            }
            // A missing pose returns here; the first "return" only exits early if the logger
            // produced a value, otherwise the elvis chain still returns.
            val pose: ComputedJointPose = anim.getComputedJointPose(config.sourceBone) ?: run {
                logMissingPose(ownerEntity, key, "missing precomputed joint pose")?.let { return it }
                null
            } ?: return
            val socket = config.sourceSocket
            val resolvedSocket = if (socket.isNullOrBlank()) {
                pose.toWorldTransform()
            } else {
                pose.toWorldTransform().resolveSocket(socket)
            }
            // An offset of exactly zero skips the local transform and uses the socket transform as
            // is.
            val transform = if (config.sourceOffset != Vec3.ZERO) {
                resolvedSocket.resolveLocalOffset(
                    config.sourceOffset.x,
                    config.sourceOffset.y,
                    config.sourceOffset.z,
                    0.0,
                    0.0,
                    0.0,
                )
            } else {
                resolvedSocket
            }

            // Each object keeps its own local offset and rotation; the offset is rotated by the
            // source rotation before the source position is added.
            objects.values.forEach { state ->
                val baseRotation = state.localRotation.toQuaternion()
                val rotation = baseRotation.combineWith(transform.rotation)
                val localOffset = state.localOffset.toVector3d()
                val offset = localOffset.rotate(transform.rotation).toVec3()
                val position = offset.add(transform.position)
                state.body.applyPhysicsTransform(Transform(Utils.toMinecraftThree(position), rotation))
            }

            // Facing only runs with a positive focus range; the nearest non-hitbox entity other
            // than the owner is the target.
            if (config.focusRange > 0.0f) {
                val nearest = ownerEntity.level().getEntitiesOfClass(
                    Entity::class.java,
                    AABB(transform.position, transform.position).inflate(config.focusRange.toDouble()),
                ) { it != ownerEntity && it !is HitboxEntity }.minByOrNull { it.distanceToSqr(transform.position.x, transform.position.y, transform.position.z) }
                if (nearest == null) {
                    logMissingPose(ownerEntity, key, "missing functional focus target")?.let { return it }
                }
                // With no entity in range facing is left unchanged for this refresh.
                val target = nearest ?: return
                // Interest targets use their own range and may be empty, while the main target
                // still drives facing.
                val interest = ownerEntity.level().getEntitiesOfClass(
                    Entity::class.java,
                    AABB(transform.position, transform.position).inflate(config.focusInterestRange.toDouble()),
                    { it != ownerEntity && it !is HitboxEntity },
                )
                owner.applyFunctionalFacing(
                    target = target.position(),
                    interestTargets = interest.map { it.position() },
                    interestDistance = config.focusInterestRange.toDouble(),
                    point = DVec3(transform.position.x, transform.position.y, transform.position.z),
                    range = config.focusRange.toDouble(),
                    yawSpeed = config.focusYawSpeed,
                    pitchSpeed = config.focusPitchSpeed,
                    interestYaw = config.focusInterestYawOffset,
                    interestPitch = config.focusInterestPitchOffset,
                )
            }
        }

        private fun logMissingPose(owner: Entity, key: WindowKey, reason: String) {
            val now = System.nanoTime()
            // Throttled to at most one warning per second per window, so a pose missing on every
            // tick does not flood the log.
            if (now - lastRefreshDiagnosticNanos < 1_000_000_000L) return
            lastRefreshDiagnosticNanos = now
            logger.warn(
                "[CombatHitboxTrace] phase=pose_missing side={} owner={} scope={} window={} generation={} gameTick={} reason={} bone={} socket={}",
                if (owner.level().isClientSide) "CLIENT" else "SERVER",
                owner.id,
                key.scopeId,
                key.windowId,
                generation,
                owner.level().gameTime,
                reason,
                config.sourceBone,
                config.sourceSocket,
            )
        }

        /**
         * True when either a bone or a socket is named; a blank string counts as not set.
         */
        fun isAttachedToNotifySource(): Boolean = !config.sourceBone.isNullOrBlank() || !config.sourceSocket.isNullOrBlank()

        private fun handleSensorCollision(
            owner: Entity,
            key: WindowKey,
            body: PhysicsRigidBody,
            event: PhysicsBodyEvent.Collide.Processed,
        ) {
            // Stale sensors are ignored: a window that was closed, or replaced in the map under
            // the same key, must not keep queuing contacts.
            if (closed || windows[key] !== this) return
            // Defense windows never record contacts themselves; they are only seen as the opposite
            // side by attack or collision windows.
            if (config.role == WindowRole.DEFENSE) return
            // The event is symmetric, so the side matching this sensor's body is the owner and the
            // other side is the target.
            val other = if (event.o1 === body) event.o2 else event.o1
            val ownerPoint = if (event.o1 === body) event.o1Point else event.o2Point
            val worldPosition: Vector3f = ownerPoint.getPositionWorld()
            val contactPosition = Vec3(
                worldPosition.x.toDouble(),
                worldPosition.y.toDouble(),
                worldPosition.z.toDouble(),
            )
            val otherOwner = other.getOwner<PhysicsHost>()
            // A contact with a sensor whose window is gone or no longer owns it is dropped
            // entirely instead of being treated as a plain body hit.
            var oppositeWindow = when (otherOwner) {
                is HitboxSensorOwner -> windows[otherOwner.key]?.takeIf { it.ownsSensorOwner(otherOwner) } ?: return
                else -> null
            }
            val contact = when (otherOwner) {
                is HitboxSensorOwner -> PendingContact(
                    targetEntityId = otherOwner.entity.id,
                    objectType = collisionObjectType(otherOwner.role),
                    key = otherOwner.key,
                    noVolume = otherOwner.noVolume,
                    contactPosition = contactPosition,
                    customFields = otherOwner.customFields,
                )

                is Entity -> PendingContact(
                    targetEntityId = otherOwner.id,
                    objectType = CollisionObjectType.BODY,
                    key = null,
                    noVolume = false,
                    contactPosition = contactPosition,
                    customFields = emptyMap(),
                )

                else -> return
            }
            // The owner check compares entity ids, so a sensor of the same entity counts as the
            // owner just like its body does.
            val targetEntity = if (otherOwner is HitboxSensorOwner) otherOwner.entity else otherOwner as Entity
            if (!config.includeOwner && targetEntity.id == owner.id) return
            // The type filter runs before any queuing, so a filtered contact also skips the
            // reverse entry on the opposite window.
            if (contact.objectType !in config.detectedObjectTypes) return
            enqueueContact(contact)
            // 对方也是判定窗口时，向其窗口登记反向接触
            if (otherOwner is HitboxSensorOwner && oppositeWindow != null) {
                oppositeWindow.enqueueContact(
                    PendingContact(
                        targetEntityId = owner.id,
                        objectType = collisionObjectType(config.role),
                        key = key,
                        noVolume = config.noVolume,
                        contactPosition = contactPosition,
                        customFields = config.customFields,
                    ),
                )
            }
        }

        fun logSlowContactEvent(owner: Entity, target: Entity, key: WindowKey, durationNanos: Long) {
            // Only events taking 5 ms or more are logged; for example 7,500,000 ns is reported as
            // durationMs=7.5, and repeats are throttled to one per second.
            if (durationNanos < 5_000_000L) return
            val now = System.nanoTime()
            if (now - lastContactEventDiagnosticNanos < 1_000_000_000L) return
            lastContactEventDiagnosticNanos = now
            logger.warn(
                "[CombatHitboxTrace] phase=contact_event side={} owner={} target={} scope={} window={} durationMs={} fieldCount={}",
                if (owner.level().isClientSide) "CLIENT" else "SERVER",
                owner.id,
                target.id,
                key.scopeId,
                key.windowId,
                durationNanos / 1.0E6,
                config.customFields.size,
            )
        }
    }

}

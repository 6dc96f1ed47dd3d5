package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.physics.body.onCollideProcessed
import cn.tallenia.spark_core.physics.body.setOwner
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.util.Subscription
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

/** 统一的攻击、防御和碰撞物理 hitbox 运行时，使用候选级、对象级和实体级联合去重语义。 */
object HitboxWindowRuntime {
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    /**
     * Each new window state takes the next generation, letting later work tell a replaced window
     * apart from the current one with the same key.
     */
    private val windowGenerations = AtomicLong()

    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int,
    ) {
        // Lower priority values rank first when object types are compared.
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    /** 用于约束同一个有效窗口的重复回调，不用于表示业务上的技能实例语义。 */
    data class WindowKey(val ownerUuid: UUID, val scopeId: String, val windowId: String)
    enum class WindowRole { ATTACK, DEFENSE, COLLISION }

    private class WindowState(
        config: WindowConfig,
        callbacks: WindowCallbacks,
        val physicsLevel: PhysicsLevel,
        val dimension: ResourceKey<Level>,
        owner: Entity,
        key: WindowKey,
        lastFrom: Vec3,
        lastTo: Vec3,
        private val externallyDriven: Boolean,
        val generation: Long = windowGenerations.incrementAndGet(),
    ) {
        /**
         * Config and callbacks are volatile because they can be replaced from the game thread
         * while the physics thread reads them.
         */
        @Volatile var config: WindowConfig = config
        @Volatile var callbacks: WindowCallbacks = callbacks
        var lastFrom: Vec3 = lastFrom
        var lastTo: Vec3 = lastTo
        private val seenContactKeys = linkedSetOf<HitboxContactKey>()
        val loggedCustomFieldTargetIds = linkedSetOf<Int>()
        val collectedTargets = linkedMapOf<Int, AbilityTargetData.EntityTarget>()
        val collectedContacts = linkedMapOf<HitboxContactKey, CollisionContact>()
        val collectedObservedContacts = linkedMapOf<ObservedHitboxContactKey, CollisionContact>()

        /**
         * Both checks share seenContactKeys and the role-specific contact key, so hitOnce
         * deduplication stays consistent between filtering and acceptance.
         */
        fun acceptsTarget(candidate: TargetCandidate): Boolean = acceptsHitboxContact(config.hitOnce, seenContactKeys, candidate.contactKey(config.role))
        fun canConsiderTarget(candidate: TargetCandidate): Boolean = shouldConsiderHitboxContact(config.hitOnce, seenContactKeys, candidate.contactKey(config.role))

        private val pendingContacts = ConcurrentLinkedQueue<PendingContact>()
        private val sensorOwner = HitboxSensorOwner(physicsLevel, owner, key, config.role, config.customFields, config.noVolume)
        @Volatile private var sensor: PhysicsRigidBody? = null
        @Volatile private var subscription: Subscription? = null
        @Volatile private var closed = false
        var lastBounds: SensorBounds? = null
        @Volatile var lastPhysicsBounds: SensorBounds? = null
        private var previousPhysicsBounds: SensorBounds? = null
        private var lastPoseSnapshotTick = Long.MIN_VALUE
        @Volatile private var successfulPoseRefreshCount = 0L
        @Volatile private var lastPoseRefreshNanos = 0L
        @Volatile private var lastPoseRefreshTick = Long.MIN_VALUE
        @Volatile private var lastRefreshDiagnosticNanos = 0L
        @Volatile private var lastContactEventDiagnosticNanos = 0L
        var lastPayload: Map<String, Any> = emptyMap()

        fun acceptsObjectType(objectType: CollisionObjectType): Boolean = objectType in config.detectedObjectTypes

        /** 收集当前接触中无体积 defense 碰撞体所属的实体 id。 */
        fun activeNoVolumeDefenseEntityIds(
            contacts: List<PendingContact>,
            synchronousContacts: List<TargetCandidate>,
        ): Set<Int> {
            // A linked set keeps the first-seen order and drops duplicate ids arriving from both
            // queued and synchronous contacts.
            val currentContactEntityIds = linkedSetOf<Int>()
            for (contact in contacts) {
                if (contact.objectType == CollisionObjectType.DEFENSE_BOX && contact.targetNoVolume) {
                    currentContactEntityIds += contact.entityId
                }
            }
            for (contact in synchronousContacts) {
                if (contact.objectType == CollisionObjectType.DEFENSE_BOX && contact.targetNoVolume) {
                    currentContactEntityIds += contact.entity.id
                }
            }
            return currentContactEntityIds
        }

        fun ownerEntity(): Entity = sensorOwner.entity

        /** 姿态查询无结果时，回退到最近一次物理或逻辑边界。 */
        fun synchronousBounds(): List<SensorBounds> =
            queryPoseBounds().ifEmpty { listOfNotNull(lastPhysicsBounds ?: lastBounds) }

        fun createSensor(owner: Entity, key: WindowKey, bounds: SensorBounds) {
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                // The task runs later on the physics side, so it re-checks that this window is
                // still open and is still the registered state for its key; a replaced or closed
                // window must not create a sensor.
                if (closed || windows[key] !== this) return@submitImmediateTask

                val body = PhysicsRigidBody(BoxCollisionShape(bounds.half.x.toFloat(), bounds.half.y.toFloat(), bounds.half.z.toFloat()), 1f)
                body.name = "hitbox:${config.role.name.lowercase()}:${key.scopeId}:${key.windowId}"
                // The owner must be set before the collide subscription, since contact handling
                // reads the owner to recover role, key and custom fields.
                body.setOwner(sensorOwner)
                // Kinematic with no contact response, the sensor follows the pose it is given and
                // reports overlaps without pushing any body.
                body.setKinematic(true)
                body.setContactResponse(false)
                // Group and mask come from the role and the detected object types, so only those
                // kinds of objects generate contacts.
                body.setCollisionGroup(hitboxCollisionGroup(config.role))
                body.setCollideWithGroups(hitboxCollisionMask(config.role, config.detectedObjectTypes))
                body.debugShapeVisible = true
                body.setPhysicsLocation(vector3f(bounds.center))
                body.activate()
                bindToNotifySource(owner, body)
                subscription = body.onCollideProcessed { event ->
                    onSensorCollideProcessed(this, key, body, owner, event)
                }
                // The sensor is published only once it is fully configured, and just before it
                // joins the world, so other threads never see a half-built body.
                sensor = body
                physicsLevel.world.addCollisionObject(body)
                // Bounds are captured after insertion so lastPhysicsBounds reflects the body as
                // the world holds it; the debug sync falls back to the requested bounds if none
                // were captured.
                captureSensorBounds(body)
                syncDebug(owner, key, generation, config, lastPhysicsBounds ?: bounds, true)
            }
        }

    }
}

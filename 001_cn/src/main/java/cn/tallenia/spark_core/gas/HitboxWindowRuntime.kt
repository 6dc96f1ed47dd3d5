/*
 * Keeps a registry of hitbox windows keyed by owner, scope and window id, each backed by a
 * kinematic box sensor in the owner's physics level that queues the contacts it reports. After a
 * window is opened, tickOwner, sample or sampleAndDispatch drives it: the sensor is moved or
 * posed, queued contacts are drained, attack-versus-defense overlaps and entity-bounds hits are
 * added, then candidates are filtered, ranked, deduplicated against earlier hits and turned into a
 * payload map. close destroys the sensor and returns what the window collected. Work on the body
 * runs through submitImmediateTask, so each such task checks that its state is still open and
 * still the one stored under its key. The top-level functions hold the per-role rules for
 * collision groups, masks, settlement and deduplication keys.
 */
package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.event.AttackHitboxContactEvent
import cn.tallenia.spark_core.gas.HitboxWindowRuntime.CollisionContact
import cn.tallenia.spark_core.gas.HitboxWindowRuntime.CollisionObjectType
import cn.tallenia.spark_core.gas.HitboxWindowRuntime.WindowRole
import cn.tallenia.spark_core.gas.sync.HitboxWindowDebugSyncPayload
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.body.PhysicsBodyEvent
import cn.tallenia.spark_core.physics.body.attachToBone
import cn.tallenia.spark_core.physics.body.attachToLocator
import cn.tallenia.spark_core.physics.body.getOwner
import cn.tallenia.spark_core.physics.body.onCollideProcessed
import cn.tallenia.spark_core.physics.body.physicsAttachmentWorldMatrix
import cn.tallenia.spark_core.physics.body.setOwner
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.util.Subscription
import cn.tallenia.spark_core.util.math.toQuaternionf
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Quaternionf
import org.slf4j.Logger
import cn.tallenia.spark_core.physics.level.physicsLevel
import cn.tallenia.spark_core.physics.body.name
import cn.tallenia.spark_core.physics.body.debugShapeVisible

// 各判定框角色所在的碰撞组位
fun hitboxCollisionGroup(role: WindowRole): Int = when (role) {
    // Each role gets its own single bit, the same bit the mask functions below use for that role's
    // box type, so a sensor is reported only to sensors whose mask includes its bit.
    WindowRole.ATTACK -> 16
    WindowRole.DEFENSE -> 32
    WindowRole.COLLISION -> 64
}

/**
 * Default mask per role, using the same sets as defaultDetectedObjectTypes: attacks detect every
 * type, defenses detect attack boxes, collision windows detect all boxes but not bodies. For
 * DEFENSE the two-argument overload then adds COLLISION_BOX, giving 16 or 64 = 80.
 */
fun hitboxCollisionMask(role: WindowRole): Int = hitboxCollisionMask(
    role,
    when (role) {
        WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
        WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
        WindowRole.COLLISION -> setOf(
            CollisionObjectType.ATTACK_BOX,
            CollisionObjectType.DEFENSE_BOX,
            CollisionObjectType.COLLISION_BOX,
        )
    },
)

/**
 * ORs one bit per effective type. For example, ATTACK with all four types gives 4 or 16 or 32 or
 * 64 = 116. An empty set for ATTACK or COLLISION gives 0, so such a sensor is set to collide with
 * no group.
 */
fun hitboxCollisionMask(role: WindowRole, detectedObjectTypes: Set<CollisionObjectType>): Int {
    // 防御框总是额外检测碰撞框
    val effectiveTypes = when (role) {
        WindowRole.ATTACK -> detectedObjectTypes
        WindowRole.DEFENSE -> detectedObjectTypes + CollisionObjectType.COLLISION_BOX
        WindowRole.COLLISION -> detectedObjectTypes
    }
    return effectiveTypes.fold(0) { mask, type ->
        mask or when (type) {
            CollisionObjectType.BODY -> 4
            CollisionObjectType.ATTACK_BOX -> 16
            CollisionObjectType.DEFENSE_BOX -> 32
            CollisionObjectType.COLLISION_BOX -> 64
        }
    }
}

/**
 * Decides which contacts can be accepted as hits: attack windows settle only on entity bodies,
 * defense windows only on attack boxes, and collision windows never settle, so their accepted
 * lists stay empty.
 */
fun isHitboxSettlementContact(role: WindowRole, objectType: CollisionObjectType): Boolean = when (role) {
    WindowRole.ATTACK -> objectType == CollisionObjectType.BODY
    WindowRole.DEFENSE -> objectType == CollisionObjectType.ATTACK_BOX
    WindowRole.COLLISION -> false
}

/**
 * A contact is hidden only when a non-defense observer sees a DEFENSE_BOX that belongs to a
 * no-volume window; defense observers see every contact.
 */
fun isHitboxContactVisibleToObserver(
    observerRole: WindowRole,
    objectType: CollisionObjectType,
    targetNoVolume: Boolean,
): Boolean =
    observerRole == WindowRole.DEFENSE
        || objectType != CollisionObjectType.DEFENSE_BOX
        || !targetNoVolume

/**
 * True for attack and collision observers whose current sample holds a no-volume defense contact
 * from the same entity; collectCollisionCandidates uses it to drop that entity's body candidate.
 */
fun shouldSuppressBodyForNoVolumeDefense(observerRole: WindowRole, hasNoVolumeDefenseContact: Boolean): Boolean =
    observerRole != WindowRole.DEFENSE && hasNoVolumeDefenseContact

/**
 * Dispatches when anything was accepted, or when an attack window only observed a defense box, so
 * a blocked attack still reaches onHit with an empty accepted list. A null role can pass only
 * through the first condition.
 */
fun shouldDispatchHitboxSample(
    role: WindowRole?,
    acceptedContacts: List<CollisionContact>,
    observedContacts: List<CollisionContact>,
): Boolean =
    acceptedContacts.isNotEmpty()
        || (role == WindowRole.ATTACK && observedContacts.any { it.objectType == CollisionObjectType.DEFENSE_BOX })

/**
 * Observed contacts are keyed by entity, type and target window, so one entity seen both as a body
 * and as a defense box keeps two entries.
 */
fun observedHitboxContactKey(contact: CollisionContact): ObservedHitboxContactKey = ObservedHitboxContactKey(
    contact.entityId,
    contact.objectType,
    contact.targetWindow?.scopeId,
    contact.targetWindow?.windowId,
)

// 攻击框只按实体区分接触，其余角色还区分目标窗口
fun hitboxContactKey(
    role: WindowRole,
    entityId: Int,
    targetScopeId: String?,
    targetWindowId: String?,
): HitboxContactKey =
    if (role == WindowRole.ATTACK) HitboxContactKey(entityId)
    else HitboxContactKey(entityId, targetScopeId, targetWindowId)

/**
 * With hitEachContactOnce the add is also the check: the first call for a key records it and
 * returns true, later calls return false. Without the flag every call returns true and nothing is
 * recorded.
 */
fun acceptsHitboxContact(
    hitEachContactOnce: Boolean,
    seenContacts: MutableSet<HitboxContactKey>,
    contact: HitboxContactKey,
): Boolean = !hitEachContactOnce || seenContacts.add(contact)

/**
 * Read-only form of acceptsHitboxContact, used to test a candidate during selection without
 * marking it seen.
 */
fun shouldConsiderHitboxContact(
    hitEachContactOnce: Boolean,
    seenContacts: Set<HitboxContactKey>,
    contact: HitboxContactKey,
): Boolean = !hitEachContactOnce || contact !in seenContacts

/**
 * Same add-as-check rule as acceptsHitboxContact, keyed on the entity id alone.
 */
fun acceptsHitboxTarget(hitEachTargetOnce: Boolean, seenTargetIds: MutableSet<Int>, entityId: Int): Boolean =
    !hitEachTargetOnce || seenTargetIds.add(entityId)

/**
 * Read-only form of acceptsHitboxTarget; it never changes seenTargetIds.
 */
fun shouldConsiderHitboxTarget(hitEachTargetOnce: Boolean, seenTargetIds: Set<Int>, entityId: Int): Boolean =
    !hitEachTargetOnce || entityId !in seenTargetIds

/**
 * Every window of every owner and dimension lives in this single object's maps, which is how
 * synchronousDefenseCandidates can scan other owners' defense windows.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
/** 统一的攻击、防御和碰撞物理 hitbox 运行时，使用候选级、对象级和实体级联合去重语义。 */
/**
 * 物理层打击判定窗口系统。
 *
 * 它的核心职责是：给一个 PhysicsHost 宿主动态创建、维护并队列化消费一组碰撞传感器。
 */
object HitboxWindowRuntime {

    private val logger: Logger = SparkCore.logger("HitboxWindow")
    /**
     * Live windows. Replacing a key destroys the previous state's sensor, and queued body tasks
     * and collision callbacks compare windows[key] by identity so a replaced state ignores them.
     */
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    /**
     * Keys opened through openExternallyDriven; tickOwner skips them, and close does not run a
     * final consumePendingHits for them.
     */
    private val externallyDrivenWindows: ConcurrentHashMap.KeySetView<WindowKey, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Source of WindowState.generation: each new state takes the next value, so a handle from
     * captureOwnerScope can tell a reopened window from the one it captured.
     */
    private val windowGenerations = AtomicLong()
    /**
     * Per-owner time of the last refresh_batch warning, used to limit that warning to one per
     * second per owner.
     */
    private val lastSlowRefreshLogNanos = ConcurrentHashMap<UUID, Long>()

    /**
     * Thresholds in nanoseconds: 75 ms pose gap, 5 ms slow refresh batch, 5 ms slow contact event
     * and 1 s between diagnostics.
     */
    private const val POSE_REFRESH_GAP_NANOS: Long = 75_000_000L
    private const val SLOW_REFRESH_BATCH_NANOS: Long = 5_000_000L
    private const val SLOW_CONTACT_EVENT_NANOS: Long = 5_000_000L
    private const val DIAGNOSTIC_COOLDOWN_NANOS: Long = 1_000_000_000L

    /**
     * System property that enables per-target field logging and AttackHitboxContactEvent posting
     * in consumePendingHits; openInternal reads the same property name for its open log.
     */
    private const val CUSTOM_FIELD_LOG_FLAG: String = "spark_core.hitbox_field_trace"


    /**
     * payloadName is written into contact payloads; priority orders candidates highest first, so
     * box contacts sort ahead of bodies in collectCollisionCandidates.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    /** 用于约束同一个有效窗口的重复回调，不用于表示业务上的技能实例语义。 */
    data class WindowKey(val ownerUuid: UUID, val scopeId: String, val windowId: String)
    /**
     * The role sets the sensor's group and mask and which contact types can be accepted. Defense
     * sensors drop their own collision callbacks and receive contacts only when other windows
     * enqueue them.
     */
    enum class WindowRole { ATTACK, DEFENSE, COLLISION }

    // Where a target candidate was found.
    internal enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds"),
    }

    /**
     * Public form of an accepted or observed contact; targetWindow is null for BODY contacts,
     * which have no window behind them.
     */
    data class CollisionContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val position: Vec3,
        val targetFields: Map<String, Any>,
    ) {
        /**
         * A linked map so the payload keys keep this order; scope_id and window_id are null for
         * body contacts.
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
     * A contact queued by a sensor callback or by a synchronous defense overlap. It holds only an
     * entity id, which collectCollisionCandidates resolves later, dropping ids that are no longer
     * in the level.
     */
    private data class PendingContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>,
    )

    /**
     * Set as the owner of a sensor body, so another sensor's collision callback can recognize it
     * as a hitbox and read its key, role, fields and volume flag. The volatile fields are
     * rewritten by arm and read from those callbacks.
     */
    private class HitboxSensorOwner(
        override val physicsLevel: PhysicsLevel,
        val entity: Entity,
        val key: WindowKey,
        role: WindowRole,
        customFields: Map<String, Any>,
        noVolume: Boolean,
    ) : PhysicsHost {
        /**
         * destroySensor clears this map when the sensor is torn down.
         */
        override val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject> = ConcurrentHashMap()

        @Volatile
        var role: WindowRole = role

        @Volatile
        var customFields: Map<String, Any> = customFields

        @Volatile
        var noVolume: Boolean = noVolume

        /**
         * Called from WindowState.arm so a re-armed window reports its new role, fields and volume
         * flag to any sensor that touches it.
         */
        fun update(role: WindowRole, customFields: Map<String, Any>, noVolume: Boolean) {
            this.role = role
            this.customFields = customFields
            this.noVolume = noVolume
        }
    }

    /**
     * hitCount is the number of distinct body targets collected, not the number of contacts.
     */
    data class DebugSnapshot(
        val key: WindowKey,
        val dimension: ResourceKey<Level>,
        val bounds: AABB,
        val hitCount: Int,
    )


    /**
     * payload is the map built by consumePendingHits or merged with collectedPayload. The contact
     * lists stay empty for results built by snapshot, snapshotCurrent and close's return value.
     */
    data class SampleResult(
        val key: WindowKey,
        val payload: Map<String, Any>,
        val acceptedContacts: List<CollisionContact> = emptyList(),
        val collectedContacts: List<CollisionContact> = emptyList(),
        val observedContacts: List<CollisionContact> = emptyList()
    ) {
        /**
         * Reads the EntityList stored under target_data, or gives an empty list when the key is
         * missing or holds another type.
         */
        val acceptedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()

        /**
         * Same lookup for the cumulative collected_target_data entry.
         */
        val collectedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["collected_target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()
    }

    /**
     * box is the world-aligned bound used for broad queries; center, half and rotation describe
     * the exact box, and a null rotation means it is axis aligned.
     */
    data class SensorBounds(
        val box: AABB,
        val center: Vec3,
        val half: Vec3,
        val rotation: Quaternion?
    ) {
        /**
         * A null rotation becomes the identity quaternion, so unrotated bounds interpolate like
         * any other pose.
         */
        fun toPoseSample(): HitboxPoseSample {
            return HitboxPoseSample(
                center,
                half,
                rotation?.toQuaternionf() ?: Quaternionf()
            )
        }
    }

    /**
     * A contact resolved to a live Entity before selection, keeping where it was found so the
     * payload can report hit_sources.
     */
    internal data class TargetCandidate(
        val entity: Entity,
        val source: TargetSource,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>
    ) {
        /**
         * Attack windows key by entity only, so one entity reached through several boxes counts
         * once; other roles also key by the target window.
         */
        fun contactKey(role: WindowRole): HitboxContactKey {
            return hitboxContactKey(role, entity.id, targetWindow?.scopeId, targetWindow?.windowId)
        }

        fun toContact(): CollisionContact {
            return CollisionContact(entity.id, objectType, targetWindow, position, targetFields)
        }
    }

    data class WindowCallbacks(
        val onHit: Consumer<SampleResult>? = null
    )

    /**
     * shape is the full box size, halved into half extents. offset is turned by the owner's facing
     * for unattached windows and passed as is to bone or socket attachment. A maxTargets below 1
     * is treated as 1 during selection, and the detectedObjectTypes default is computed from the
     * role argument passed in.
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


    /**
     * generation pins the handle to one WindowState, so closeOwnerScope with handles skips a key
     * that was reopened after capture.
     */
    data class WindowHandle(
        val key: WindowKey,
        val generation: Long,
    )

    /**
     * Trims both ids. A blank window id becomes "default", while a blank or null scope, or a null
     * owner, gives null; for example (owner, " s ", null) gives (uuid, "s", "default").
     */
    @JvmStatic
    fun key(owner: Entity?, scopeId: String?, windowId: String?): WindowKey? {
        val owner = owner ?: return null
        val scope = scopeId?.trim().orEmpty()
        val window = windowId?.trim().orEmpty().ifBlank { "default" }
        if (scope.isBlank()) return null
        return WindowKey(owner.uuid, scope, window)
    }

    @JvmStatic
    fun open(owner: Entity?, key: WindowKey?, config: WindowConfig): Boolean {
        return open(owner, key, config, WindowCallbacks())
    }

    /**
     * Opens an internally driven window, which tickOwner samples on each call until it is closed.
     */
    @JvmStatic
    fun open(owner: Entity?, key: WindowKey?, config: WindowConfig, callbacks: WindowCallbacks): Boolean {
        return openInternal(owner, key, config, callbacks, externallyDriven = false)
    }

    /**
     * 外部驱动窗口不会由 [tickOwner] 采样；有效期由调用方决定, 并且必须显式调用 [close]。
     * 若同一 key 已有内部驱动窗口则返回 false；已有外部驱动窗口时只重新 arm。
     */
    @JvmStatic
    fun openExternallyDriven(
        owner: Entity?,
        key: WindowKey?,
        config: WindowConfig,
        callbacks: WindowCallbacks,
    ): Boolean {
        // This is the only open path that rejects client-side owners.
        if (owner == null || key == null || owner.level().isClientSide) return false
        // An existing externally driven window is re-armed in place and keeps its generation,
        // sensor and collected hits; an internally driven one under the same key blocks the call.
        val existing = windows[key]
        if (existing != null) {
            if (!externallyDrivenWindows.contains(key)) {
                return false
            }
            existing.arm(owner, key, config, callbacks)
            return true
        }
        return openInternal(owner, key, config, callbacks, externallyDriven = true)
    }

    /**
     * 只对外部驱动窗口返回其状态的就绪标志；其他窗口总是 false。
     */
    @JvmStatic
    fun isReady(key: WindowKey?): Boolean {
        if (key == null || !externallyDrivenWindows.contains(key)) return false
        // Ready means the sensor is in the physics world and its bounds have been read back at
        // least once.
        return windows[key]?.isReady() ?: false
    }

    private fun openInternal(
        owner: Entity?,
        key: WindowKey?,
        config: WindowConfig,
        callbacks: WindowCallbacks,
        externallyDriven: Boolean,
    ): Boolean {
        if (owner == null || key == null) return false
        val pos = owner.position()
        // The physics level lookup may throw or give null; in both cases the window is not opened
        // and a warning is logged.
        val level = runCatching { owner.level().physicsLevel }.getOrNull() ?: run {
            logger.warn(
                "Hitbox window could not open because the physics level is unavailable: owner={} scope={} window={}",
                owner.id, key.scopeId, key.windowId,
            )
            return false
        }
        // Starts as a zero-length sweep at the owner's position, so the first sensor is the
        // configured box moved by the facing-turned offset.
        val initialBounds = sensorBounds(pos, pos, config.shape, config.offset, owner)
        // Custom fields pass through HitboxCustomFields.fromMap before storage, and every later
        // payload, sensor owner and event sees the result.
        val normalizedConfig = config.copy(customFields = HitboxCustomFields.fromMap(config.customFields) as Map<String, Any>)
        val dimension = owner.level().dimension()
        val replacement = WindowState(
            normalizedConfig,
            callbacks,
            level,
            dimension,
            owner,
            key,
            pos,
            pos,
            externallyDriven,
        )
        // The new state is stored before the old one is destroyed, so the old state's queued tasks
        // and callbacks find windows[key] !== this and skip. The replacement starts with a fresh
        // generation and empty collections.
        val previous = windows.put(key, replacement)
        if (previous != null) {
            logger.warn(
                "[CombatHitboxTrace] phase=window_replaced owner={} scope={} window={} " +
                    "previousGeneration={} generation={} previousPoseRefreshes={}",
                owner.id, key.scopeId, key.windowId, previous.generation,
                replacement.generation, previous.poseRefreshCount(),
            )
            previous.destroySensor()
        }
        // Membership is reset on every open, so a key reopened as internally driven stops being
        // treated as externally driven.
        if (externallyDriven) {
            externallyDrivenWindows.add(key)
        } else {
            externallyDrivenWindows.remove(key)
        }
        // The body is built later inside a physics task; until it runs, sensor is null and
        // lastPhysicsBounds stays unset.
        replacement.createSensor(owner, key, initialBounds)
        // Logs only on the server, when fields are present and the trace property is set.
        if (!owner.level().isClientSide && replacement.config.customFields.isNotEmpty() &&
            java.lang.Boolean.getBoolean("spark_core.hitbox_field_trace")
        ) {
            logger.info(
                "[CombatHitboxFields] open owner={} scope={} window={} fieldCount={} fields={}",
                owner.id, key.scopeId, key.windowId, replacement.config.customFields.size,
                replacement.config.customFields,
            )
        }
        return true
    }

    @JvmStatic
    fun close(key: WindowKey?): SampleResult? = close(null, key)

    @JvmStatic
    fun close(owner: Entity?, key: WindowKey?): SampleResult? {
        if (key == null) return null
        return close(owner, key, expectedGeneration = null)
    }

    private fun close(owner: Entity?, key: WindowKey, expectedGeneration: Long?): SampleResult? {
        // Without a generation any current state is removed. With one, the generation must match,
        // and remove(key, current) fails if another thread replaced the state between the read and
        // the remove.
        val state = if (expectedGeneration == null) {
            windows.remove(key) ?: return null
        } else {
            val current = windows[key] ?: return null
            if (current.generation != expectedGeneration) return null
            if (!windows.remove(key, current)) return null
            current
        }
        // remove returns whether the key was externally driven, which decides how the final hits
        // are gathered.
        val externallyDriven = externallyDrivenWindows.remove(key)
        state.logCloseWithoutPoseRefresh(key)
        // The final pass and the inactive debug sync need an owner; close(key) without one only
        // destroys the sensor and returns the collected payload.
        owner?.let {
            // Internally driven windows get one last consumePendingHits so contacts queued since
            // the last tick still count; externally driven ones are only summarized.
            val collected = if (externallyDriven) {
                SampleResult(key, state.lastPayload + collectedPayload(state))
            } else {
                consumePendingHits(owner, key, state, state.lastFrom, state.lastTo)
            }
            // onHit fires here only for hitOnce windows that accepted contacts in that last pass;
            // other windows get no final callback.
            if (!externallyDriven &&
                state.config.hitOnce && collected.acceptedContacts.isNotEmpty()) {
                state.callbacks.onHit?.accept(collected)
            }
            val generation = state.generation
            val config = state.config
            // The bounds fall back from physics bounds to logical bounds to a fresh sweep, so the
            // inactive debug message always has a box.
            val bounds = state.attachedBounds() ?: state.lastBounds
                ?: sensorBounds(
                    state.lastFrom, state.lastTo, state.config.shape, state.config.offset, owner,
                )
            syncDebug(owner, key, generation, config, bounds, active = false)
        }
        // Removal of the body is queued to the physics side. The returned payload merges the last
        // sample with the collected totals, and where keys share a name, such as target_data or
        // hit_count, the collected value wins.
        state.destroySensor()
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

    @JvmStatic
    fun captureOwnerScope(owner: Entity?, scopeId: String?): List<WindowHandle> {
        val owner = owner ?: return emptyList()
        val scope = scopeId?.trim().orEmpty()
        if (scope.isBlank()) return emptyList()
        val ownerUuid = owner.uuid
        return windows.entries
            .filter { (key, _) -> key.ownerUuid == ownerUuid && key.scopeId == scope }
            .map { (key, state) -> WindowHandle(key, state.generation) }
    }

    @JvmStatic
    fun closeOwnerScope(owner: Entity?, scopeId: String?): Int {
        val owner = owner ?: return 0
        val scope = scopeId?.trim().orEmpty()
        if (scope.isBlank()) return 0
        val ownerUuid = owner.uuid
        // The matching keys are copied before closing, because close removes entries from windows.
        val snapshot = windows.keys.filter { it.ownerUuid == ownerUuid && it.scopeId == scope }
        var closed = 0
        for (key in snapshot) {
            if (close(owner, key) != null) closed++
        }
        return closed
    }

    @JvmStatic
    fun closeOwnerScope(owner: Entity?, handles: Collection<WindowHandle>?): Int {
        if (owner == null || handles.isNullOrEmpty()) return 0
        var closed = 0
        for (handle in handles) {
            // Handles of other owners are ignored. A stale generation makes close return null, so
            // that handle is not counted.
            if (handle.key.ownerUuid != owner.uuid) continue
            if (close(owner, handle.key, handle.generation) != null) closed++
        }
        return closed
    }

    @JvmStatic
    fun isOpen(key: WindowKey?): Boolean {
        return key != null && windows.containsKey(key)
    }

    @JvmStatic
    fun tickOwner(owner: Entity?) {
        if (owner == null) return
        val ownerUuid = owner.uuid
        // Takes a snapshot of this owner's keys. A window opened during the loop is sampled on the
        // next call, and one closed during it makes sample return null.
        val keys = windows.keys.filter { it.ownerUuid == ownerUuid }
        for (key in keys) {
            if (key in externallyDrivenWindows) continue
            // from and to are both the current position, so unattached boxes get no sweep; only
            // attached windows interpolate through their pose history.
            val pos = owner.position()
            val result = sample(owner, key, pos, pos) ?: continue
            // Unlike sampleAndDispatch, an attack that only observed a defense box is not
            // dispatched here. The callback is read from the state currently stored under the key.
            if (result.acceptedContacts.isNotEmpty()) {
                windows[key]?.callbacks?.onHit?.accept(result)
            }
        }
    }

    @JvmStatic
    fun snapshot(key: WindowKey?): SampleResult? {
        if (key == null) return null
        val state = windows[key] ?: return null
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

    @JvmStatic
    fun snapshotCurrent(key: WindowKey?): SampleResult? {
        if (key == null) return null
        val state = windows[key] ?: return null
        return SampleResult(key, state.lastPayload)
    }

    @JvmStatic
    fun debugSnapshots(dimension: ResourceKey<Level>): List<DebugSnapshot> =
        windows.mapNotNull { (key, state) ->
            if (state.dimension != dimension) {
                null
            } else {
                DebugSnapshot(
                    key,
                    state.dimension,
                    state.lastBounds?.box ?: sweptBox(
                        state.lastFrom, state.lastTo, state.config.shape, state.config.offset, null,
                    ),
                    state.collectedTargets.size,
                )
            }
        }

    @JvmStatic
    fun sample(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        if (owner == null || key == null || from == null || to == null) return null
        val state = windows[key] ?: return null
        // Stored so close can run its final pass over the same segment.
        state.lastFrom = from
        state.lastTo = to
        if (state.isAttachedToNotifySource()) {
            if (state.attachedBounds() == null) {
                state.refreshAttachedPose(owner, key)
            }
        } else {
            // Unattached sensors are resized to the box swept from from to to, and the callback
            // runs later on the physics side.
            state.updateSensorBounds(owner, from, to) { onSampleBoundsUpdated(owner, key, state, it) }
        }
        // Attached windows test the interpolated poses between the previous tick and now. The same
        // list feeds the candidate search and the debug sync of its last pose.
        val attachedSamples = if (state.isAttachedToNotifySource()) state.queryPoseBounds() else null
        val result = consumePendingHits(owner, key, state, from, to, attachedSamples)
        if (!attachedSamples.isNullOrEmpty()) {
            syncDebug(owner, key, state.generation, state.config, attachedSamples.last(), true)
        }
        return result
    }

    @JvmStatic
    fun refresh(owner: Entity?, key: WindowKey?): Boolean {
        if (owner == null || key == null) return false
        val state = windows[key] ?: return false
        if (state.isAttachedToNotifySource()) {
            state.refreshAttachedPose(owner, key)
        } else {
            val position = owner.position()
            state.updateSensorBounds(owner, position, position) { onRefreshBoundsUpdated(owner, key, state, it) }
        }
        return true
    }

    @JvmStatic
    fun refreshAttachedSensors(owner: Entity?) {
        if (owner == null) return
        val startedAt = System.nanoTime()
        var attachedCount = 0
        for ((key, state) in windows) {
            if (key.ownerUuid != owner.uuid) continue
            if (!state.isAttachedToNotifySource()) continue
            attachedCount++
            state.refreshAttachedPose(owner, key)
        }
        // With no attached windows nothing is timed or logged.
        if (attachedCount == 0) return
        val endedAt = System.nanoTime()
        val durationNanos = endedAt - startedAt
        // Slow batches are logged at most once per second per owner.
        if (durationNanos >= 5_000_000L) {
            val lastLog = lastSlowRefreshLogNanos[owner.uuid] ?: 0L
            if (endedAt - lastLog >= 1_000_000_000L) {
                lastSlowRefreshLogNanos[owner.uuid] = endedAt
                logger.warn(
                    "[CombatHitboxTrace] phase=refresh_batch side={} owner={} gameTick={} windows={} durationMs={}",
                    if (owner.level().isClientSide) "CLIENT" else "SERVER",
                    owner.id,
                    owner.level().gameTime,
                    attachedCount,
                    durationNanos / 1_000_000.0,
                )
            }
        }
    }

    @JvmStatic
    fun sampleAndDispatch(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        val result = sample(owner, key, from, to) ?: return null
        val role = key?.let { windows[it]?.config?.role }
        if (shouldDispatchHitboxSample(role, result.acceptedContacts, result.observedContacts)) {
            windows[key]?.callbacks?.onHit?.accept(result)
        }
        return result
    }

    /**
     * Both bounds callbacks only mirror the physics box to the debug display.
     */
    private fun onSampleBoundsUpdated(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        physicsBounds: SensorBounds,
    ) {
        syncDebug(owner, key, state.generation, state.config, physicsBounds, true)
    }

    private fun onRefreshBoundsUpdated(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        bounds: SensorBounds,
    ) {
        syncDebug(owner, key, state.generation, state.config, bounds, true)
    }


    private fun consumePendingHits(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): SampleResult {
        // This list keeps every contact, including no-volume defense boxes the observer may not
        // see, and it is what gets stored in collectedObservedContacts.
        val internalObservedCandidates = collectCollisionCandidates(owner, key, state, from, to, attachedSamples)
        val observedCandidates = internalObservedCandidates
            .filter { isHitboxContactVisibleToObserver(state.config.role, it.objectType, it.targetNoVolume) }
        // Selection respects maxTargets and reads the seen keys without marking them.
        // acceptsTarget then records each key, so with hitOnce a key accepted now is rejected in
        // later samples.
        val rawCandidates = selectTargetEntities(state, observedCandidates, to)
        val accepted = rawCandidates.filter { state.acceptsTarget(it) }
        val acceptedContacts = accepted.map { it.toContact() }
        val observedContacts = observedCandidates.map { it.toContact() }
        val internalObservedContacts = internalObservedCandidates.map { it.toContact() }
        // The collected maps are keyed by contact key, so without hitOnce a repeat hit overwrites
        // its entry rather than adding to the count.
        for (contact in acceptedContacts) {
            state.collectedContacts[
                hitboxContactKey(
                    state.config.role,
                    contact.entityId,
                    contact.targetWindow?.scopeId,
                    contact.targetWindow?.windowId
                )
            ] = contact
        }
        for (contact in internalObservedContacts) {
            state.collectedObservedContacts[observedHitboxContactKey(contact)] = contact
        }
        // Only BODY contacts become ability targets; box contacts stay in the contact lists only.
        val acceptedTargets = accepted
            .filterNot { it.objectType != CollisionObjectType.BODY }
            .map { AbilityTargetData.EntityTarget(it.entity) to it.source }
        // collectedTargets is keyed by entity id, so body_hit_count counts distinct entities.
        for (target in acceptedTargets) {
            state.collectedTargets[target.first.entityId] = target.first
        }
        val acceptedSelectedTargets = acceptedTargets.map { it.first }
        // Entities are looked up again by id. Ids no longer in the level drop out of the entity
        // lists but remain in the id lists.
        val acceptedTargetEntities = acceptedSelectedTargets.mapNotNull { owner.level().getEntity(it.entityId) }
        val acceptedContactEntities = acceptedContacts.mapNotNull { owner.level().getEntity(it.entityId) }
        val collectedEntities = state.collectedTargets.values.mapNotNull { owner.level().getEntity(it.entityId) }
        // Server side with custom fields and the trace property set: log each target once and post the contact event.
        if (!owner.level().isClientSide &&
            state.config.customFields.isNotEmpty() &&
            java.lang.Boolean.getBoolean(CUSTOM_FIELD_LOG_FLAG)
        ) {
            // The log line appears once per target over the window's life, but the event is posted
            // for every accepted contact, box contacts included, and each post is timed for the
            // slow-event warning.
            for (entity in acceptedContactEntities) {
                if (state.loggedCustomFieldTargetIds.add(entity.id)) {
                    logger.info(
                        "[CombatHitboxFields] accepted attacker={} target={} scope={} window={} fields={}",
                        owner.id,
                        entity.id,
                        key.scopeId,
                        key.windowId,
                        state.config.customFields,
                    )
                }
                val eventStart = System.nanoTime()
                NeoForge.EVENT_BUS.post(
                    AttackHitboxContactEvent(
                        owner,
                        entity,
                        state.config.customFields,
                    )
                )
                state.logSlowContactEvent(owner, entity, key, System.nanoTime() - eventStart)
            }
        }
        // Replaces the previous sample's payload entirely. Keys without a collected prefix
        // describe only this call, while collected_ keys are cumulative over the window's life.
        state.lastPayload = mapOf(
            "target_data" to AbilityTargetData.EntityList(acceptedSelectedTargets),
            "targets" to acceptedTargetEntities,
            "entity_ids" to acceptedSelectedTargets.map { it.entityId },
            "hit_sources" to accepted.associate { it.entity.id to it.source.logName },
            "hit_count" to acceptedContacts.size,
            "body_hit_count" to acceptedSelectedTargets.size,
            "collision_contacts" to acceptedContacts.map { it.toPayload() },
            "collision_entity_ids" to acceptedContacts.map { it.entityId },
            "observed_collision_contacts" to observedContacts.map { it.toPayload() },
            "observed_collision_entity_ids" to observedContacts.map { it.entityId },
            "collected_observed_collision_contacts" to state.collectedObservedContacts.values.map { it.toPayload() },
            "collected_observed_collision_entity_ids" to state.collectedObservedContacts.values.map { it.entityId },
            "collected_target_data" to AbilityTargetData.EntityList(state.collectedTargets.values.toList()),
            "collected_targets" to collectedEntities,
            "collected_entity_ids" to state.collectedTargets.keys.toList(),
            "collected_hit_count" to state.collectedContacts.size,
            "collected_body_hit_count" to state.collectedTargets.size,
            "collected_collision_contacts" to state.collectedContacts.values.map { it.toPayload() },
            "collected_collision_entity_ids" to state.collectedContacts.values.map { it.entityId },
            "position" to to,
            "previous_position" to from,
            "window_id" to key.windowId,
            "scope_id" to key.scopeId,
            "max_targets" to state.config.maxTargets,
            "hit_once" to state.config.hitOnce,
            "custom_fields" to state.config.customFields,
        )
        // The second list is the cumulative collected list, while the accepted and observed lists
        // cover this sample only.
        return SampleResult(
            key,
            state.lastPayload,
            acceptedContacts,
            state.collectedContacts.values.toList(),
            observedContacts,
        )
    }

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
     * Grows the box spanned by the two shifted centers by the half extents on every side. For
     * example, from (0,0,0) to (2,0,0) with shape (1,1,1) gives x from -0.5 to 2.5.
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
     * Negative sizes are made positive and each half extent is at least 0.001, so a zero shape
     * still builds a valid box.
     */
    private fun resolvedHalfExtents(shape: Vec3): Vec3 = Vec3(
        max(abs(shape.x) * 0.5, 0.001),
        max(abs(shape.y) * 0.5, 0.001),
        max(abs(shape.z) * 0.5, 0.001),
    )

    /**
     * The half extents are measured from the swept box, so the sensor covers the whole sweep. The
     * rotation is null because unattached sensors stay axis aligned.
     */
    private fun sensorBounds(from: Vec3, to: Vec3, shape: Vec3, offset: Vec3, owner: Entity?): SensorBounds {
        val box = sweptBox(from = from, to = to, shape = shape, offset = offset, owner = owner)
        val half = Vec3(
            max((box.maxX - box.minX) * 0.5, 0.001),
            max((box.maxY - box.minY) * 0.5, 0.001),
            max((box.maxZ - box.minZ) * 0.5, 0.001),
        )
        return SensorBounds(box, box.center, half, null)
    }

    /**
     * offset.x goes to the owner's right, y stays vertical and z goes forward along the horizontal
     * look direction. For example, looking along +X, offset (1,0,2) becomes (0,0,1) + (2,0,0) =
     * (2,0,1).
     */
    private fun orientedOffset(owner: Entity?, offset: Vec3): Vec3 {
        if (owner == null || offset.lengthSqr() == 0.0) {
            return offset
        }
        val forwardRaw = owner.lookAngle.multiply(1.0, 0.0, 1.0)
        // Looking straight up or down leaves no horizontal component, so forward is then taken
        // from yaw alone.
        val forward = if (forwardRaw.lengthSqr() > 1.0e-6) {
            forwardRaw.normalize()
        } else {
            Vec3.directionFromRotation(0f, owner.yRot)
        }
        val right = Vec3(-forward.z, 0.0, forward.x)
        return right.scale(offset.x)
            .add(0.0, offset.y, 0.0)
            .add(forward.scale(offset.z))
    }

    private fun vector3f(value: Vec3): Vector3f = Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())

    /**
     * Server only: sends the window's pose to the owner and to players tracking it. A failed send
     * is logged and not thrown, so sampling carries on.
     */
    private fun syncDebug(
        owner: Entity,
        key: WindowKey,
        generation: Long,
        config: WindowConfig,
        bounds: SensorBounds,
        active: Boolean,
    ) {
        if (owner.level().isClientSide) {
            return
        }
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

    private fun collectCollisionCandidates(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<TargetCandidate> {
        // Draining empties the queue, so each queued contact is consumed by one sample only.
        val pendingContacts = state.drainContacts()
        val attackBounds = hitboxSampleBounds(owner, state, from, to,attachedSamples)
        // Runs before the suppression set is built, so no-volume defense overlaps found
        // synchronously also suppress body hits.
        val synchronousDefenseCandidates = synchronousDefenseCandidates(owner, key, state, attackBounds)
        val noVolumeDefenseEntityIds = state.activeNoVolumeDefenseEntityIds(pendingContacts, synchronousDefenseCandidates)
        // Contacts whose entity has left the level are dropped.
        val physicsCandidates = pendingContacts
            .mapNotNull { pending ->
                owner.level().getEntity(pending.entityId)?.let {
                    TargetCandidate(it, TargetSource.PHYSICS_CONTACT, pending.objectType, pending.targetWindow, pending.targetNoVolume, pending.position, pending.targetFields)
                }
            }
            .filter { state.acceptsObjectType(it.objectType) && isValidTarget(owner, state, it.entity) }
        val bodyCandidates = if (state.acceptsObjectType(CollisionObjectType.BODY)) {
            vanillaCandidateEntities(owner, state, from, to, attachedSamples)
                .map {
                    TargetCandidate(
                        entity = it,
                        source = TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS,
                        objectType = CollisionObjectType.BODY,
                        targetWindow = null,
                        targetNoVolume = false,
                        position = it.boundingBox.center,
                        targetFields = emptyMap()
                    )
                }
                .filterNot { shouldSuppressBodyForNoVolumeDefense(state.config.role, it.entity.id in noVolumeDefenseEntityIds) }
        } else {
            emptyList()
        }
        // Deduplicates on entity, type and target window, keeping the first entry, so physics
        // contacts win over synchronous and body duplicates. It then sorts by highest priority
        // first and nearest to the end point next.
        return (physicsCandidates + synchronousDefenseCandidates + bodyCandidates)
            .distinctBy { Triple(it.entity.id, it.objectType, it.targetWindow?.scopeId to it.targetWindow?.windowId) }
            .sortedWith(compareByDescending<TargetCandidate> { it.objectType.priority }.thenBy { it.position.distanceToSqr(to) })
    }

    private fun selectTargetEntities(
        state: WindowState,
        observedCandidates: List<TargetCandidate>,
        to: Vec3
    ): List<TargetCandidate> {
        // A maxTargets of 0 or below still allows one target.
        val limit = state.config.maxTargets.coerceAtLeast(1)
        val selected = ArrayList<TargetCandidate>()
        val selectedKeys = LinkedHashSet<HitboxContactKey>()
        // Only settlement contacts can be selected, so observed-only contacts, such as an attack's
        // defense boxes, never reach acceptance.
        val settlementCandidates = observedCandidates.filter { isHitboxSettlementContact(state.config.role, it.objectType) }

        // Physics and synchronous defense contacts go first, nearest first, so they take slots
        // before entity-bounds hits.
        val physicsCandidates = settlementCandidates
            .asSequence()
            .filter { it.source == TargetSource.PHYSICS_CONTACT || it.source == TargetSource.SYNCHRONOUS_DEFENSE_QUERY }
            .sortedBy { it.position.distanceToSqr(to) }
            .toList()
        selectTargetEntitiesAddCandidates(state, selectedKeys, selected, limit, physicsCandidates)

        // Entity-bounds hits only fill leftover slots, and only for attack windows; for example,
        // maxTargets 2 with one physics hit leaves room for one bounds hit.
        if (state.config.role == WindowRole.ATTACK && selected.size < limit) {
            val attackBoxCandidates = settlementCandidates
                .filter { it.source == TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS }
                .sortedBy { it.position.distanceToSqr(to) }
            selectTargetEntitiesAddCandidates(state, selectedKeys, selected, limit, attackBoxCandidates)
        }

        return selected
    }

    /**
     * Stops at the limit and, with hitOnce, skips keys already seen. The local key set keeps one
     * candidate per key, so an attack reaching one entity by physics contact and by bounds picks
     * it once.
     */
    private fun selectTargetEntitiesAddCandidates(
        state: WindowState,
        selectedKeys: MutableSet<HitboxContactKey>,
        selected: MutableList<TargetCandidate>,
        limit: Int,
        candidates: List<TargetCandidate>,
    ) {
        for (candidate in candidates) {
            if (selected.size >= limit) return
            if (!state.canConsiderTarget(candidate)) continue
            if (selectedKeys.add(candidate.contactKey(state.config.role))) selected += candidate
        }
    }

    /**
     * Tests this attack window's poses against every defense window in the same dimension and
     * level, without waiting for physics callbacks, because defense sensors drop their own
     * callbacks.
     */
    private fun synchronousDefenseCandidates(
        owner: Entity,
        attackKey: WindowKey,
        attackState: WindowState,
        attackBounds: List<SensorBounds>
    ): List<TargetCandidate> {
        // Only attack windows that have poses and detect DEFENSE_BOX take part.
        if (attackState.config.role != WindowRole.ATTACK || attackBounds.isEmpty()) return emptyList()
        if (!attackState.acceptsObjectType(CollisionObjectType.DEFENSE_BOX)) return emptyList()

        return windows.entries.mapNotNull { (defenseKey, defenseState) ->
            if (defenseKey == attackKey || defenseState.config.role != WindowRole.DEFENSE) return@mapNotNull null
            if (defenseState.dimension != attackState.dimension) return@mapNotNull null

            val defenseEntity = defenseState.ownerEntity()
            if (defenseEntity.level() != owner.level() || !isValidTarget(owner, attackState, defenseEntity)) return@mapNotNull null

            val defenseBounds = defenseState.synchronousBounds()
            // Finds the first pair of overlapping attack and defense poses; the matching defense
            // pose's center becomes the contact position.
            val overlap = attackBounds.firstNotNullOfOrNull { attackBound ->
                defenseBounds.firstOrNull { defenseBound -> intersectsSensorBounds(attackBound, defenseBound) }
            } ?: return@mapNotNull null

            // The defense window also records the attack as a contact on its side.
            defenseState.enqueueContact(
                PendingContact(
                    entityId = owner.id,
                    objectType = CollisionObjectType.ATTACK_BOX,
                    targetWindow = attackKey,
                    targetNoVolume = attackState.config.noVolume,
                    position = overlap.center,
                    targetFields = attackState.config.customFields
                )
            )

            TargetCandidate(
                entity = defenseEntity,
                source = TargetSource.SYNCHRONOUS_DEFENSE_QUERY,
                objectType = CollisionObjectType.DEFENSE_BOX,
                targetWindow = defenseKey,
                targetNoVolume = defenseState.config.noVolume,
                position = overlap.center,
                targetFields = defenseState.config.customFields
            )
        }
    }

    /**
     * Attached windows use the given interpolated poses, or query them again when none are given;
     * unattached windows use one axis-aligned box from searchBounds.
     */
    private fun hitboxSampleBounds(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<SensorBounds> {
        if (state.isAttachedToNotifySource()) {
            return attachedSamples?.takeIf { it.isNotEmpty() } ?: state.queryPoseBounds()
        }

        val segmentBounds = state.searchBounds(owner, from, to)
        return listOf(
            SensorBounds(
                box = segmentBounds,
                center = segmentBounds.center,
                half = Vec3(
                    (segmentBounds.maxX - segmentBounds.minX) * 0.5,
                    (segmentBounds.maxY - segmentBounds.minY) * 0.5,
                    (segmentBounds.maxZ - segmentBounds.minZ) * 0.5
                ),
                null
            )
        )
    }

    private fun vanillaCandidateEntities(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<Entity> {
        val attackBounds = hitboxSampleBounds(owner, state, from, to, attachedSamples).takeIf { it.isNotEmpty() } ?: return emptyList()
        // The union of all pose boxes drives the world query; for example, boxes spanning x 0 to 1
        // and x 3 to 4 query x 0 to 4.
        val bounds = attackBounds.map { it.box }.reduce { left, right -> left.minmax(right) }
        val candidates = if (state.config.livingOnly) owner.level().getEntitiesOfClass(LivingEntity::class.java, bounds) { candidate ->
            isValidTarget(owner, state, candidate)
        } else owner.level().getEntities(null, bounds) { candidate ->
            isValidTarget(owner, state, candidate)
        }
        // For attached windows the result is narrowed to entities whose box meets at least one
        // oriented pose, since the union also covers the gaps; unattached results keep the plain
        // AABB overlap.
        return if (state.isAttachedToNotifySource()) {
            candidates.filter { candidate -> attackBounds.any { bounds -> intersectsAttackBounds(bounds, candidate.boundingBox) } }
        } else candidates
    }

    /**
     * Each world radius sums the half extents projected on that world axis. For example, a cube
     * with half 1 turned 45° about Y gets radiusX = radiusZ ≈ 1.414 and radiusY = 1.
     */
    private fun orientedWorldAabb(center: Vec3, half: Vec3, rotation: Quaternion?): AABB {
        if (rotation == null) {
            return AABB(
                center.x - half.x, center.y - half.y, center.z - half.z,
                center.x + half.x, center.y + half.y, center.z + half.z,
            )
        }
        val axes = rotationAxes(rotation)
        val radiusX = abs(axes[0].x.toDouble()) * half.x + abs(axes[1].x.toDouble()) * half.y + abs(axes[2].x.toDouble()) * half.z
        val radiusY = abs(axes[0].y.toDouble()) * half.x + abs(axes[1].y.toDouble()) * half.y + abs(axes[2].y.toDouble()) * half.z
        val radiusZ = abs(axes[0].z.toDouble()) * half.x + abs(axes[1].z.toDouble()) * half.y + abs(axes[2].z.toDouble()) * half.z
        return AABB(
            center.x - radiusX, center.y - radiusY, center.z - radiusZ,
            center.x + radiusX, center.y + radiusY, center.z + radiusZ,
        )
    }

    /**
     * Unrotated attack boxes use a plain AABB overlap; rotated ones use the oriented test against
     * the target's box.
     */
    private fun intersectsAttackBounds(attack: SensorBounds, target: AABB): Boolean {
        if (attack.rotation == null) return attack.box.intersects(target)
        val targetCenter = target.center
        val targetHalf = Vec3(
            (target.maxX - target.minX) * 0.5,
            (target.maxY - target.minY) * 0.5,
            (target.maxZ - target.minZ) * 0.5,
        )
        return intersectsObbAabb(attack.center, attack.half, attack.rotation, targetCenter, targetHalf)
    }

    // Separating axis test between two oriented boxes, expressed in the left box's frame.
    internal fun intersectsSensorBounds(left: SensorBounds, right: SensorBounds): Boolean {
        // A null rotation falls back to the world axes.
        val aAxes = left.rotation?.let(::rotationAxes) ?: arrayOf(
            com.jme3.math.Vector3f(1f, 0f, 0f),
            com.jme3.math.Vector3f(0f, 1f, 0f),
            com.jme3.math.Vector3f(0f, 0f, 1f),
        )
        val bAxes = right.rotation?.let(::rotationAxes) ?: arrayOf(
            com.jme3.math.Vector3f(1f, 0f, 0f),
            com.jme3.math.Vector3f(0f, 1f, 0f),
            com.jme3.math.Vector3f(0f, 0f, 1f),
        )
        fun ha(i: Int) = when (i) {
            0 -> left.half.x
            1 -> left.half.y
            else -> left.half.z
        }.toDouble()
        fun hb(i: Int) = when (i) {
            0 -> right.half.x
            1 -> right.half.y
            else -> right.half.z
        }.toDouble()
        val t = com.jme3.math.Vector3f(
            (right.center.x - left.center.x).toFloat(),
            (right.center.y - left.center.y).toFloat(),
            (right.center.z - left.center.z).toFloat(),
        )
        // expressedT is the center offset in left's frame, and rotation[i][j] is the cosine
        // between left axis i and right axis j.
        val expressedT = DoubleArray(3) { idx -> t.dot(aAxes[idx]).toDouble() }
        val rotation = Array(3) { i -> DoubleArray(3) { j -> aAxes[i].dot(bAxes[j]).toDouble() } }
        // The small epsilon keeps nearly parallel edge pairs, whose cross product almost vanishes,
        // from reporting a false gap.
        val absRotation = Array(3) { i -> DoubleArray(3) { j -> abs(rotation[i][j]) + 1e-8 } }

        // The first two loops test each box's three face axes, and the nested loop tests the nine
        // edge cross products. A gap on any axis means no overlap; passing all fifteen means the
        // boxes touch.
        for (i in 0..2) {
            val radiusB = (0..2).sumOf { j -> hb(j) * absRotation[i][j] }
            if (abs(expressedT[i]) > ha(i) + radiusB) return false
        }
        for (j in 0..2) {
            val separation = abs((0..2).sumOf { i -> expressedT[i] * rotation[i][j] })
            val radiusA = (0..2).sumOf { i -> ha(i) * absRotation[i][j] }
            if (separation > radiusA + hb(j)) return false
        }
        for (i in 0..2) {
            val i1 = (i + 1) % 3
            val i2 = (i + 2) % 3
            for (j in 0..2) {
                val j1 = (j + 1) % 3
                val j2 = (j + 2) % 3
                val separation = abs(expressedT[i2] * rotation[i1][j] - expressedT[i1] * rotation[i2][j])
                val radiusA = ha(i1) * absRotation[i2][j] + ha(i2) * absRotation[i1][j]
                val radiusB = hb(j1) * absRotation[i][j2] + hb(j2) * absRotation[i][j1]
                if (separation > radiusA + radiusB) return false
            }
        }
        return true
    }

    // Separating axis test between an oriented box and a world-aligned box.
    private fun intersectsObbAabb(obbCenter: Vec3, obbHalf: Vec3, obbRotation: Quaternion, aabbCenter: Vec3, aabbHalf: Vec3): Boolean {
        val obbHalfArray = doubleArrayOf(obbHalf.x, obbHalf.y, obbHalf.z)
        val aabbHalfArray = doubleArrayOf(aabbHalf.x, aabbHalf.y, aabbHalf.z)
        val t = doubleArrayOf(obbCenter.x - aabbCenter.x, obbCenter.y - aabbCenter.y, obbCenter.z - aabbCenter.z)
        val axes = rotationAxes(obbRotation)
        // Row i, column j is the world i component of box axis j, so the AABB's frame is world
        // space.
        val rotation = arrayOf(
            doubleArrayOf(axes[0].x.toDouble(), axes[1].x.toDouble(), axes[2].x.toDouble()),
            doubleArrayOf(axes[0].y.toDouble(), axes[1].y.toDouble(), axes[2].y.toDouble()),
            doubleArrayOf(axes[0].z.toDouble(), axes[1].z.toDouble(), axes[2].z.toDouble()),
        )
        val absRotation = Array(3) { i -> DoubleArray(3) { j -> abs(rotation[i][j]) + 1e-8 } }

        // Same fifteen-axis order as intersectsSensorBounds: world axes first, then the box's
        // axes, then the nine cross products.
        for (i in 0..2) {
            val radiusB = obbHalfArray[0] * absRotation[i][0] + obbHalfArray[1] * absRotation[i][1] + obbHalfArray[2] * absRotation[i][2]
            if (abs(t[i]) > aabbHalfArray[i] + radiusB) return false
        }
        for (j in 0..2) {
            val separation = t[0] * rotation[0][j] + t[1] * rotation[1][j] + t[2] * rotation[2][j]
            val radiusA = aabbHalfArray[0] * absRotation[0][j] + aabbHalfArray[1] * absRotation[1][j] + aabbHalfArray[2] * absRotation[2][j]
            if (abs(separation) > radiusA + obbHalfArray[j]) return false
        }
        for (i in 0..2) {
            val i1 = (i + 1) % 3
            val i2 = (i + 2) % 3
            for (j in 0..2) {
                val j1 = (j + 1) % 3
                val j2 = (j + 2) % 3
                val separation = abs(t[i2] * rotation[i1][j] - t[i1] * rotation[i2][j])
                val radiusA = aabbHalfArray[i1] * absRotation[i2][j] + aabbHalfArray[i2] * absRotation[i1][j]
                val radiusB = obbHalfArray[j1] * absRotation[i][j2] + obbHalfArray[j2] * absRotation[i][j1]
                if (separation > radiusA + radiusB) return false
            }
        }
        return true
    }

    /**
     * Gives the rotated local X, Y and Z axes in world space.
     */
    private fun rotationAxes(rotation: Quaternion): Array<com.jme3.math.Vector3f> {
        val matrix = rotation.toRotationMatrix()
        return arrayOf(
            matrix.mult(com.jme3.math.Vector3f(1f, 0f, 0f), com.jme3.math.Vector3f()),
            matrix.mult(com.jme3.math.Vector3f(0f, 1f, 0f), com.jme3.math.Vector3f()),
            matrix.mult(com.jme3.math.Vector3f(0f, 0f, 1f), com.jme3.math.Vector3f()),
        )
    }

    /**
     * Dead entities never count; the owner counts only with includeOwner, and non-living entities
     * only when livingOnly is off.
     */
    private fun isValidTarget(owner: Entity, state: WindowState, candidate: Entity): Boolean {
        return candidate.isAlive &&
            (state.config.includeOwner || candidate.id != owner.id) &&
            (!state.config.livingOnly || candidate is LivingEntity)
    }

    /**
     * Angle between the two rotations in degrees, with the same absolute-dot and clamp handling as
     * quaternionAngle; used only in the pose-gap log.
     */
    private fun rotationDeltaDegrees(previous: Quaternionf, current: Quaternionf): Double {
        val dot = abs(previous.x * current.x + previous.y * current.y + previous.z * current.z + previous.w * current.w)
            .toDouble().coerceIn(0.0, 1.0)
        return Math.toDegrees(2.0 * acos(dot))
    }

    /**
     * Maps a window's role to the box type other windows record when they touch it.
     */
    private fun WindowRole.collisionObjectType(): CollisionObjectType = when (this) {
        WindowRole.ATTACK -> CollisionObjectType.ATTACK_BOX
        WindowRole.DEFENSE -> CollisionObjectType.DEFENSE_BOX
        WindowRole.COLLISION -> CollisionObjectType.COLLISION_BOX
    }

    /**
     * Same sets as the one-argument hitboxCollisionMask, so the default config and the default
     * mask agree.
     */
    private fun defaultDetectedObjectTypes(role: WindowRole): Set<CollisionObjectType> = when (role) {
        WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
        WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
        WindowRole.COLLISION -> setOf(
            CollisionObjectType.ATTACK_BOX,
            CollisionObjectType.DEFENSE_BOX,
            CollisionObjectType.COLLISION_BOX,
        )
    }

    /**
     * Per-window state shared between sampling calls and the tasks and collision callback run on
     * the physics level. The pending queue is a concurrent queue and the cross-side fields are
     * volatile.
     */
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
        @Volatile var config: WindowConfig = config
        @Volatile var callbacks: WindowCallbacks = callbacks
        /**
         * from and to of the last sample, replayed by close's final pass.
         */
        var lastFrom: Vec3 = lastFrom
        var lastTo: Vec3 = lastTo
        /**
         * Contact keys already accepted while hitOnce is set; never cleared, so a key hits at most
         * once per window, across arm as well.
         */
        private val seenContactKeys = linkedSetOf<HitboxContactKey>()
        /**
         * Entity ids already logged for custom fields, so each target is logged once.
         */
        val loggedCustomFieldTargetIds = linkedSetOf<Int>()
        /**
         * The collected maps are cumulative across samples, and insertion order keeps first-hit
         * order in payload lists.
         */
        val collectedTargets = linkedMapOf<Int, AbilityTargetData.EntityTarget>()
        val collectedContacts = linkedMapOf<HitboxContactKey, CollisionContact>()
        val collectedObservedContacts = linkedMapOf<ObservedHitboxContactKey, CollisionContact>()

        /**
         * acceptsTarget records the key when hitOnce is set; canConsiderTarget only reads it.
         */
        fun acceptsTarget(candidate: TargetCandidate): Boolean = acceptsHitboxContact(config.hitOnce, seenContactKeys, candidate.contactKey(config.role))
        fun canConsiderTarget(candidate: TargetCandidate): Boolean = shouldConsiderHitboxContact(config.hitOnce, seenContactKeys, candidate.contactKey(config.role))

        /**
         * Filled by this state's collision callback and by other windows' reverse contacts;
         * drained by each sample.
         */
        private val pendingContacts = ConcurrentLinkedQueue<PendingContact>()
        /**
         * Built once, so ownsSensorOwner can tell this state's sensor owner from one belonging to
         * a replaced state.
         */
        private val sensorOwner = HitboxSensorOwner(physicsLevel, owner, key, config.role, config.customFields, config.noVolume)
        @Volatile private var sensor: PhysicsRigidBody? = null
        @Volatile private var subscription: Subscription? = null
        @Volatile private var closed = false
        /**
         * Logical box from the last open, sweep or attached refresh.
         */
        var lastBounds: SensorBounds? = null
        /**
         * Box read back from the body, or the last attached pose.
         */
        @Volatile var lastPhysicsBounds: SensorBounds? = null
        /**
         * Pose from the previous game tick, kept as the start of interpolation.
         */
        private var previousPhysicsBounds: SensorBounds? = null
        /**
         * Tick when previousPhysicsBounds was last rolled, so several refreshes within one tick do
         * not overwrite the previous tick's pose.
         */
        private var lastPoseSnapshotTick = Long.MIN_VALUE
        @Volatile private var successfulPoseRefreshCount = 0L
        @Volatile private var lastPoseRefreshNanos = 0L
        @Volatile private var lastPoseRefreshTick = Long.MIN_VALUE
        @Volatile private var lastRefreshDiagnosticNanos = 0L
        @Volatile private var lastContactEventDiagnosticNanos = 0L
        /**
         * Payload of the last consumePendingHits call, empty until then.
         */
        var lastPayload: Map<String, Any> = emptyMap()

        fun acceptsObjectType(objectType: CollisionObjectType): Boolean = objectType in config.detectedObjectTypes

        /** 收集当前接触中无体积 defense 碰撞体所属的实体 id。 */
        fun activeNoVolumeDefenseEntityIds(
            contacts: List<PendingContact>,
            synchronousContacts: List<TargetCandidate>,
        ): Set<Int> {
            // Only this sample's drained contacts and overlaps count, so suppression ends as soon
            // as the no-volume defense contact stops.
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
            // Set at once so close and debugSnapshots have a box before the physics task runs.
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                // The window may have been closed or replaced before this task runs; then no body
                // is built.
                if (closed || windows[key] !== this) return@submitImmediateTask

                // Mass 1, but kinematic and without contact response, so it reports overlaps
                // without pushing or being pushed.
                val body = PhysicsRigidBody(BoxCollisionShape(bounds.half.x.toFloat(), bounds.half.y.toFloat(), bounds.half.z.toFloat()), 1f)
                body.name = "hitbox:${config.role.name.lowercase()}:${key.scopeId}:${key.windowId}"
                body.setOwner(sensorOwner)
                body.setKinematic(true)
                body.setContactResponse(false)
                body.setCollisionGroup(hitboxCollisionGroup(config.role))
                body.setCollideWithGroups(hitboxCollisionMask(config.role, config.detectedObjectTypes))
                body.debugShapeVisible = true
                body.setPhysicsLocation(vector3f(bounds.center))
                body.activate()
                // The bone or socket attachment is set up before the body is added to the world.
                bindToNotifySource(owner, body)
                subscription = body.onCollideProcessed { event ->
                    handleSensorCollision(owner, key, body, event)
                }
                sensor = body
                physicsLevel.world.addCollisionObject(body)
                // Reads the body's pose back so lastPhysicsBounds and isReady reflect the live
                // sensor.
                captureSensorBounds(body)
                syncDebug(owner, key, generation, config, lastPhysicsBounds ?: bounds, true)
            }
        }


        /**
         * Swaps config and callbacks in place, while seen keys and collected hits carry over. Only
         * the collision group and mask are reapplied to an existing body, and when no sensor
         * exists yet, createSensor later reads the new config.
         */
        fun arm(owner: Entity, key: WindowKey, config: WindowConfig, callbacks: WindowCallbacks) {
            this.config = config
            this.callbacks = callbacks
            sensorOwner.update(config.role, config.customFields, config.noVolume)
            if (sensor == null) return
            physicsLevel.submitImmediateTask {
                if (closed || windows[key] !== this) return@submitImmediateTask
                val activeBody = sensor ?: return@submitImmediateTask
                activeBody.collisionGroup = hitboxCollisionGroup(config.role)
                activeBody.setCollideWithGroups(
                    hitboxCollisionMask(config.role, config.detectedObjectTypes)
                )
                activeBody.debugShapeVisible = true
                activeBody.activate()
                captureSensorBounds(activeBody)
                syncDebug(owner, key, generation, this.config, lastPhysicsBounds ?: lastBounds ?: return@submitImmediateTask, true)
            }
        }

        fun isReady(): Boolean = sensor?.isInWorld == true && lastPhysicsBounds != null

        /**
         * Lets a collision callback check that a HitboxSensorOwner still belongs to the open state
         * stored under its key.
         */
        fun ownsSensorOwner(owner: HitboxSensorOwner): Boolean =
            sensorOwner === owner && !closed

        fun refreshAttachedPose(owner: Entity, key: WindowKey): SensorBounds? {
            if (!isAttachedToNotifySource()) return null
            // Without an animatable owner or a resolvable attachment, the last physics pose is
            // kept and a rate-limited warning is logged.
            val animatable = owner as? IAnimatable<*> ?: run {
                logMissingPose(owner, key, "owner_not_animatable")
                return lastPhysicsBounds
            }
            val matrix = physicsAttachmentWorldMatrix(
                animatable,
                config.sourceBone,
                config.sourceSocket,
                org.joml.Vector3f(config.offset.x.toFloat(), config.offset.y.toFloat(), config.offset.z.toFloat()),
                1f
            ) ?: run {
                logMissingPose(owner, key, "attachment_pose_missing")
                return lastPhysicsBounds
            }
            // The center is the matrix origin, and the matrix scale multiplies the configured half
            // size; for example, shape (2,1,1) with scale 0.5 gives half (0.5, 0.25, 0.25).
            val center = matrix.transformPosition(org.joml.Vector3f())
            val scale = matrix.getScale(org.joml.Vector3f())
            val unscaledHalf = config.shape.scale(0.5)
            val half = Vec3(
                abs(unscaledHalf.x * scale.x),
                abs(unscaledHalf.y * scale.y),
                abs(unscaledHalf.z * scale.z)
            )
            val rotation = matrix.getUnnormalizedRotation(Quaternionf()).normalize()
            val physicsRotation = Quaternion(rotation.x, rotation.y, rotation.z, rotation.w)
            val physicsCenter = Vec3(center.x.toDouble(), center.y.toDouble(), center.z.toDouble())
            val bounds = SensorBounds(
                box = orientedWorldAabb(physicsCenter, half, physicsRotation),
                center = physicsCenter,
                half = half,
                rotation = physicsRotation
            )
            val nowTick = owner.level().gameTime
            val nowNanos = System.nanoTime()
            val previousBounds = lastPhysicsBounds
            val previousUpdateNanos = lastPoseRefreshNanos
            val previousUpdateTick = lastPoseRefreshTick
            // Rolls previousPhysicsBounds once per game tick, so queryPoseBounds interpolates from
            // the last pose of the previous tick to the latest one.
            if (nowTick != lastPoseSnapshotTick) {
                previousPhysicsBounds = lastPhysicsBounds
                lastPoseSnapshotTick = nowTick
            }
            lastBounds = bounds
            lastPhysicsBounds = bounds
            successfulPoseRefreshCount += 1
            lastPoseRefreshNanos = nowNanos
            lastPoseRefreshTick = nowTick
            // Warn about long gaps between pose refreshes, at most once per second
            if (previousBounds != null && previousUpdateNanos > 0) {
                val gapNanos = nowNanos - previousUpdateNanos
                // Needs a gap of at least 75 ms and a 1 s cooldown, which it shares with
                // logMissingPose through lastRefreshDiagnosticNanos.
                if (gapNanos >= 75_000_000L && nowNanos - lastRefreshDiagnosticNanos >= 1_000_000_000L) {
                    lastRefreshDiagnosticNanos = nowNanos
                    val tickGap = if (previousUpdateTick == Long.MIN_VALUE) -1L else nowTick - previousUpdateTick
                    val samples = sampleHitboxPoses(previousBounds.toPoseSample(), bounds.toPoseSample())
                    logger.warn(
                        "[CombatHitboxTrace] phase=pose_gap side={} owner={} scope={} window={} generation={} gameTick={} tickGap={} gapMs={} distance={} rotationDegrees={} samples={} refreshes={}",
                        if (owner.level().isClientSide) "CLIENT" else "SERVER",
                        owner.id,
                        key.scopeId,
                        key.windowId,
                        generation,
                        nowTick,
                        tickGap,
                        gapNanos / 1_000_000.0,
                        previousBounds.center.distanceTo(bounds.center),
                        rotationDeltaDegrees(
                            previousBounds.toPoseSample().rotation,
                            bounds.toPoseSample().rotation
                        ),
                        samples.size,
                        successfulPoseRefreshCount
                    )
                }
            }
            // The body is moved on the physics side, with scale applied to the body instead of the
            // shape; the returned bounds are already current on this side.
            physicsLevel.submitImmediateTask {
                if (closed || windows[key] !== this) return@submitImmediateTask
                val activeBody = sensor ?: return@submitImmediateTask
                activeBody.setPhysicsLocation(vector3f(physicsCenter))
                activeBody.setPhysicsRotation(physicsRotation)
                activeBody.setPhysicsScale(Vector3f(scale.x, scale.y, scale.z))
                activeBody.activate()
            }
            return bounds
        }

        /**
         * Rebuilds the box shape to the swept size; the location is set only when no bone or
         * socket is configured.
         */
        fun updateSensorBounds(owner: Entity, from: Vec3, to: Vec3, onPhysicsBoundsUpdated: (SensorBounds) -> Unit): SensorBounds {
            val body = sensor
            val bounds = sensorBounds(from, to, config.shape, config.offset, owner)
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                if (closed) return@submitImmediateTask
                // Prefers the current sensor and falls back to the body captured at call time.
                val activeBody = sensor ?: body ?: return@submitImmediateTask
                activeBody.setCollisionShape(BoxCollisionShape(bounds.half.x.toFloat(), bounds.half.y.toFloat(), bounds.half.z.toFloat()))
                if (config.sourceBone.isNullOrBlank() && config.sourceSocket.isNullOrBlank()) {
                    activeBody.setPhysicsLocation(vector3f(bounds.center))
                }
                activeBody.activate()
                captureSensorBounds(activeBody)
                // The callback gets physics bounds only once they exist.
                lastPhysicsBounds?.let(onPhysicsBoundsUpdated)
            }
            return bounds
        }

        /**
         * A socket takes precedence over a bone; non-animatable owners and blank names leave the
         * body unattached.
         */
        private fun bindToNotifySource(owner: Entity, body: PhysicsRigidBody) {
            val animatable = owner as? IAnimatable<*> ?: return
            val offset = org.joml.Vector3f(config.offset.x.toFloat(), config.offset.y.toFloat(), config.offset.z.toFloat())
            val socket = config.sourceSocket?.takeIf { it.isNotBlank() }
            val bone = config.sourceBone?.takeIf { it.isNotBlank() }
            when {
                socket != null -> body.attachToLocator(animatable, socket, offset)
                bone != null -> body.attachToBone(animatable, bone, offset)
            }
        }

        /**
         * Polls until the queue is empty; a contact added during the drain may land in this batch
         * or the next.
         */
        fun drainContacts(): List<PendingContact> {
            val contacts = ArrayList<PendingContact>()
            while (true) {
                val contact = pendingContacts.poll() ?: return contacts
                contacts.add(contact)
            }
        }

        /**
         * Contacts offered after close are dropped.
         */
        fun enqueueContact(contact: PendingContact) {
            if (!closed) pendingContacts.add(contact)
        }

        /**
         * Marks the state closed and clears its references at once, so later tasks and callbacks
         * stop; removal from the world is deferred to the physics side.
         */
        fun destroySensor() {
            closed = true
            val body = sensor
            val sub = subscription
            sensor = null
            subscription = null
            physicsLevel.submitImmediateTask {
                sub?.dispose()
                if (body != null) {
                    body.setOwner(null)
                    if (body.isInWorld) {
                        physicsLevel.world.removeCollisionObject(body)
                    }
                }
                sensorOwner.allPhysicsBodies.clear()
            }
        }

        /**
         * Non-box shapes leave lastPhysicsBounds unchanged.
         */
        private fun captureSensorBounds(body: PhysicsRigidBody) {
            val location = body.getPhysicsLocation(null)
            val rotation = body.getPhysicsRotation(null)
            val shape = body.collisionShape as? BoxCollisionShape ?: return
            val half = shape.getHalfExtents(null)
            val physicsCenter = Vec3(
                location.x.toDouble(),
                location.y.toDouble(),
                location.z.toDouble()
            )
            val physicsHalf = Vec3(
                half.x.toDouble(),
                half.y.toDouble(),
                half.z.toDouble()
            )
            lastPhysicsBounds = SensorBounds(
                orientedWorldAabb(physicsCenter, physicsHalf, rotation),
                physicsCenter,
                physicsHalf,
                rotation
            )
        }

        /**
         * With a previous-tick pose, returns its union with the current pose, or the previous pose
         * alone; otherwise the physics bounds, then the logical bounds, then a fresh sweep.
         */
        fun searchBounds(owner: Entity, from: Vec3, to: Vec3): AABB {
            previousPhysicsBounds?.box?.let { previous ->
                (lastPhysicsBounds?.box ?: previousPhysicsBounds!!.box).let { current ->
                    previous.minmax(current)
                }.let { return it }
            }
            lastPhysicsBounds?.let {
                return it.box
            }
            return lastBounds?.box ?: sweptBox(from, to, config.shape, config.offset, owner)
        }

        /**
         * No pose yet gives an empty list and one pose gives just that pose. Two poses give either
         * the current pose alone, when the change is tiny, or 4 to 17 interpolated poses.
         */
        fun queryPoseBounds(): List<SensorBounds> {
            val currentBounds = lastPhysicsBounds ?: return emptyList()
            val previousBounds = previousPhysicsBounds ?: return listOf(currentBounds)
            return sampleHitboxPoses(previousBounds.toPoseSample(), currentBounds.toPoseSample())
                .map { sample ->
                    val rotation = Quaternion(
                        sample.rotation.x,
                        sample.rotation.y,
                        sample.rotation.z,
                        sample.rotation.w
                    )
                    SensorBounds(
                        orientedWorldAabb(sample.center, sample.half, rotation),
                        sample.center,
                        sample.half,
                        rotation
                    )
                }
        }

        fun attachedBounds(): SensorBounds? = lastPhysicsBounds

        fun poseRefreshCount(): Long = successfulPoseRefreshCount

        /**
         * Debug note for attached windows closed before any pose refresh succeeded.
         */
        fun logCloseWithoutPoseRefresh(key: WindowKey) {
            if (!isAttachedToNotifySource() || successfulPoseRefreshCount > 0L) return
            logger.debug(
                "[CombatHitboxTrace] phase=window_closed_without_pose scope={} window={} generation={}",
                key.scopeId,
                key.windowId,
                generation
            )
        }

        /**
         * At most one warning per second per window.
         */
        private fun logMissingPose(owner: Entity, key: WindowKey, reason: String) {
            val now = System.nanoTime()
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

        fun isAttachedToNotifySource(): Boolean = !config.sourceBone.isNullOrBlank() || !config.sourceSocket.isNullOrBlank()

        private fun handleSensorCollision(
            owner: Entity,
            key: WindowKey,
            body: PhysicsRigidBody,
            event: PhysicsBodyEvent.Collide.Processed,
        ) {
            // Ignores callbacks for a state that was closed or replaced.
            if (closed || windows[key] !== this) return
            // Defense sensors record nothing from their own callback; they receive contacts that
            // other windows enqueue and from the synchronous query.
            if (config.role == WindowRole.DEFENSE) return
            // Picks the other body and this sensor's contact point, whichever side of the pair the
            // sensor was on.
            val other = if (event.o1 === body) event.o2 else event.o1
            val ownerPoint = if (event.o1 === body) event.o1Point else event.o2Point
            val worldPosition: Vector3f = ownerPoint.getPositionWorld()
            val contactPosition = Vec3(
                worldPosition.x.toDouble(),
                worldPosition.y.toDouble(),
                worldPosition.z.toDouble(),
            )
            val otherOwner = other.getOwner()
            // A hitbox owner whose window is gone or replaced ends handling, so a stale sensor
            // yields no contact.
            var oppositeWindow = when (otherOwner) {
                is HitboxSensorOwner -> windows[otherOwner.key]?.takeIf { it.ownsSensorOwner(otherOwner) } ?: return
                else -> null
            }
            // Bodies owned by an entity count as BODY; bodies with any other owner are ignored.
            val contact = when (otherOwner) {
                is HitboxSensorOwner -> PendingContact(
                    entityId = otherOwner.entity.id,
                    objectType = otherOwner.role.collisionObjectType(),
                    targetWindow = otherOwner.key,
                    targetNoVolume = otherOwner.noVolume,
                    position = contactPosition,
                    targetFields = otherOwner.customFields,
                )

                is Entity -> PendingContact(
                    entityId = otherOwner.id,
                    objectType = CollisionObjectType.BODY,
                    targetWindow = null,
                    targetNoVolume = false,
                    position = contactPosition,
                    targetFields = emptyMap(),
                )

                else -> return
            }
            val targetEntity = if (otherOwner is HitboxSensorOwner) otherOwner.entity else otherOwner as Entity
            // The owner check and the type check run after the contact is built, and either one
            // drops the contact in both directions.
            if (!config.includeOwner && targetEntity.id == owner.id) return
            if (contact.objectType !in config.detectedObjectTypes) return
            enqueueContact(contact)
            // 对方也是判定窗口时，向其窗口登记反向接触
            if (otherOwner is HitboxSensorOwner && oppositeWindow != null) {
                oppositeWindow.enqueueContact(
                    PendingContact(
                        entityId = owner.id,
                        objectType = config.role.collisionObjectType(),
                        targetWindow = key,
                        targetNoVolume = config.noVolume,
                        position = contactPosition,
                        targetFields = config.customFields,
                    ),
                )
            }
        }

        /**
         * Warns about events at or over 5 ms, at most once per second per window.
         */
        fun logSlowContactEvent(owner: Entity, target: Entity, key: WindowKey, durationNanos: Long) {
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

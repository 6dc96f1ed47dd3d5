/*
 * Attaches one kinematic collision body per model bone to physics hosts whose animation graph
 * metadata turns model collision on, and keeps those bodies posed to the animated bones. Game
 * events (join, leave, model change) and each post physics tick feed into sync or syncActive,
 * which read the graph flag and then rebuild, update or remove a host's bodies. Each rebuild gets
 * a fresh generation number, and the queued physics-thread tasks check it so stale work is
 * dropped. The tracked, bindings, activeGenerations, pendingDisabledSince and renderTransforms
 * maps all share that per-host state, and removal gathers bodies from the binding, the host's body
 * map and the physics world so none are left behind.
 */
package cn.tallenia.spark_core.physics.model

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.event.ModelChangeEvent
import cn.tallenia.spark_core.event.PhysicsLevelTickEvent
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.toBVector3f
import cn.tallenia.spark_core.util.math.toBQuaternion

import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.objects.PhysicsRigidBody

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import cn.tallenia.spark_core.physics.body.name
import cn.tallenia.spark_core.physics.body.debugShapeVisible

object OModelCollisionBinder {

    const val METADATA_MODEL_COLLISION_ENABLED = "model_collision_enabled"

    private const val ACTIVE_DISTANCE = 64.0
    private const val ACTIVE_DISTANCE_SQR = ACTIVE_DISTANCE * ACTIVE_DISTANCE
    private const val DISABLE_GRACE_MS = 750L

    /**
     * Hosts that onPhysicsTick rechecks; a host can stay here with no binding, for example while
     * no player is near, so its bodies can be rebuilt later.
     */
    private val tracked = ConcurrentHashMap<PhysicsHost, IAnimatable<*>>()
    private val bindings = ConcurrentHashMap<PhysicsHost, OModelCollisionBinding>()
    /**
     * The generation each host's current rebuild is using; isCurrentGeneration needs this and the
     * binding's generation to match.
     */
    private val activeGenerations = ConcurrentHashMap<PhysicsHost, Long>()
    /**
     * Time in milliseconds when a host with live bodies was first seen DISABLED; it drives the
     * DISABLE_GRACE_MS delay.
     */
    private val pendingDisabledSince = ConcurrentHashMap<PhysicsHost, Long>()
    /**
     * Latest world matrix for each bound body, using the same AtomicReference the binding writes
     * to; addBody also treats a missing entry as a sign the body was removed.
     */
    private val renderTransforms = ConcurrentHashMap<PhysicsCollisionObject, AtomicReference<Matrix4f>>()
    private val nextGeneration = AtomicLong(1L)

    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        val animatable = event.entity as? IAnimatable<*> ?: return
        val host = event.entity as? PhysicsHost ?: return
        sync(animatable, host)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        val host = event.entity as? PhysicsHost ?: return
        tracked.remove(host)
        remove(host)
    }

    @SubscribeEvent
    fun onModelChange(event: ModelChangeEvent) {
        val animatable = event.animatable
        val host = resolveHost(animatable) ?: return
        if (event.newModel == null) {
            remove(host)
            // Without a model there is nothing to bind, but a host whose graph runtime exists
            // stays tracked so per-tick checks go on.
            if (animatable.animController.graphAnimController != null) tracked[host] = animatable
            else tracked.remove(host)
        } else {
            sync(animatable, host)
        }
    }

    @SubscribeEvent
    fun onPhysicsTick(event: PhysicsLevelTickEvent.Post) {
        // Only hosts in the level that just ticked are handled, so each host is synced by its own
        // level.
        tracked.forEach { (host, animatable) ->
            if (host.physicsLevel == event.level) syncActive(animatable, host)
        }
    }

    fun sync(owner: IAnimatable<*>) {
        val host = resolveHost(owner) ?: return
        sync(owner, host)
    }

    fun remove(owner: IAnimatable<*>) {
        val host = resolveHost(owner) ?: return
        tracked.remove(host)
        remove(host)
    }

    fun sync(owner: IAnimatable<*>, host: PhysicsHost) {
        val snapshot = collisionEnableSnapshot(owner)
        when (snapshot.state) {
            CollisionEnableState.ENABLED -> {
                pendingDisabledSince.remove(host)
                tracked[host] = owner
                if (isActive(host)) {
                    rebuild(owner, host)
                } else {
                    remove(host)
                }
            }

            CollisionEnableState.UNKNOWN -> {
                tracked.remove(host)
                // 数据尚不可读说明不可安全重建；只丢弃旧绑定，绝不根据未知状态创建碰撞体
                if (bindings.containsKey(host) || hasOrphanModelBodies(host)) remove(host)
            }

            CollisionEnableState.DISABLED -> {
                // While the grace period is still running, the host stays tracked and its bodies
                // are kept.
                if (!finishDisableIfStable(owner, host)) return
            }
        }
    }

    fun isEnabled(owner: IAnimatable<*>): Boolean =
        collisionEnableSnapshot(owner).state == CollisionEnableState.ENABLED

    private fun rebuild(owner: IAnimatable<*>, host: PhysicsHost) {
        val model = owner.modelController.model
        if (model == null) {
            remove(host)
            return
        }

        val spec = OModelCollisionSpecCache.get(model.index, model.origin)
        // The new generation is registered before the old bodies are removed, and that removal
        // leaves the generation in place, so tasks queued by the old generation fail
        // isCurrentGeneration from here on.
        val generation = beginGeneration(host)
        remove(host, invalidateGeneration = false)
        // With no bones the host keeps a generation but gets no binding.
        if (spec.bones.isEmpty()) return

        val modelBodies = spec.bones.map { boneSpec ->
            OModelCollisionBody(
                boneName = boneSpec.boneName,
                body = createBody(host, generation, boneSpec)
            )
        }
        val binding = OModelCollisionBinding(
            generation = generation,
            animatable = owner,
            owner = host,
            modelIndex = model.index,
            bodies = modelBodies
        )
        // The binding must be stored before updateBinding and addBody run, because both check
        // isCurrentGeneration against bindings.
        bindings[host] = binding
        updateBinding(binding)
        modelBodies.forEach { boundBody ->
            renderTransforms[boundBody.body] = boundBody.renderTransform
            addBody(host, generation, boundBody.body)
        }
        if (spec.truncated && host is Entity) {
            SparkCore.LOGGER.warn(
                "OModel collision truncated: model={}, entity={}, bodies={}/{}, cubes={}/{}",
                spec.modelIndex, host.id, spec.bones.size, spec.sourceBoneCount, spec.totalCubeCount, spec.sourceCubeCount
            )
        }
    }

    private fun syncActive(owner: IAnimatable<*>, host: PhysicsHost) {
        val snapshot = collisionEnableSnapshot(owner)
        // The runtime or graph can't be read, so existing bodies are dropped and nothing is built
        // from an unknown state.
        if (snapshot.state == CollisionEnableState.UNKNOWN) {
            tracked.remove(host)
            if (bindings.containsKey(host) || hasOrphanModelBodies(host)) remove(host)
            return
        }
        if (snapshot.state == CollisionEnableState.DISABLED) {
            finishDisableIfStable(owner, host)
            return
        }
        pendingDisabledSince.remove(host)

        if (!isActive(host)) {
            // An out-of-range or dead host keeps its tracked entry, so its bodies are rebuilt once
            // a player comes near again.
            if (bindings.containsKey(host) || hasOrphanModelBodies(host)) remove(host)
            return
        }
        val binding = bindings[host]
        val currentModelIndex = owner.modelController.model?.index
        if (currentModelIndex == null) {
            if (binding != null || hasOrphanModelBodies(host)) remove(host)
            return
        }
        // A different model index means the bones may differ, so the bodies are rebuilt instead of
        // reposed.
        if (binding == null || currentModelIndex != binding.modelIndex) {
            rebuild(owner, host)
        } else {
            updateBinding(binding)
        }
    }

    fun remove(owner: PhysicsHost) = remove(owner, invalidateGeneration = true)

    private fun remove(owner: PhysicsHost, invalidateGeneration: Boolean) {
        val previousGeneration = activeGenerations[owner]
        if (invalidateGeneration) invalidateGeneration(owner)
        val binding = bindings.remove(owner)
        // Bodies are collected from all three places a model body can be found, and distinct keeps
        // one that appears in more than one from being removed twice.
        val modelBodies = binding?.bodies?.map { it.body }.orEmpty() +
                ownerMappedModelBodies(owner) +
                ownerWorldModelBodies(owner)
        modelBodies.distinct().forEach { body ->
            renderTransforms.remove(body)
            removeBody(owner, body)
        }
    }

    private fun hasOrphanModelBodies(owner: PhysicsHost): Boolean =
        ownerMappedModelBodies(owner).isNotEmpty() || ownerWorldModelBodies(owner).isNotEmpty()

    private fun finishDisableIfStable(owner: IAnimatable<*>, host: PhysicsHost): Boolean {
        val hasBodies = bindings.containsKey(host) || hasOrphanModelBodies(host)
        if (hasBodies) {
            val now = System.currentTimeMillis()
            // putIfAbsent keeps the first timestamp. For example, a host first seen disabled at
            // 1000 ms keeps its bodies at 1500 ms (500 < 750) and loses them at 1750 ms.
            val start = pendingDisabledSince.putIfAbsent(host, now) ?: now
            if (now - start < DISABLE_GRACE_MS) {
                tracked[host] = owner
                return false
            }
        }
        pendingDisabledSince.remove(host)
        tracked.remove(host)
        remove(host)
        return true
    }

    /**
     * Any body registered under a name with the prefix createBody uses, whatever its generation.
     */
    private fun ownerMappedModelBodies(owner: PhysicsHost): List<PhysicsCollisionObject> =
        owner.allPhysicsBodies.filterKeys { it.startsWith("omodel:") }.values.toList()

    private fun ownerWorldModelBodies(owner: PhysicsHost): List<PhysicsCollisionObject> =
        owner.physicsLevel.world.pcoList.filter {
            it.name.startsWith("omodel:") && it.owner == owner
        }

    fun renderTransformOf(body: PhysicsCollisionObject): Matrix4f? =
        renderTransforms[body]?.get()?.let(::Matrix4f)

    private fun resolveHost(animatable: IAnimatable<*>): PhysicsHost? =
        animatable.animatable as? PhysicsHost ?: animatable as? PhysicsHost

    /**
     * Hosts that aren't entities always count as active; an entity must be alive and have a
     * non-spectator player within 64 blocks, compared as squared distance against 4096.
     */
    private fun isActive(owner: PhysicsHost): Boolean {
        val entity = owner as? Entity ?: return true
        if (!entity.isAlive) return false
        val players = entity.level().players()
        if (players.isEmpty()) return false
        return players.any {
            !it.isSpectator && it.distanceToSqr(entity) <= ACTIVE_DISTANCE_SQR
        }
    }

    /**
     * UNKNOWN means the graph runtime or graph instance is missing; a missing or unreadable flag
     * gives DISABLED instead.
     */
    private enum class CollisionEnableState { ENABLED, DISABLED, UNKNOWN }

    private data class CollisionEnableSnapshot(
        val state: CollisionEnableState,
        val rawValue: String?,
        val graphId: String?,
        val side: String?
    )

    /**
     * Only "1", "on", "yes" and "true" turn on, ignoring case and surrounding whitespace, so null
     * or any other text reads as false.
     */
    private fun readBoolean(raw: String?): Boolean = when (raw?.trim()?.lowercase()) {
        "1", "on", "yes", "true" -> true
        else -> false
    }

    private fun beginGeneration(owner: PhysicsHost): Long {
        // The counter starts at 1 and only goes up, so each rebuild gets a number no earlier
        // rebuild used.
        val generation = nextGeneration.getAndIncrement()
        activeGenerations[owner] = generation
        return generation
    }

    private fun invalidateGeneration(owner: PhysicsHost) {
        activeGenerations.remove(owner)
        // Clearing the pending timestamp here means a later disable starts a new grace period.
        pendingDisabledSince.remove(owner)
    }

    private fun isCurrentGeneration(owner: PhysicsHost, generation: Long): Boolean =
        activeGenerations[owner] == generation && bindings[owner]?.generation == generation

    private fun collisionEnableSnapshot(owner: IAnimatable<*>): CollisionEnableSnapshot {
        val runtime = owner.animController.graphAnimController
        val side = runtime?.let { if (it.isServerRuntime) "SERVER" else "CLIENT" }
        val instance = runtime?.graphInstance ?: return CollisionEnableSnapshot(
            state = CollisionEnableState.UNKNOWN,
            rawValue = null,
            graphId = null,
            side = side
        )
        val metadata = instance.definition.metadata[METADATA_MODEL_COLLISION_ENABLED]
        return CollisionEnableSnapshot(
            state = if (readBoolean(metadata)) CollisionEnableState.ENABLED else CollisionEnableState.DISABLED,
            rawValue = metadata,
            graphId = instance.definition.id.toString(),
            side = side
        )
    }

    private fun createBody(
        owner: PhysicsHost,
        generation: Long,
        boneSpec: BoneCollisionSpec
    ): PhysicsRigidBody {
        val body = PhysicsRigidBody(boneSpec.shape, PhysicsRigidBody.massForStatic)
        // The generation is part of the name, so bodies from an old rebuild don't share names with
        // the current ones in the host's body map.
        body.name = "omodel:$generation:${boneSpec.boneName}"
        body.owner = owner
        body.setKinematic(true)
        // Contact response is off, so the body is positioned kinematically and does not push other
        // bodies.
        body.setContactResponse(false)
        body.setCollisionGroup(PhysicsCollisionObject.COLLISION_GROUP_04)
        body.setCollideWithGroups(PhysicsCollisionObject.COLLISION_GROUP_NONE)
        body.debugShapeVisible = true
        return body
    }

    private fun addBody(owner: PhysicsHost, generation: Long, body: PhysicsRigidBody) {
        val level = owner.physicsLevel
        // The add runs later on the physics level, so it checks again that this generation is
        // still current, the body still belongs to this host and it wasn't removed in the
        // meantime; a stale body is dropped and unlinked from the host.
        level.submitImmediateTask {
            if (!isCurrentGeneration(owner, generation) || body.owner != owner || !renderTransforms.containsKey(body)) {
                renderTransforms.remove(body)
                detachOwnerIfCurrent(owner, body)
                return@submitImmediateTask
            }
            if (!body.isInWorld) owner.physicsLevel.world.addCollisionObject(body)
        }
    }

    private fun removeBody(owner: PhysicsHost, body: PhysicsCollisionObject) {
        // The host link is cut at once, while taking the body out of the world waits for the
        // physics level's task queue.
        detachOwnerIfCurrent(owner, body)
        owner.physicsLevel.submitImmediateTask {
            if (body.isInWorld) owner.physicsLevel.world.removeCollisionObject(body)
        }
    }

    private fun detachOwnerIfCurrent(owner: PhysicsHost, body: PhysicsCollisionObject) {
        // Entries are only removed when the name still maps to this same body, so a newer body
        // with the same name is left alone.
        if (owner.allPhysicsBodies[body.name] == body) owner.allPhysicsBodies.remove(body.name)
        if (body.owner == owner) body.setUserObject(null)
    }

    private fun updateBinding(binding: OModelCollisionBinding) {
        // A stale binding or a changed model skips the update, so bodies from an old rebuild are
        // never moved.
        if (!isCurrentGeneration(binding.owner, binding.generation)) return
        val model = binding.animatable.modelController.model ?: return
        if (model.index != binding.modelIndex) return
        binding.bodies.forEach { boundBody ->
            val pose = model.pose.bonePoses[boundBody.boneName] ?: return@forEach
            // The world position matrix times the bone's space matrix gives the bone's world
            // transform; its translation and unnormalized rotation are then copied onto the body.
            val matrix = Matrix4f(binding.animatable.getWorldPositionMatrix()).mul(pose.spaceBoneMatrixInternal)
            val body = boundBody.body
            body.setPhysicsLocation(matrix.transformPosition(Vector3f()).toBVector3f())
            body.setPhysicsRotation(matrix.getUnnormalizedRotation(Quaternionf()).toBQuaternion())
            boundBody.renderTransform.set(Matrix4f(matrix))
        }
    }

}

package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.physics.body.attachToBone
import cn.tallenia.spark_core.physics.body.attachToLocator
import cn.tallenia.spark_core.physics.body.physicsAttachmentWorldMatrix
import cn.tallenia.spark_core.physics.body.setOwner
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.util.Subscription

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

object HitboxWindowRuntime {

    private val logger = SparkCore.logger("HitboxWindow")
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()

    private class WindowState(
        private val physicsLevel: PhysicsLevel,
        private val generation: Long,
        private val sensorOwner: HitboxSensorOwner
    ) {

        val pendingContacts = ConcurrentLinkedQueue<PendingContact>()
        @Volatile
        lateinit var config: WindowConfig
        @Volatile
        lateinit var callbacks: WindowCallbacks
        @Volatile
        var sensor: PhysicsRigidBody? = null
        @Volatile
        var subscription: Subscription? = null
        @Volatile
        private var closed = false
        private var lastBounds: SensorBounds? = null
        @Volatile
        private var lastPhysicsBounds: SensorBounds? = null
        private var previousPhysicsBounds: SensorBounds? = null
        private var lastPoseSnapshotTick = Long.MIN_VALUE
        @Volatile
        private var successfulPoseRefreshCount = 0L
        @Volatile
        private var lastPoseRefreshNanos = 0L
        @Volatile
        private var lastPoseRefreshTick = Long.MIN_VALUE
        @Volatile
        private var lastRefreshDiagnosticNanos = 0L

        fun arm(owner: Entity, key: WindowKey, config: WindowConfig, callbacks: WindowCallbacks) {
            this.config = config
            this.callbacks = callbacks
            sensorOwner.update(config.role, config.customFields, config.noVolume)
            // Config and callbacks are stored even without a sensor, so a sensor created later
            // picks them up. Only the body setup is deferred to the physics thread.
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
                // Prefers the bounds read back from the body. It falls back to the computed bounds
                // and does nothing if neither exists yet.
                syncDebug(owner, key, generation, this.config, lastPhysicsBounds ?: lastBounds ?: return@submitImmediateTask, true)
            }
        }

        fun isReady(): Boolean = sensor?.isInWorld == true && lastPhysicsBounds != null

        fun ownsSensorOwner(owner: HitboxSensorOwner): Boolean =
            sensorOwner === owner && !closed

        fun refreshAttachedPose(owner: Entity, key: WindowKey): SensorBounds? {
            if (!isAttachedToNotifySource()) return null
            val animatable = owner as? IAnimatable ?: run {
                logMissingPose(owner, key, "owner_not_animatable")
                // Falls back to the last physics pose instead of null, so callers keep the
                // previous hitbox when the bone pose is briefly missing.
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
            val center = matrix.transformPosition(org.joml.Vector3f())
            val scale = matrix.getScale(org.joml.Vector3f())
            // The shape holds full extents. Halving and multiplying by the matrix scale gives
            // world half-extents, so a 2x1x1 box at scale 1.5 becomes 1.5x0.75x0.75. abs keeps a
            // mirrored (negative) scale from giving negative extents.
            val unscaledHalf = config.shape.scale(0.5)
            val half = Vec3(
                abs(unscaledHalf.x * scale.x),
                abs(unscaledHalf.y * scale.y),
                abs(unscaledHalf.z * scale.z)
            )
            // The raw rotation carries the scale, so it is normalized before going to Bullet as a
            // unit quaternion.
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
            // The previous-tick snapshot is taken once per game tick, so several refreshes in one
            // tick keep the first earlier pose and searchBounds still spans the whole tick's
            // motion.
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
                // A gap counts as a stall at 75 ms or more, a bit over one 50 ms tick. Logging is
                // then limited to once per 1,000,000,000 ns, so a stalled window warns at most
                // once a second.
                if (gapNanos >= 75_000_000L && nowNanos - lastRefreshDiagnosticNanos >= 1_000_000_000L) {
                    lastRefreshDiagnosticNanos = nowNanos
                    // Long.MIN_VALUE means no earlier refresh was recorded, and -1 is reported
                    // rather than an overflowing difference.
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
            // Runs on the physics thread, so the pose is computed here and only applied there. The
            // key check drops the update if this window was closed or replaced under the same key
            // before the task ran.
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

        fun updateSensorBounds(owner: Entity, from: Vec3, to: Vec3, onPhysicsBoundsUpdated: (SensorBounds) -> Unit): SensorBounds {
            val body = sensor
            val bounds = sensorBounds(from, to, config.shape, config.offset, owner)
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                if (closed) return@submitImmediateTask
                // Falls back to the body captured at call time, so a sensor cleared after the call
                // can still get its shape. The closed flag still stops the update once
                // destroySensor has run.
                val activeBody = sensor ?: body ?: return@submitImmediateTask
                activeBody.setCollisionShape(BoxCollisionShape(bounds.half.x.toFloat(), bounds.half.y.toFloat(), bounds.half.z.toFloat()))
                // Attached sensors get their location from refreshAttachedPose. Only free sensors
                // are moved to the swept center here.
                if (config.sourceBone.isNullOrBlank() && config.sourceSocket.isNullOrBlank()) {
                    activeBody.setPhysicsLocation(vector3f(bounds.center))
                }
                activeBody.activate()
                captureSensorBounds(activeBody)
                // lastPhysicsBounds is read back from the body after the shape change, so the
                // callback sees what Bullet actually holds. It is skipped if the shape is not a
                // box.
                lastPhysicsBounds?.let(onPhysicsBoundsUpdated)
            }
            return bounds
        }

        private fun bindToNotifySource(owner: Entity, body: PhysicsRigidBody) {
            val animatable = owner as? IAnimatable ?: return
            val offset = org.joml.Vector3f(config.offset.x.toFloat(), config.offset.y.toFloat(), config.offset.z.toFloat())
            val socket = config.sourceSocket?.takeIf { it.isNotBlank() }
            val bone = config.sourceBone?.takeIf { it.isNotBlank() }
            when {
                // A socket takes priority over a bone when both are set. With neither set, the
                // body stays unattached.
                socket != null -> body.attachToLocator(animatable, socket, offset)
                bone != null -> body.attachToBone(animatable, bone, offset)
            }
        }

        // Polls until empty instead of copying and clearing, so contacts added at the same time
        // are kept for the next drain instead of being lost.
        fun drainContacts(): List<PendingContact> {
            val contacts = ArrayList<PendingContact>()
            while (true) {
                val contact = pendingContacts.poll() ?: return contacts
                contacts.add(contact)
            }
        }

        fun enqueueContact(contact: PendingContact) {
            if (!closed) pendingContacts.add(contact)
        }

        // closed is set first, so enqueueContact and any pending physics tasks stop at once. The
        // body and subscription are then detached from the fields before disposal, which happens
        // on the physics thread.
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

        fun searchBounds(owner: Entity, from: Vec3, to: Vec3): AABB {
            // With a previous-tick pose, the search box is the union of the previous and current
            // boxes, so a fast swing does not skip targets between the two poses.
            previousPhysicsBounds?.box?.let { previous ->
                (lastPhysicsBounds?.box ?: previousPhysicsBounds!!.box).let { current ->
                    previous.minmax(current)
                }.let { return it }
            }
            lastPhysicsBounds?.let {
                return it.box
            }
            // Widest fallback chain: the physics pose, then the computed bounds, then a swept box
            // built from the move segment when no pose exists yet.
            return lastBounds?.box ?: sweptBox(from, to, config.shape, config.offset, owner)
        }

        fun queryPoseBounds(): List<SensorBounds> {
            val currentBounds = lastPhysicsBounds ?: return emptyList()
            // With only one pose there is nothing to interpolate, so the current box is the only
            // sample.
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

        fun logCloseWithoutPoseRefresh(key: WindowKey) {
            // Only attached windows are expected to refresh their pose, so a free window closing
            // with zero refreshes is normal and not logged.
            if (!isAttachedToNotifySource() || successfulPoseRefreshCount > 0L) return
            logger.debug(
                "[CombatHitboxTrace] phase=window_closed_without_pose scope={} window={} generation={}",
                key.scopeId,
                key.windowId,
                generation
            )
        }
    }
}

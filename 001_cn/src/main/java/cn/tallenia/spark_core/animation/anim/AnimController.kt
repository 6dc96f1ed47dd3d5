package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.play.root.AccumulateMode
import cn.tallenia.spark_core.animation.anim.play.root.AnimRootMotionSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionAccumulator
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionContext
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionDeltaCalculator
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSourceGroup
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionYawBasis
import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.integration.PoseApplicator
import cn.tallenia.spark_core.animation.ik.pause.MeshCompCommand
import cn.tallenia.spark_core.animation.ik.pause.MeshCompGateway
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import net.minecraft.core.Direction
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import org.joml.Vector3f
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import cn.tallenia.spark_core.gas.AbilityHost
import net.minecraft.world.phys.Vec3
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Drives the animation of one animatable each tick: either the animations played on it directly
 * ([AnimMode.ANIMATION]) or a parallel animation graph ([AnimMode.PARALLEL_GRAPH]). It writes the
 * sampled pose into the model's bones, extracts root motion from the root bone's track and moves
 * the animatable by it, and collects the notifies of the tick into a queue that is handed to the
 * [AnimNotifyEventBus] at the end of the tick.
 */
class AnimController(val animatable: IAnimatable<*>) {

    /**
     * This records which path posed the model this tick. It is written into each IK snapshot as
     * its lowercased name, for example "graph_rigpass".
     */
    enum class IkSamplingSource {
        NONE,
        ANIMATION,
        GRAPH_RIGPASS
    }

    /**
     * The getters renamed with JvmName avoid a JVM signature clash with the explicit getMode(),
     * getOverallSpeed() and the other get functions declared below. Removing one rename without
     * its function breaks the build.
     */
    @get:JvmName("modeValue")
    var mode: AnimMode = AnimMode.ANIMATION
        private set

    /** The graph controller while a graph drives this animatable. */
    @get:JvmName("graphAnimControllerValue")
    var graphAnimController: GraphAnimController? = null
        private set

    @get:JvmName("graphInstanceValue")
    val graphInstance: ParallelGraphInstance? get() = graphAnimController?.graphInstance

    /** Playback speed of everything this controller plays. */
    @get:JvmName("overallSpeedValue")
    var overallSpeed: Float = 1f

    /** The animations played directly, newest last. */
    private val playingAnimations: MutableList<AnimInstance> = CopyOnWriteArrayList()

    // ---- root motion ----
    @get:JvmName("rootMotionConfigValue")
    var rootMotionConfig: RootMotionConfig = RootMotionConfig()
        private set
    val rootMotionSources = RootMotionSourceGroup()
    /**
     * The animation's own root motion source takes its id from the group. It is added to the group
     * on first use and stays there.
     */
    private val animRootMotionSource = AnimRootMotionSource(rootMotionSources.generateId())
    private val rootMotionDeltaCalculator = RootMotionDeltaCalculator()
    private val rootMotionAccumulator = RootMotionAccumulator()
    /**
     * Translations from any source collect here and are applied in one setPos at the end of the
     * tick.
     */
    private val pendingTranslations = ConcurrentLinkedQueue<Vec3>()
    /** The stair mesh-recovery forward push being consumed, one step a tick. */
    internal var meshRecoveryForwardPush: MeshRecoveryForwardPushDebugSnapshot? = null
        private set
    val warpTargets: MutableMap<String, WarpTarget> = ConcurrentHashMap()
    var rootMotionTargetYaw: Double? = null
    var rootMotionSweepEnabled: Boolean = true
    var lastRootMotion: RootMotionData = RootMotionData.ZERO
        private set
    var motionWarpDebugInfo: MotionWarpDebugInfo? = null
        private set

    // ---- mesh compensation (visible mesh offset from the collision box) ----
    var meshTranslationOffset: Vec3 = Vec3.ZERO
    var meshCompensationActive: Boolean = false
    var meshCompensationOffsetY: Double = 0.0
    var meshCompensationTargetOffsetY: Double = 0.0
    var meshCompensationOffsetVelY: Double = 0.0
    var meshCompensationHoldTicks: Int = 0
    /**
     * The follow target is clamped to -meshCompensationMaxOffset..0. With 0.6, the mesh sinks at
     * most 0.6 blocks and never rises above the collision box.
     */
    var meshCompensationMaxOffset: Double = 0.6
    /** Spring frequency (Hz) of the return of the mesh offset to 0. */
    var meshCompensationRestoreSpeed: Double = 6.0
    /**
     * This is a speed in blocks per second, limiting each tick to speed × 0.05. With 2.0 the
     * offset moves at most 0.1 a tick; with null it jumps to the target in one tick.
     */
    var meshCompensationFollowSpeedOverride: Double? = null
    /**
     * While this is set and compensation is inactive, the offset stays where it is instead of
     * springing back.
     */
    var meshCompensationAuthoritativeLock: Boolean = false
    /**
     * The offset of the previous tick, which the mesh interpolates from.
     */
    private var previousMeshOffset: Vec3 = Vec3.ZERO
    private val meshCompGateway = MeshCompGateway(this, SparkCore.logger("MeshComp"))

    // ---- IK sampling and debug overrides ----
    var enableIkSnapshot: Boolean = false
    @get:JvmName("ikEnvironmentSnapshotValue")
    var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
    var ikSamplingDebugFrameIndex: Long = 0L
        private set
    @get:JvmName("ikSamplingDebugLastGameTimeValue")
    var ikSamplingDebugLastGameTime: Long? = null
        private set
    var ikSamplingSourceThisTick: IkSamplingSource = IkSamplingSource.NONE
        private set
    var ikTraceUp: Float = DEFAULT_IK_TRACE_UP
        private set
    var ikTraceDown: Float = DEFAULT_IK_TRACE_DOWN
        private set
    private var ikTraceOverridden = false
    private val ikDebugOverrides = ConcurrentHashMap<String, Vec3>()
    private val ikPoleDebugOverrides = ConcurrentHashMap<String, Vec3>()
    val ikLockSignalsSnapshot: MutableMap<String, Float> = ConcurrentHashMap()
    /**
     * The right foot's bone name is derived from this one by swapping "left"/"Left" for
     * "right"/"Right", so "leftFoot" gives "rightFoot". A name with neither word makes both feet
     * use the same bone.
     */
    var leftFootBoneNameForIk: String = "leftFoot"
    var isCustomPoseActive: Boolean = false
    /** The game tick the physics step that runs this controller was requested for. */
    var physicsStepGameTick: Long? = null

    // ---- notifies and sync groups ----
    private val notifyQueue = AnimNotifyQueue()
    private val notifyPlayerRuntime = AnimNotifyPlayerRuntime()
    private val deferredNotifyTicks = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * Maps each notify name to the game time it last fired, as read by wasNotifyTriggered.
     */
    private val triggeredNotifies = ConcurrentHashMap<String, Long>()
    private val activeNotifyStates = ConcurrentHashMap.newKeySet<String>()
    private val externalSyncGroupInstances = CopyOnWriteArrayList<AnimInstance>()
    /**
     * Instances whose time comes from their group's leader. This set is rebuilt on every
     * refreshSyncRoles.
     */
    private val syncFollowers = ConcurrentHashMap.newKeySet<AnimInstance>()
    /**
     * Parameters set while no graph is enabled. They are handed to the next graph enabled, with
     * the last value kept for each name.
     */
    private val pendingGraphParameters = ConcurrentHashMap<String, Any>()
    /** The graph's last local pose as applied to the model. */
    private val graphTargetPose = HashMap<String, KeyAnimData>()
    private val timelineCompensator = AnimationTimelineCadenceCompensator()

    // ---- adaptive NPC graph cadence ----
    private var npcGraphCadenceInitialized = false
    /**
     * Long.MIN_VALUE stands for "never evaluated".
     */
    private var npcGraphLastEvaluatedTick = Long.MIN_VALUE
    private var npcGraphCadenceTier = 1
    /**
     * Set by onTeleport and consumed by the next cadence check. That check then takes the
     * every-tick path once.
     */
    private var npcGraphTeleportPending = false

    /**
     * These are for diagnostics only. Count 1 stands for a physics step without sub-steps.
     */
    var physicsSubstepIndexForDiagnostics: Int = 0
        private set
    var physicsSubstepCountForDiagnostics: Int = 1
        private set

    fun getIkEnvironmentSnapshot(): IkEnvironmentSnapshot? = ikEnvironmentSnapshot

    fun getGraphAnimController(): GraphAnimController? = graphAnimController

    // ==== direct playback ====

    /**
     * Plays the animation [index] from its start while no graph drives the animatable; the
     * animations already playing fade out. Returns the new instance, or null when the model has no
     * such animation.
     */
    fun play(index: AnimIndex): AnimInstance? {
        val instance = animInstance(animatable, index) ?: return null
        // The controller drives the clock, so its overall speed applies.
        instance.selfDriving = false
        // Stopped instances stay in the list until they reach IDLE, at which point
        // tickPlayedAnimations removes them.
        playingAnimations.forEach { it.stop() }
        playingAnimations += instance
        instance.start()
        return instance
    }

    // ==== the tick ====

    /**
     * One game tick of animation: advances the played animations (or the graph), writes the pose,
     * fires the notifies and applies root motion.
     */
    fun physTick() {
        val level = animatable.animLevel
        val gameTime = level?.gameTime ?: 0L
        // This frame counter is also the batch ticket's frame and the snapshot's frame.
        ikSamplingDebugFrameIndex++
        ikSamplingDebugLastGameTime = gameTime
        // The queue opens before any step below can enqueue. Notifies dispatched while it is open
        // wait for the drain instead of reaching listeners at once.
        notifyQueue.beginFrame(gameTime)
        // This runs first, so that previousMeshOffset holds last tick's offset before this tick
        // changes it.
        tickMeshCompensation()
        // Root motion is this tick's only: what the animation or graph hands over below.
        animRootMotionSource.clear()
        // Animation time follows the game ticks that passed: a tick's 1/60 s physics frames, plus
        // the frames a long physics step skipped, caught up over the next ticks. A step counts at the
        // tick it was requested for, so a late one books no frames as missed.
        val frames = (0 until PHYSICS_FRAMES_PER_TICK).sumOf { timelineCompensator.resolve(physicsStepGameTick ?: level?.gameTime, 1).frameSteps }
        val deltaSeconds = (frames / 60.0).toFloat()
        if (mode == AnimMode.PARALLEL_GRAPH && graphAnimController != null) {
            ikSamplingSourceThisTick = IkSamplingSource.GRAPH_RIGPASS
            val cadenceTicks = npcGraphCadenceTicksAt(gameTime)
            // A cadence of 0 skips the graph update, and the last pose is applied again. A cadence
            // of 3 advances 0.05 × speed × 3 = 0.15 s in one update to catch up.
            if (cadenceTicks > 0) graphAnimController?.tick(deltaSeconds * overallSpeed * cadenceTicks)
            val pose = graphAnimController?.lastPose
            val model = animatable.modelController.model
            if (pose != null && model != null) {
                // A component-space pose is refused and the last local target pose is kept.
                PoseApplicator.applyPoseToModel(pose, model, graphTargetPose)
                // Every bone in graphTargetPose is rewritten, so bones the new pose does not name
                // keep their last target.
                graphTargetPose.forEach { (bone, data) -> model.pose.getBonePoseOrCreateEmpty(bone).updateInternal(data) }
            }
            // A vanilla-drawn model follows the graph while it poses any bone.
            isCustomPoseActive = graphTargetPose.isNotEmpty()
        } else {
            ikSamplingSourceThisTick = IkSamplingSource.ANIMATION
            tickPlayedAnimations(deltaSeconds)
        }
        // Tasks queued while this loop drains also run in it. Deferred graph notify work runs
        // after the graph update and before root motion.
        while (true) deferredNotifyTicks.poll()?.invoke() ?: break
        notifyPlayerRuntime.update(animatable.animatable as? Entity, gameTime).forEach { emission ->
            notifyQueue.enqueue(emission.event, emission.context)
        }
        // Root motion is applied before the notifies are drained, so listeners see the entity
        // where this tick left it.
        applyRootMotionFrame()
        notifyQueue.drain(gameTime).forEach { event ->
            recordNotifyTriggered(event.notifyName, event.payload, event.gameTime)
            when (event.phase) {
                AnimNotifyPhase.BEGIN -> activeNotifyStates += event.notifyName
                AnimNotifyPhase.END -> activeNotifyStates -= event.notifyName
                else -> {}
            }
            AnimNotifyEventBus.dispatch(event)
        }
        // IK sampling comes last, so the snapshot sees this tick's pose and position.
        if (enableIkSnapshot) sampleIkEnvironmentNow(false)
    }

    /**
     * The ticks this tick's graph evaluation covers: 1 unless the adaptive NPC cadence is on and
     * applies, then the tier's catch-up span on the NPC's evaluation ticks and 0 between them.
     */
    private fun npcGraphCadenceTicksAt(gameTime: Long): Int {
        val entity = animatable.animatable as? LivingEntity
        val instance = graphInstance
        // The teleport flag is read and cleared on every call, even when cadence does not apply.
        val teleportPending = npcGraphTeleportPending.also { npcGraphTeleportPending = false }
        if (entity == null || !npcGraphAdaptiveCadenceEnabled() || !supportsNpcGraphCadence(
                entity is Player, instance != null, enableIkSnapshot, instance?.definition?.rigPassEnabled == true,
                rootMotionConfig.appliesRootMotion, teleportPending,
            )
        ) {
            // Any failed condition resets the cadence. The next eligible evaluation then covers
            // only 1 tick instead of catching up from an old tick.
            npcGraphCadenceInitialized = false
            return 1
        }
        // An entity that is not an AbilityHost counts as having 0 active abilities.
        val activeAbilities = (entity as? AbilityHost)?.abilitySystemComponent?.activeAbilitySpecs?.size ?: 0
        val combat = isNpcGraphCombatActive(entity.hurtTime, entity.swinging, (entity as? Mob)?.target != null, activeAbilities)
        val motion = entity.deltaMovement
        val tier = selectNpcGraphCadenceTier(
            npcGraphMaxCadenceTicks(), false, combat,
            entity.level().getNearestPlayer(entity, -1.0)?.distanceToSqr(entity), motion.x * motion.x + motion.z * motion.z,
        )
        // The UUID hash spreads NPCs of the same tier over different evaluation ticks.
        if (!shouldEvaluateNpcGraphAtGameTick(
                gameTime, tier, npcGraphCadenceStableHash(entity.uuid), npcGraphCadenceInitialized, npcGraphLastEvaluatedTick,
            )
        ) return 0
        // The first evaluation after a reset covers 1 tick.
        val ticks = if (npcGraphCadenceInitialized) resolveNpcGraphCatchUpCadenceTicks(npcGraphCadenceTier, tier) else 1
        npcGraphCadenceInitialized = true
        npcGraphLastEvaluatedTick = gameTime
        npcGraphCadenceTier = tier
        return ticks
    }

    private fun tickPlayedAnimations(deltaSeconds: Float) {
        val model = animatable.modelController.model
        playingAnimations.forEach { it.physTick(overallSpeed, deltaSeconds) }
        playingAnimations.forEach { it.tick(null, AnimNotifyDispatchContext.LEGACY_FALLBACK) }
        playingAnimations.removeAll { it.state == AnimState.IDLE }
        // This is set even without a model, and playback advances without one.
        isCustomPoseActive = playingAnimations.isNotEmpty()
        if (model == null) return
        // Blend the sampled tracks by weight; bones no animation touches go back to rest.
        val totals = HashMap<String, Triple<Vec3, Vec3, Vec3>>()
        val weights = HashMap<String, Double>()
        val failed = HashSet<AnimInstance>()
        for (instance in playingAnimations) {
            val w = instance.currentWeight.toDouble()
            // Instances at weight 0, for example fully faded ones, neither sample nor count toward
            // the blend.
            if (w <= 0.0) continue
            val time = instance.typedTime
            // An animation whose keys fail to evaluate adds nothing this tick; the others play on.
            val sampled = try {
                instance.origin.bones.mapValues { (_, track) ->
                    Triple(
                        if (track.position.isEmpty()) Vec3.ZERO else track.getAnimPosAt(time, instance).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                        if (track.rotation.isEmpty()) Vec3.ZERO else track.getAnimRotAt(time, instance).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                        if (track.scale.isEmpty()) ONE else track.getAnimScaleAt(time, instance).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                    )
                }
            } catch (e: Exception) {
                // This is logged every tick the animation keeps failing. The failed instance is
                // also excluded as root motion owner.
                SparkCore.LOGGER.error("Animation {} failed to evaluate", instance.animIndex, e)
                failed += instance
                continue
            }
            for ((boneName, sample) in sampled) {
                val (pos, rot, scl) = sample
                val (p, r, s) = totals[boneName] ?: Triple(Vec3.ZERO, Vec3.ZERO, Vec3.ZERO)
                totals[boneName] = Triple(p.add(pos.scale(w)), r.add(rot.scale(w)), s.add(scl.scale(w)))
                weights[boneName] = (weights[boneName] ?: 0.0) + w
            }
        }
        val rootBone = resolveRootMotionBoneNameForCurrentOwner(model.origin)
        val rootMotionOn = rootMotionConfig.extractsRootMotion
        for ((boneName, bonePose) in model.pose.bonePoses) {
            val w = weights[boneName]
            // Worked example: at total weight 0.5 the pose is half the sample, and scale 0.5·S +
            // 0.5 is halfway to 1. At total weight 2 (two at 1), norm 0.5 averages the two
            // samples.
            val data = if (w == null || w <= 0.0) KeyAnimData() else {
                val (p, r, s) = totals.getValue(boneName)
                // Weights below 1 blend toward the rest pose.
                val rest = 1.0 - w.coerceAtMost(1.0)
                val norm = if (w > 1.0) 1.0 / w else 1.0
                KeyAnimData(p.scale(norm), r.scale(norm), s.scale(norm).add(ONE.scale(rest)))
            }
            // The root bone's travel is taken out of the pose and applied to the entity instead.
            bonePose.updateInternal(if (rootMotionOn && boneName == rootBone) data.copy(position = Vec3.ZERO) else data)
        }
        if (rootMotionOn) {
            // Only the newest weighted, non-failed instance that has a root bone track supplies
            // root motion. Other animations' root travel is discarded.
            val owner = playingAnimations.lastOrNull { it !in failed && it.currentWeight > 0f && it.origin.bones.containsKey(rootBone) }
            if (owner != null) {
                val rootPose = RootMotionSampling.sampleRootMotionTransform(owner, rootBone, owner.typedTime, model.origin)
                if (rootPose != null) handleRootMotionFromGraph(rootPose, owner, owner)
            }
        }
    }

    // ==== root motion ====

    fun configureRootMotion(config: RootMotionConfig) {
        rootMotionConfig = config
    }

    fun getRootMotionConfig(): RootMotionConfig = rootMotionConfig

    fun getMode(): AnimMode = mode

    fun getOverallSpeed(): Float = overallSpeed

    fun getGraphInstance(): ParallelGraphInstance? = graphInstance

    fun getIkSamplingDebugLastGameTime(): Long? = ikSamplingDebugLastGameTime

    /** The root bone for root motion: the configured one as the model spells it. */
    fun resolveRootMotionBoneName(model: OModel?, owner: Any?): String {
        val configured = rootMotionConfig.rootBoneName
        // When the model has no matching bone, the configured name is used as written.
        return model?.findBoneName(configured) ?: configured
    }

    fun resolveRootMotionBoneNameForCurrentOwner(model: OModel?): String = resolveRootMotionBoneName(model, null)

    /** Turns a root bone pose into a delta against the last one and feeds it to [handleRootMotionDeltaFromGraph]. */
    fun handleRootMotionFromGraph(rootPose: KeyAnimData, source: Any, owner: AnimInstance?) {
        handleRootMotionDeltaFromGraph(rootMotionDeltaCalculator.computeDelta(rootPose, source, owner), source, owner)
    }

    /** Carries a local root motion delta into world space (axis mask, weight, modifiers) for this tick. */
    fun handleRootMotionDeltaFromGraph(delta: RootMotionData, source: Any, owner: AnimInstance?) {
        // lastRootMotion is recorded even when extraction is off.
        lastRootMotion = delta
        val config = rootMotionConfig
        if (!config.extractsRootMotion) {
            // Clearing here leaves no animation root motion for this tick.
            animRootMotionSource.clear()
            return
        }
        val entity = animatable.animatable as? Entity
        val basisYaw = RootMotionYawBasis.resolve(config, entity is Player, entity?.yRot ?: 0f, bodyYawDegrees()) {
            graphAnimController?.getGraphParameter(it)
        }
        val bodyYawRad = Math.toRadians(basisYaw.yawDeg.toDouble())
        val (worldDelta, yaw, weight) = rootMotionAccumulator.transform(
            delta, config.axisMask, config.blendWeight, config.rotationScale, bodyYawRad, owner,
            useLocalSpace = config.useLocalSpace
        )
        // The blend weight was already applied by transform. That is why applyRootMotionFrame
        // passes 1.0.
        animRootMotionSource.updateFromAccumulator(worldDelta, yaw, weight, AccumulateMode.ADDITIVE)
        if (!rootMotionSources.hasSource(animRootMotionSource.id)) rootMotionSources.addSource(animRootMotionSource)
    }

    fun applyRootMotionSource(source: RootMotionSource): Int = rootMotionSources.addSource(source)

    fun removeRootMotionSourceById(id: Int): Boolean = rootMotionSources.removeSource(id)

    val activeRootMotionSourceCount: Int get() = rootMotionSources.getSourceCount()

    /** Queues a world translation; it is applied to the animatable at the end of the tick. */
    fun enqueueRootMotionTranslation(delta: Vec3, clearPlanarVelocity: Boolean, frameIndex: Long) {
        pendingTranslations += delta
        // Only the horizontal velocity is zeroed, and at once. The vertical velocity and the
        // queued translation are kept.
        if (clearPlanarVelocity) (animatable.animatable as? Entity)?.let {
            it.deltaMovement = Vec3(0.0, it.deltaMovement.y, 0.0)
        }
    }

    fun shouldUseCustomRootMotionSweep(): Boolean =
        rootMotionSources.getSourceCount() > 1 && mode == AnimMode.PARALLEL_GRAPH

    private fun bodyYawDegrees(): Float = when (val entity = animatable.animatable) {
        is LivingEntity -> entity.yBodyRot
        is Entity -> entity.yRot
        else -> 0f
    }

    private fun applyRootMotionFrame() {
        val entity = animatable.animatable as? Entity
        if (entity != null && rootMotionSources.hasSources()) {
            val context = RootMotionContext(
                entity = entity,
                currentPosWorld = entity.position(),
                currentVelocity = entity.deltaMovement,
                bodyYawRad = Math.toRadians(bodyYawDegrees().toDouble()),
                isInAir = !entity.onGround(),
                deltaTime = TICK_SECONDS.toDouble(),
            )
            // Root motion always steps the fixed 0.05 s, not the caught-up deltaSeconds of the
            // pose.
            val frame = rootMotionSources.prepareRootMotion(TICK_SECONDS.toDouble(), context)
            if (frame.deltaPosWorld.lengthSqr() > 0.0 || frame.deltaYaw != 0.0) {
                animatable.applyRootMotion(frame.deltaPosWorld, frame.deltaYaw, 1.0)
            }
        }
        meshRecoveryForwardPush?.takeIf { it.remainingTicks > 0 }?.let { push ->
            val consumed = push.remainingDeltaWorld.scale(1.0 / push.remainingTicks)
            val step = SmoothedMeshRecoveryForwardPushStep(consumed, push.remainingDeltaWorld.subtract(consumed), push.remainingTicks - 1)
            meshRecoveryForwardPush = MeshRecoveryForwardPushDebugSnapshot(
                step.consumedDeltaWorld, step.remainingDeltaWorld, step.remainingTicks, push.queuedTotalWorld, push.consumedTotalWorld.add(consumed),
            )
            pendingTranslations += step.consumedDeltaWorld
        }
        var total = Vec3.ZERO
        // Translations are drained even without an entity, so none carry over to a later tick.
        while (true) total = total.add(pendingTranslations.poll() ?: break)
        if (entity != null && total.lengthSqr() > 0.0) entity.setPos(entity.position().add(total))
    }

    fun setMotionWarpDebugInfo(info: MotionWarpDebugInfo?) {
        motionWarpDebugInfo = info
    }

    /** The mesh position to draw at: the entity position plus the visible mesh offset, blended by [partialTick]. */
    fun getVisibleMeshWorldPositionInterpolated(partialTick: Float, basePos: Vec3): Vec3 =
        basePos.add(previousMeshOffset.lerp(meshTranslationOffset, partialTick.toDouble().coerceIn(0.0, 1.0)))

    /**
     * Moves the visible mesh offset for this tick: while compensation is active (or held) it follows
     * its target (at the follow speed override, else at once); otherwise, unless locked, it springs
     * back to 0.
     */
    private fun tickMeshCompensation() {
        // This must precede every change below, or the interpolation start would already hold the
        // new offset.
        previousMeshOffset = meshTranslationOffset
        if (meshCompensationActive || meshCompensationHoldTicks > 0) {
            // While hold ticks remain, the offset keeps following its target even after
            // compensation turns inactive.
            if (meshCompensationHoldTicks > 0) meshCompensationHoldTicks--
            val target = meshCompensationTargetOffsetY.coerceIn(-meshCompensationMaxOffset, 0.0)
            val maxStep = meshCompensationFollowSpeedOverride?.let { it * TICK_SECONDS } ?: Double.POSITIVE_INFINITY
            // This is limited per tick only when a follow speed override is set.
            meshCompensationOffsetY += (target - meshCompensationOffsetY).coerceIn(-maxStep, maxStep)
            // The spring velocity is zeroed, so a later restore starts from rest.
            meshCompensationOffsetVelY = 0.0
        } else if (!meshCompensationAuthoritativeLock && meshCompensationOffsetY != 0.0) {
            val out = MeshCompensationSpring.step(
                meshCompensationOffsetY, meshCompensationOffsetVelY, meshCompensationRestoreSpeed, 1.0,
                TICK_SECONDS.toDouble(), meshCompensationMaxOffset,
            )
            meshCompensationOffsetY = out.offsetY
            meshCompensationOffsetVelY = out.velY
        }
        meshTranslationOffset = Vec3(0.0, meshCompensationOffsetY, 0.0)
    }

    /** Applies a graph's mesh compensation command (set, recovery or clear) to the visible mesh offset. */
    fun applyMeshCompensationCommand(command: GraphCommand) {
        // A blank recovery source falls back to "graph". Any other command is ignored.
        val (active, offsetY, source) = when (command) {
            is GraphCommand.SetMeshCompensation -> Triple(command.active, command.offsetY, "graph")
            is GraphCommand.SetMeshRecovery -> Triple(command.active, command.offsetY, command.source.ifBlank { "graph" })
            GraphCommand.ClearMeshCompensation -> {
                meshCompGateway.apply(MeshCompCommand.Clear(reason = "graph_clear", sourceTag = "graph"))
                return
            }
            else -> return
        }
        // The target is set before active, so activation follows the new target and never the old
        // one.
        meshCompGateway.apply(MeshCompCommand.SetTargetOffset(offsetY, reason = "graph_command", sourceTag = source))
        meshCompGateway.apply(MeshCompCommand.SetActive(active, reason = "graph_command", sourceTag = source))
    }

    fun resetMeshCompensation() {
        meshCompensationActive = false
        meshCompensationOffsetY = 0.0
        meshCompensationTargetOffsetY = 0.0
        meshCompensationOffsetVelY = 0.0
        meshCompensationHoldTicks = 0
        meshCompensationFollowSpeedOverride = null
        meshCompensationAuthoritativeLock = false
        previousMeshOffset = Vec3.ZERO
        meshTranslationOffset = Vec3.ZERO
    }

    fun isMeshCompensationIkRestrictionActive(): Boolean = meshCompensationActive && meshCompensationHoldTicks > 0

    private fun graphFlag(name: String): Boolean = when (val v = graphAnimController?.getGraphParameter(name)) {
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.equals("true", ignoreCase = true)
        else -> false
    }

    fun shouldSuppressVanillaStepUp(): Boolean = graphAnimController?.shouldSuppressVanillaStepUp() == true

    fun shouldPauseMeshCompensationRestoreForInputWait(): Boolean = graphFlag("spark.mesh_recovery.input_wait")

    fun shouldFreezeHorizontalMotionForMeshRecoveryWait(): Boolean =
        graphAnimController?.shouldPauseLocomotionForMeshRecoveryWait() == true

    fun shouldFreezeVerticalMotionForMeshRecoveryWait(): Boolean =
        shouldFreezeHorizontalMotionForMeshRecoveryWait() && meshCompensationAuthoritativeLock

    /** Queues the stair mesh-recovery forward push: [deltaWorld] spread evenly over [ticks] ticks. */
    fun queueMeshRecoveryForwardPush(deltaWorld: Vec3, ticks: Int = MESH_RECOVERY_FORWARD_PUSH_TICKS) {
        // Queuing replaces any push still in progress, and that push's remainder is dropped.
        meshRecoveryForwardPush = MeshRecoveryForwardPushDebugSnapshot(Vec3.ZERO, deltaWorld, ticks, deltaWorld, Vec3.ZERO)
    }

    fun shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush(): Boolean =
        (meshRecoveryForwardPush?.remainingTicks ?: 0) > 0

    fun shouldOverrideBufferedRootMotionVertical(): Boolean =
        mode == AnimMode.PARALLEL_GRAPH &&
            shouldOverrideRootMotionVertical(false, rootMotionConfig.appliesRootMotion, rootMotionConfig.axisMask.y)

    fun meshRecoveryVerticalFreezeAnchorY(): Double? =
        if (shouldFreezeVerticalMotionForMeshRecoveryWait()) (animatable.animatable as? Entity)?.y else null

    fun meshRecoveryHorizontalFreezeReason(): String = when {
        shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush() -> "forward_push"
        shouldFreezeHorizontalMotionForMeshRecoveryWait() -> "wait"
        else -> "none"
    }

    fun onTeleport() {
        // This resets the delta calculator and drops queued motion, so the jump itself is never
        // taken as root motion. Making previous equal current stops the mesh from interpolating
        // across the jump.
        rootMotionDeltaCalculator.reset()
        animRootMotionSource.clear()
        pendingTranslations.clear()
        previousMeshOffset = meshTranslationOffset
        npcGraphTeleportPending = true
        graphAnimController?.onTeleport()
    }

    // ==== parallel graph ====

    fun enableParallelGraph(controller: GraphAnimController) {
        graphAnimController = controller
        mode = AnimMode.PARALLEL_GRAPH
        pendingGraphParameters.forEach { (name, value) -> controller.setGraphParameter(name, value) }
        pendingGraphParameters.clear()
    }

    fun disableParallelGraph() {
        // The old controller is destroyed before mode falls back to direct playback.
        graphAnimController?.destroy()
        graphAnimController = null
        mode = AnimMode.ANIMATION
    }

    /** Sets a graph parameter now, or keeps it until a graph is enabled; true when set now. */
    fun setGraphParameterOrDefer(name: String, value: Any): Boolean {
        val controller = graphAnimController
        if (controller == null) {
            pendingGraphParameters[name] = value
            return false
        }
        controller.setGraphParameter(name, value)
        return true
    }

    // ==== notifies ====

    /** Runs a graph node's notify work after the graph update of this tick. */
    fun deferGraphNotifyTick(task: () -> Unit) {
        deferredNotifyTicks += task
    }

    /** Queues one notify event of an animation instance for this tick. */
    fun dispatchNotify(event: AnimNotifyDispatchEvent, context: AnimNotifyDispatchContext) {
        // Events not meant for the event bus are dropped here, not queued.
        if (!context.dispatchToEventBus) return
        if (notifyQueue.enqueue(event, context) == AnimNotifyQueueEnqueueResult.INACTIVE) {
            // Outside a tick (e.g. a preview) the event goes straight to the listeners.
            recordNotifyTriggered(event.notifyName, event.payload, event.gameTime)
            AnimNotifyEventBus.dispatch(event)
        }
    }

    fun publishServerAnimNotifyPlayer(snapshot: AnimNotifyPlayerSnapshot) {
        notifyPlayerRuntime.publish(snapshot)
    }

    fun recordNotifyTriggered(name: String, payload: Map<String, Any>, gameTime: Long) {
        triggeredNotifies[name] = gameTime
    }

    /** True when the notify [name] fired in the last tick. */
    fun wasNotifyTriggered(name: String): Boolean =
        triggeredNotifies[name]?.let { it >= (animatable.animLevel?.gameTime ?: 0L) - 1 } == true

    fun isNotifyStateActive(name: String): Boolean = name in activeNotifyStates

    // ==== sync groups ====

    fun registerExternalSyncGroupInstance(instance: AnimInstance) {
        // An instance already registered is not added again. Every group's roles are recomputed
        // after each change.
        if (instance !in externalSyncGroupInstances) externalSyncGroupInstances += instance
        refreshSyncRoles()
    }

    fun unregisterExternalSyncGroupInstance(instance: AnimInstance) {
        externalSyncGroupInstances -= instance
        syncFollowers -= instance
        refreshSyncRoles()
    }

    fun traceExternalSyncGroupBindingChange(
        instance: AnimInstance,
        action: String,
        fromGroupName: String?,
        toGroupName: String?,
        fromMethod: AnimInstance.SyncMethod?,
        toMethod: AnimInstance.SyncMethod?,
    ) {
        SparkCore.LOGGER.debug(
            "[SyncGroupBinding] entity={} instance={} action={} group={}->{} method={}->{}",
            (animatable.animatable as? Entity)?.id, instance.id, action, fromGroupName, toGroupName, fromMethod, toMethod
        )
    }

    /** Leaders pick the group's time: an instance that follows another generates no notifies. */
    fun shouldGenerateSyncGroupNotifies(instance: AnimInstance): Boolean = instance !in syncFollowers

    /** The leader of a sync group and where it is in its animation (0..1). */
    data class SyncGroupPhase(val leader: AnimInstance, val phase: Float)

    /** The leader of the sync group [name] and its normalized time, or null without such a group. */
    fun getSyncGroupPhase(name: String?): SyncGroupPhase? {
        val members = syncGroupMembers(name ?: return null)
        /**
         * The leader is the first registered member that is not a follower.
         */
        val leader = members.firstOrNull { it !in syncFollowers } ?: return null
        /**
         * With typedTime 0.5 and maxLength 2 the phase is 0.25. A zero-length leader reports 0.
         */
        return SyncGroupPhase(leader, if (leader.maxLength > 0f) leader.typedTime / leader.maxLength else 0f)
    }

    private fun syncGroupMembers(name: String): List<AnimInstance> =
        externalSyncGroupInstances.filter { it.syncGroupName == name && it.syncMethod == AnimInstance.SyncMethod.SYNC_GROUP }

    /** Aligns each sync group: followers take the leader's time (or marker position). */
    private fun refreshSyncRoles() {
        syncFollowers.clear()
        val leaders = LinkedHashSet<AnimInstance>()
        externalSyncGroupInstances.mapNotNull { it.syncGroupName }.distinct().forEach { group ->
            val members = syncGroupMembers(group).map { inst ->
                SyncGroupLogic.SyncMember(
                    id = inst.syncMemberIdOverride ?: inst.id.toString(),
                    ref = inst,
                    role = inst.syncRole,
                    currentWeight = inst.currentWeight,
                    state = inst.state,
                    loop = inst.effectiveLoop,
                    maxLength = inst.maxLength,
                    typedTime = inst.typedTime,
                    syncMarkers = effectiveSyncMarkers(inst),
                    uniqueMarkerNames = effectiveUniqueMarkerNames(inst),
                    playRate = inst.speed,
                    overridePositionWhenJoiningSyncGroupAsLeader = inst.overridePositionWhenJoiningSyncGroupAsLeader,
                )
            }
            // A group that alignGroup returns null for gets no leader and no followers.
            val result = SyncGroupLogic.alignGroup(null, members) ?: return@forEach
            leaders += result.leaderRef
            result.followerTimes.forEach { (follower, time) ->
                follower.setTime(time)
                syncFollowers += follower
            }
        }
        notifyPlayerRuntime.updateSyncGroupNotifyRoles(leaders, syncFollowers.toSet())
    }

    // ==== IK ====

    /**
     * Takes a snapshot of the ground under the feet for IK now: a ray from [ikTraceUp] above each
     * foot bone down to [ikTraceDown] below it. Null (strict) or the last snapshot when the
     * animatable has no level.
     */
    fun sampleIkEnvironmentNow(strict: Boolean): IkEnvironmentSnapshot? {
        // Without a level, strict callers get null, and the others get the last snapshot, possibly
        // null.
        val level = animatable.animLevel ?: return if (strict) null else ikEnvironmentSnapshot
        val model = animatable.modelController.model
        val leftBone = leftFootBoneNameForIk
        val rightBone = leftBone.replace("left", "right").replace("Left", "Right")
        val leftFoot = sampleFoot(level, model, leftBone, FALLBACK_FOOT_OFFSET)
        // The right foot's fallback mirrors the left one across X, to -1.9/16.
        val rightFoot = sampleFoot(level, model, rightBone, FALLBACK_FOOT_OFFSET.multiply(-1.0, 1.0, 1.0))
        // The hips drop by the deepest grounded foot offset, so the lower foot can reach its ground.
        val hipDrop = listOfNotNull(leftFoot, rightFoot).filter { it.isGrounded }.minOfOrNull { it.offsetY }?.coerceAtMost(0f) ?: 0f
        val snapshot = IkEnvironmentSnapshot(
            leftFoot = leftFoot,
            rightFoot = rightFoot,
            groupedFeet = mapOf("default" to IkFootPair(leftFoot, rightFoot)),
            hipHeightAdjustment = hipDrop,
            meshOffsetYAtSample = meshTranslationOffset.y.toFloat(),
            snapshotTick = level.gameTime,
            snapshotFrame = ikSamplingDebugFrameIndex,
            snapshotSource = ikSamplingSourceThisTick.name.lowercase(),
        )
        ikEnvironmentSnapshot = snapshot
        return snapshot
    }

    /**
     * One foot's ground trace. The foot is the bone's pivot; a model without the bone uses the
     * entity's feet, [fallbackOffset] to the side. The target is the foot as posed, offsetY how far
     * it must move to stand on the hit, heightDelta how far that ground lies above the entity.
     */
    private fun sampleFoot(level: Level, model: ModelInstance?, boneName: String, fallbackOffset: Vec3): FootHitInfo {
        val entity = animatable.animatable as? Entity
        // Partial tick 1 means the end-of-tick position, which matches sampling after this tick's
        // root motion.
        val worldMatrix = animatable.getWorldPositionMatrix(1f)
        val component = model?.let { m -> m.origin.findBoneName(boneName)?.let { m.pose.getBonePose(it).getSpaceBonePivot() } }
            ?: Vector3f(fallbackOffset.x.toFloat(), fallbackOffset.y.toFloat(), fallbackOffset.z.toFloat())
        val world = worldMatrix.transformPosition(Vector3f(component)).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        val componentPos = Vec3(component.x.toDouble(), component.y.toDouble(), component.z.toDouble())
        val traceStart = world.add(0.0, ikTraceUp.toDouble(), 0.0)
        val traceEnd = world.subtract(0.0, ikTraceDown.toDouble(), 0.0)
        val hit = level.clip(ClipContext(traceStart, traceEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
        val grounded = hit.type != HitResult.Type.MISS
        val hitPoint = hit.location.takeIf { grounded }
        // On a miss, ground is the trace end, but offsetY stays 0, so an ungrounded foot is not
        // pulled down.
        val groundY = hitPoint?.y ?: traceEnd.y
        return FootHitInfo(
            isGrounded = grounded,
            targetWorldPosition = world,
            targetComponentPosition = componentPos,
            worldHitPoint = hitPoint,
            groundHeight = groundY.toFloat(),
            groundNormal = if (grounded) Vec3.atLowerCornerOf(hit.direction.normal) else null,
            offsetY = if (grounded) (groundY - world.y).toFloat() else 0f,
            heightDelta = (groundY - (entity?.y ?: world.y)).toFloat(),
            traceStart = traceStart,
            traceEnd = traceEnd,
            originalBoneWorld = world,
            blockHitPos = if (grounded) hit.blockPos else null,
            blockHitDirection = if (grounded) hit.direction else null,
            blockHitIsTopFace = grounded && hit.direction == Direction.UP,
        )
    }

    /** The IK target bones of the model by group: the left and right foot of the "default" group. */
    fun resolveIkTargetGroups(model: OModel): Map<String, Pair<String, String>> {
        val left = model.findBoneName(leftFootBoneNameForIk) ?: return emptyMap()
        // When either foot is missing from the model there is no group, so IK gets an empty map.
        val right = model.findBoneName(leftFootBoneNameForIk.replace("left", "right").replace("Left", "Right")) ?: return emptyMap()
        return mapOf("default" to (left to right))
    }

    fun getIKDebugOverride(nodeId: String): Vec3? = ikDebugOverrides[nodeId]
    fun setIKDebugOverride(nodeId: String, position: Vec3) { ikDebugOverrides[nodeId] = position }
    fun clearIKDebugOverride(nodeId: String) { ikDebugOverrides.remove(nodeId) }

    fun getIKPoleTargetDebugOverride(nodeId: String): Vec3? = ikPoleDebugOverrides[nodeId]
    fun setIKPoleTargetDebugOverride(nodeId: String, position: Vec3) { ikPoleDebugOverrides[nodeId] = position }
    fun clearIKPoleTargetDebugOverride(nodeId: String) { ikPoleDebugOverrides.remove(nodeId) }

    fun setIkTraceDebugOverride(up: Float, down: Float) {
        ikTraceUp = up
        ikTraceDown = down
        ikTraceOverridden = true
    }

    fun clearIkTraceDebugOverride() {
        ikTraceUp = DEFAULT_IK_TRACE_UP
        ikTraceDown = DEFAULT_IK_TRACE_DOWN
        ikTraceOverridden = false
    }

    fun hasIkTraceDebugOverride(): Boolean = ikTraceOverridden

    // ==== physics sub-steps and cross-entity batches ====

    fun markPhysicsSubstepForDiagnostics(index: Int, count: Int) {
        physicsSubstepIndexForDiagnostics = index
        physicsSubstepCountForDiagnostics = count
    }

    /** A batch ticket: the frame a batched tick belongs to. */
    data class CrossEntityPhysicsBatch(val frameIndex: Long)

    /** Whether this controller may tick inside a cross-entity batch, or why not. */
    internal fun crossEntityPhysicsBatchAdmissionReason(): AnimationBatchAdmissionReason = when {
        /**
         * The first failing condition gives the reason. An IK snapshot rules out batching because
         * it traces the level.
         */
        mode != AnimMode.PARALLEL_GRAPH -> AnimationBatchAdmissionReason.WRONG_MODE
        graphAnimController == null -> AnimationBatchAdmissionReason.GRAPH_CONTROLLER_MISSING
        enableIkSnapshot -> AnimationBatchAdmissionReason.IK_SNAPSHOT
        else -> AnimationBatchAdmissionReason.ELIGIBLE
    }

    fun prepareCrossEntityPhysicsBatch(): CrossEntityPhysicsBatch = CrossEntityPhysicsBatch(ikSamplingDebugFrameIndex)

    /**
     * The parallel stages hand the ticket on; the tick itself runs in [commitCrossEntityPhysicsBatch]
     * on the physics thread, since it moves the entity and fires its notifies.
     */
    fun <T> updateCrossEntityPhysicsBatch(ticket: T): T = ticket

    fun <T> finishCrossEntityPhysicsBatchUpdate(ticket: T): T = ticket

    fun <T> evaluateCrossEntityPhysicsBatch(ticket: T): T = ticket

    fun commitCrossEntityPhysicsBatch(ticket: Any?) {
        // The ticket is ignored here. A commit is one full physTick on the calling thread.
        physTick()
    }

    companion object {
        /**
         * One game tick at 20 ticks per second.
         */
        const val TICK_SECONDS = 0.05f
        private const val MESH_RECOVERY_FORWARD_PUSH_TICKS = 4
        /**
         * 3 physics frames × 1/60 s = 0.05 s, one tick.
         */
        private const val PHYSICS_FRAMES_PER_TICK = 3
        /**
         * The foot ray runs from 0.5 blocks above the foot to 1.0 below it, 1.5 blocks in all.
         */
        private const val DEFAULT_IK_TRACE_UP = 0.5f
        private const val DEFAULT_IK_TRACE_DOWN = 1.0f
        private val ONE = Vec3(1.0, 1.0, 1.0)
        /** Where the humanoid's left foot sits off the centre line (its leg pivot, 1.9 px). */
        private val FALLBACK_FOOT_OFFSET = Vec3(1.9 / 16.0, 0.0, 0.0)

        @JvmStatic
        fun npcGraphMaxCadenceTicks(): Int =
            System.getProperty("spark.animation.npc_graph_max_cadence_ticks", "3").toIntOrNull()?.coerceIn(1, 20) ?: 3

        @JvmStatic
        fun npcGraphAdaptiveCadenceEnabled(): Boolean =
            java.lang.Boolean.parseBoolean(System.getProperty("spark.animation.npc_graph_adaptive_cadence", "false"))
    }
}

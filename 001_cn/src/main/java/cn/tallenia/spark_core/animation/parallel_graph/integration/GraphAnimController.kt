/*
 * Runs an entity's parallel animation graph once per tick and holds the stateless decision
 * functions that the stair takeover, mesh recovery, foot lock and stride alignment logic use.
 * GraphAnimController owns one graph instance and a concurrent parameter map that the instance
 * uses as its own storage. Each tick it pulls script outputs into the map, then publishes stair
 * takeover, foot lock and step target state. It then builds a GraphContext from a copy of the map,
 * runs the optional rig pass, the update pass and the emitted commands, and evaluates pose and
 * root motion. Emitted commands come back as parameter writes, foot lock or IK target entries,
 * mesh compensation calls, or the start and end of a stair root motion source. The top-level
 * functions clamp or reject non-finite input, treat Long.MIN_VALUE as an unknown path version or
 * signature, and return flags, blends or world targets that the controller and other callers
 * combine.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.CompositeDebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.DefaultParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.profiler.GraphPerformanceProfilerHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.ParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.PreviewStateRegistry
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.BufferedGraphCommandSink
import cn.tallenia.spark_core.animation.parallel_graph.execution.GasSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommandDispatchPlan
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommandParameterMirror
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionCommandData
import cn.tallenia.spark_core.animation.anim.play.root.PredictIkPathTakeoverSource
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.InputSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationGraphStallCatcher
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerClientRuntimeAccess
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerParallelGraphParameters
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.TaskExecutor
import cn.tallenia.spark_core.animation.rotation.TurnSystemIntegration
import cn.tallenia.spark_core.gas.AbilityHost
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.LocomotionOwnershipPolicy
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionRuntimePolicy
import kotlin.math.abs
import net.minecraft.util.Mth
import cn.tallenia.spark_core.animation.anim.FootHitInfo
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import kotlin.math.absoluteValue
import kotlin.math.min
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateMachineDefinitionParser
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import cn.tallenia.spark_core.animation.parallel_graph.nodes.resolvePredictIkAnimatedStepDistance
import cn.tallenia.spark_core.animation.parallel_graph.nodes.resolvePredictIkCurveNextStepTime
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import cn.tallenia.spark_core.animation.anim.play.root.GenericStairDescentTakeoverPhase
import java.util.Locale

/**
 * Supplies extra graph parameters each tick, before the graph updates.
 */
fun interface ScriptOutputCallback {
    /**
     * collectScriptOutputs copies the returned map into the graph parameters with putAll after
     * every provider has written its outputs, so a callback entry replaces a provider output of
     * the same name on that tick.
     */
    fun collect(controller: GraphAnimController): Map<String, Any>
}

/**
 * The outputs of one script, by output name.
 */
data class ScriptOutputGroup(val scriptId: String, val outputs: Map<String, Double>)

/**
 * A source of script outputs that every graph controller reads once per tick.
 */
interface ScriptOutputProvider {
    /**
     * Key under which ScriptOutputRegistry stores the provider; registering another provider with
     * an equal id replaces the earlier one.
     */
    val id: String
    /**
     * Each group's outputs are written into the controller's parameters by output name alone;
     * scriptId is not part of the key, so when two groups share an output name, the group written
     * later wins.
     */
    fun collectOutputs(controller: GraphAnimController): List<ScriptOutputGroup>
}

/**
 * Process-wide registry that every controller reads during its tick; the concurrent map lets
 * providers register while controllers iterate over it.
 */
object ScriptOutputRegistry {
    private val providers = ConcurrentHashMap<String, ScriptOutputProvider>()

    fun register(provider: ScriptOutputProvider) {
        providers[provider.id] = provider
    }

    /**
     * Returns the live values view of the concurrent map rather than a copy, so a provider
     * registered during an iteration may or may not be visited in that pass.
     */
    fun all(): Collection<ScriptOutputProvider> = providers.values
}

/**
 * The entity's animation controller for parallel graphs: it owns one [ParallelGraphInstance] and
 * its parameter map, and each tick feeds the parameters in, runs the update pass, applies the
 * commands the graph emitted, evaluates the pose with root motion and hands the root motion to
 * the [RootMotionBridge]. Server controllers then broadcast the networked parameters.
 */
open class GraphAnimController(
    val animController: AnimController,
    val isServer: Boolean = false,
    dispatcher: CoroutineDispatcher? = null,
    val applyConfigsToAnimatable: Boolean = true,
) {
    private val logger = LoggerFactory.getLogger(GraphAnimController::class.java)
    /**
     * Graph tasks run on the dispatcher passed to the constructor, and on Dispatchers.Default when
     * none is given.
     */
    private val taskExecutor = TaskExecutor(dispatcher ?: Dispatchers.Default)
    /**
     * The live parameter map: it is passed to the graph instance as its external storage, so
     * writes by the graph and by this controller land in the same map, while each GraphContext
     * gets its own immutable copy taken when the context is built.
     */
    private val graphParameters: MutableMap<String, Any> = ConcurrentHashMap()
    /**
     * Values that outlive a graph switch: switchGraph clears graphParameters and then copies these
     * back in.
     */
    private val persistentParameters: MutableMap<String, Any> = ConcurrentHashMap()
    /**
     * addIfAbsent on a copy-on-write list gives set semantics, and iterating a snapshot keeps
     * collectScriptOutputs unaffected by concurrent registration.
     */
    private val scriptOutputCallbacks = CopyOnWriteArrayList<ScriptOutputCallback>()
    /**
     * Keyed by lower-cased side name, filled by SetFootLock, emptied by ClearFootLock and cleared
     * on each graph switch.
     */
    private val footLocks = ConcurrentHashMap<String, FootLockData>()
    /**
     * Same keying and lifetime as footLocks, driven by SetIkTarget and ClearIkTarget.
     */
    private val ikTargets = ConcurrentHashMap<String, IkTargetData>()
    private val rootMotionBridge = RootMotionBridge(animController)
    /** The generic stair takeover carrying the body along the graph's root motion override path. */
    private var stairTakeover: PredictIkPathTakeoverSource? = null
    /**
     * Signature of the path of the last takeover that ended. Long.MIN_VALUE counts as unknown, and
     * then shouldRejectRecentlyFinishedGenericStairPath rejects nothing.
     */
    private var lastFinishedStairPathSignature = Long.MIN_VALUE
    /**
     * Latched once while a takeover or hold is running and no target is held yet; dropped only in
     * the full reset inside publishStairFootLocks.
     */
    private var stairRearFootLock: StairRearFootLockState? = null
    /**
     * Front foot target. Given the arguments it is called with,
     * shouldRefreshStairFrontFootRecoveryLockTarget recomputes this every tick unless a target is
     * already cached and recovery is paused for input.
     */
    private var stairFrontFootLockTarget: StairFrontFootProjectionTopLockTarget? = null
    /**
     * Mesh offset recorded while a takeover runs or while compensation is still active afterwards;
     * recovery progress measures how far the current offset has shrunk from this value.
     */
    private var stairMeshRecoveryHoldOffsetY: Double? = null
    /**
     * Limits the mesh recovery forward push to one queue per recovery; it is reset together with
     * the other stair fields.
     */
    private var stairForwardPushQueued = false
    /**
     * Rig pass instance, created and replaced by executeRigPassCore through the setter lambda in
     * tick, and destroyed on graph switch and on destroy.
     */
    private var rigInstance: ParallelGraphInstance? = null
    /**
     * Consumed by the next tick, which then runs one warmup on the instance before its regular
     * update.
     */
    private var immediateWarmupRequested = false
    /**
     * tick reads and clears this in one step, so exactly one tick after onTeleport runs with
     * isTeleporting set.
     */
    private var teleportPending = false
    /**
     * Handed out once by consumeGraphIdForModelChangeRebind, which clears it.
     */
    private var graphIdForModelChangeRebind: ResourceLocation? = null
    private var destroyed = false

    val animatable: IAnimatable<*> get() = animController.animatable
    val isServerRuntime: Boolean get() = isServer
    /**
     * Updated at the end of each tick for living entities, with yaw writes gated by the root
     * motion policy and the resolved program yaw writer.
     */
    val turnSystem = TurnSystemIntegration()

    /**
     * Null before the first successful switchGraph, after a failed one and after destroy; tick
     * returns at once while it is null.
     */
    var graphInstance: ParallelGraphInstance? = null
        private set

    /** The pose the graph produced on the last tick. */
    var lastPose: PoseData? = null
        private set

    var isModelPromotionInProgress: Boolean = false

    /**
     * Per-frame performance profile of this controller's graph, collected while the system property
     * `spark.debug.graph_profiler` is set.
     */
    val profilerHook: GraphPerformanceProfilerHook? =
        if (java.lang.Boolean.getBoolean("spark.debug.graph_profiler")) GraphPerformanceProfilerHook() else null

    /** Parameters marked networked in the current graph definition. */
    val networkedParameters: Map<String, Any>
        get() {
            // Without a graph there is nothing to broadcast. Otherwise only keys that the current
            // definition declares and marks networked pass, so a parameter the definition does not
            // list is never broadcast.
            val definition = graphInstance?.definition ?: return emptyMap()
            return graphParameters.filterKeys { definition.parameters[it]?.networked == true }
        }

    /** A controller stays in the registry while it has a graph and its entity lives. */
    val isRegistryActive: Boolean
        get() {
            // destroyed comes first so that a destroyed controller reads inactive even if
            // graphInstance were assigned again.
            if (destroyed || graphInstance == null) return false
            // Animatables that are not entities stay active for as long as a graph is bound.
            val entity = animatable.animatable as? Entity ?: return true
            return !entity.isRemoved
        }

    /**
     * Open so that subclasses can supply another resolver; it is called for every GraphContext
     * with the same parameter copy that the context carries, and it is also passed to the rig
     * pass.
     */
    open fun createParameterResolver(
        definition: ParallelGraphDefinition,
        parameters: Map<String, Any>,
    ): ParameterResolver = DefaultParameterResolver(parameters, definition)

    /**
     * Fails fast when the id is unknown, leaving the current graph untouched; past that point the
     * old graph is torn down first, so any failure while building the new one leaves the
     * controller with no graph.
     */
    fun switchGraph(graphId: ResourceLocation): Boolean {
        val definition = GraphRegistry.get(graphId) ?: run {
            logger.warn("Graph definition not found: {}", graphId)
            return false
        }
        return try {
            val previous = graphInstance
            // graphInstance is cleared before the old instance is destroyed, so a throw below
            // cannot leave a destroyed instance bound.
            graphInstance = null
            previous?.destroy()
            rigInstance?.destroy()
            rigInstance = null
            // Foot locks, IK targets and every parameter of the old graph are dropped; only
            // persistent parameters are copied back into the storage the new instance will share.
            footLocks.clear()
            ikTargets.clear()
            graphParameters.clear()
            graphParameters.putAll(persistentParameters)
            // Compared by identity; the controller is enabled on the AnimController only when some
            // other controller, or none, is set there.
            if (animController.graphAnimController !== this) animController.enableParallelGraph(this)
            // The cast only widens the value type to nullable; the instance reads and writes the
            // very same map object.
            @Suppress("UNCHECKED_CAST")
            val instance = ParallelGraphInstance(
                definition = definition,
                context = createGraphContext(definition, false),
                taskExecutor = taskExecutor,
                externalParameterStorage = graphParameters as MutableMap<String, Any?>,
            )
            // The stall catcher is built only for players, and only while stall diagnostics are
            // enabled.
            val stallCatcher = PlayerAnimationGraphStallCatcher()
                .takeIf { PlayerAnimationStallDiagnostics.enabled() && animatable.animatable is Player }
            val hooks = listOfNotNull<DebugHook>(profilerHook, stallCatcher)
            // Two hooks are wrapped in a composite; a single hook is used directly; with none,
            // debugHook is null.
            instance.debugHook = if (hooks.size > 1) CompositeDebugHook(hooks) else hooks.firstOrNull()
            // The new instance is published and registered only after construction and hook setup
            // succeed.
            graphInstance = instance
            destroyed = false
            GraphAnimControllerRegistry.register(this)
            (animatable.animatable as? Player)?.let { PlayerParallelGraphParameters.preloadGraphParameters(it, this) }
            true
        } catch (e: Exception) {
            logger.error("Graph switch failed: {}", graphId, e)
            graphInstance = null
            false
        }
    }

    fun requestImmediateGraphSwitchWarmup() {
        immediateWarmupRequested = true
    }

    /**
     * Returns the pending id and clears it, so a second call returns null until the id is set
     * again.
     */
    fun consumeGraphIdForModelChangeRebind(): ResourceLocation? =
        graphIdForModelChangeRebind.also { graphIdForModelChangeRebind = null }

    /** A preview graph stays bound through model changes while its preview is active. */
    fun shouldPreserveGraphDuringModelChange(): Boolean {
        // Requires the definition's preview metadata to be the exact string "true" and the preview
        // registry to report an active preview for this entity id; non-entities never qualify.
        val definition = graphInstance?.definition ?: return false
        val entity = animatable.animatable as? Entity ?: return false
        return definition.metadata["preview"] == "true" && PreviewStateRegistry.isPreviewActive(entity.id)
    }

    fun currentGraphIdForDiagnostics(): String = graphInstance?.definition?.id?.toString() ?: "none"

    fun getGraphParameter(name: String): Any? = graphParameters[name]

    /** A null value removes the parameter. */
    fun setGraphParameter(name: String, value: Any?) {
        // ConcurrentHashMap rejects null values, so a null has to become a removal.
        if (value == null) {
            graphParameters.remove(name)
        } else {
            graphParameters[name] = value
        }
    }

    fun clearGraphParameter(name: String) {
        graphParameters.remove(name)
    }

    /** Persistent parameters survive graph switches. */
    fun setPersistentGraphParameter(name: String, value: Any) {
        // Written to both maps so the value takes effect now and is restored after the next
        // switchGraph.
        persistentParameters[name] = value
        graphParameters[name] = value
    }

    /**
     * Removes the key from both maps, so a value the running graph wrote under the same name is
     * lost as well.
     */
    fun clearPersistentGraphParameter(name: String) {
        persistentParameters.remove(name)
        graphParameters.remove(name)
    }

    fun registerScriptOutputCallback(callback: ScriptOutputCallback) {
        // addIfAbsent compares with equals, so registering the same callback twice still runs it
        // once per tick.
        scriptOutputCallbacks.addIfAbsent(callback)
    }

    fun unregisterScriptOutputCallback(callback: ScriptOutputCallback) {
        scriptOutputCallbacks.remove(callback)
    }

    /**
     * Lookups ignore case because applyCommand stores every entry under a lower-cased side.
     */
    fun typedFootLock(side: String): FootLockData? = footLocks[side.lowercase()]

    fun typedIkTarget(side: String): IkTargetData? = ikTargets[side.lowercase()]

    /**
     * A running takeover's own flag decides whenever it is non-null; only with no takeover do the
     * three window parameters vote. A takeover reporting false therefore returns false even while
     * the left window is active.
     */
    fun shouldSuppressVanillaStepUp(): Boolean = resolvePredictIkVanillaStepUpSuppressionPolicy(
        activeTakeoverSuppressesVanillaStepUp = stairTakeover?.suppressesVanillaStepUp,
        hasLeftStairWindow = isTruthy(graphParameters["spark.predict_ik.left.movement_window_active"]),
        hasRightStairWindow = isTruthy(graphParameters["spark.predict_ik.right.movement_window_active"]),
        hasGenericStairProbeWindow = isTruthy(graphParameters["spark.locomotion.body_path.active"]),
    )

    /**
     * True while the generic stair body path is active or its takeover is running; each parameter
     * goes through isTruthy.
     */
    fun shouldSuppressPredictIkInterruptionPauseForGenericStair(): Boolean =
        isTruthy(graphParameters["spark.locomotion.body_path.active"]) ||
            isTruthy(graphParameters["spark.locomotion.body_path.takeover_active"])

    fun shouldPauseLocomotionForMeshRecoveryWait(): Boolean =
        isTruthy(graphParameters["spark.mesh_recovery.wait_active"])

    fun shouldRouteGroundLocomotionToStairHold(): Boolean =
        isTruthy(graphParameters["spark.locomotion.body_path.hold_active"])

    fun onTeleport() {
        teleportPending = true
    }

    /**
     * Runs the graph for one tick: parameters in, update pass, emitted commands applied, pose and
     * root motion evaluated. Server controllers broadcast their networked parameters afterwards.
     */
    fun tick(deltaTime: Float = 0.05f) {
        // Without a graph the whole tick is skipped, including timing diagnostics and onTicked.
        val instance = graphInstance ?: return
        val definition = instance.definition
        val entity = animatable.animatable as? Entity
        val startNanos = System.nanoTime()
        // These three steps write into graphParameters before any context copy is taken below, so
        // this tick's update sees the script outputs, takeover state and step target published
        // here.
        collectScriptOutputs()
        publishStairTakeover()
        publishStepTarget(definition, deltaTime)
        // Reads the pending teleport flag and clears it in one expression.
        val isTeleporting = teleportPending.also { teleportPending = false }
        val context = createGraphContext(definition, isTeleporting, deltaTime)
        // Commands raised during the update pass collect in this sink and are drained after it;
        // the lambda gives the sink a way to turn a command's name and value into a parameter
        // write.
        val commandSink = BufferedGraphCommandSink { command -> setGraphParameter(command.name, command.value) }
        // World queries exist only for living entities; other animatables run with a null query
        // service.
        val worldQueryService = (entity as? LivingEntity)?.let(::LevelGraphWorldQueryService)
        val updateContext = UpdateContext(
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            graphContext = context,
            physicsTick = entity?.level()?.gameTime ?: Long.MIN_VALUE,
            worldQueryService = worldQueryService,
            commandSink = commandSink,
        )
        try {
            if (definition.rigPassEnabled) {
                // The rig pass graph runs first on the last pose and leaves the IK environment snapshot
                // that this tick's evaluation then carries.
                executeRigPassCore(
                    definition, isTeleporting, lastPose ?: PoseData.empty(), taskExecutor, graphParameters,
                    rigInstance, { rigInstance = it }, animController, logger, entity,
                    { rigDefinition, teleporting -> createGraphContext(rigDefinition, teleporting, deltaTime) },
                    ::createParameterResolver, null, { worldQueryService }, { it },
                )
            }
            // The request is cleared before warmup runs, so a throwing warmup is not retried on
            // the next tick.
            if (immediateWarmupRequested) {
                immediateWarmupRequested = false
                instance.warmup(updateContext)
            }
            // Order matters: update, then the update pass, then the drained commands in the order
            // GraphCommandDispatchPlan.canonicalize returns. Evaluation below therefore sees every
            // parameter and foot lock those commands produced.
            instance.update(updateContext)
            instance.executeUpdatePass(updateContext)
            GraphCommandDispatchPlan.canonicalize(commandSink.drain()).forEach(::applyCommand)
            // A fresh context is built because the first one copied the parameters before the
            // commands were applied.
            val evaluateContext = createGraphContext(definition, isTeleporting, deltaTime)
            // runBlocking holds the calling thread until evaluation finishes, so the pose and root
            // motion are ready before the tick continues.
            val output = runBlocking { instance.evaluateOutputWithRootMotion(evaluateContext) }
            val pose = output.pose
            // With no pose, lastPose, head look and root motion keep their previous state for this
            // tick.
            if (pose != null) {
                lastPose = pose
                cn.tallenia.spark_core.animation.renderer.updateHeadLook(animatable, output.headLookControl)
                handleGraphRootMotionCore(pose, output.rootMotion, animController, rootMotionBridge, instance)
                AnimationParallelValidationDiagnostics.recordSemantic(
                    AnimationValidationRoute.SERIAL, entity, definition.id.toString(), pose, output.rootMotion, networkedParameters,
                )
            }
            (entity as? LivingEntity)?.let { living ->
                // The locomotion owners and the yaw writer are published for the graph, and the
                // turn system writes yaw only while it is the writer the root motion policy allows.
                val policy = animController.rootMotionConfig.runtimePolicy
                // The player flag lets resolveProgramYawWriter give non-player graphs that own
                // planar movement the driver as default writer.
                val yawWriter = resolveProgramYawWriter(graphParameters, policy, living is Player)
                val turnWrites = shouldAllowTurnSystemYawWrites(policy, yawWriter)
                publishLocomotionOwnershipParameters(graphParameters, policy.ownership, yawWriter, turnWrites)
                turnSystem.update(living, deltaTime, graphParameters, instance.lastEvaluatedCurves, allowYawWrites = turnWrites)
                // Pelvis collision height is adjusted only by server controllers, using the IK
                // environment snapshot left by the rig pass or earlier ticks.
                if (isServer) applyIkPelvisCollisionHeightCore(instance, evaluateContext, living, animController.ikEnvironmentSnapshot)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed; the duration is still recorded and onTicked still
            // runs.
            logger.error("Graph tick failed: entity={} graph={}", entity, definition.id, e)
        }
        AnimationParallelValidationDiagnostics.recordDuration(
            AnimationValidationRoute.SERIAL, entity, definition.id.toString(), System.nanoTime() - startNanos,
        )
        onTicked()
    }

    /** Called at the end of every tick; the server controller broadcasts its networked parameters here. */
    protected open fun onTicked() {}

    fun destroy() {
        // Setting destroyed first makes isRegistryActive report false at once; both instances are
        // nulled, so a second call finds nothing to destroy.
        destroyed = true
        graphInstance?.destroy()
        graphInstance = null
        rigInstance?.destroy()
        rigInstance = null
        GraphAnimControllerRegistry.unregister(this)
    }

    private fun collectScriptOutputs() {
        // Providers are visited first and callbacks second, so on a shared name the callback value
        // is the one the graph sees.
        ScriptOutputRegistry.all().forEach { provider ->
            provider.collectOutputs(this).forEach { group -> group.outputs.forEach { (name, value) -> graphParameters[name] = value } }
        }
        scriptOutputCallbacks.forEach { callback -> graphParameters.putAll(callback.collect(this)) }
    }

    private fun applyCommand(command: GraphCommand) {
        // Every command is first mirrored into parameters; the typed branches then add their side
        // effects, and other command types have only the mirrored effect.
        GraphCommandParameterMirror.mirror(command, ::setGraphParameter)
        when (command) {
            is GraphCommand.SetFootLock -> footLocks[command.payload.side.lowercase()] = command.payload
            is GraphCommand.ClearFootLock -> footLocks.remove(command.side.lowercase())
            is GraphCommand.SetIkTarget -> ikTargets[command.payload.side.lowercase()] = command.payload
            is GraphCommand.ClearIkTarget -> ikTargets.remove(command.side.lowercase())
            is GraphCommand.SetMeshCompensation, GraphCommand.ClearMeshCompensation, is GraphCommand.SetMeshRecovery -> animController.applyMeshCompensationCommand(command)
            is GraphCommand.SetRootMotionOverride -> startStairTakeover(command.payload)
            is GraphCommand.ClearRootMotionOverride -> endStairTakeover()
            else -> Unit
        }
    }

    /**
     * Starts a stair takeover on the override's path, unless the running one already follows it or
     * the path is the one that just finished.
     */
    private fun startStairTakeover(payload: RootMotionCommandData) {
        // Only an override carrying a path starts a takeover; one without a path returns here and
        // leaves a running takeover untouched.
        val path = payload.path ?: return
        val points = path.points.map { it.pointWorld }
        // A missing or unparsable path_version becomes Long.MIN_VALUE, which the reuse and
        // rejection checks treat as unknown.
        val version = path.metadata["path_version"].toGraphCommandLongOrNull() ?: Long.MIN_VALUE
        val signature = computeStairTakeoverPathSignature(points)
        // The running takeover is kept when the version, the whole-path signature or the target
        // signature (the path without its first point) matches; otherwise it is ended, which
        // records its path as the last finished one.
        stairTakeover?.let { active ->
            val activePoints = active.trackPointsCopy()
            if (shouldReuseGenericStairTakeoverSource(
                    version, signature, computeStairTakeoverTargetSignature(points),
                    active.pathVersion, computeStairTakeoverPathSignature(activePoints), computeStairTakeoverTargetSignature(activePoints),
                )
            ) return
            endStairTakeover()
        }
        // Rejects a path whose signature equals the last finished takeover's, so the same stair is
        // not taken over again right after completing; the finished version is passed as unknown,
        // so only signatures count.
        if (shouldRejectRecentlyFinishedGenericStairPath(version, signature, Long.MIN_VALUE, lastFinishedStairPathSignature, false)) return
        // Missing duration, initial distance or target speed metadata default to 0.0; the initial
        // yaw is the entity's current yaw, or null for non-entities.
        val source = PredictIkPathTakeoverSource(
            id = animController.rootMotionSources.generateId(),
            effectorId = "stair",
            pathVersion = version,
            trackPointsWorld = points,
            initialRemainingSwingSec = path.metadata["duration_seconds"].toGraphCommandDoubleOrNull() ?: 0.0,
            initialPlanarDistance = path.metadata["initial_planar_distance"].toGraphCommandDoubleOrNull() ?: 0.0,
            targetPlanarSpeed = path.metadata["target_planar_speed"].toGraphCommandDoubleOrNull() ?: 0.0,
            initialYawDeg = (animatable.animatable as? Entity)?.yRot,
            priority = payload.priority,
        )
        stairTakeover = source
        animController.applyRootMotionSource(source)
    }

    private fun endStairTakeover() {
        // The field is cleared before the source is removed, and the finished path's signature is
        // stored for the rejection check in startStairTakeover.
        val source = stairTakeover ?: return
        stairTakeover = null
        animController.removeRootMotionSourceById(source.id)
        lastFinishedStairPathSignature = computeStairTakeoverPathSignature(source.trackPointsCopy())
    }

    /** Ends a completed takeover and publishes the running one's state for the stair nodes. */
    private fun publishStairTakeover() {
        // The takeover ends when the source reports finished or when
        // shouldEndCompletedGenericStairTakeover finds its path or time used up.
        stairTakeover?.let { source ->
            if (source.isFinished() || shouldEndCompletedGenericStairTakeover(
                    source.effectorId, source.progress, source.planarProgress, source.remainingPlanarDistance,
                    source.remainingTimeSec, source.remainingVerticalDistance,
                )
            ) endStairTakeover()
        }
        val source = stairTakeover
        val progress = source?.planarProgress
        // These keys are written on every tick; with no takeover the null values remove progress,
        // version, speed and yaw, while the two active flags become false.
        setGraphParameter("spark.stair_path.takeover.active", source != null)
        setGraphParameter("spark.stair_path.takeover.progress", progress)
        setGraphParameter("spark.stair_path.takeover.path_version", source?.pathVersion)
        setGraphParameter("spark.locomotion.body_path.takeover_active", source != null)
        // With holdLatched false this is the takeover's planar progress clamped to 0..1, or null
        // when there is no takeover.
        setGraphParameter("spark.locomotion.body_path.progress", resolveGenericStairBodyPathProgress(progress, false))
        setGraphParameter("spark.locomotion.body_path.speed", source?.currentPlanarSpeed?.toFloat())
        setGraphParameter("spark.locomotion.body_path.input_yaw", source?.currentYawDeg)
        publishStairFootLocks(source)
    }

    /**
     * Stair foot locks for LegIK: the rear foot latched where it stood when the takeover began, the
     * front foot locked onto its projection on the stair top, and, while the mesh recovers after
     * the takeover, the rear leg held by recovery IK and tilted.
     */
    private fun publishStairFootLocks(source: PredictIkPathTakeoverSource?) {
        // Runs after publishStairTakeover in each tick, so takeoverActive already reflects a
        // takeover ended on this tick.
        val takeoverActive = source != null
        val holdActive = isTruthy(graphParameters["spark.stair_path.hold.active"])
        val pausedForInput = isTruthy(graphParameters["spark.mesh_recovery.wait_active"])
        val meshOffsetY = animController.meshCompensationOffsetY
        // The mesh offset held when the takeover's compensation ends is what the recovery restores.
        if (takeoverActive || (animController.meshCompensationActive && stairMeshRecoveryHoldOffsetY != null)) {
            stairMeshRecoveryHoldOffsetY = meshOffsetY
        }
        // Recovery counts as visible only once the takeover is over, a hold offset was recorded,
        // compensation has stopped and more than 1e-4 of offset remains.
        val meshRecoveryVisible = !takeoverActive && stairMeshRecoveryHoldOffsetY != null &&
            !animController.meshCompensationActive && abs(meshOffsetY) > 1.0e-4
        // With no takeover, hold, visible recovery or compensation left, all latched stair state
        // resets, including the one-shot push flag.
        if (!takeoverActive && !holdActive && !meshRecoveryVisible && !animController.meshCompensationActive) {
            stairRearFootLock = null
            stairFrontFootLockTarget = null
            stairMeshRecoveryHoldOffsetY = null
            stairForwardPushQueued = false
        }
        val forwardPushActive = animController.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush()
        // The published visible flag also counts the stair hold and an active forward push, unlike
        // meshRecoveryVisible used in the rest of this method.
        setGraphParameter("spark.mesh_recovery.visible", shouldTreatGenericStairMeshRecoveryVisible(meshRecoveryVisible, holdActive, forwardPushActive))
        setGraphParameter(
            "spark.locomotion.body_path.recovery_state_active",
            shouldPublishGenericStairBodyPathRecoveryState(meshRecoveryVisible, holdActive, forwardPushActive),
        )
        // Example: hold offset -0.5 and current offset -0.2 give 1 - 0.2 / 0.5 = 0.6; progress
        // stays null while recovery is not visible.
        val recoveryProgress = if (meshRecoveryVisible) resolveGenericStairMeshRecoveryProgress(stairMeshRecoveryHoldOffsetY, meshOffsetY) else null
        // The front foot comes from front_effector_id and falls back to visual_foot; any value
        // other than left or right, after trimming and lower-casing, counts as missing.
        val frontFoot = normalizeStairForcedFootSide(graphParameters["spark.stair_path.front_effector_id"] as? String)
            ?: normalizeStairForcedFootSide(graphParameters["spark.stair_path.visual_foot"] as? String)
        val snapshot = animController.ikEnvironmentSnapshot
        // Capture is tried on every tick while a takeover or hold runs and nothing is latched yet,
        // so a foot missing from the snapshot is retried on the next tick.
        if (shouldRetryStairRearFootLockCapture(takeoverActive, holdActive, stairRearFootLock != null)) {
            // The rear side is rear_effector_id or else the side opposite the front; when it
            // equals the front it is flipped, so both locks never target one foot.
            val side = resolveStairRearFootLockSideForCurrentFront(
                graphParameters["spark.stair_path.rear_effector_id"] as? String ?: oppositeStairForcedFootSide(frontFoot), frontFoot,
            )
            val foot = side?.let { snapshot?.resolveFoot(null, isLeft = it == "left") }
            @Suppress("UNCHECKED_CAST")
            val path = (graphParameters["spark.stair_path.path"] as? List<Map<String, Any?>>).orEmpty()
            // A descending path's flat top gives the target, projected from the foot's original
            // bone position; otherwise the bone position itself is latched.
            val target = resolveStairRearFootLockTargetFromDescentPath(path, foot?.originalBoneWorld)
                ?: resolveStairRearFootLockBoneWorldTarget(foot)
            // The lock is latched only when both a side and a finite target exist.
            if (side != null && target != null) stairRearFootLock = StairRearFootLockState(side, target)
        }
        // With finishProgress 1 and minRemainingTimeSec 0, the rear lock holds during a takeover
        // until progress reaches 1 or no time is left, holds throughout a hold, and holds while
        // recovery is visible.
        val rearActive = stairRearFootLock != null && resolveStairRearFootLockActive(
            takeoverActive, holdActive, pausedForInput, meshRecoveryVisible, source?.planarProgress,
            source?.remainingTimeSec?.toFloat(), descentFrontLockReady = false, descentSlopeActive = false,
            postDescentLockSuppressed = false, finishProgress = 1f, minRemainingTimeSec = 0f,
        )
        // Recomputed each tick against the current front foot, so if the front changes to the
        // latched rear side the rear lock moves to the other foot.
        val rearSide = resolveStairRearFootLockSideForCurrentFront(stairRearFootLock?.side, frontFoot)
        val frontSide = frontFoot ?: oppositeStairForcedFootSide(rearSide)
        // During a takeover the front lock engages only while paused for input; after it, only
        // while recovery is visible; it also needs a latched rear lock or an active hold.
        val frontActive = frontSide != null && (stairRearFootLock != null || holdActive) &&
            resolveStairFrontFootRecoveryLockActive(takeoverActive, recoveryPausedForInput = pausedForInput, meshRecoveryVisible = meshRecoveryVisible)
        if (frontActive && shouldRefreshStairFrontFootRecoveryLockTarget(false, pausedForInput, stairFrontFootLockTarget?.worldTarget)) {
            val foot = snapshot?.resolveFoot(null, isLeft = frontSide == "left")
            // Only the snapshot's original bone position and hit point are offered as candidates,
            // in that order; the first finite one wins.
            val projection = resolveStairFrontFootProjectionWorldCandidate(
                snapshotOriginalBoneWorld = foot?.originalBoneWorld, snapshotWorldHitPoint = foot?.worldHitPoint,
                effectorSupportGroundAnchor = null, effectorLaunchStartGround = null, effectorSupportGround = null, effectorStartGround = null,
            )
            // The cached argument is null here, so the target is the projection moved to
            // end_ground's height when both exist, else edge_world, else none.
            val target = resolveStairFrontFootRecoveryLockTarget(
                null, null, resolveStairFrontFootProjectedTopWorldTarget(projection?.worldTarget, graphParameters["spark.stair_path.end_ground"] as? Vec3),
                fallbackWorldTarget = graphParameters["spark.stair_path.edge_world"] as? Vec3,
            )
            if (target != null) {
                // Keeps the lock target together with the raw projection and both source labels; a
                // failed refresh leaves the previous target in place.
                stairFrontFootLockTarget = StairFrontFootProjectionTopLockTarget(
                    target.worldTarget, projection?.worldTarget ?: target.worldTarget, projection?.source ?: target.source, target.source,
                )
            }
        }
        val frontLocked = frontActive && stairFrontFootLockTarget != null
        setGraphParameter("spark.stair_path.rear_lock_active", rearActive)
        setGraphParameter("spark.stair_path.rear_lock_side", rearSide.takeIf { rearActive })
        // The mode reads mesh_recovery only while recovery is visible and the takeover is over;
        // otherwise it reads takeover.
        setGraphParameter("spark.stair_path.rear_lock_mode", resolveStairRearLockMode(takeoverActive, meshRecoveryVisible))
        setGraphParameter("spark.stair_path.front_lock_active", frontLocked)
        setGraphParameter("spark.stair_path.front_lock_side", frontSide.takeIf { frontLocked })
        // Example: at recovery progress 0.5 the front alpha is 1 - 0.25 = 0.75; before recovery it
        // is 1, and 0 when unlocked.
        val frontAlpha = resolveStairFrontFootRecoveryLockAlpha(frontLocked, meshRecoveryVisible, recoveryProgress)
        // The rear lock lets go as the recovery IK below fades out.
        val rearAlpha = if (meshRecoveryVisible) resolveStairRearRecoveryIkAlpha(recoveryProgress, false) else 1f
        // Each side gets the stronger of its rear and front alphas; the rear target wins for the
        // rear side and every other side uses the front target, published only when an alpha
        // exists.
        listOf("left", "right").forEach { side ->
            val alpha = resolveStairForcedFootLockAlphaForSide(side, rearSide.takeIf { rearActive }, rearAlpha, frontSide, frontLocked, frontAlpha)
            val target = if (side == rearSide && rearActive) stairRearFootLock?.target else stairFrontFootLockTarget?.worldTarget
            setGraphParameter("spark_force_foot_lock_$side", alpha)
            setGraphParameter("spark_force_foot_lock_world_target_$side", target.takeIf { alpha != null })
        }
        // While the mesh recovers, the rear leg is held at its latched target by recovery IK that
        // fades out, and tilted by the recovery progress.
        val recoverySide = resolveStairRearLegRecoverySide(frontFoot, graphParameters["spark.stair_path.visual_foot"] as? String, stairRearFootLock?.side)
        // With resumeGranted fixed to true, recovery IK runs exactly while recovery is visible and
        // no takeover is active.
        val recoveryIk = shouldUseGenericStairRearRecoveryIk(takeoverActive, meshRecoveryVisible, pausedForInput, resumeGranted = true)
        setGraphParameter("spark.stair_path.rear_recovery_side", recoverySide.takeIf { recoveryIk })
        setGraphParameter("spark.stair_path.rear_recovery_target", stairRearFootLock?.target.takeIf { recoveryIk })
        setGraphParameter("spark.stair_path.rear_recovery_ik_alpha", if (recoveryIk) resolveStairRearRecoveryIkAlpha(recoveryProgress, false) else 0f)
        // The tilt uses rear_leg_pitch_deg, or -13 degrees when that is missing, scaled by
        // recovery progress; at progress 0.5 the default gives -6.5, and with no progress the
        // pitch is 0.
        val tilt = resolveStairRearLegRecoveryTiltRotations(
            recoverySide.takeIf { shouldPlayGenericStairRearLegRecoveryTilt(meshRecoveryVisible, pausedForInput, resumeGranted = true) },
            resolveStairRearLegRecoveryTiltPitchDegFromProgress(
                graphParameters["spark.stair_path.rear_leg_pitch_deg"].toGraphCommandDoubleOrNull() ?: -13.0, recoveryProgress,
            ),
        )
        setGraphParameter("spark.stair_path.rear_leg_tilt_left_rotation", tilt.left)
        setGraphParameter("spark.stair_path.rear_leg_tilt_right_rotation", tilt.right)
        // Once the recovery is far enough along with forward held, the body is pushed half its
        // collision box along the step, once per recovery.
        val entity = animatable.animatable as? Entity ?: return
        val rawForward = graphParameters["spark.predict_ik.raw_input_forward"].toGraphCommandFloatOrNull() ?: 0f
        // With the fixed arguments, the push is queued once recovery is visible, input is not
        // paused, progress has reached 0.5, forward is held and no push was queued yet.
        if (!stairForwardPushQueued && shouldQueueGenericStairMeshRecoveryForwardPush(
                previousRecoveryPause = false, holdLatchedForInput = false, holdRecoveryForInput = pausedForInput,
                resumeGranted = true, meshRecoveryVisible = meshRecoveryVisible, recoveryProgress = recoveryProgress,
                forwardHeld = resolveGenericStairTakeoverForwardHeld(entity is Player, rawForward > 0f, rawForward, 0f),
            )
        ) {
            // Both box sizes are the entity's width, so the push is half the width times (|nx| +
            // |nz|) along the start-to-end ground direction.
            resolveStairMeshRecoveryForwardPushDelta(
                graphParameters["spark.stair_path.start_ground"] as? Vec3, graphParameters["spark.stair_path.end_ground"] as? Vec3,
                entity.bbWidth.toDouble(), entity.bbWidth.toDouble(),
            )?.let(animController::queueMeshRecoveryForwardPush)
            // The flag is set even when no delta could be computed, so no second attempt is made
            // until the stair state resets.
            stairForwardPushQueued = true
        }
    }

    /**
     * While a step target is requested, publishes the stride alignment toward it: the planar
     * distance left against the next step of the foot that lands next, the stride scale that
     * shortens that step onto the target, and a play rate that lands the locomotion cycle there.
     */
    private fun publishStepTarget(definition: ParallelGraphDefinition, deltaTime: Float) {
        // With no enable key the method returns before any write, so step_target values published
        // earlier stay in the map.
        val enabled = graphParameters["step_target_align_enabled"] ?: return
        val entity = animatable.animatable as? Entity ?: return
        // The next-step time curves ride in the last pose as "_curve.<name>" bones.
        val poseCurves = lastPose?.boneTransforms.orEmpty().filterKeys { it.startsWith("_curve.") }
            .entries.associate { (name, key) -> name.removePrefix("_curve.") to key.scale.x.toFloat() }
        // Pose curves are merged over the last evaluated curves, so a curve carried in the pose
        // replaces one of the same name.
        val context = createGraphContext(definition, false, deltaTime).let { it.withCurves(it.curves + poseCurves) }
        // Planar distance from the entity to the target; NaN when no Vec3 target is set.
        val remaining = (graphParameters["step_target_position"] as? Vec3)
            ?.let { target -> target.subtract(entity.position()).horizontalDistance() } ?: Double.NaN
        // Defaults to 0.05 and never goes below 0.
        val stopDistance = graphParameters["step_target_stop_distance"].toGraphCommandDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.05
        val leftTime = resolvePredictIkCurveNextStepTime(context, EffectorId("left"))
        val rightTime = resolvePredictIkCurveNextStepTime(context, EffectorId("right"))
        // The front foot is the one whose next step comes first, and ties go left. With no right
        // time the left is front; with only a right time the right is front.
        val frontIsLeft = rightTime == null || (leftTime != null && leftTime <= rightTime)
        val nextStep = resolvePredictIkAnimatedStepDistance(context, EffectorId(if (frontIsLeft) "left" else "right")) ?: Double.NaN
        val decision = computeTargetStrideAlignDecision(
            enabled = isTruthy(enabled), remainingDistance = remaining, nextStepDistance = nextStep,
            stopDistance = stopDistance, detectionWindowScale = 2.0, frontFootInWindow = nextStep + stopDistance >= remaining,
            requireFrontFootInWindow = false, onlyShorten = true, scaleMin = 0.5f, scaleMax = 1f,
        )
        setGraphParameter("step_target_active", decision.active)
        setGraphParameter("step_target_gate_reason", decision.inactiveReason ?: "active")
        setGraphParameter("step_target_remaining_distance", decision.remainingDistance)
        setGraphParameter("step_target_next_step_distance", decision.nextStepDistance)
        setGraphParameter("step_target_front_foot_in_window", decision.frontFootInWindow)
        setGraphParameter("step_target_front_is_left", frontIsLeft)
        setGraphParameter("step_target_stride_scale_mode", decision.strideScaleMode)
        setGraphParameter("step_target_manual_stride_scale", decision.manualStrideScale)
        // The locomotion sync group phase is used only while the decision is active; otherwise the
        // play rate is 1.
        val phase = animController.getSyncGroupPhase("locomotion")?.takeIf { decision.active }
        setGraphParameter("step_target_play_rate", phase?.let {
            computePhaseAlignPlayRate(
                PhaseAlignInput(
                    currentPhase = it.phase.toDouble(), cycleDuration = it.leader.maxLength.toDouble(), remainingDistance = remaining,
                    currentSpeed = entity.deltaMovement.horizontalDistance() * 20.0, kp = 1.0,
                    playRateMin = 0.75f, playRateMax = 1.25f, deadzone = 0.05f, minSpeed = 0.1,
                )
            ).playRate
        } ?: 1f)
    }

    private fun createGraphContext(
        definition: ParallelGraphDefinition,
        isTeleporting: Boolean,
        deltaTime: Float = 0.05f,
    ): GraphContext {
        // Every call takes a fresh copy of the parameters, so writes made after this call are not
        // seen by the returned context.
        val entity = animatable.animatable as? Entity
        val living = entity as? LivingEntity
        val parameters = graphParameters.toMap()
        // Body yaw falls back to the entity's yaw and then to 0 for non-entities.
        val bodyYaw = living?.yBodyRot ?: entity?.yRot ?: 0f
        // The random source is seeded from the entity id on every build, so each context starts
        // the same sequence; non-entities use seed 0.
        return GraphContext(
            animatable = animatable,
            animController = animController,
            modelController = animatable.modelController,
            graphDefinition = definition,
            randomSource = RandomSource.create((entity?.id ?: 0).toLong()),
            bodyYawDeg = bodyYaw,
            graphParameters = parameters,
            parameterResolver = createParameterResolver(definition, parameters),
            entityPosition = entity?.position(),
            entityVelocity = entity?.deltaMovement,
            entityLookDirection = entity?.lookAngle,
            entityYawDeg = entity?.yRot,
            entityPitchDeg = entity?.xRot,
            entityOnGround = entity?.onGround(),
            headYawDeg = living?.yHeadRot,
            warpTargetsSnapshot = animController.warpTargets.toMap(),
            rootMotionTargetYawSnapshot = animController.rootMotionTargetYaw,
            curves = graphInstance?.lastEvaluatedCurves ?: emptyMap(),
            gasSnapshot = GasSnapshot.from((animatable.animatable as? AbilityHost)?.abilitySystemComponent),
            ikEnv = animController.ikEnvironmentSnapshot,
            inputSnapshot = (entity as? Player)?.let(::localPlayerInputSnapshot) ?: InputSnapshot.EMPTY,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
        )
    }

    /** The local player's movement input as the graph's input snapshot; null for any other entity. */
    private fun localPlayerInputSnapshot(player: Player): InputSnapshot? {
        val input = PlayerClientRuntimeAccess.readInput(player) ?: return null
        return InputSnapshot(
            forwardAxis = input.forwardImpulse,
            leftAxis = input.leftImpulse,
            forward = input.up,
            backward = input.down,
            left = input.left,
            right = input.right,
            jump = input.jumping,
            sneak = input.shiftKeyDown,
            sprint = PlayerClientRuntimeAccess.sprintIntent(player.isSprinting),
        )
    }

    /**
     * Numbers count only above 0.5, so 0.5 is false and 1 is true; strings are trimmed and
     * lower-cased; null and any other type are false.
     */
    private fun isTruthy(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() > 0.5
        is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> false
    }
}

private const val PROGRAM_YAW_WRITER_PARAM = "spark.locomotion.program_yaw_writer"
/**
 * The default sign turns the visual yaw delta around when resolveRootMotionVisualReleaseYaw adds
 * it to the body yaw.
 */
private const val DEFAULT_ROOT_MOTION_VISUAL_YAW_SIGN = -1f
private const val ROOT_MOTION_RELEASE_COMMIT_MAX_TICK = 8

/**
 * Parsing of the stored value, including an absent one, is left to ProgramYawWriter.from.
 */
internal fun resolveProgramYawWriter(
    graphParameters: Map<String, Any>,
): ProgramYawWriter =
    ProgramYawWriter.from(graphParameters[PROGRAM_YAW_WRITER_PARAM])

/**
 * For a non-player graph that owns planar movement and does not publish as player, an explicit
 * request wins, else DRIVER; every other case parses the parameter. An npc publisher then turns
 * TURN_SYSTEM into NONE.
 */
internal fun resolveProgramYawWriter(
    graphParameters: Map<String, Any>,
    rootMotionPolicy: RootMotionRuntimePolicy,
    playerControlled: Boolean,
): ProgramYawWriter {
    // Publisher names are trimmed and lower-cased, so " NPC" matches npc.
    val publisher = graphParameters["spark.locomotion.publisher"]?.toString()?.trim()?.lowercase()
    // Non-player graphs that own planar movement default to the driver writing yaw.
    val writer = if (rootMotionPolicy.ownsPlanarMovement && !playerControlled && publisher != "player") {
        val requestedWriter = graphParameters[PROGRAM_YAW_WRITER_PARAM]
        if (requestedWriter != null) ProgramYawWriter.from(requestedWriter) else ProgramYawWriter.DRIVER
    } else {
        resolveProgramYawWriter(graphParameters)
    }
    return if (publisher == "npc" && writer == ProgramYawWriter.TURN_SYSTEM) ProgramYawWriter.NONE else writer
}

/**
 * The turn system may write yaw only when the policy's ownership allows it and the program yaw
 * writer is the turn system.
 */
internal fun shouldAllowTurnSystemYawWrites(
    rootMotionPolicy: RootMotionRuntimePolicy,
    programYawWriter: ProgramYawWriter = ProgramYawWriter.TURN_SYSTEM,
): Boolean = rootMotionPolicy.ownership.turnSystemYawWritesAllowed &&
    programYawWriter == ProgramYawWriter.TURN_SYSTEM

internal fun publishLocomotionOwnershipParameters(
    graphParameters: MutableMap<String, Any>,
    ownership: LocomotionOwnershipPolicy,
    programYawWriter: ProgramYawWriter,
    turnSystemWriteAllowed: Boolean,
) {
    // Owner names are written lower-cased, and the two permission flags as 1f or 0f, so isTruthy
    // reads them as numbers.
    graphParameters["spark.locomotion.planar_owner"] = ownership.planarOwner.name.lowercase()
    graphParameters["spark.locomotion.yaw_owner"] = ownership.yawOwner.name.lowercase()
    graphParameters["spark.locomotion.vertical_owner"] = ownership.verticalOwner.name.lowercase()
    graphParameters[PROGRAM_YAW_WRITER_PARAM] = programYawWriter.name.lowercase()
    graphParameters["spark.locomotion.turn_system_write_allowed"] = if (turnSystemWriteAllowed) 1f else 0f
    graphParameters["spark.turn_system.yaw_writes_allowed"] = if (turnSystemWriteAllowed) 1f else 0f
}

/**
 * A finite desired yaw wins outright. Otherwise the visual yaw in degrees, times the sign, is
 * added to body yaw: body 90 and 0.5 rad give 90 - 28.65 = 61.35 after wrapping.
 */
internal fun resolveRootMotionVisualReleaseYaw(
    bodyYawDeg: Float,
    visualYawRad: Double,
    visualYawSign: Float = DEFAULT_ROOT_MOTION_VISUAL_YAW_SIGN,
    desiredYawDeg: Float? = null,
): Float {
    val desired = desiredYawDeg?.takeIf { it.isFinite() }
    if (desired != null) {
        return Mth.wrapDegrees(desired)
    }
    val deltaDeg = Math.toDegrees(visualYawRad).toFloat() * visualYawSign
    return Mth.wrapDegrees(bodyYawDeg + deltaDeg)
}

/**
 * Takes the first finite value in the order root motion, aim, locomotion, wrapped to -180..180;
 * null when none is finite.
 */
internal fun resolveRootMotionVisualReleaseTargetYaw(
    rootMotionBodyYawDeg: Float?,
    aimYawDeg: Float?,
    locomotionDesiredYawDeg: Float?,
): Float? = sequenceOf(rootMotionBodyYawDeg, aimYawDeg, locomotionDesiredYawDeg)
    .firstOrNull { it?.isFinite() == true }
    ?.let(Mth::wrapDegrees)

internal fun resolveFootLockAwareMeshRecoveryRestoreOffset(
    currentOffsetY: Double,
    proposedOffsetY: Double,
    deltaTimeSec: Double,
    frontLockActive: Boolean,
    maxRiseSpeed: Double,
    @Suppress("UNUSED_PARAMETER") syncRestoreTicksRemaining: Int? = null,
): FootLockAwareMeshRecoveryRestoreOffset {
    // Offsets are capped at 0, so only downward compensation exists. A non-finite current becomes
    // 0, and a non-finite proposal falls back to the current offset.
    val currentOffset = currentOffsetY.takeIf { it.isFinite() }?.coerceAtMost(0.0) ?: 0.0
    val proposedOffset = proposedOffsetY.takeIf { it.isFinite() }?.coerceAtMost(0.0) ?: currentOffset
    val dt = deltaTimeSec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    val speed = maxRiseSpeed.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    val maxRiseDelta = (speed * dt).coerceAtLeast(0.0)
    // Without a front foot lock the proposal passes unchanged.
    if (!frontLockActive) {
        return FootLockAwareMeshRecoveryRestoreOffset(
            proposedOffset,
            false,
            currentOffset,
            proposedOffset,
            maxRiseDelta,
            false,
        )
    }

    val riseDelta = proposedOffset - currentOffset
    // Falling offsets, and rises within maxRiseDelta plus 1e-9, pass unchanged.
    if (riseDelta <= 0.0 || riseDelta <= maxRiseDelta + 1.0e-9) {
        return FootLockAwareMeshRecoveryRestoreOffset(
            proposedOffset,
            false,
            currentOffset,
            proposedOffset,
            maxRiseDelta,
            true,
        )
    }

    // While the front foot is locked, the offset may rise by at most maxRiseDelta per update.
    val constrainedOffset = (currentOffset + maxRiseDelta).coerceAtMost(0.0)
    // Example: current -0.3, proposal -0.1, speed 1, dt 0.05 give a limit of 0.05, so the result
    // is -0.25 and the second argument marks that it differs from the proposal.
    return FootLockAwareMeshRecoveryRestoreOffset(
        constrainedOffset,
        abs(constrainedOffset - proposedOffset) > 1.0e-9,
        currentOffset,
        proposedOffset,
        maxRiseDelta,
        true,
    )
}

/**
 * A derived mask replaces the current one; while a takeover is active, the first three components
 * of the copy are set to true.
 */
internal fun resolvePredictIkTakeoverAxisMaskPolicy(
    currentAxisMask: AxisMask,
    derivedAxisMask: AxisMask?,
    predictIkTakeoverActive: Boolean,
): AxisMask {
    val base = derivedAxisMask ?: currentAxisMask
    return if (predictIkTakeoverActive) {
        base.copy(
            true,
            true,
            true,
        )
    } else {
        base
    }
}

private const val STAIR_DESCENT_HEIGHT_EPSILON = 0.05
/**
 * Planar progress at which resolveGenericStairDescentMeshPressY reaches full press when no contact
 * distance is known.
 */
private const val STAIR_DESCENT_MESH_FULL_PRESS_PROGRESS = 0.45f
private const val STAIR_DESCENT_MESH_PRESS_FOLLOW_SPEED = 48.0
private const val STAIR_DESCENT_MESH_SLOPE_FOLLOW_SPEED = 48.0
private const val STAIR_DESCENT_MESH_PRESS_START_DISTANCE = 0.45
private const val STAIR_DESCENT_MESH_PRESS_MAX_AHEAD_Y = 0.12
private const val STAIR_DESCENT_MESH_PRESS_MAX_AHEAD_FRACTION = 0.25
/**
 * Fraction of the body path drop that the mesh must be pressed before the descent front lock
 * activates.
 */
private const val STAIR_DESCENT_FRONT_LOCK_MIN_PRESS_FRACTION = 0.95
private const val STAIR_DESCENT_FRONT_LOCK_PRESS_TOLERANCE_Y = 0.02
private const val PLAYER_GRAPH_DIAG_SLOW_NANOS = 50_000_000L
private const val GRAPH_SWITCH_WARMUP_WINDOW_NANOS = 500_000_000L
private const val GRAPH_SWITCH_WARMUP_HARD_TIMEOUT_NANOS = 2_000_000_000L
private const val GRAPH_SWITCH_WARMUP_SLICE_BUDGET_NANOS = 5_000_000L
private const val GRAPH_SWITCH_WARMUP_MAX_SETTLE_PASSES = 8
private const val GRAPH_SWITCH_WARMUP_SETTLE_DELTA_SECONDS = 0.016666668f
private const val GRAPH_SWITCH_IMMEDIATE_BUDGET_NANOS = 12_000_000L
private const val GRAPH_SWITCH_IMMEDIATE_SETTLE_PASSES = 1
private const val POST_WARMUP_TRACE_FRAME_COUNT = 5
private const val POST_WARMUP_TRACE_FALLBACK_FRAME_LIMIT = 40L

/**
 * Only effectors named stair, in any case, qualify. Any non-finite distance, time or progress
 * keeps the takeover running instead of ending it.
 */
internal fun shouldEndCompletedGenericStairTakeover(
    effectorId: String,
    progress: Float,
    planarProgress: Float,
    remainingPlanarDistance: Double,
    remainingTimeSec: Double,
    remainingVerticalDistance: Double = 0.0,
    distanceEpsilon: Double = 1.0e-4,
    timeEpsilon: Double = 1.0e-4,
): Boolean {
    if (!effectorId.equals("stair", ignoreCase = true)) {
        return false
    }
    // The progress epsilon needs a positive distance epsilon, while the distance comparisons
    // accept 0; each invalid value falls back to 1e-4.
    val epsilon = distanceEpsilon
        .takeIf { it.isFinite() && it > 0.0 }
        ?.toFloat()
        ?: 1.0e-4f
    val safeDistanceEpsilon = distanceEpsilon
        .takeIf { it.isFinite() && it >= 0.0 }
        ?: 1.0e-4
    val safeTimeEpsilon = timeEpsilon
        .takeIf { it.isFinite() && it > 0.0 }
        ?: 1.0e-4
    if (!remainingPlanarDistance.isFinite()) {
        return false
    }
    val safeRemainingPlanarDistance = remainingPlanarDistance.coerceAtLeast(0.0)
    if (!remainingVerticalDistance.isFinite()) {
        return false
    }
    val safeRemainingVerticalDistance = remainingVerticalDistance.coerceAtLeast(0.0)
    if (!remainingTimeSec.isFinite()) {
        return false
    }
    val safeRemainingTimeSec = remainingTimeSec.coerceAtLeast(0.0)
    if (!progress.isFinite() || !planarProgress.isFinite()) {
        return false
    }
    // Ends when planar progress or time progress is within epsilon of 1, and planar and vertical
    // distances are used up; the time route also needs the remaining time within its epsilon.
    val pathConsumed = planarProgress >= 1f - epsilon &&
        safeRemainingPlanarDistance <= safeDistanceEpsilon &&
        safeRemainingVerticalDistance <= safeDistanceEpsilon
    val timeConsumed =
        progress >= 1f - epsilon &&
            safeRemainingTimeSec <= safeTimeEpsilon &&
            safeRemainingPlanarDistance <= safeDistanceEpsilon &&
            safeRemainingVerticalDistance <= safeDistanceEpsilon
    return pathConsumed || timeConsumed
}

internal fun resolvePredictIkTakeoverTargetPlanarSpeed(
    remainingPlanarDistance: Double,
    remainingSwingSec: Double,
    timeEpsilon: Double,
): Double {
    // Example: 1.2 blocks left over 0.4 s gives 3.0 blocks per second; any distance with a
    // duration at or below the epsilon gives 0.
    val distance = remainingPlanarDistance
        .takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
    val duration = remainingSwingSec
        .takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
    val safeTimeEpsilon = timeEpsilon
        .takeIf { it.isFinite() && it > 0.0 }
        ?: 1.0e-4
    if (distance <= 0.0 || duration <= safeTimeEpsilon) {
        return 0.0
    }
    return (distance / duration)
        .takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
}

/**
 * Each protocol node id is listed both with and without its namespace.
 */
private val GENERIC_STAIR_TAKEOVER_PROTOCOL_NODE_IMPL_IDS = setOf(
    "sparkcore:stair_takeover_path",
    "stair_takeover_path",
    "sparkcore:step_up_template_stair_path_state",
    "step_up_template_stair_path_state",
    "sparkcore:step_down_template_stair_path_state",
    "step_down_template_stair_path_state",
)

/**
 * True only for a player on the client side whose graph lacks the generic stair protocol.
 */
internal fun shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
    isPlayer: Boolean,
    isClientSide: Boolean,
    genericProtocolPresent: Boolean,
): Boolean = isPlayer && isClientSide && !genericProtocolPresent

internal fun shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
    isPlayer: Boolean,
    isClientSide: Boolean,
    isLocalPlayer: Boolean,
    genericProtocolPresent: Boolean,
    hasActiveGenericSource: Boolean,
): Boolean {
    // For players, only the local client player keeps the source; any other player view suppresses
    // it once the protocol or an active generic source exists.
    if (!isPlayer) {
        return false
    }
    val localClientPlayer = isClientSide && isLocalPlayer
    return !localClientPlayer && (genericProtocolPresent || hasActiveGenericSource)
}

/**
 * A null takeover flag is the only case in which the window flags are consulted.
 */
internal fun resolvePredictIkVanillaStepUpSuppressionPolicy(
    activeTakeoverSuppressesVanillaStepUp: Boolean?,
    hasLeftStairWindow: Boolean,
    hasRightStairWindow: Boolean,
    hasGenericStairProbeWindow: Boolean,
): Boolean = activeTakeoverSuppressesVanillaStepUp
    ?: (hasLeftStairWindow || hasRightStairWindow || hasGenericStairProbeWindow)

fun resolveImmediateVanillaStepUpProbeWindow(
    stairsDetected: Boolean,
    wantsMove: Float,
    onGround: Boolean,
    jumping: Boolean,
    edgeDistance: Double,
    heightDelta: Double,
    minMoveIntent: Float,
    minStepRise: Double,
    maxStepHeight: Double
): Boolean {
    // Example with minimum rise 0.5 and max step 0.6: a 0.5 rise opens the window and 0.75 does
    // not, because the ceiling is the max step plus 0.1.
    if (!stairsDetected) return false
    if (!onGround) return false
    if (jumping) return false
    if (!wantsMove.isFinite() || wantsMove < minMoveIntent) return false
    if (!edgeDistance.isFinite() || edgeDistance < -0.0001) return false
    if (!heightDelta.isFinite()) return false
    if (heightDelta < (minStepRise - 0.0001)) return false
    return heightDelta <= maxStepHeight + 0.1
}

/**
 * For a player only the real forward key counts; for others a held forward wins, else the move
 * intent must exceed the threshold, raised to at least 0.
 */
fun resolveGenericStairTakeoverForwardHeld(
    playerControlled: Boolean,
    playerForwardHeld: Boolean,
    graphMoveIntent: Float,
    threshold: Float
): Boolean {
    if (playerControlled) {
        return playerForwardHeld
    }
    if (playerForwardHeld) {
        return true
    }
    val safeMoveIntent = if (graphMoveIntent.isFinite()) graphMoveIntent else 0f
    val safeThreshold = if (threshold.isFinite()) threshold else 0f
    return safeMoveIntent > safeThreshold.coerceAtLeast(0f)
}

/**
 * Numeric strings parse as Double; any other type returns null.
 */
private fun Any?.toGraphCommandNumberOrNull(): Number? {
    return when (this) {
        is Number -> this
        is String -> toDoubleOrNull()
        else -> null
    }
}

internal fun Any?.toGraphCommandDoubleOrNull(): Double? {
    return toGraphCommandNumberOrNull()?.toDouble()
}

internal fun Any?.toGraphCommandFloatOrNull(): Float? {
    return toGraphCommandNumberOrNull()?.toFloat()
}

/**
 * Strings try a whole-number parse first and then a decimal parse truncated toward zero, so "2.9"
 * gives 2.
 */
internal fun Any?.toGraphCommandLongOrNull(): Long? {
    return when (this) {
        is Number -> this.toLong()
        is String -> {
            toLongOrNull() ?: toDoubleOrNull()?.toLong()
        }
        else -> null
    }
}

fun resolveStairRearFootLockBoneWorldTarget(foot: FootHitInfo?): Vec3? {
    // Returns the foot's original bone position only when all three components are finite.
    val bone = foot?.originalBoneWorld ?: return null
    return bone.takeIf { isFiniteVec3Payload(it) }
}

// Accepts a Vec3, a list or array of three numbers, or a map with "x"/"y"/"z" entries.
fun readStairPathPointWorld(raw: Map<String, Any?>): Vec3? {
    // point_world takes precedence over pointWorld and then point.
    val value = raw["point_world"] ?: raw["pointWorld"] ?: raw["point"]
    val point = when (value) {
        is Vec3 -> value
        is List<*> -> {
            // Any missing or non-numeric component rejects the whole point.
            val x = (value.getOrNull(0) as? Number)?.toDouble() ?: return null
            val y = (value.getOrNull(1) as? Number)?.toDouble() ?: return null
            val z = (value.getOrNull(2) as? Number)?.toDouble() ?: return null
            Vec3(x, y, z)
        }
        is Array<*> -> {
            val x = (value.getOrNull(0) as? Number)?.toDouble() ?: return null
            val y = (value.getOrNull(1) as? Number)?.toDouble() ?: return null
            val z = (value.getOrNull(2) as? Number)?.toDouble() ?: return null
            Vec3(x, y, z)
        }
        is Map<*, *> -> {
            val x = (value["x"] as? Number)?.toDouble() ?: return null
            val y = (value["y"] as? Number)?.toDouble() ?: return null
            val z = (value["z"] as? Number)?.toDouble() ?: return null
            Vec3(x, y, z)
        }
        else -> null
    }
    return point?.takeIf { isFiniteVec3Payload(it) }
}

fun resolveStairRearFootLockTargetFromDescentPath(
    path: List<Map<String, Any?>>,
    footProjectionWorld: Vec3? = null
): Vec3? {
    // Points that cannot be read are skipped, so the index positions below refer to readable
    // points only.
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    return resolveStairRearFootLockTargetFromDescentPathPoints(
        points = points,
        footProjectionWorld = footProjectionWorld
    )
}

fun resolveStairRearFootLockTargetFromDescentPathPoints(
    points: List<Vec3>,
    footProjectionWorld: Vec3? = null,
    sameLevelToleranceY: Double = 1.0e-3,
    descentDropEpsilon: Double = 0.05
): Vec3? {
    // Needs at least three points: the rear edge, the top of the edge, and a last point at the
    // bottom of the descent.
    if (points.size < 3) return null

    val rearEdge = points[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val edgeTop = points[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val descentBottom = points.last().takeIf { isFiniteVec3Payload(it) } ?: return null

    // Example: rear edge and edge top both at y 64 with the last point at 63 qualify; a last point
    // at 63.97 does not drop more than 0.05.
    val sameLevel = kotlin.math.abs(rearEdge.y - edgeTop.y) <= sameLevelToleranceY.coerceAtLeast(0.0)
    val goesDownAfterEdge = descentBottom.y < (edgeTop.y - descentDropEpsilon)
    if (!sameLevel || !goesDownAfterEdge) return null

    val flatX = edgeTop.x - rearEdge.x
    val flatZ = edgeTop.z - rearEdge.z
    // A flat top shorter than 1e-4 has no direction to project along.
    if (sqrt(flatX * flatX + flatZ * flatZ) <= 1.0e-4) return null

    // The foot is projected onto the flat top and moved to the rear edge's height; without a foot
    // position, the rear edge itself is returned.
    return resolveStairFootProjectionOnPathSegmentWorldTarget(
        footProjectionWorld,
        rearEdge,
        edgeTop,
        rearEdge
    ) ?: rearEdge
}

fun sampleStairPathPointWorld(
    path: List<Map<String, Any?>>,
    progress: Float
): Vec3? {
    // An empty path, or one with no readable points, gives null.
    if (path.isEmpty()) return null
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.isEmpty()) return null
    if (points.size == 1) return points.first().takeIf { isFiniteVec3Payload(it) }

    // Example: five points at progress 0.6 give span 2.4, so the point lies 40 percent of the way
    // from index 2 to index 3; non-finite progress samples the first point.
    val clamped = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
    val span = clamped * (points.size - 1).toFloat()
    val index = floor(span).toInt().coerceIn(0, points.lastIndex)
    val nextIndex = ceil(span).toInt().coerceIn(0, points.lastIndex)
    val a = points[index]
    val b = points[nextIndex]
    if (index == nextIndex) {
        return a.takeIf { isFiniteVec3Payload(it) }
    }
    val localProgress = (span - index).coerceIn(0f, 1f).toDouble()
    val sampled = Vec3(
        a.x + (b.x - a.x) * localProgress,
        a.y + (b.y - a.y) * localProgress,
        a.z + (b.z - a.z) * localProgress
    )
    return sampled.takeIf { isFiniteVec3Payload(it) }
}

fun sampleStairDescentSlopePathPointWorld(
    path: List<Map<String, Any?>>,
    slopeProgress: Float
): Vec3? {
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    // Paths with fewer than three readable points fall back to uniform sampling of the whole path.
    if (points.size < 3) {
        return sampleStairPathPointWorld(path, slopeProgress)
    }
    // The slope runs from the second point to the last, linearly by slope progress clamped to
    // 0..1.
    val start = points[1].takeIf { isFiniteVec3Payload(it) } ?: return sampleStairPathPointWorld(path, slopeProgress)
    val end = points.last().takeIf { isFiniteVec3Payload(it) } ?: return sampleStairPathPointWorld(path, slopeProgress)
    val progress = if (slopeProgress.isFinite()) slopeProgress.coerceIn(0f, 1f).toDouble() else 0.0
    val sampled = Vec3(
        start.x + (end.x - start.x) * progress,
        start.y + (end.y - start.y) * progress,
        start.z + (end.z - start.z) * progress
    )
    return sampled.takeIf { isFiniteVec3Payload(it) }
}

fun resolveStairForcedFootLockSides(
    visualFoot: String?,
    rearLockActive: Boolean,
    frontLockActive: Boolean,
    rearLockFoot: String? = null
): StairForcedFootLockSides {
    // The rear side is the explicit rear foot, or else the side opposite the visual foot; the
    // front side is the visual foot; each side's flag is true when either lock names it.
    val visualSide = normalizeStairForcedFootSide(visualFoot)
    val rearSide = if (rearLockActive) {
        normalizeStairForcedFootSide(rearLockFoot) ?: oppositeStairForcedFootSide(visualSide)
    } else {
        null
    }
    val frontSide = if (frontLockActive) visualSide else null
    return StairForcedFootLockSides(
        rearSide == "left" || frontSide == "left",
        rearSide == "right" || frontSide == "right"
    )
}

fun resolveStairRearFootLockSideForCurrentFront(
    latchedRearFoot: String?,
    currentFrontFoot: String?
): String? {
    // Example: rear left with front left returns right. An unusable front keeps the rear side, and
    // an unusable rear returns null.
    val rear = normalizeStairForcedFootSide(latchedRearFoot) ?: return null
    val front = normalizeStairForcedFootSide(currentFrontFoot) ?: return rear
    return if (rear == front) oppositeStairForcedFootSide(front) else rear
}

fun resolveStairRearLegRecoverySide(
    frontFoot: String?,
    visualFoot: String?,
    rearLockFoot: String?
): String? {
    // Prefers the side opposite the front foot, then opposite the visual foot, then the latched
    // rear foot itself.
    return normalizeStairForcedFootSide(frontFoot)?.let(::oppositeStairForcedFootSide)
        ?: normalizeStairForcedFootSide(visualFoot)?.let(::oppositeStairForcedFootSide)
        ?: normalizeStairForcedFootSide(rearLockFoot)
}

fun resolveStairRearFootLockActive(
    takeoverActive: Boolean,
    holdActive: Boolean,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
    takeoverProgress: Float?,
    remainingTakeoverTime: Float?,
    descentFrontLockReady: Boolean,
    descentSlopeActive: Boolean,
    postDescentLockSuppressed: Boolean,
    finishProgress: Float,
    minRemainingTimeSec: Float
): Boolean {
    // The checks run in priority order: suppression, hold, descent slope during a takeover,
    // visible recovery before the descent front lock is ready, then the takeover's own window.
    if (postDescentLockSuppressed) return false
    if (holdActive) return true
    if (descentSlopeActive && takeoverActive) return false
    if (meshRecoveryVisible && !descentFrontLockReady) return true
    if (!takeoverActive || recoveryPausedForInput) return false
    val progress = takeoverProgress
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0f, 1f)
    // Progress at or beyond finishProgress releases the lock, as does remaining time at or below
    // the minimum; missing or non-finite values do not release it.
    if (progress != null && progress >= finishProgress.coerceIn(0f, 1f)) {
        return false
    }
    val remainingTime = remainingTakeoverTime?.takeIf { it.isFinite() }
    if (remainingTime != null && remainingTime <= minRemainingTimeSec.coerceAtLeast(0f)) {
        return false
    }
    return true
}

/**
 * Reports takeover unless a descent recovery is forced, or the takeover has ended with both the
 * recovery and its pose visible.
 */
fun resolveStairRearLockMode(
    takeoverActive: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryPoseActive: Boolean = meshRecoveryVisible,
    takeoverDescentRecoveryActive: Boolean = false
): String =
    if (!takeoverDescentRecoveryActive && (takeoverActive || !meshRecoveryVisible || !recoveryPoseActive)) {
        "takeover"
    } else {
        "mesh_recovery"
    }

fun resolveStairForcedFootLockAlphaForSide(
    side: String,
    rearLockFoot: String?,
    rearLockAlpha: Float?,
    frontLockFoot: String?,
    frontLockActive: Boolean,
    frontLockAlpha: Float = 1.0f
): Float? {
    // Unrecognised side names get no alpha.
    val normalizedSide = normalizeStairForcedFootSide(side) ?: return null
    val frontAlpha = if (frontLockActive && normalizeStairForcedFootSide(frontLockFoot) == normalizedSide) {
        frontLockAlpha.takeIf { it.isFinite() }
    } else {
        null
    }
    val rearAlpha = if (normalizeStairForcedFootSide(rearLockFoot) == normalizedSide) rearLockAlpha else null
    // The stronger of the two locks wins; negligible alphas count as no lock.
    return listOfNotNull(frontAlpha, rearAlpha)
        .maxOrNull()
        ?.takeIf { it.isFinite() && it > 0.001f }
        ?.coerceIn(0.0f, 1.0f)
}

/**
 * The front alpha is 0 when unlocked and 1 before recovery; during recovery it falls as 1 minus
 * the square of progress, passing 0.5 at a progress of about 0.71.
 */
fun resolveStairFrontFootRecoveryLockAlpha(
    frontLockActive: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?
): Float {
    if (!frontLockActive) {
        return 0.0f
    }
    if (!meshRecoveryVisible) {
        return 1.0f
    }
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    return (1.0f - progress * progress).coerceIn(0.0f, 1.0f)
}

fun resolveStairRearLegRecoveryTiltPitchDeg(
    targetPitchDeg: Double,
    elapsedSec: Double = Double.MAX_VALUE,
    delaySec: Double = 0.0,
    easeInSec: Double = 0.0
): Double {
    // A non-finite target yields 0; with no ease-in time the full target applies as soon as the
    // delay has passed.
    val target = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    val elapsed = elapsedSec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    val delay = delaySec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    if (elapsed <= delay) {
        return 0.0
    }
    val easeIn = easeInSec.takeIf { it.isFinite() && it > 1e-6 } ?: return target
    // Example: target -13, delay 0.1, ease 0.2 and 0.2 s elapsed give t 0.5, smoothstep 0.5, so
    // the pitch is -6.5.
    val t = ((elapsed - delay) / easeIn).coerceIn(0.0, 1.0)
    // Smoothstep ease-in after the delay.
    val smooth = t * t * (3.0 - 2.0 * t)
    return target * smooth
}

fun resolveStairRearLegRecoveryTiltPitchDegFromProgress(
    targetPitchDeg: Double,
    progress: Float?
): Double {
    val target = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    // Linear in progress; missing or non-finite progress gives no tilt.
    val alpha = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)?.toDouble() ?: return 0.0
    return target * alpha
}

fun resolveStairRearRecoveryExitBlend(
    progress: Float?,
    fadeStartProgress: Float = 0.35f
): Float {
    // Missing progress keeps the full blend of 1.
    val p = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return 1.0f
    val start = fadeStartProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 0.99f) ?: 0.35f
    if (p <= start) {
        return 1.0f
    }
    // Example: with the fade starting at 0.35 and progress 0.675, t is 0.5, smoothstep 0.5, and
    // the blend is 0.5.
    val t = ((p - start) / (1.0f - start)).coerceIn(0.0f, 1.0f)
    val smooth = t * t * (3.0f - 2.0f * t)
    return (1.0f - smooth).coerceIn(0.0f, 1.0f)
}

/**
 * With a descent slope the fade starts at progress 0 instead of the given start.
 */
fun resolveStairRearRecoveryIkAlpha(
    progress: Float?,
    takeoverDescentSlopeActive: Boolean,
    fadeStartProgress: Float = 0.35f
): Float = resolveStairRearRecoveryExitBlend(progress, if (takeoverDescentSlopeActive) 0.0f else fadeStartProgress)

/**
 * A capture is attempted only while a takeover or hold runs, nothing is latched yet and no
 * post-descent suppression is active.
 */
fun shouldRetryStairRearFootLockCapture(
    takeoverActive: Boolean,
    holdActive: Boolean = false,
    hasLatchedTarget: Boolean,
    postDescentLockSuppressed: Boolean = false
): Boolean = !postDescentLockSuppressed && (takeoverActive || holdActive) && !hasLatchedTarget

fun resolveStairBodyLeanPitchTarget(
    takeoverActive: Boolean,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
    recentStairTakeover: Boolean,
    targetPitchDeg: Double,
    pathHeightDelta: Double = Double.NaN,
    descentTargetPitchDeg: Double = -targetPitchDeg,
    descentActive: Boolean = false,
    descentRecoveryBlend: Float? = null
): Double {
    // On a descent, flagged or inferred from a drop of more than 0.05, the descent pitch is scaled
    // by the recovery blend. The result is 0 unless a takeover runs, input pauses recovery, or a
    // recent takeover still shows recovery.
    val targetPitch = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    val descentPitch = descentTargetPitchDeg.takeIf { it.isFinite() } ?: -targetPitch
    val descent = descentActive || (pathHeightDelta.isFinite() && pathHeightDelta < -0.05)
    val blend = descentRecoveryBlend?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)?.toDouble() ?: 1.0
    val signedTargetPitch = if (descent) descentPitch * blend else targetPitch
    return if (!takeoverActive && !recoveryPausedForInput && (!recentStairTakeover || !meshRecoveryVisible)) {
        0.0
    } else {
        signedTargetPitch
    }
}

fun resolveStairHeadDescentPitchTarget(
    leanWindowActive: Boolean,
    descentActive: Boolean,
    pathHeightDelta: Double = Double.NaN,
    targetPitchDeg: Double,
    descentRecoveryBlend: Float? = null
): Double {
    // The head pitches only inside the lean window and only on a descent, scaled by the recovery
    // blend.
    if (!leanWindowActive) {
        return 0.0
    }
    val targetPitch = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    val descent = descentActive || (pathHeightDelta.isFinite() && pathHeightDelta < -0.05)
    val blend = descentRecoveryBlend?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)?.toDouble() ?: 1.0
    return if (descent) targetPitch * blend else 0.0
}

fun resolveStairBodyLeanDescentRecoveryBlend(progress: Float?): Float {
    // Example: progress 0.5 leaves a blend of 0.25; missing progress keeps 1.
    val p = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return 1.0f
    val remaining = 1.0f - p
    return (remaining * remaining).coerceIn(0.0f, 1.0f)
}

fun smoothStairBodyLeanPitch(
    currentPitchDeg: Double,
    targetPitchDeg: Double,
    deltaTimeSec: Double,
    attackSec: Double,
    releaseSec: Double
): Double {
    // Non-finite pitches count as 0; a non-positive or non-finite time step returns the current
    // pitch unchanged.
    val current = currentPitchDeg.takeIf { it.isFinite() } ?: 0.0
    val target = targetPitchDeg.takeIf { it.isFinite() } ?: 0.0
    val deltaTime = deltaTimeSec.takeIf { it.isFinite() && it > 0.0 } ?: return current
    // Leaning further in uses the attack time, easing back uses the release time.
    val timeConstant = if (abs(target) > abs(current)) attackSec else releaseSec
    val alpha = if (timeConstant.isFinite() && timeConstant > 1e-6) {
        (deltaTime / timeConstant).coerceIn(0.0, 1.0)
    } else {
        1.0
    }
    // Example: current 0, target 10, dt 0.05, attack 0.2 give alpha 0.25 and a pitch of 2.5;
    // values under 0.0001 near a zero target snap to 0.
    val resolved = current + (target - current) * alpha
    return if (abs(resolved) < 0.0001 && abs(target) < 0.0001) 0.0 else resolved
}

fun resolveStairRearLegRecoveryTiltRotations(
    side: String?,
    pitchDeg: Double
): StairRearLegRecoveryTiltRotations {
    // The pitch goes into the x component on the normalised side only; any other side gets two
    // zero rotations.
    val pitch = pitchDeg.takeIf { it.isFinite() } ?: 0.0
    val rotation = Vec3(pitch, 0.0, 0.0)
    return when (normalizeStairForcedFootSide(side)) {
        "left" -> StairRearLegRecoveryTiltRotations(rotation, Vec3.ZERO)
        "right" -> StairRearLegRecoveryTiltRotations(Vec3.ZERO, rotation)
        else -> StairRearLegRecoveryTiltRotations(Vec3.ZERO, Vec3.ZERO)
    }
}

// In the path checks below, Long.MIN_VALUE marks an unknown version or signature.
fun shouldRejectRecentlyFinishedGenericStairPath(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    lastFinishedPathVersion: Long,
    lastFinishedPathSignature: Long,
    hasMatchingActiveSource: Boolean
): Boolean {
    // Versions play no part here; only two known, equal signatures reject the candidate, and a
    // matching active source always lets it through.
    if (hasMatchingActiveSource) {
        return false
    }
    if (candidatePathSignature != Long.MIN_VALUE && lastFinishedPathSignature != Long.MIN_VALUE) {
        return candidatePathSignature == lastFinishedPathSignature
    }
    return false
}

fun shouldReuseGenericStairTakeoverSource(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    candidateTargetSignature: Long,
    activePathVersion: Long,
    activePathSignature: Long,
    activeTargetSignature: Long
): Boolean {
    // Any one known match is enough, so a rebuilt path with an unchanged version keeps the running
    // source.
    val versionMatches = candidatePathVersion != Long.MIN_VALUE && activePathVersion != Long.MIN_VALUE &&
        candidatePathVersion == activePathVersion
    val pathMatches = candidatePathSignature != Long.MIN_VALUE && activePathSignature != Long.MIN_VALUE &&
        candidatePathSignature == activePathSignature
    val targetMatches = candidateTargetSignature != Long.MIN_VALUE && activeTargetSignature != Long.MIN_VALUE &&
        candidateTargetSignature == activeTargetSignature
    return versionMatches || pathMatches || targetMatches
}

/**
 * Either a known version match or a known signature match blocks the candidate, unless an active
 * source matches.
 */
fun shouldRejectGenericStairHoldBoundaryPath(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    blockedPathVersion: Long,
    blockedPathSignature: Long,
    hasMatchingActiveSource: Boolean
): Boolean {
    if (hasMatchingActiveSource) {
        return false
    }
    val versionBlocked = candidatePathVersion != Long.MIN_VALUE && blockedPathVersion != Long.MIN_VALUE &&
        candidatePathVersion == blockedPathVersion
    val signatureBlocked = candidatePathSignature != Long.MIN_VALUE && blockedPathSignature != Long.MIN_VALUE &&
        candidatePathSignature == blockedPathSignature
    return versionBlocked || signatureBlocked
}

fun shouldRejectGenericStairJumpPresentationPath(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    blockedPathVersion: Long,
    blockedPathSignature: Long,
    hasMatchingActiveSource: Boolean
): Boolean {
    // A matching active source always lets the candidate through.
    if (hasMatchingActiveSource) {
        return false
    }
    val versionBlocked = candidatePathVersion != Long.MIN_VALUE && blockedPathVersion != Long.MIN_VALUE &&
        candidatePathVersion == blockedPathVersion
    if (!versionBlocked) {
        return false
    }
    // A matching version is enough unless both signatures are known and differ.
    val signatureKnown = candidatePathSignature != Long.MIN_VALUE && blockedPathSignature != Long.MIN_VALUE
    return !signatureKnown || candidatePathSignature == blockedPathSignature
}

/**
 * Coordinates are rounded to thousandths before hashing, so points closer than that hash alike.
 */
private const val STAIR_TAKEOVER_PATH_SIGNATURE_SCALE = 1000.0
private const val STAIR_FRONT_FOOT_LOCK_SAME_LEVEL_TOLERANCE = 0.001
private const val STAIR_FRONT_FOOT_LOCK_DESCENT_EPSILON = 0.05
private const val STAIR_FRONT_FOOT_LOCK_BACKTRACK_TOLERANCE = 0.02
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2_DEPTH = "descent_path_2_depth"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2 = "descent_path_2"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_PROJECTION = "descent_path_projection"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_PROJECTION = "descent_end_projection"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_GROUND = "descent_end_ground"

/**
 * Point order matters: the hash mixes the point count first and then each quantised x, y and z. An
 * empty path or any non-finite coordinate yields Long.MIN_VALUE, the unknown signature.
 */
fun computeStairTakeoverPathSignature(points: List<Vec3>): Long {
    if (points.isEmpty()) return Long.MIN_VALUE
    val hash = Ref.LongRef()
    hash.element = 1125899906842597L
    computeStairTakeoverPathSignatureMix(hash, points.size.toLong())
    for (point in points) {
        if (!point.x.isFinite() || !point.y.isFinite() || !point.z.isFinite()) return Long.MIN_VALUE
        computeStairTakeoverPathSignatureMix(hash, quantizeStairTakeoverPathSignatureCoord(point.x))
        computeStairTakeoverPathSignatureMix(hash, quantizeStairTakeoverPathSignatureCoord(point.y))
        computeStairTakeoverPathSignatureMix(hash, quantizeStairTakeoverPathSignatureCoord(point.z))
    }
    return hash.element
}

fun computeStairTakeoverTargetSignature(points: List<Vec3>): Long {
    if (points.isEmpty()) return Long.MIN_VALUE
    // Drops the first point, so two paths from different starts toward the same targets match; a
    // single point is hashed as it is.
    val targetPoints = if (points.size > 1) points.drop(1) else points
    return computeStairTakeoverPathSignature(targetPoints)
}

private fun quantizeStairTakeoverPathSignatureCoord(value: Double): Long {
    return (value * STAIR_TAKEOVER_PATH_SIGNATURE_SCALE).roundToLong()
}

fun resolveStairMeshRecoveryHalfCollisionBoxPlanarLength(
    boxXSize: Double,
    boxZSize: Double,
    directionX: Double,
    directionZ: Double,
): Double? {
    // Non-positive or non-finite box sizes, or a direction shorter than 1e-6, give null.
    if (
        !boxXSize.isFinite()
        || !boxZSize.isFinite()
        || boxXSize <= 0.0
        || boxZSize <= 0.0
    ) {
        return null
    }
    val length = sqrt(directionX * directionX + directionZ * directionZ)
    if (!length.isFinite() || length <= 1.0e-6) return null
    val nx = directionX / length
    val nz = directionZ / length
    // Example: a 0.6 by 0.6 box along direction (1, 1) gives (0.424 + 0.424) * 0.5 = 0.424.
    return (abs(nx) * boxXSize + abs(nz) * boxZSize) * 0.5
}

fun resolveStairMeshRecoveryForwardPushDelta(
    startGround: Vec3?,
    endGround: Vec3?,
    boxXSize: Double,
    boxZSize: Double,
): Vec3? {
    // Builds a horizontal push from start ground toward end ground, sized by half the collision
    // box measured along that direction; y is always 0.
    val start = startGround?.takeIf { isFiniteVec3Payload(it) } ?: return null
    val end = endGround?.takeIf { isFiniteVec3Payload(it) } ?: return null
    val dx = end.x - start.x
    val dz = end.z - start.z
    val length = sqrt(dx * dx + dz * dz)
    if (!length.isFinite() || length <= 1.0e-6) return null
    val planarLength = resolveStairMeshRecoveryHalfCollisionBoxPlanarLength(
        boxXSize = boxXSize,
        boxZSize = boxZSize,
        directionX = dx,
        directionZ = dz,
    ) ?: return null
    return Vec3(
        dx / length * planarLength,
        0.0,
        dz / length * planarLength,
    ).takeIf { isFiniteVec3Payload(it) }
}

/**
 * Visible recovery always locks; during a takeover the lock holds while paused for input or
 * outside the ascent; otherwise it is off.
 */
fun resolveStairFrontFootRecoveryLockActive(
    takeoverActive: Boolean,
    takeoverAscentActive: Boolean = takeoverActive,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
): Boolean =
    if (meshRecoveryVisible) true
    else if (takeoverActive) recoveryPausedForInput || !takeoverAscentActive
    else false

/**
 * Allows the front lock once the descent lock is ready or recovery is visible.
 */
fun shouldAllowStairFrontFootRecoveryLockAfterDescentReady(
    descentFrontLockReady: Boolean,
    meshRecoveryVisible: Boolean,
    lockReadyLatched: Boolean,
): Boolean =
    descentFrontLockReady || meshRecoveryVisible

/**
 * Refreshes when nothing is cached, or when neither the front lock nor an input pause is holding
 * the cached target.
 */
fun shouldRefreshStairFrontFootRecoveryLockTarget(
    frontLockActive: Boolean,
    recoveryPausedForInput: Boolean,
    cachedWorldTarget: Vec3?,
): Boolean =
    cachedWorldTarget == null || (!frontLockActive && !recoveryPausedForInput)

fun shouldUpgradeStairFrontFootRecoveryLockTargetToDescentPath(
    cachedSource: String?,
    candidateSource: String?,
): Boolean {
    // A candidate replaces the cached source only with a strictly higher rank, so equal sources do
    // not churn.
    val cachedRank = stairFrontFootRecoveryLockTargetSourceRank(cachedSource)
    val candidateRank = stairFrontFootRecoveryLockTargetSourceRank(candidateSource)
    return candidateRank > cachedRank
}

// A candidate source replaces the cached one only when its rank is higher; unknown sources rank 0.
private fun stairFrontFootRecoveryLockTargetSourceRank(source: String?): Int =
    when (source) {
        // Higher ranks mark targets derived from more of the descent path; the bare end ground
        // ranks lowest.
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2_DEPTH -> 5
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_PROJECTION -> 4
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2 -> 3
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_PROJECTION -> 2
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_GROUND -> 1
        else -> 0
    }

fun shouldAcceptStairFrontFootRecoveryLockTargetRefresh(
    cachedWorldTarget: Vec3?,
    candidateWorldTarget: Vec3?,
    bodyStart: Vec3?,
    bodyEnd: Vec3?,
    backtrackTolerance: Double = STAIR_FRONT_FOOT_LOCK_BACKTRACK_TOLERANCE,
): Boolean {
    // A non-finite candidate is refused; with no cached target or no usable body path, any
    // candidate is accepted.
    val candidate = candidateWorldTarget?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val cached = cachedWorldTarget?.takeIf { isFiniteVec3Payload(it) } ?: return true
    val start = bodyStart?.takeIf { isFiniteVec3Payload(it) } ?: return true
    val end = bodyEnd?.takeIf { isFiniteVec3Payload(it) } ?: return true
    val dx = end.x - start.x
    val dz = end.z - start.z
    val length = sqrt(dx * dx + dz * dz)
    if (!length.isFinite() || length <= 1.0e-4) return true
    // Projects the move from the cached target to the candidate onto the body path direction; a
    // move backwards by more than the tolerance (0.02 by default) is refused.
    val forwardDelta = ((candidate.x - cached.x) * dx + (candidate.z - cached.z) * dz) / length
    return forwardDelta >= -backtrackTolerance.coerceAtLeast(0.0)
}

fun resolveStairFrontFootProjectedTopWorldTarget(
    footProjectionWorld: Vec3?,
    surfaceWorldTarget: Vec3?,
): Vec3? {
    // Keeps the projection's x and z but takes the surface height.
    val projection = footProjectionWorld?.takeIf { isFiniteVec3Payload(it) } ?: return null
    val surface = surfaceWorldTarget?.takeIf { isFiniteVec3Payload(it) } ?: return null
    return Vec3(projection.x, surface.y, projection.z).takeIf { isFiniteVec3Payload(it) }
}

fun isGenericStairDescendingBodyPath(
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    descentHeightEpsilon: Double = STAIR_DESCENT_HEIGHT_EPSILON,
): Boolean {
    // Example: start y 64 and end y 63 is descending; end y 63.97 is not, because the drop must
    // exceed the epsilon of 0.05.
    val start = bodyStartGround?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val end = bodyEndGround?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val epsilon = descentHeightEpsilon
        .takeIf { it.isFinite() && it >= 0.0 }
        ?: STAIR_DESCENT_HEIGHT_EPSILON
    return end.y < start.y - epsilon
}

fun shouldRejectLatchedStairBodyPathByDistance(
    entityPos: Vec3?,
    pathStart: Vec3?,
    pathEnd: Vec3?,
    maxPlanarDistance: Double,
): Boolean {
    // Without a finite entity position, both endpoints or a valid limit, nothing is rejected.
    val entity = entityPos?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val start = pathStart?.takeIf { isFiniteVec3Payload(it) }
    val end = pathEnd?.takeIf { isFiniteVec3Payload(it) }
    val maxDistance = maxPlanarDistance
        .takeIf { it.isFinite() && it >= 0.0 }
        ?: return false
    // Measures to the segment when both ends are known, or to the single known end.
    val distance = when {
        start != null && end != null -> planarDistanceToSegment(entity, start, end)
        start != null -> planarDistance(entity, start)
        end != null -> planarDistance(entity, end)
        else -> return false
    }
    return distance.isFinite() && distance > maxDistance
}

private fun planarDistanceToSegment(
    point: Vec3,
    segmentStart: Vec3,
    segmentEnd: Vec3,
): Double {
    val dx = segmentEnd.x - segmentStart.x
    val dz = segmentEnd.z - segmentStart.z
    val lengthSq = dx * dx + dz * dz
    // A degenerate segment measures to its start.
    if (!lengthSq.isFinite() || lengthSq <= 1.0e-8) {
        return planarDistance(point, segmentStart)
    }
    // The projection parameter is clamped to 0..1, so points beyond either end measure to that
    // end.
    val t = (((point.x - segmentStart.x) * dx + (point.z - segmentStart.z) * dz) / lengthSq)
        .coerceIn(0.0, 1.0)
    return planarDistance(
        point,
        Vec3(segmentStart.x + dx * t, point.y, segmentStart.z + dz * t),
    )
}

private fun planarDistance(
    a: Vec3,
    b: Vec3,
): Double {
    val dx = a.x - b.x
    val dz = a.z - b.z
    return sqrt(dx * dx + dz * dz)
}

/**
 * The end ground counts only when it is finite and the body path descends.
 */
fun resolveStairFrontFootDescentEndGroundLockTarget(
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
): Vec3? =
    bodyEndGround
        ?.takeIf { isFiniteVec3Payload(it) }
        ?.takeIf { isGenericStairDescendingBodyPath(bodyStartGround, it) }

fun resolveStairFrontFootDescentPathLockTarget(
    path: List<Map<String, Any?>>,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    sameLevelToleranceY: Double = STAIR_FRONT_FOOT_LOCK_SAME_LEVEL_TOLERANCE,
    descentDropEpsilon: Double = STAIR_FRONT_FOOT_LOCK_DESCENT_EPSILON,
): Vec3? {
    // Requires a descending body path and a flat upper pair followed by a third point more than
    // the drop epsilon lower; the result is that third point, not the last one.
    if (!isGenericStairDescendingBodyPath(bodyStartGround, bodyEndGround)) return null
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.size < 3) return null
    val upperStart = points[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val upperEdge = points[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val lowerTarget = points[2].takeIf { isFiniteVec3Payload(it) } ?: return null
    if (
        kotlin.math.abs(upperStart.y - upperEdge.y) >
        sameLevelToleranceY.coerceAtLeast(0.0)
    ) {
        return null
    }
    if (lowerTarget.y >= upperEdge.y - descentDropEpsilon) return null
    return lowerTarget
}

fun resolveStairFrontFootProjectionOnDescentPathWorldTarget(
    footProjectionWorld: Vec3?,
    path: List<Map<String, Any?>>,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    sameLevelToleranceY: Double,
    descentDropEpsilon: Double,
): Vec3? {
    // Checks the same geometry as resolveStairFrontFootDescentPathLockTarget, then places the foot
    // at the lower target's depth along the slope with its sideways offset kept.
    if (!isGenericStairDescendingBodyPath(bodyStartGround, bodyEndGround)) return null
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.size < 3) return null
    val upperStart = points[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val upperEdge = points[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val lowerTarget = points[2].takeIf { isFiniteVec3Payload(it) } ?: return null
    if (
        kotlin.math.abs(upperStart.y - upperEdge.y) >
        sameLevelToleranceY.coerceAtLeast(0.0)
    ) {
        return null
    }
    if (lowerTarget.y >= upperEdge.y - descentDropEpsilon) return null
    return resolveStairFootProjectionAtPathSegmentEndDepthWorldTarget(
        footProjectionWorld,
        upperEdge,
        lowerTarget,
        lowerTarget,
    )
}

// Stair descent front-foot lock activation, stair top and path segment projections, body path anchoring,
// and the selection of a stair front-foot world target from candidate points.

fun shouldActivateStairDescentFrontFootLock(
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    meshOffsetY: Double,
    requiredPressFraction: Double = STAIR_DESCENT_FRONT_LOCK_MIN_PRESS_FRACTION,
    pressToleranceY: Double = STAIR_DESCENT_FRONT_LOCK_PRESS_TOLERANCE_Y,
): Boolean {
    // Missing body ground, or a drop of 0.05 or less, needs no press, so the lock activates at
    // once.
    val start = bodyStartGround?.takeIf(::isFiniteVec3Payload) ?: return true
    val end = bodyEndGround?.takeIf(::isFiniteVec3Payload) ?: return true
    val requiredPress = (start.y - end.y).takeIf(Double::isFinite) ?: return true
    if (requiredPress <= 0.05) {
        return true
    }
    // Example: a 1.0 drop with mesh offset -0.94 gives 0.94 + 0.02 >= 0.95, so the lock activates;
    // offset -0.9 does not.
    val present = (-meshOffsetY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val requiredFraction = requiredPressFraction.takeIf { it.isFinite() && it >= 0.0 }?.coerceIn(0.0, 1.0) ?: STAIR_DESCENT_FRONT_LOCK_MIN_PRESS_FRACTION
    val tolerance = pressToleranceY.takeIf { it.isFinite() && it >= 0.0 } ?: STAIR_DESCENT_FRONT_LOCK_PRESS_TOLERANCE_Y
    return present + tolerance >= requiredPress * requiredFraction
}

fun resolveStairBodyPathVisualPlanarAnchor(
    footProjectionWorld: Vec3?,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    edgeDistance: Double?,
    surfaceWorldTarget: Vec3?,
): Vec3? {
    // Descending body paths get no planar anchor.
    if (isGenericStairDescendingBodyPath(bodyStartGround, bodyEndGround)) {
        return null
    }
    return resolveStairFrontFootProjectionOnStairTopWorldTarget(
        footProjectionWorld = footProjectionWorld,
        bodyStartGround = bodyStartGround,
        bodyEndGround = bodyEndGround,
        edgeDistance = edgeDistance,
        surfaceWorldTarget = surfaceWorldTarget,
    )
}

fun resolveStairFrontFootProjectionOnStairTopWorldTarget(
    footProjectionWorld: Vec3?,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    edgeDistance: Double?,
    surfaceWorldTarget: Vec3?,
): Vec3? {
    // Missing body ground or edge distance falls back to the plain projection moved to surface
    // height.
    val projection = footProjectionWorld?.takeIf(::isFiniteVec3Payload) ?: return null
    val surface = surfaceWorldTarget?.takeIf(::isFiniteVec3Payload) ?: return null
    val start = bodyStartGround?.takeIf(::isFiniteVec3Payload)
    val end = bodyEndGround?.takeIf(::isFiniteVec3Payload)
    val edge = edgeDistance?.takeIf { it.isFinite() && it >= 0.0 }
    if (start == null || end == null || edge == null) {
        return resolveStairFrontFootProjectedTopWorldTarget(projection, surface)
    }
    val dx = end.x - start.x
    val dz = end.z - start.z
    val planarLength = sqrt(dx * dx + dz * dz).takeIf(Double::isFinite) ?: return resolveStairFrontFootProjectedTopWorldTarget(projection, surface)
    if (planarLength <= 0.0001) {
        return resolveStairFrontFootProjectedTopWorldTarget(projection, surface)
    }

    val dirX = dx / planarLength
    val dirZ = dz / planarLength
    val relX = projection.x - start.x
    val relZ = projection.z - start.z
    // Splits the foot's offset from start into a forward part along the path and a sideways part;
    // only the forward part is clamped.
    val footForward = relX * dirX + relZ * dirZ
    val lateralX = relX - dirX * footForward
    val lateralZ = relZ - dirZ * footForward
    // Example: on a 1.0 long path with the edge at 0.4, a foot 0.1 forward is pushed to 0.4 and
    // one 1.3 forward is pulled back to 1.0; the sideways offset is kept.
    val stairTopStart = edge.coerceIn(0.0, planarLength)
    val stairTopForward = footForward.coerceIn(stairTopStart, planarLength)
    return Vec3(
        start.x + dirX * stairTopForward + lateralX,
        surface.y,
        start.z + dirZ * stairTopForward + lateralZ,
    ).takeIf(::isFiniteVec3Payload)
}

fun resolveStairFootProjectionOnPathSegmentWorldTarget(
    footProjectionWorld: Vec3?,
    segmentStart: Vec3?,
    segmentEnd: Vec3?,
    surfaceWorldTarget: Vec3? = segmentEnd,
): Vec3? {
    val projection = footProjectionWorld?.takeIf(::isFiniteVec3Payload) ?: return null
    val start = segmentStart?.takeIf(::isFiniteVec3Payload) ?: return null
    val end = segmentEnd?.takeIf(::isFiniteVec3Payload) ?: return null
    // A non-finite surface falls back to the segment end for height.
    val surface = surfaceWorldTarget?.takeIf(::isFiniteVec3Payload) ?: end
    val dx = end.x - start.x
    val dz = end.z - start.z
    val planarLength = sqrt(dx * dx + dz * dz)
    if (!planarLength.isFinite() || planarLength <= 0.0001) {
        return Vec3(projection.x, surface.y, projection.z).takeIf(::isFiniteVec3Payload)
    }

    val dirX = dx / planarLength
    val dirZ = dz / planarLength
    val relX = projection.x - start.x
    val relZ = projection.z - start.z
    val footForward = relX * dirX + relZ * dirZ
    val lateralX = relX - dirX * footForward
    val lateralZ = relZ - dirZ * footForward
    // The forward part is clamped to the segment, so the result stays between its ends in path
    // direction at the surface height.
    val clampedForward = footForward.coerceIn(0.0, planarLength)
    return Vec3(
        start.x + dirX * clampedForward + lateralX,
        surface.y,
        start.z + dirZ * clampedForward + lateralZ,
    ).takeIf(::isFiniteVec3Payload)
}

fun resolveStairFootProjectionAtPathSegmentEndDepthWorldTarget(
    footProjectionWorld: Vec3?,
    segmentStart: Vec3?,
    segmentEnd: Vec3?,
    surfaceWorldTarget: Vec3? = segmentEnd,
): Vec3? {
    val projection = footProjectionWorld?.takeIf(::isFiniteVec3Payload) ?: return null
    val start = segmentStart?.takeIf(::isFiniteVec3Payload) ?: return null
    val end = segmentEnd?.takeIf(::isFiniteVec3Payload) ?: return null
    val surface = surfaceWorldTarget?.takeIf(::isFiniteVec3Payload) ?: end
    val dx = end.x - start.x
    val dz = end.z - start.z
    val planarLength = sqrt(dx * dx + dz * dz)
    if (!planarLength.isFinite() || planarLength <= 0.0001) {
        return Vec3(projection.x, surface.y, projection.z).takeIf(::isFiniteVec3Payload)
    }

    val dirX = dx / planarLength
    val dirZ = dz / planarLength
    val relX = projection.x - start.x
    val relZ = projection.z - start.z
    val footForward = relX * dirX + relZ * dirZ
    val lateralX = relX - dirX * footForward
    val lateralZ = relZ - dirZ * footForward
    // The forward part is dropped entirely: the result sits at the segment end plus the foot's
    // sideways offset, so only the lateral placement of the foot survives.
    return Vec3(
        end.x + lateralX,
        surface.y,
        end.z + lateralZ,
    ).takeIf(::isFiniteVec3Payload)
}

fun resolveBodyPathVisualPathWithPlanarAnchor(
    bodyPath: List<Map<String, Any?>>,
    planarAnchor: Vec3?,
): List<Map<String, Any?>> {
    // A missing anchor or an empty path returns the input list unchanged.
    val anchor = planarAnchor?.takeIf(::isFiniteVec3Payload) ?: return bodyPath
    if (bodyPath.isEmpty()) {
        return bodyPath
    }
    // Only points stored as Vec3 are moved; other entries pass through. point_world is always
    // written, and the other two keys only where they already existed, keeping each point's
    // height.
    return bodyPath.map { point ->
        val pointWorld = (point["point_world"] ?: point["pointWorld"] ?: point["point"]) as? Vec3
            ?: return@map point
        val anchoredPoint = Vec3(anchor.x, pointWorld.y, anchor.z)
        point.toMutableMap().also { mutable ->
            mutable["point_world"] = anchoredPoint
            if (mutable.containsKey("pointWorld")) {
                mutable["pointWorld"] = anchoredPoint
            }
            if (mutable.containsKey("point")) {
                mutable["point"] = anchoredPoint
            }
        }
    }
}

/**
 * Returns only the world target of the first usable candidate, dropping its source label.
 */
fun resolveStairFrontFootProjectionWorldTarget(
    preBodyPathProjectionWorld: Vec3? = null,
    snapshotOriginalBoneWorld: Vec3?,
    snapshotWorldHitPoint: Vec3?,
    effectorSupportGroundAnchor: Vec3?,
    effectorLaunchStartGround: Vec3?,
    effectorSupportGround: Vec3?,
    effectorStartGround: Vec3?,
): Vec3? {
    return resolveStairFrontFootProjectionWorldCandidate(
        preBodyPathProjectionWorld = preBodyPathProjectionWorld,
        snapshotOriginalBoneWorld = snapshotOriginalBoneWorld,
        snapshotWorldHitPoint = snapshotWorldHitPoint,
        effectorSupportGroundAnchor = effectorSupportGroundAnchor,
        effectorLaunchStartGround = effectorLaunchStartGround,
        effectorSupportGround = effectorSupportGround,
        effectorStartGround = effectorStartGround,
    )?.worldTarget
}

fun resolveStairFrontFootProjectionWorldCandidate(
    preBodyPathProjectionWorld: Vec3? = null,
    snapshotOriginalBoneWorld: Vec3?,
    snapshotWorldHitPoint: Vec3?,
    effectorSupportGroundAnchor: Vec3?,
    effectorLaunchStartGround: Vec3?,
    effectorSupportGround: Vec3?,
    effectorStartGround: Vec3?,
): StairFrontFootProjectionWorldTarget? {
    // Candidates are tried in this order, and the first finite one wins, tagged with its label.
    val candidates = listOf(
        "pre_body_path_projection" to preBodyPathProjectionWorld,
        "snapshot_original_bone_world" to snapshotOriginalBoneWorld,
        "snapshot_world_hit_point" to snapshotWorldHitPoint,
        "effector_support_ground_anchor" to effectorSupportGroundAnchor,
        "effector_launch_start_ground" to effectorLaunchStartGround,
        "effector_support_ground" to effectorSupportGround,
        "effector_start_ground" to effectorStartGround,
    )
    return candidates.firstNotNullOfOrNull { (source, candidate) ->
        candidate?.takeIf(::isFiniteVec3Payload)?.let {
            StairFrontFootProjectionWorldTarget(worldTarget = it, source = source)
        }
    }
}

internal fun resolveGenericStairTakeoverInitialPlanarDistance(
    activeSourceDistance: Double?,
    stickyPublishDistance: Double?,
    freshInitialMovementDistance: Double?,
    isGenericStairDescentPath: Boolean,
    totalDistance: Double,
    freshGenericStairDescentInitialPlanarDistance: Double? = null,
): Double {
    // A non-finite or non-positive total gives 0.
    if (!totalDistance.isFinite() || totalDistance <= 0.0) return 0.0
    val stableInitialDistance =
        when {
            // Precedence: the active source's distance, then the sticky published one, then for
            // descents the fresh descent value or 0, then the fresh movement distance; the result
            // is clamped to 0..total.
            activeSourceDistance?.isFinite() == true -> activeSourceDistance
            stickyPublishDistance?.isFinite() == true -> stickyPublishDistance
            isGenericStairDescentPath ->
                freshGenericStairDescentInitialPlanarDistance
                    ?.takeIf { it.isFinite() && it >= 0.0 }
                    ?: 0.0
            freshInitialMovementDistance?.isFinite() == true -> freshInitialMovementDistance
            else -> 0.0
        }
    return stableInitialDistance.coerceIn(0.0, totalDistance)
}

internal fun resolveGenericStairDescentTwoPhaseRemainingTime(
    consumedDistance: Double,
    upperDistance: Double,
    slopeDistance: Double,
    pressDurationSec: Double,
    slopeDurationSec: Double,
): Double {
    // Any non-positive or non-finite length or duration gives 0.
    if (!upperDistance.isFinite() || upperDistance <= 0.000001) return 0.0
    if (!slopeDistance.isFinite() || slopeDistance <= 0.000001) return 0.0
    if (!pressDurationSec.isFinite() || pressDurationSec <= 0.000001) return 0.0
    if (!slopeDurationSec.isFinite() || slopeDurationSec <= 0.000001) return 0.0
    val totalDistance = upperDistance + slopeDistance
    val safeConsumedDistance =
        consumedDistance.takeIf { it.isFinite() }?.coerceIn(0.0, totalDistance) ?: 0.0
    // Example: upper 1, slope 2, press 0.3 s, slope 0.6 s, 0.5 consumed gives 0.3 * 0.5 + 0.6 =
    // 0.75 s; with 2 consumed, 0.3 s remain.
    return if (safeConsumedDistance < upperDistance) {
        val upperRemaining =
            ((upperDistance - safeConsumedDistance) / upperDistance).coerceIn(0.0, 1.0)
        pressDurationSec * upperRemaining + slopeDurationSec
    } else {
        val slopeRemaining =
            ((totalDistance - safeConsumedDistance) / slopeDistance).coerceIn(0.0, 1.0)
        slopeDurationSec * slopeRemaining
    }
}

/**
 * Vertical press of the body carry into a descending stair mesh. Eased by the remaining contact
 * distance when both distances are known, otherwise by the planar progress.
 */
internal fun resolveGenericStairDescentMeshPressY(
    totalDropY: Double,
    planarProgress: Float?,
    fullPressProgress: Float = STAIR_DESCENT_MESH_FULL_PRESS_PROGRESS,
    pressStartDistance: Double? = null,
    contactDistance: Double? = null,
): Double {
    // Drops of 0.05 or less are not pressed.
    if (!totalDropY.isFinite() || totalDropY <= 0.05) return 0.0
    val start =
        pressStartDistance
            ?.takeIf { it.isFinite() && it > 0.0001 }
    val contact = contactDistance?.takeIf { it.isFinite() }
    if (contact != null && start != null) {
        // Example: press start 0.45 and contact 0.225 give approach 0.5, smoothstep 0.5, so half
        // the drop is pressed.
        val approach = ((start - contact) / start).coerceIn(0.0, 1.0)
        val eased = approach * approach * (3.0 - 2.0 * approach)
        return totalDropY * eased
    }
    val progress =
        planarProgress
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?.toDouble()
            ?: return 0.0
    val denominator =
        fullPressProgress
            .takeIf { it.isFinite() && it > 0.0001f }
            ?.coerceIn(0.05f, 1.0f)
            ?.toDouble()
            ?: STAIR_DESCENT_MESH_FULL_PRESS_PROGRESS.toDouble()
    // Example: planar progress 0.225 against full press at 0.45 gives 0.5 before smoothing;
    // progress beyond 0.45 presses fully.
    val eased = (progress / denominator).coerceIn(0.0, 1.0)
    val smooth = eased * eased * (3.0 - 2.0 * eased)
    return totalDropY * smooth
}

/**
 * Press target: the anticipated drop, capped by the sampled drop plus a look-ahead limit.
 */
internal fun resolveGenericStairDescentMeshPressTargetDrop(
    totalDropY: Double,
    sampleDropY: Double,
    anticipationDropY: Double,
    pressAheadLimitY: Double = resolveGenericStairDescentMeshPressAheadLimitY(totalDropY),
): Double {
    // Drops of 0.05 or less give no target.
    if (!totalDropY.isFinite() || totalDropY <= 0.05) return 0.0
    val safeSampledDrop =
        sampleDropY
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalDropY)
            ?: 0.0
    val safeAnticipatedDrop =
        anticipationDropY
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalDropY)
            ?: 0.0
    val safeAheadLimit =
        pressAheadLimitY
            .takeIf { it.isFinite() && it > 0.0001 }
            ?: resolveGenericStairDescentMeshPressAheadLimitY(totalDropY)
    // Example: total 1.0, sampled 0.3, limit 0.12 and anticipation 0.6 give min(0.6, 0.42) = 0.42.
    val nearbySampledDrop = (safeSampledDrop + safeAheadLimit).coerceIn(0.0, totalDropY)
    return min(safeAnticipatedDrop, nearbySampledDrop)
        .coerceIn(0.0, totalDropY)
}

/**
 * The limit is the smaller of 0.12 and a quarter of the drop: a 0.4 drop gives 0.1, a 1.0 drop
 * gives 0.12.
 */
internal fun resolveGenericStairDescentMeshPressAheadLimitY(totalDropY: Double): Double {
    if (!totalDropY.isFinite() || totalDropY <= 0.05) return 0.0
    return min(STAIR_DESCENT_MESH_PRESS_MAX_AHEAD_Y, totalDropY * STAIR_DESCENT_MESH_PRESS_MAX_AHEAD_FRACTION).coerceAtLeast(0.0)
}

internal fun resolveRemainingPlanarDistance(
    traveledPlanarDistance: Double?,
    totalPlanarDistance: Double?,
): Double? {
    // Negative or non-finite inputs give null; the remainder never goes below 0.
    if (totalPlanarDistance?.isFinite() != true || totalPlanarDistance < 0.0) return null
    val traveled = traveledPlanarDistance
    if (traveled?.isFinite() != true || traveled < 0.0) return null
    return (totalPlanarDistance - traveled).coerceAtLeast(0.0)
}

internal fun resolveDescentContactDistance(
    traveledPlanarDistance: Double?,
    edgeDistance: Double?,
    contactDelayDistance: Double?,
): Double? {
    // Turns negative once the travelled distance passes the edge plus the delay; the edge's sign
    // is ignored.
    val traveled = traveledPlanarDistance
    if (traveled?.isFinite() != true || traveled < 0.0) return null
    if (edgeDistance?.isFinite() != true) return null
    val contactDelay = contactDelayDistance?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    return edgeDistance.absoluteValue + contactDelay - traveled
}

/**
 * For a track made of a flat upper landing followed by a lower target, returns the planar distance
 * left on the upper landing since the track was built.
 */
internal fun resolveAuthoredStairDescentRemainingContactDistance(
    trackPoints: List<Vec3>,
    traveledPlanarDistance: Double?,
    initialPlanarDistance: Double?,
): Double? {
    // Uses only the first two points and the last: a flat upper pair within 0.001 in height and a
    // last point more than 0.05 lower.
    if (trackPoints.size < 3) return null
    val upperStart = trackPoints[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val upperEdge = trackPoints[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val lowerTarget = trackPoints.last().takeIf { isFiniteVec3Payload(it) } ?: return null
    if (abs(upperStart.y - upperEdge.y) > 0.001) return null
    if (lowerTarget.y >= upperEdge.y - 0.05) return null
    val upperDx = upperEdge.x - upperStart.x
    val upperDz = upperEdge.z - upperStart.z
    val upperLength =
        sqrt(upperDx * upperDx + upperDz * upperDz)
            .takeIf { it.isFinite() && it > 0.0001 }
            ?: return null
    val traveled = traveledPlanarDistance?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    // Example: 0.8 travelled with 0.3 already behind at build time gives 0.5 since build; on a 1.2
    // upper landing, 0.7 remains.
    val traveledSinceBuild =
        (traveled - (initialPlanarDistance?.takeIf { it.isFinite() && it >= 0.0 } ?: return null))
            .coerceAtLeast(0.0)
    return (upperLength - traveledSinceBuild).coerceAtLeast(0.0)
}

/**
 * Picks the Comp vertical offset to keep and the takeover mode label when leaving the generic
 * stair mesh hold.
 */
internal fun resolveGenericStairMeshCompExitPlan(
    pausedForInput: Boolean,
    pausedForFootSupport: Boolean,
    currentOffsetY: Double,
    holdOffsetY: Double?,
    holdGravityFallbackActive: Boolean,
    continuousAscentCarry: Boolean,
    continuousAscentProbeGrace: Boolean,
): GenericStairMeshCompExitPlan {
    // The hold posture is kept unless a continuous ascent carry or probe grace is running.
    val preservingHoldPosture =
        !continuousAscentCarry &&
            !continuousAscentProbeGrace
    val targetCompOffsetYWorld =
        when {
            // A gravity fallback keeps the hold offset first; a foot support or input pause keeps
            // the current offset first; a plain exit restores 0; carries keep the current offset.
            preservingHoldPosture && holdGravityFallbackActive ->
                holdOffsetY?.takeIf { it.isFinite() }
                    ?: currentOffsetY.takeIf { it.isFinite() }
                    ?: 0.0
            preservingHoldPosture && (pausedForFootSupport || pausedForInput) ->
                currentOffsetY.takeIf { it.isFinite() }
                    ?: holdOffsetY?.takeIf { it.isFinite() }
                    ?: 0.0
            preservingHoldPosture -> 0.0
            else -> {
                currentOffsetY.takeIf { it.isFinite() }
                    ?: holdOffsetY?.takeIf { it.isFinite() }
                    ?: 0.0
            }
        }
    return GenericStairMeshCompExitPlan(
        active = true,
        targetOffsetY = targetCompOffsetYWorld,
        reason =
            when {
                // The reason label follows its own priority, so carries are named first even when
                // pauses are also set.
                continuousAscentCarry -> "generic_stair_chain_carry"
                continuousAscentProbeGrace -> "generic_stair_chain_probe_grace"
                holdGravityFallbackActive -> "generic_stair_recovery_hold_gravity_fallback"
                pausedForFootSupport -> "generic_stair_recovery_wait_foot_support_hold"
                pausedForInput -> "generic_stair_recovery_wait_repress_hold"
                else -> "generic_stair_takeover_restore"
            },
    )
}

internal fun shouldCarryGenericStairMeshRecoveryAcrossContinuousAscent(
    justExitedGenericStairTakeover: Boolean,
    forwardHeld: Boolean,
    moveOverrideIntent: Boolean,
    meshRecoveryVisible: Boolean,
    nextAscentCandidate: Boolean,
    descentRecoveryActive: Boolean = false,
    recoveryProgress: Float? = null,
    commitProgress: Float = 1.0f
): Boolean {
    // Needs a takeover that just ended, forward held with no move override, visible recovery, a
    // next ascent candidate and no descent recovery, with progress missing or below commit.
    if (!justExitedGenericStairTakeover) return false
    if (!forwardHeld || moveOverrideIntent) return false
    if (!meshRecoveryVisible || !nextAscentCandidate) return false
    if (descentRecoveryActive) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f
    return progress == null || progress < commit
}

internal fun shouldStartGenericStairContinuousAscentProbeGrace(
    justExitedGenericStairTakeover: Boolean,
    forwardHeld: Boolean,
    moveOverrideIntent: Boolean,
    meshRecoveryVisible: Boolean,
    nextAscentCandidate: Boolean,
    descentRecoveryActive: Boolean = false,
    recoveryProgress: Float? = null,
    commitProgress: Float = 1.0f
): Boolean {
    // Matches the carry conditions except that it applies when no next ascent candidate is
    // present.
    if (!justExitedGenericStairTakeover) return false
    if (!forwardHeld || moveOverrideIntent) return false
    if (!meshRecoveryVisible || nextAscentCandidate || descentRecoveryActive) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f
    return progress == null || progress < commit
}

internal fun shouldPrepublishGenericStairMeshRecoveryRestoreLock(
    meshCompensationActive: Boolean,
    exitPlanActive: Boolean,
    pausedForInput: Boolean,
    currentOffsetY: Double,
    meshRecoveryVisible: Boolean
): Boolean {
    // Prepublishes only while compensation runs without an exit plan or input pause, recovery is
    // visible and more than 1e-4 of offset remains.
    val offsetVisible = abs(currentOffsetY.takeIf { it.isFinite() } ?: 0.0) > 1.0e-4
    return meshCompensationActive &&
        !exitPlanActive &&
        !pausedForInput &&
        meshRecoveryVisible &&
        offsetVisible
}

internal fun resolveGenericStairMeshRecoveryProgress(
    holdOffsetY: Double?,
    currentOffsetY: Double
): Float? {
    // A hold offset smaller than 1e-6 in size gives no progress; a current offset larger than the
    // hold clamps progress to 0.
    val hold = holdOffsetY?.takeIf { it.isFinite() && abs(it) > 1.0e-6 } ?: return null
    val current = currentOffsetY.takeIf { it.isFinite() } ?: return null
    return (1.0 - abs(current) / abs(hold)).coerceIn(0.0, 1.0).toFloat()
}

internal fun shouldCompleteGenericStairMeshRecoveryOnRelease(
    forwardHeld: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // Releasing forward completes the recovery only once progress has reached the commit point,
    // 0.5 by default.
    if (forwardHeld) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return false
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    return progress >= commit
}

internal fun shouldStartGenericStairHoldGravityFallback(
    forwardHeld: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f,
    minRollbackProgress: Float = 0.0001f
): Boolean {
    // Falls back to gravity when forward is released early: progress at least 0.0001 and below
    // commit; missing progress also counts.
    if (forwardHeld || !meshRecoveryVisible) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return true
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    val minProgress = minRollbackProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0001f
    return progress >= minProgress && progress < commit
}

internal fun shouldForceGenericStairHoldGravityFallbackOnRelease(
    sourcePathVersion: Long,
    holdResumePathVersion: Long,
    forwardHeld: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // Applies only to a source whose known version equals the hold resume version, with forward
    // released before commit.
    if (sourcePathVersion == Long.MIN_VALUE || sourcePathVersion != holdResumePathVersion) return false
    if (forwardHeld) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return true
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    return progress < commit
}

internal fun shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // Missing progress freezes the resume; otherwise it stays frozen until progress reaches
    // commit.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return true
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    return progress < commit
}

internal fun shouldMarkGenericStairHoldResumePendingCommit(
    resumeGranted: Boolean,
    resumeTrigger: String?,
    resumeFromHoldWait: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // Marked only when a granted resume with a trigger comes from the hold wait while recovery is
    // visible, and commit has not been reached.
    if (resumeGranted &&
        resumeTrigger != null &&
        resumeFromHoldWait &&
        meshRecoveryVisible
    ) {
        return shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
            recoveryProgress = recoveryProgress,
            commitProgress = commitProgress
        )
    }
    return false
}

internal fun shouldRetainGenericStairHoldResumePendingCommit(
    holdResumePendingCommit: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // A pending commit lasts while recovery stays visible and progress is still below commit.
    if (holdResumePendingCommit && meshRecoveryVisible) {
        return shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
            recoveryProgress = recoveryProgress,
            commitProgress = commitProgress
        )
    }
    return false
}

internal fun shouldTreatGenericStairReleaseAsCompletedAscent(
    releaseReason: String,
    releaseTarget: String,
    progress: Float,
    planarProgress: Float,
    heightDelta: Double,
    targetY: Double?,
    completionProgress: Float = 0.999f,
    minAscentHeight: Double = 0.04
): Boolean {
    // Counts only a finished or marked release to STAND that rose more than 0.04, has a finite
    // target height and reached 0.999 by either progress measure.
    if (releaseReason != "finished_or_marked") return false
    if (!releaseTarget.equals("STAND", ignoreCase = true)) return false
    val ascentHeight = minAscentHeight.takeIf { it.isFinite() && it >= 0.0 } ?: 0.04
    if (!heightDelta.isFinite() || heightDelta <= ascentHeight) return false
    if (targetY?.isFinite() != true) return false
    val completion = completionProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.999f
    val progressReached = progress.takeIf { it.isFinite() }?.let { it >= completion } ?: false
    val planarReached = planarProgress.takeIf { it.isFinite() }?.let { it >= completion } ?: false
    return progressReached || planarReached
}

internal fun resolveGenericStairMeshRecoveryHoldSupportY(
    completedAscentTargetY: Double? = null,
    endGround: Vec3?,
    startGround: Vec3?,
    holdOffsetY: Double?
): Double? {
    // Precedence: the completed ascent target, then the end ground height, then the start height
    // minus the hold offset.
    completedAscentTargetY?.takeIf { it.isFinite() }?.let { return it }
    endGround?.y?.takeIf { it.isFinite() }?.let { return it }
    // Without a target or end ground, derive the support from the start ground and a non-positive hold offset.
    return startGround
        ?.y
        ?.takeIf { it.isFinite() }
        ?.let { start ->
            start - (holdOffsetY?.takeIf { it.isFinite() && it <= 0.0 } ?: return null)
        }
}

internal fun isGenericStairTakeoverProtocolNodeImpl(implId: String): Boolean {
    // The id is trimmed and lower-cased before lookup.
    return implId.trim().lowercase() in GENERIC_STAIR_TAKEOVER_PROTOCOL_NODE_IMPL_IDS
}

internal fun graphDefinitionHasGenericStairTakeoverProtocol(
    definition: ParallelGraphDefinition,
    resolveDefinition: (ResourceLocation) -> ParallelGraphDefinition?
): Boolean {
    // Searches the graph, its rig pass graph and the graphs its sub-graph and state machine nodes
    // reference, each graph at most once.
    return graphDefinitionHasGenericStairTakeoverProtocol(
        definition = definition,
        resolveDefinition = resolveDefinition,
        visited = linkedSetOf()
    )
}


// The visited set guards against cyclic graph references.
private fun graphDefinitionHasGenericStairTakeoverProtocol(
    definition: ParallelGraphDefinition,
    resolveDefinition: (ResourceLocation) -> ParallelGraphDefinition?,
    visited: MutableSet<ResourceLocation>
): Boolean {
    // A graph already visited returns false at once, which stops the search on cycles.
    if (!visited.add(definition.id)) return false
    if (definition.nodes.any { isGenericStairTakeoverProtocolNodeImpl(it.implId) }) return true
    if (definition.rigPassEnabled) {
        val rigPassDefinition = definition.rigPassGraphId?.let(resolveDefinition)
        if (rigPassDefinition != null &&
            graphDefinitionHasGenericStairTakeoverProtocol(rigPassDefinition, resolveDefinition, visited)
        ) {
            return true
        }
    }
    for (node in definition.nodes) {
        for (referencedId in referencedGraphIdsForGenericStairProtocol(node)) {
            // References that do not resolve are skipped.
            val referencedDefinition = resolveDefinition(referencedId) ?: continue
            if (graphDefinitionHasGenericStairTakeoverProtocol(referencedDefinition, resolveDefinition, visited)) {
                return true
            }
        }
    }
    return false
}

private fun referencedGraphIdsForGenericStairProtocol(node: NodeDefinition): List<ResourceLocation> {
    val refs = mutableListOf<ResourceLocation>()
    // Sub-graph nodes name their graph under subGraphId or sub_graph_id; the first usable string
    // wins.
    if (node.implId.equals("sparkcore:sub_graph", ignoreCase = true) ||
        node.implId.equals("sub_graph", ignoreCase = true)
    ) {
        defaultParamResourceLocation(node, "subGraphId", "sub_graph_id")?.let(refs::add)
    }
    if (node.implId.equals("sparkcore:state_machine", ignoreCase = true) ||
        node.implId.equals("state_machine", ignoreCase = true)
    ) {
        refs += stateMachineReferencedGraphIdsForGenericStairProtocol(node)
    }
    return refs.distinct()
}

private fun stateMachineReferencedGraphIdsForGenericStairProtocol(
    node: NodeDefinition
): List<ResourceLocation> {
    // A machine that is missing or fails to parse contributes no references.
    val dynamic = node.defaultParams["machine"] ?: return emptyList()
    val machine = try {
        StateMachineDefinitionParser.fromDynamic(dynamic)
    } catch (e: Exception) {
        return emptyList()
    }
    return buildList {
        // Collects state pose graphs and both custom graphs of each transition, without
        // duplicates.
        machine.states.forEach { state ->
            state.poseGraphId?.let(::add)
        }
        machine.transitions.forEach { transition ->
            transition.customTransitionGraphId?.let(::add)
            transition.customPoseGraphId?.let(::add)
        }
    }.distinct()
}

private fun defaultParamResourceLocation(node: NodeDefinition, vararg keys: String): ResourceLocation? {
    for (key in keys) {
        // Blank strings and unparsable ids move on to the next key.
        val dynamic = node.defaultParams[key] ?: continue
        asStringForGraphReference(dynamic)
            ?.takeIf { it.isNotBlank() }
            ?.let(ResourceLocation::tryParse)
            ?.let { return it }
    }
    return null
}

private fun asStringForGraphReference(dynamic: Dynamic<*>): String? {
    // JSON string primitives, plain strings and ResourceLocations are read directly; other values
    // go through the Dynamic's own string decoding, giving null on failure.
    return when (val value = dynamic.value) {
        is JsonPrimitive -> value.takeIf { it.isString }?.asString
        is JsonElement -> value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        is String -> value
        is ResourceLocation -> value.toString()
        else -> dynamic.asString().result().orElse(null)
    }
}

fun isGenericStairHoldGravityFallbackSettled(
    recoveryProgress: Float?,
    settleProgress: Float = 0.0001f
): Boolean {
    // Settled once progress has fallen to the threshold, 0.0001 by default; missing progress is
    // never settled.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return false
    val settle = settleProgress
        .takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0001f
    return progress <= settle
}

/**
 * Active while the stair path, a latched hold or the recovery state is active.
 */
fun resolveGenericStairBodyPathActive(
    stairPathActive: Boolean,
    holdLatched: Boolean,
    recoveryStateActive: Boolean = false
): Boolean = stairPathActive || holdLatched || recoveryStateActive

fun resolveGenericStairBodyPathProgress(
    takeoverProgress: Float?,
    holdLatched: Boolean,
    holdProgress: Float = 0.5f
): Float? {
    // Takeover progress wins when finite; otherwise a latched hold reports its hold progress, 0.5
    // by default, and anything else gives null.
    takeoverProgress
        ?.takeIf(Float::isFinite)
        ?.let { return it.coerceIn(0.0f, 1.0f) }
    val safeHoldProgress = holdProgress
        .takeIf(Float::isFinite)
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.5f
    return safeHoldProgress.takeIf { holdLatched }
}

fun hasGenericStairAuthoredDescentGeometry(path: List<FootPathPoint>): Boolean {
    // Needs a last point more than 0.05 below the first and at least one step between neighbours
    // that drops more than 0.05.
    if (path.size < 2) return false
    val startY = path.first().pointWorld.y
    val terminalY = path.last().pointWorld.y
    if (!startY.isFinite() || !terminalY.isFinite()) return false
    if (terminalY >= startY - GRAPH_ANIM_GENERIC_STAIR_DESCENT_PROFILE_MIN_DROP) return false
    return path.zipWithNext().any { (prev, next) ->
        next.pointWorld.y < prev.pointWorld.y - GRAPH_ANIM_GENERIC_STAIR_DESCENT_PROFILE_MIN_DROP
    }
}

private const val GRAPH_ANIM_GENERIC_STAIR_DESCENT_PROFILE_MIN_DROP = 0.05

/**
 * Unlike the body path recovery state, this also counts a completed ascent handoff.
 */
fun shouldTreatGenericStairMeshRecoveryVisible(
    meshRecoveryVisible: Boolean,
    genericStairHoldLatched: Boolean,
    forwardPushSmoothingActive: Boolean = false,
    activationPrelockActive: Boolean = false,
    completedAscentHandoffActive: Boolean = false
): Boolean = meshRecoveryVisible ||
    genericStairHoldLatched ||
    forwardPushSmoothingActive ||
    activationPrelockActive ||
    completedAscentHandoffActive

fun shouldPublishGenericStairBodyPathRecoveryState(
    meshRecoveryVisible: Boolean,
    genericStairHoldLatched: Boolean,
    forwardPushSmoothingActive: Boolean = false,
    activationPrelockActive: Boolean = false,
    completedAscentHandoffActive: Boolean = false
): Boolean = meshRecoveryVisible ||
    genericStairHoldLatched ||
    forwardPushSmoothingActive ||
    activationPrelockActive

/**
 * Routes for a latched hold, or for a recovery pose that is also visible.
 */
fun shouldRouteGenericStairPoseForGroundLocomotion(
    genericStairHoldLatched: Boolean,
    meshRecoveryPoseActive: Boolean,
    meshRecoveryVisible: Boolean
): Boolean = genericStairHoldLatched || (meshRecoveryPoseActive && meshRecoveryVisible)

fun resolveGenericStairMeshRecoveryWalkSampleTime(
    holdWalkTime: Float,
    recoveryProgress: Float?,
    recoverySegmentDurationSec: Float,
    cycleDurationSec: Float
): Float {
    // A cycle of 1e-6 or less gives 0; the segment is capped at one cycle.
    val cycleDuration = cycleDurationSec.takeIf { it.isFinite() && it > 1.0e-6f } ?: return 0.0f
    val segmentDuration = recoverySegmentDurationSec
        .takeIf { it.isFinite() && it > 0.0f }
        ?.coerceAtMost(cycleDuration)
        ?: 0.0f
    // Keep the sampled walk time wrapped inside the authored loop.
    val progress = recoveryProgress
        ?.takeIf(Float::isFinite)
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f
    val sampleProgress = progress
    val reservedDuration = segmentDuration * sampleProgress
    // Example: hold time 0.9, progress 0.5, segment 0.4 and cycle 1.0 give 1.1, wrapped to 0.1.
    val baseSampleTime = holdWalkTime + reservedDuration
    return (baseSampleTime % cycleDuration).let { if (it < 0.0f) it + cycleDuration else it }
        .coerceIn(0.0f, cycleDuration)
}

fun shouldPauseLocomotionForMeshRecoveryWait(
    meshRecoveryWaitRepress: Boolean,
    meshCompRecoveryPausedForInput: Boolean,
    genericStairTakeoverWasActiveLastTick: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    meshRecoveryVisible: Boolean,
    holdResumePendingCommit: Boolean = false,
    forwardPushSmoothingActive: Boolean = false
): Boolean {
    // Pauses for a repress wait, an input pause, a pending resume commit or an active forward
    // push.
    return meshRecoveryWaitRepress ||
        meshCompRecoveryPausedForInput ||
        holdResumePendingCommit ||
        forwardPushSmoothingActive
}

/**
 * A live takeover source always pauses the restore; otherwise an explicit input pause does, unless
 * the gravity fallback runs.
 */
fun shouldPauseMeshCompensationRestoreForInputWait(
    explicitInputPause: Boolean,
    holdGravityFallbackActive: Boolean,
    liveGenericStairTakeoverSource: Boolean = false
): Boolean = liveGenericStairTakeoverSource || (explicitInputPause && !holdGravityFallbackActive)

fun shouldCancelGenericStairTakeoverForJumpPresentation(
    inputJumping: Boolean,
    isJumping: Float? = null
): Boolean {
    // Jump input, or an isJumping value above 0.0001, cancels the takeover.
    return inputJumping || isJumpPresentationValueActive(isJumping)
}

/**
 * Holds for a fresh press, or keeps holding after an earlier pause while recovery is visible and
 * resume is not granted; inputHoldAllowed false disables both.
 */
fun shouldHoldGenericStairMeshCompRecovery(
    pauseForFreshPress: Boolean,
    previouslyPaused: Boolean,
    meshRecoveryVisible: Boolean,
    resumeGranted: Boolean,
    inputHoldAllowed: Boolean = true
): Boolean = inputHoldAllowed &&
    (pauseForFreshPress ||
        (previouslyPaused && meshRecoveryVisible && !resumeGranted))

fun resolveStairFrontFootRecoveryLockTarget(
    effectorState: Map<String, Any?>?,
    cachedWorldTarget: Vec3?,
    projectedWorldTarget: Vec3?,
    projectedSource: String = "foot_projection_top",
    fallbackWorldTarget: Vec3?,
    fallbackSource: String = "front_edge_fallback"
): StairFrontFootRecoveryLockTarget? {
    // Precedence: cached, then projected, then fallback; the first finite target wins and is
    // tagged with its source.
    cachedWorldTarget
        ?.takeIf(::isFiniteVec3Payload)
        ?.let { return StairFrontFootRecoveryLockTarget(it, "cached") }
    projectedWorldTarget
        ?.takeIf(::isFiniteVec3Payload)
        ?.let { return StairFrontFootRecoveryLockTarget(it, projectedSource) }
    fallbackWorldTarget
        ?.takeIf(::isFiniteVec3Payload)
        ?.let { return StairFrontFootRecoveryLockTarget(it, fallbackSource) }
    return null
}

fun resolveGenericStairTakeoverMeshCompTargetOffset(
    pathStartY: Double,
    pathSampleY: Double,
    capsuleY: Double?,
    maxOffsetY: Double,
    pathEndY: Double? = null,
    planarProgress: Float? = null,
    traveledPlanarDistance: Double? = null,
    totalPlanarDistance: Double? = null,
    descentPressStartDistance: Double? = null,
    descentEdgeDistance: Double? = null,
    descentContactDelayDistance: Double? = null,
    descentContactDistanceOverride: Double? = null
): GenericStairTakeoverMeshCompTargetOffset {
    // Drops of 0.05 or less, or a missing end height, take the ascent branch below.
    val maxOffset = maxOffsetY.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val plannedDrop = pathEndY
        ?.let { (pathStartY - it).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0 }
        ?: 0.0

    if (plannedDrop > 0.05) {
        val footDrop = (pathStartY - pathSampleY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val remainingPlanarDistance = resolveRemainingPlanarDistance(
            traveledPlanarDistance = traveledPlanarDistance,
            totalPlanarDistance = totalPlanarDistance
        )
        val pressStartDistance = descentPressStartDistance?.takeIf { it.isFinite() && it > 1.0E-4 }
        val sourceEdgeDistance = resolveDescentContactDistance(
            traveledPlanarDistance = traveledPlanarDistance,
            edgeDistance = descentEdgeDistance,
            contactDelayDistance = descentContactDelayDistance
        )
        val contactDistance = descentContactDistanceOverride?.takeIf { it.isFinite() }
            ?: sourceEdgeDistance
        val pressAnticipationDropY = resolveGenericStairDescentMeshPressY(
            totalDropY = plannedDrop,
            planarProgress = planarProgress,
            pressStartDistance = pressStartDistance,
            contactDistance = contactDistance
        )
        // The press look-ahead limit applies only when both contact and press start distances are
        // known.
        val usePlanarPressGate = contactDistance != null && pressStartDistance != null
        val pressAheadLimitY = resolveGenericStairDescentMeshPressAheadLimitY(plannedDrop)
        val targetRemainingDrop = if (usePlanarPressGate) {
            resolveGenericStairDescentMeshPressTargetDrop(
                totalDropY = plannedDrop,
                sampleDropY = footDrop,
                anticipationDropY = pressAnticipationDropY,
                pressAheadLimitY = pressAheadLimitY
            )
        } else {
            // Without the planar press gate, take the larger of the two drop estimates.
            maxOf(footDrop, pressAnticipationDropY)
        }
            .coerceIn(0.0, plannedDrop)
        // Example: start 64, end 63, sample 63.8 and planar progress 0.225 give max(0.2, 0.5) =
        // 0.5; with the capsule at 64 the offset is -0.5 within a 0.6 limit.
        val capsuleBase = capsuleY?.takeIf { it.isFinite() } ?: pathSampleY.takeIf { it.isFinite() } ?: pathStartY
        val desiredMeshY = pathStartY - targetRemainingDrop
        val targetOffsetY = (desiredMeshY - capsuleBase).coerceIn(-maxOffset, 0.0)
        return GenericStairTakeoverMeshCompTargetOffset(
            offsetY = targetOffsetY,
            plannedLiftY = 0.0,
            capsuleLiftY = 0.0,
            plannedDropY = plannedDrop,
            descentPressY = (-targetOffsetY).coerceAtLeast(0.0),
            descentDesiredDropY = targetRemainingDrop,
            descentPressAheadLimitY = pressAheadLimitY,
            descentRemainingPlanarDistance = remainingPlanarDistance ?: Double.NaN,
            descentContactDistance = contactDistance ?: Double.NaN,
            descentPressStartDistance = pressStartDistance ?: Double.NaN,
            descentEdgeDistance = descentEdgeDistance?.takeIf { it.isFinite() } ?: Double.NaN,
            descentContactDelayDistance = descentContactDelayDistance?.takeIf { it.isFinite() } ?: Double.NaN,
            clipped = (desiredMeshY - capsuleBase) < -maxOffset
        )
    }

    // Ascent: the larger of the foot and capsule rises sinks the mesh. Example: start 64, sample
    // 64.3, capsule 64.5 give offset -0.5; clipped is true beyond the limit.
    val footLift = (pathSampleY - pathStartY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val capsuleLift = capsuleY
        ?.let { (it - pathStartY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: footLift }
        ?: footLift
    val totalLift = maxOf(footLift, capsuleLift)
    return GenericStairTakeoverMeshCompTargetOffset(
        offsetY = (-totalLift).coerceIn(-maxOffset, 0.0),
        plannedLiftY = footLift,
        capsuleLiftY = capsuleLift,
        clipped = totalLift > maxOffset + 1.0E-6
    )
}

fun resolveGenericStairTwoPhaseDescentMeshCompTargetOffset(
    phase: GenericStairDescentTakeoverPhase,
    maxOffsetY: Double
): GenericStairTakeoverMeshCompTargetOffset {
    val maxOffset = maxOffsetY.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    // Drops of 0.05 or less give a zero offset.
    val totalDrop = phase.totalDropY
        .takeIf { it.isFinite() && it > 0.05 }
        ?.coerceAtLeast(0.0)
        ?: return GenericStairTakeoverMeshCompTargetOffset(
            offsetY = 0.0,
            plannedLiftY = 0.0,
            capsuleLiftY = 0.0
        )
    // Press depth is capped by both the drop and the maximum offset.
    val pressAheadLimitY = minOf(totalDrop, maxOffset)
    val clipped = totalDrop > maxOffset + 1.0E-6
    // Example with a 1.0 drop and a 0.6 limit: halfway through the press, depth is 0.3; on the
    // slope with 0.5 sampled, depth is 0.6 - 0.3 = 0.3, easing back as the body descends.
    val targetRemainingDrop = if (phase.inPressPhase) {
        val pressProgress = phase.phaseProgress
            .takeIf(Float::isFinite)
            ?.coerceIn(0f, 1f)
            ?: 0f
        pressAheadLimitY * pressProgress
    } else {
        val sampleDrop = phase.sampledDropY
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalDrop)
            ?: 0.0
        val sampleMeshDrop = if (totalDrop > 1.0E-6) {
            pressAheadLimitY * (sampleDrop / totalDrop).coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        (pressAheadLimitY - sampleMeshDrop).coerceIn(0.0, pressAheadLimitY)
    }
    return GenericStairTakeoverMeshCompTargetOffset(
        offsetY = -targetRemainingDrop.coerceIn(0.0, maxOffset),
        plannedLiftY = 0.0,
        capsuleLiftY = 0.0,
        plannedDropY = totalDrop,
        descentPressY = targetRemainingDrop.coerceIn(0.0, pressAheadLimitY),
        descentDesiredDropY = targetRemainingDrop.coerceIn(0.0, pressAheadLimitY),
        descentPressAheadLimitY = pressAheadLimitY,
        descentRemainingPlanarDistance = if (phase.inPressPhase) {
            phase.upperSegmentDistance * (1.0 - phase.phaseProgress.coerceIn(0f, 1f))
        } else {
            phase.slopeSegmentDistance * (1.0 - phase.slopeProgress.coerceIn(0f, 1f))
        },
        descentContactDistance = Double.NaN,
        descentPressStartDistance = phase.upperSegmentDistance,
        descentEdgeDistance = phase.upperSegmentDistance,
        descentContactDelayDistance = 0.0,
        clipped = clipped
    )
}

fun resolveGenericStairDescentTakeoverMeshOffsetY(
    targetOffsetY: Double,
    currentOffsetY: Double,
    descentPhase: GenericStairDescentTakeoverPhase?,
    fullPressY: Double
): Double {
    // A non-finite target becomes 0; outside the press phase the target is used as given.
    val authoritativeTarget = targetOffsetY.takeIf(Double::isFinite) ?: 0.0
    if (descentPhase == null) return authoritativeTarget
    return when {
        !descentPhase.inPressPhase -> authoritativeTarget
        // During the press, a mesh already lower than the target stays lower, limited by the full
        // press depth. Example: target -0.2, current -0.35, limit 0.3 give -0.3.
        currentOffsetY.isFinite() && currentOffsetY < authoritativeTarget -> {
            val limit = fullPressY.takeIf { it.isFinite() && it > 1.0E-6 }
                ?: descentPhase.totalDropY.takeIf { it.isFinite() && it > 1.0E-6 }
                ?: return minOf(authoritativeTarget, currentOffsetY)
            minOf(
                authoritativeTarget,
                currentOffsetY.coerceIn(-limit.coerceAtLeast(0.0), 0.0)
            )
        }
        else -> authoritativeTarget
    }
}

fun shouldSnapGenericStairTakeoverMeshCurrent(
    descentPhase: GenericStairDescentTakeoverPhase?
): Boolean = false

fun shouldSyncGenericStairTakeoverMeshCurrentToTarget(
    descentPhase: GenericStairDescentTakeoverPhase?
): Boolean = false

fun shouldPreviewGenericStairDescentMeshRestore(
    descentPhase: GenericStairDescentTakeoverPhase?,
    minSampledDropY: Double = 1.0E-4
): Boolean = false

/**
 * Press and slope phases use a fixed mesh follow speed; other states return null so the
 * component default is kept.
 */
fun resolveGenericStairTakeoverMeshFollowSpeedOverride(
    descentPhase: GenericStairDescentTakeoverPhase?
): Double? {
    // Equal to the follow speed constants defined above.
    return if (descentPhase?.inPressPhase == true || descentPhase?.inSlopePhase == true) {
        48.0
    } else {
        null
    }
}

fun shouldHoldGenericStairMeshRecoveryForFootSupport(
    meshRecoveryVisible: Boolean,
    leftFootGrounded: Boolean,
    rightFootGrounded: Boolean,
    requireBothFeetGrounded: Boolean = true,
    descentRecoveryActive: Boolean = true,
): Boolean {
    // Without descent recovery this never holds; otherwise visible recovery waits until both feet
    // are grounded.
    if (!descentRecoveryActive) return false
    if (meshRecoveryVisible && requireBothFeetGrounded) {
        return !(leftFootGrounded && rightFootGrounded)
    }
    return false
}

fun shouldQueueGenericStairMeshRecoveryForwardPush(
    previousRecoveryPause: Boolean,
    holdLatchedForInput: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float? = null,
    commitProgress: Float = 0.5f,
    justExitedGenericStairTakeover: Boolean = false,
    footSupportReady: Boolean = true,
    forwardHeld: Boolean = true,
): Boolean {
    // Foot support and forward input gate everything else.
    if (!footSupportReady) return false
    if (!forwardHeld) return false

    // After an earlier pause, the push needs the hold latched for input; otherwise it passes.
    val recoveryResumeOrContinuousForward = if (previousRecoveryPause) holdLatchedForInput else true
    // 刚退出 takeover 时直接放行；否则恢复进度需达到提交阈值。
    val recoveryReadyForPlanarCommit = justExitedGenericStairTakeover ||
        recoveryProgress?.takeIf { it.isFinite() }?.let { it >= commitProgress.coerceIn(0.0f, 1.0f) } == true
    // Also needs no input hold, a granted resume and visible recovery.
    return recoveryResumeOrContinuousForward &&
        !holdRecoveryForInput &&
        resumeGranted &&
        meshRecoveryVisible &&
        recoveryReadyForPlanarCommit
}

fun shouldCancelGenericStairInputHoldForMoveOverride(
    forwardAxis: Float,
    leftAxis: Float,
    threshold: Float = 0.2f,
): Boolean {
    // Example with the default dead zone of 0.2: forward 0.1 with left 0.5 cancels; forward 0.8
    // does not; backward -0.8 cancels; no input past the dead zone never cancels.
    val f = forwardAxis.takeIf { it.isFinite() } ?: 0.0f
    val s = leftAxis.takeIf { it.isFinite() } ?: 0.0f
    val dead = threshold.takeIf { it.isFinite() && it >= 0.0f } ?: 0.2f
    if (kotlin.math.abs(f) <= dead && kotlin.math.abs(s) <= dead) return false
    // 有移动输入但不是向前输入时才取消输入暂停。
    return f <= dead
}

fun shouldPlayGenericStairMeshRecoveryPose(
    previousRecoveryPause: Boolean,
    holdLatchedForInput: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
    meshRecoveryVisible: Boolean,
): Boolean {
    // 恢复态不播侧身倾斜。
    return false
}

fun shouldUseGenericStairRearRecoveryIk(
    takeoverActive: Boolean,
    meshRecoveryVisible: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
): Boolean {
    // Recovery IK needs visible recovery after the takeover, and no input hold unless resume is
    // granted.
    if (!meshRecoveryVisible) return false
    if (takeoverActive) return false
    if (holdRecoveryForInput && !resumeGranted) return false
    return true
}

fun shouldPlayGenericStairRearLegRecoveryTilt(
    meshRecoveryVisible: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
): Boolean {
    // Tilts while recovery is visible and input is not holding it, or resume is granted.
    return meshRecoveryVisible &&
        (!holdRecoveryForInput || resumeGranted)
}

fun resolveMeshRecoveryResumeTrigger(
    releaseObserved: Boolean,
    forwardHeld: Boolean,
    forwardHeldLastTick: Boolean,
    forwardHeldGameTicks: Long = if (forwardHeld && forwardHeldLastTick) 1L else 0L,
    requiredForwardHeldGameTicks: Long = 0L,
): String? {
    // Triggers once forward is held for the required ticks; by default held this tick and last
    // counts 1, and the requirement is 0.
    if (!forwardHeld) return null
    if (forwardHeldGameTicks < requiredForwardHeldGameTicks.coerceAtLeast(0L)) return null
    return "forward_held"
}

fun shouldRetainStairResidualPlanarLock(
    stairResidualPlanarLockActive: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    lockTicksRemaining: Int,
    explicitInputPause: Boolean,
    recoveryResumeGranted: Boolean,
): Boolean {
    if (!stairResidualPlanarLockActive) {
        return false
    }
    // stair takeover 期间由 controller 接管水平位移，残余锁立即释放。
    if (liveGenericStairTakeoverSource) {
        return false
    }
    // Order: no lock or a live source releases; a granted resume releases; an explicit pause keeps
    // it; otherwise it lasts while ticks remain.
    if (recoveryResumeGranted) {
        return false
    }
    if (explicitInputPause) {
        return true
    }
    return lockTicksRemaining > 0
}

fun meshRecoveryHorizontalFreezeReason(
    explicitInputPause: Boolean,
    resumedAfterInputHold: Boolean,
    stairResidualPlanarLockActive: Boolean,
    meshRecoveryVisible: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    recoveryResumeGranted: Boolean,
    holdResumePendingCommit: Boolean = false,
): String = when {
    // Reasons follow the same priority as shouldFreezeHorizontalMotionForMeshRecoveryWait and give
    // none wherever motion is free.
    explicitInputPause -> "explicit_input_pause"
    // pending 未提交前不得把 head hold 提前释放。
    holdResumePendingCommit -> "hold_resume_pending_commit"
    // 与 shouldFreezeHorizontalMotionForMeshRecoveryWait 的恢复收尾同条件。
    resumedAfterInputHold && meshRecoveryVisible && !liveGenericStairTakeoverSource -> "mesh_recovery_resume_hold"
    recoveryResumeGranted -> "none"
    stairResidualPlanarLockActive -> "stair_residual_lock"
    meshRecoveryVisible && !liveGenericStairTakeoverSource -> "mesh_recovery_visible"
    else -> "none"
}

fun shouldFreezeHorizontalMotionForMeshRecoveryWait(
    explicitInputPause: Boolean,
    resumedAfterInputHold: Boolean,
    stairResidualPlanarLockActive: Boolean,
    meshRecoveryVisible: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    recoveryResumeGranted: Boolean,
    holdResumePendingCommit: Boolean = false,
    lateralMoveIntent: Boolean = false,
): Boolean {
    // 显式输入暂停
    if (explicitInputPause) return true
    // 恢复计时结束但水平 delta 尚未提交的几 tick 里，head 不得提前松开。
    if (holdResumePendingCommit) return true
    // 恢复计时刚结束、mesh recovery 仍视觉活跃时，head 不得立即松开。
    if (resumedAfterInputHold && meshRecoveryVisible && !liveGenericStairTakeoverSource) return true
    // 玩家已重新按下前进：媒体恢复放行水平位移。
    if (recoveryResumeGranted) return false
    if (stairResidualPlanarLockActive) return true
    // 横向移动输入时松开恢复水平 lock，交给原生水平移动处理。
    if (lateralMoveIntent) return false
    return meshRecoveryVisible && !liveGenericStairTakeoverSource
}

/**
 * Vertical motion is free during a live takeover; otherwise any of the four holds freezes it.
 */
fun shouldFreezeVerticalMotionForMeshRecoveryWait(
    explicitInputPause: Boolean,
    holdGravityFallbackActive: Boolean = false,
    holdResumePendingCommit: Boolean = false,
    completedAscentHandoffActive: Boolean = false,
    liveGenericStairTakeoverSource: Boolean = false,
): Boolean {
    if (liveGenericStairTakeoverSource) return false
    return explicitInputPause ||
        holdGravityFallbackActive ||
        holdResumePendingCommit ||
        completedAscentHandoffActive
}

internal fun shouldUseBodyPathVisualTarget(
    visualFoot: String?,
    effectorSide: String,
    pathHasPoints: Boolean,
    bodyPathActive: Boolean,
    bodyTakeoverActive: Boolean,
    progress: Float?,
    bodyPathDescending: Boolean = true,
    effectorFootPathsSuppressed: Boolean = false,
): Boolean {
    // Uses the body path target only for the visual foot on a descending path with points, an
    // active path or takeover, and finite progress.
    if (effectorFootPathsSuppressed) return false
    if (!bodyPathDescending) return false
    if (!visualFoot.equals(effectorSide, true)) return false
    if (!pathHasPoints || !(bodyPathActive || bodyTakeoverActive)) return false
    return progress?.isFinite() == true
}

internal fun shouldSuppressGenericStairEffectorFootPaths(
    bodyPathActive: Boolean,
    bodyTakeoverActive: Boolean,
    bodyHoldActive: Boolean = false,
    bodyRecoveryStateActive: Boolean = false,
    stairPathActive: Boolean = false,
    stairTakeoverActive: Boolean = false,
    stairHoldActive: Boolean = false,
    stairDescentPending: Boolean = false,
    bodyPathHasPoints: Boolean = false,
    stairPathHasPoints: Boolean = false,
): Boolean {
    // Any active or non-empty stair or body path state suppresses the per-effector foot paths.
    return bodyPathActive ||
        bodyTakeoverActive ||
        bodyHoldActive ||
        bodyRecoveryStateActive ||
        stairPathActive ||
        stairTakeoverActive ||
        stairHoldActive ||
        stairDescentPending ||
        bodyPathHasPoints ||
        stairPathHasPoints
}

// 优先用剩余竖直距离判断上升锁；缺失时按 progress 是否仍在前半段判断。
fun resolveStairTakeoverAscentLockActive(
    takeoverActive: Boolean,
    progress: Float?,
    remainingVerticalDistance: Double?,
): Boolean {
    if (!takeoverActive) return false
    val remainingVertical = remainingVerticalDistance?.takeIf { it.isFinite() }
    if (remainingVertical != null) {
        // More than 0.01 of vertical distance left keeps the lock.
        return remainingVertical > 0.010
    }
    val takeoverProgress = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)

    // Without progress the lock stays on.
    return takeoverProgress?.let { it < 0.50f } ?: true
}

private fun isFiniteVec3Payload(value: Vec3): Boolean {
    return value.x.isFinite() && value.y.isFinite() && value.z.isFinite()
}

internal fun normalizeStairForcedFootSide(raw: String?): String? {
    // Trims and lower-cases with the root locale; anything but left or right gives null.
    val normalized = raw?.trim()?.lowercase(Locale.ROOT)
    return when (normalized) {
        "left", "right" -> normalized
        else -> null
    }
}

/**
 * Expects an already normalised side; other input gives null.
 */
internal fun oppositeStairForcedFootSide(side: String?): String? =
    when (side) {
        "left" -> "right"
        "right" -> "left"
        else -> null
    }

/**
 * Only an explicit true enables the sweep; null counts as false.
 */
fun shouldUsePredictIkTakeoverCustomSweep(activeTakeoverUsesCustomRootMotionSweep: Boolean?): Boolean =
    activeTakeoverUsesCustomRootMotionSweep == true

fun synthesizePredictIkFootPlantedCurves(leftRemainingSec: Float, rightRemainingSec: Float): Pair<Float, Float> {
    // Non-finite times count as infinitely far off, and negatives as 0.
    val leftRemaining = leftRemainingSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0f) ?: Float.POSITIVE_INFINITY
    val rightRemaining = rightRemainingSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0f) ?: Float.POSITIVE_INFINITY
    // The foot with the longer time left gets 1. Example: left 0.2 and right 0.5 give 0 to 1;
    // equal times give both 0.
    return when {
        rightRemaining < leftRemaining -> 1.0f to 0.0f
        leftRemaining < rightRemaining -> 0.0f to 1.0f
        else -> 0.0f to 0.0f
    }
}

private fun computeStairTakeoverPathSignatureMix(pathSignatureHash: Ref.LongRef, value: Long) {
    // Multiplies by 31 and adds, wrapping on Long overflow.
    pathSignatureHash.element = pathSignatureHash.element * 31L + value
}

/**
 * Only a finite value above 0.0001 counts; null counts as not jumping.
 */
private fun isJumpPresentationValueActive(value: Float?): Boolean =
    value?.takeIf { it.isFinite() }?.let { it > 0.0001f } ?: false

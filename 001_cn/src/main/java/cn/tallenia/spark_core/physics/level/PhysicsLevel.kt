/*
 * Runs one physics world on its own single-thread coroutine dispatcher and drives it from the game
 * side. Each call to requestStep refreshes the entity list, updates every body's state, builds the
 * terrain demand boxes and sends a step request. The physics loop in run takes the latest request
 * and advances the world by three fixed substeps. The pre and post tick callbacks fire body and
 * level events, drain queued tasks, dispatch per-entity ticks (one by one or as a parallel
 * cross-entity animation batch) and publish the read-only query snapshot after the last substep.
 * start must run before requestStep does anything, close tears the world down on the physics
 * thread, and restart rebuilds the dispatchers and scope when an uncaught failure reaches
 * handleException.
 */
package cn.tallenia.spark_core.physics.level

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimApplier
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.AnimationBatchAdmissionReason
import cn.tallenia.spark_core.animation.anim.AnimationBatchCircuitBreaker
import cn.tallenia.spark_core.animation.anim.AnimationCrossEntityBatchAdmissionDiagnostics
import cn.tallenia.spark_core.animation.anim.AnimationCrossEntityBatchDiagnostics
import cn.tallenia.spark_core.animation.anim.AnimationCrossEntityBatchTiming
import cn.tallenia.spark_core.animation.anim.AnimationFiveStage
import cn.tallenia.spark_core.animation.anim.AnimationFiveStageOrderOracle
import cn.tallenia.spark_core.animation.anim.AnimationParallelStageContext
import cn.tallenia.spark_core.animation.anim.classifyAnimationBatchAdmission
import cn.tallenia.spark_core.animation.anim.parallelMapOrdered
import cn.tallenia.spark_core.animation.anim.parallelMapOrderedSuspend
import cn.tallenia.spark_core.animation.anim.shouldRunParallelAnimationBatch
import cn.tallenia.spark_core.animation.anim.supportsAnimationCrossEntityBatch
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import cn.tallenia.spark_core.event.PhysicsEntityTickEvent
import cn.tallenia.spark_core.event.PhysicsLevelTickEvent
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.body.PhysicsBodyEvent
import cn.tallenia.spark_core.physics.body.RigidBodyEntity
import cn.tallenia.spark_core.physics.body.isColliding
import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.body.stateOf
import cn.tallenia.spark_core.physics.query.PhysicsQuerySnapshot
import cn.tallenia.spark_core.physics.query.PhysicsQueryView
import cn.tallenia.spark_core.physics.terrain.BlockShapeManager
import cn.tallenia.spark_core.physics.terrain.PendingTerrainMutation
import cn.tallenia.spark_core.physics.terrain.PhysicsChunkManager
import cn.tallenia.spark_core.physics.terrain.PhysicsChunkSection
import cn.tallenia.spark_core.physics.terrain.TerrainDemand
import cn.tallenia.spark_core.physics.terrain.TerrainDemandPolicy
import cn.tallenia.spark_core.physics.terrain.TerrainMutation
import cn.tallenia.spark_core.physics.terrain.TerrainMutationInbox
import cn.tallenia.spark_core.physics.terrain.TerrainMutationWakePolicy
import cn.tallenia.spark_core.physics.terrain.TerrainMutationWakeStats
import cn.tallenia.spark_core.util.PPhase
import cn.tallenia.spark_core.util.TaskSubmitOffice
import cn.tallenia.spark_core.util.math.toAABB
import cn.tallenia.spark_core.util.math.toVec3
import cn.tallenia.spark_core.util.triggerEvent

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.PhysicsTickListener
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.joints.New6Dof
import com.jme3.bullet.objects.PhysicsRigidBody

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.neoforged.neoforge.common.NeoForge
import cn.tallenia.spark_core.physics.body.name

/**
 * 负责管理单个物理线程和它内部的单个物理世界。
 */
abstract class PhysicsLevel(val name: String, open val mcLevel: Level): AutoCloseable, TaskSubmitOffice, PhysicsTickListener {

    /**
     * Property names and readers. Every reader calls System.getProperty again on each use, so most
     * switches take effect while running; the few values captured at construction or in start are
     * noted where they are read.
     */
    companion object {
        /**
         * Used here only as the number of ticks over which a dynamic body's velocity is projected
         * to size its terrain build box; the step loop uses its own literal 1/60 s and three
         * substeps.
         */
        const val TPS = 60

        private const val DIAG_PROPERTY = "spark_core.physics_diag"
        private const val DIAG_SLOW_MS_PROPERTY = "spark_core.physics_diag_slow_ms"
        private const val TERRAIN_SPLIT_DEMAND_PROPERTY = "spark_core.physics_terrain_split_demand"
        private const val PHYSICS_LOCAL_AABB_REFRESH_PROPERTY = "spark_core.physics_local_aabb_refresh"
        private const val PHYSICS_QUERY_SNAPSHOT_PROPERTY = "spark_core.physics_query_snapshot"
        private const val TERRAIN_MUTATION_WAKE_PROPERTY = "spark_core.physics_terrain_mutation_wake"
        private const val ENTITY_EVENT_DIRECT_ANIMATION_PROPERTY = "spark_core.physics_entity_event_direct_animation"
        private const val ENTITY_ANIMATION_BATCH_PARALLEL_PROPERTY = "spark_core.physics_entity_animation_batch_parallel"
        private const val ENTITY_ANIMATION_BATCH_WORKERS_PROPERTY = "spark_core.physics_entity_animation_batch_workers"
        /**
         * Radius handed to each mutation's wakeBox; it decides how far from a changed block a body
         * may lie and still be woken.
         */
        private const val TERRAIN_MUTATION_WAKE_RADIUS = 1.5
        /**
         * Upper bound on distinct pending sections the inbox holds; the inbox reports anything
         * past it in its dropped count.
         */
        private const val TERRAIN_MUTATION_MAX_PENDING_SECTIONS = 4096
        /**
         * At most this many pending mutations are taken into one active wake batch.
         */
        private const val TERRAIN_MUTATION_SECTION_BUDGET = 32
        /**
         * Upper bound on bodies tested in one wake call, so a very large world spreads one full
         * pass over several steps.
         */
        private const val TERRAIN_MUTATION_BODY_SCAN_BUDGET = 4096
        /**
         * A wake call stops early once this many bodies have been activated; the rest of the pass
         * continues in later steps.
         */
        private const val TERRAIN_MUTATION_WAKE_BUDGET = 64
        /**
         * Fallback slow-step threshold in milliseconds when the slow-ms property is missing or not
         * a number.
         */
        private const val DEFAULT_DIAG_SLOW_MS = 30L
        /**
         * The performance recorder keeps at most this many batch samples for its percentiles.
         */
        private const val PHYSICS_PERF_SAMPLE_CAPACITY = 36_000
        /**
         * The first batches after start are skipped by the recorder so startup cost does not skew
         * the percentiles.
         */
        private const val PHYSICS_PERF_WARMUP_BATCHES = 200
        /**
         * A periodic performance summary is asked for on this batch interval.
         */
        private const val PHYSICS_PERF_LOG_INTERVAL_BATCHES = 1_200L
        /**
         * How many slowest entity events are kept per step for the diagnostics log.
         */
        private const val ENTITY_EVENT_TOP_LIMIT = 5

        /**
         * Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
         * including a typo, leaves diagnostics off.
         */
        private fun diagnosticsEnabled(): Boolean {
            return java.lang.Boolean.parseBoolean(System.getProperty(DIAG_PROPERTY, "false"))
        }

        private fun terrainSplitDemandEnabled(): Boolean {
            return java.lang.Boolean.parseBoolean(System.getProperty(TERRAIN_SPLIT_DEMAND_PROPERTY, "false"))
        }

        private fun localAabbRefreshEnabled(): Boolean {
            return java.lang.Boolean.parseBoolean(
                System.getProperty(PHYSICS_LOCAL_AABB_REFRESH_PROPERTY, "false")
            )
        }

        /**
         * An explicit snapshot property wins; when it is absent the snapshot follows the parallel
         * animation batch switch, so turning the batch on also turns snapshots on. The result is
         * read only in start, so a change needs a restart.
         */
        private fun physicsQuerySnapshotEnabled(): Boolean {
            return System.getProperty(PHYSICS_QUERY_SNAPSHOT_PROPERTY)
                ?.let(java.lang.Boolean::parseBoolean)
                ?: entityAnimationBatchParallelEnabled()
        }

        private fun terrainMutationWakeEnabled(): Boolean {
            return java.lang.Boolean.parseBoolean(
                System.getProperty(TERRAIN_MUTATION_WAKE_PROPERTY, "false")
            )
        }

        private fun directAnimationEntityDispatchEnabled(): Boolean {
            return java.lang.Boolean.parseBoolean(
                System.getProperty(ENTITY_EVENT_DIRECT_ANIMATION_PROPERTY, "false")
            )
        }

        private fun entityAnimationBatchParallelEnabled(): Boolean {
            return java.lang.Boolean.parseBoolean(
                System.getProperty(ENTITY_ANIMATION_BATCH_PARALLEL_PROPERTY, "false")
            )
        }

        /**
         * Default 4; a non-number also gives 4; the value is clamped to 1..32 and then capped at
         * the processor count. Example: "16" on a 6-core machine gives 6, "0" gives 1.
         */
        private fun entityAnimationBatchWorkerCount(): Int {
            val configured = System.getProperty(ENTITY_ANIMATION_BATCH_WORKERS_PROPERTY, "4")
                .toIntOrNull()
                ?.coerceIn(1, 32)
                ?: 4
            return configured.coerceAtMost(Runtime.getRuntime().availableProcessors().coerceAtLeast(1))
        }

        /**
         * The millisecond value is at least 1 and is converted to nanoseconds. Example: missing
         * property gives 30 ms = 30,000,000 ns; "0" becomes 1 ms = 1,000,000 ns.
         */
        private fun diagnosticsSlowThresholdNanos(): Long {
            val slowMs = System.getProperty(DIAG_SLOW_MS_PROPERTY)
                ?.toLongOrNull()
                ?.coerceAtLeast(1L)
                ?: DEFAULT_DIAG_SLOW_MS
            return slowMs * 1_000_000L
        }
    }

    /**
     * Written on the physics thread in start and close and read from any thread through the query
     * view methods; null whenever snapshots are disabled.
     */
    @Volatile
    private var querySnapshot: PhysicsQuerySnapshot? = null
    /**
     * Collision objects grouped by the host that owns them, keyed by name; close clears it.
     */
    val hostManager: ConcurrentHashMap<PhysicsHost, Map<String, PhysicsCollisionObject>> = ConcurrentHashMap()
    /**
     * Named tasks per phase; processTasks drains ALL then PRE before the entity events and ALL
     * then POST after each substep.
     */
    override val taskMap: ConcurrentHashMap<PPhase, ConcurrentHashMap<String, () -> Unit>> = ConcurrentHashMap()
    /**
     * One-off tasks per phase, drained in the same processTasks calls as taskMap.
     */
    override val immediateQueue: ConcurrentHashMap<PPhase, ConcurrentLinkedDeque<() -> Unit>> = ConcurrentHashMap()

    /**
     * Single-thread executor, so the world, the step loop and resource cleanup all share one
     * thread; restart swaps in a new one.
     */
    var dispatcher = createPhysicsDispatcher()
        private set
    /**
     * Pool of at most four threads, made and closed here but not otherwise used in this class.
     */
    var animGraphDispatcher: CoroutineDispatcher = createAnimGraphDispatcher()
        private set
    /**
     * Pool size is fixed when the dispatcher is created; later changes to the worker property
     * change the small-batch check but not the pool until restart.
     */
    internal var entityAnimationBatchDispatcher = createEntityAnimationBatchDispatcher()
    /**
     * Once a parallel batch fails, isEnabled reports false for the configured switch, so later
     * entities take the serial path.
     */
    private val animationBatchCircuitBreaker = AnimationBatchCircuitBreaker()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the exception handler
     * catches uncaught failures from launch and may restart the level.
     */
    var scope = createPhysicsScope()
        private set
    /**
     * RUNNING only while the substeps of an accepted step run; requestStep reads it to spot a step
     * that is still busy.
     */
    private val stateFlow = MutableStateFlow(PhysicsLevelState.IDLE)
    val state = stateFlow.asStateFlow()
    /**
     * Counts consecutive crashes; a completed step records success and handleException asks it
     * whether another restart is allowed.
     */
    private val crashRecoveryTracker = PhysicsCrashRecoveryTracker()

    /**
     * Incremented once per substep, so one accepted step adds three; every diagnostics interval
     * below is counted in substeps.
     */
    var tickCount = 0
    private val physicsStepSequencer = PhysicsStepSequencer()
    /**
     * CONFLATED keeps only the newest request, so requests sent while a step runs collapse into
     * one and the loop never falls behind by more than one step.
     */
    private val physicsTickChannel = Channel<PhysicsStepRequest>(Channel.CONFLATED)
    /**
     * A send on a conflated channel never suspends, so publishing a completion cannot stall the
     * physics loop.
     */
    private val stepCompletedChannel = Channel<PhysicsStepCompletion>(Channel.CONFLATED)
    /**
     * Created on the physics thread inside start; game-side methods check isInitialized before
     * touching it.
     */
    lateinit var world: PhysicsWorld
        private set
    var lastPhysicsTickTime = System.nanoTime()
    var lastStepTickTime = 0L
    /**
     * Counts requestStep calls; an overload warning is logged only when it has reached zero.
     */
    var overloadWarnCooldown = 0
    /**
     * Object counters at the last overload detail log, used to report how many bodies were added
     * or removed since then.
     */
    private var lastOverloadAddedObjectCount = 0L
    private var lastOverloadRemovedObjectCount = 0L
    @Volatile
    private var currentStepStartNanos = 0L
    @Volatile
    private var lastStepDiagnostics = PhysicsStepDiagnostics.EMPTY
    /**
     * Per-step timing accumulators, written by the physics thread and zeroed by
     * resetStepDiagnostics before each step; the pre and post callbacks add to them once per
     * substep.
     */
    private var currentStepPreEventNanos = 0L
    private var currentStepPreTaskNanos = 0L
    private var currentStepEntityEventNanos = 0L
    private var currentStepEntityEventCount = 0
    private var currentStepSlowestEntityEventNanos = 0L
    private var currentStepSlowestEntityEventLabel = "none"
    private var currentStepEntityEventTop: MutableList<EntityEventSample> = mutableListOf()
    private var currentStepPostEventNanos = 0L
    private var currentStepPostTaskNanos = 0L
    /**
     * Set by requestStep on the calling thread and only read by the step diagnostics log.
     */
    private var currentRequestEntitiesNanos = 0L
    private var currentRequestEntityCount = 0
    private var currentRequestPlayerCount = 0
    private var currentRequestAnimatableCount = 0
    /**
     * Concurrent set, so registration can happen on any thread while the physics side reads it.
     */
    private val entityPhysicsTickRegistry: MutableSet<Entity> = ConcurrentHashMap.newKeySet()
    /**
     * Entities that must get an entity tick on every substep, not only the first; always a subset
     * of the registry above.
     */
    private val allSubstepEntityPhysicsTickRegistry: MutableSet<Entity> = ConcurrentHashMap.newKeySet()
    // 当前 PreTick 在一帧物理补帧内的子步下标与总数，供实体事件层抽帧使用
    private var currentPhysicsSubstepIndex = 0
    private var currentPhysicsSubstepCount = 1
    // 当前物理步请求时的游戏 tick
    private var currentStepGameTick = 0L
    // true 时所有子步都触发 PhysicsEntityTickEvent
    private val entityEventAllSubsteps = java.lang.Boolean.getBoolean("spark_core.physics_entity_event_all_substeps")
    /**
     * Lets the cadence and batch configuration be logged on the first prePhysicsTick only; restart
     * does not reset it.
     */
    private var entityEventCadenceLogged = false
    /**
     * Starts far below zero so the first diagnostics check passes its interval test.
     */
    private var lastDiagnosticsLogTick = -1000000
    private var lastResourceDiagnosticsTick = -1000000
    /**
     * Per-label tick of the last entity detail log, so each entity label logs at most once per 20
     * substeps.
     */
    private val lastEntityEventDetailLogTick: MutableMap<String, Int> = ConcurrentHashMap()
    private val physicsPerformanceRecorder =
        PhysicsPerformanceRecorder(PHYSICS_PERF_SAMPLE_CAPACITY, PHYSICS_PERF_WARMUP_BATCHES)

    var entities: List<Entity> = emptyList()
        private set
    lateinit var terrainManager: PhysicsChunkManager
    lateinit var blockShapeManager: BlockShapeManager
    /**
     * Gives every enqueued mutation a rising sequence number.
     */
    private val terrainMutationSequence = AtomicLong()
    private val terrainMutationInbox =
        TerrainMutationInbox(maxPendingSections = TERRAIN_MUTATION_MAX_PENDING_SECTIONS)
    /**
     * The mutations being applied; kept across steps until one full pass over the bodies finishes.
     */
    private var activeTerrainMutationBatch: List<PendingTerrainMutation> = emptyList()
    /**
     * Index into the body list where the next wake call resumes scanning.
     */
    private var activeTerrainMutationScanCursor = 0
    /**
     * Bodies still to test before the active batch counts as fully applied.
     */
    private var activeTerrainMutationScansRemaining = 0
    /**
     * Cumulative counters copied into terrainMutationWakeStats after each wake call.
     */
    private var terrainMutationDeferredCount = 0L
    private var terrainMutationBodiesScanned = 0L
    private var terrainMutationBodiesWoken = 0L
    private var terrainMutationWakeNanos = 0L
    @Volatile
    var terrainMutationWakeStats: TerrainMutationWakeStats = TerrainMutationWakeStats.EMPTY
        private set
    /**
     * Incremented for every snapshot publish; a snapshot counts as fresh only if it carries the
     * latest value.
     */
    private val querySnapshotPublishSequence = AtomicLong()
    @Volatile
    private var querySnapshotPublishedGameTick = Long.MIN_VALUE
    /**
     * compareAndSet makes close run once; restart sets it back to false before starting again.
     */
    private val closeStarted = AtomicBoolean(false)
    @Volatile
    private var physicsOwnerThread: Thread? = null

    private fun createPhysicsDispatcher(): ExecutorCoroutineDispatcher {
        val executor = Executors.newSingleThreadExecutor()
        return executor.asCoroutineDispatcher()
    }

    /**
     * Thread count is the processor count capped at four.
     */
    private fun createAnimGraphDispatcher(): ExecutorCoroutineDispatcher {
        val executor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors().coerceAtMost(4)
        )
        return executor.asCoroutineDispatcher()
    }

    private fun createEntityAnimationBatchDispatcher(): ExecutorCoroutineDispatcher {
        val executor = Executors.newFixedThreadPool(entityAnimationBatchWorkerCount())
        return executor.asCoroutineDispatcher()
    }

    /**
     * The name, the single physics dispatcher, a SupervisorJob and the crash handler are combined,
     * so everything launched here runs on the physics thread.
     */
    private fun createPhysicsScope(): CoroutineScope {
        return CoroutineScope(
            CoroutineName(name) + dispatcher + SupervisorJob() + CoroutineExceptionHandler { context, exception ->
                handleException(context, exception)
            }
        )
    }

    fun getPhysicsStepSequenceStats(): PhysicsStepSequenceStats = physicsStepSequencer.stats()

    /**
     * 返回最近一次完整物理提交点的只读查询快照；尚未建立时返回 null，不会回退到实时对象。
     */
    fun getPhysicsQueryView(): PhysicsQueryView? = querySnapshot?.takeIf(PhysicsQuerySnapshot::isReady)

    /**
     * Returns the snapshot only if it is ready, holds the newest publish sequence and was
     * published 0..maxAgeTicks game ticks ago. Example: published at tick 100, gameTime 101 and
     * maxAge 1 gives age 1 and a view; at tick 102 it gives null. Before any publish the tick is
     * Long.MIN_VALUE, the subtraction wraps to a negative age and null comes back.
     */
    internal fun freshAnimationQueryView(maxAgeTicks: Long = 1L): PhysicsQueryView? {
        val snapshot = querySnapshot ?: return null
        val ageTicks = mcLevel.gameTime - querySnapshotPublishedGameTick
        return snapshot.takeIf {
            snapshot.isReady &&
                snapshot.publishedPhysicsSequence == querySnapshotPublishSequence.get() &&
                ageTicks in 0..maxAgeTicks
        }
    }

    /**
     * These hooks only queue changes in the snapshot; with snapshots off they do nothing.
     */
    internal fun onPhysicsObjectAdded(pco: PhysicsCollisionObject) {
        querySnapshot?.enqueueAdd(pco)
    }

    internal fun onPhysicsObjectRemoved(pco: PhysicsCollisionObject) {
        querySnapshot?.enqueueRemove(pco)
    }

    internal fun onPhysicsObjectShapeReplaced(pco: PhysicsCollisionObject) {
        querySnapshot?.enqueueShapeReplacement(pco)
    }

    /**
     * Step loop, run inside the launched coroutine. It suspends on receive, applies one accepted
     * request as three substeps of 1/60 s (0.05 s of simulated time per request), publishes
     * diagnostics and signals completion. It ends when the scope is cancelled or a substep throws.
     */
    suspend fun CoroutineScope.run() {
        val physicsDeltaTime = 1f / 60f
        val repeatCount = 3
        while (isActive) {
            val request = physicsTickChannel.receive()
            // The sequencer may reject a request; the loop then waits for the next one without
            // touching state.
            val acceptedStep = physicsStepSequencer.accept(request, System.nanoTime()) ?: continue
            // Copied to every animation controller in prePhysicsTick so animation knows which game
            // tick this step belongs to.
            currentStepGameTick = request.gameTick
            val startedStepTickTime = System.nanoTime()
            currentStepStartNanos = startedStepTickTime
            // Per-step accumulators are zeroed before the state turns RUNNING, so the pre and post
            // callbacks add only this step's time.
            resetStepDiagnostics()
            stateFlow.value = PhysicsLevelState.RUNNING
            currentPhysicsSubstepCount = repeatCount
            try {
                // The substep index and count are read by prePhysicsTick, physicsTick and the
                // terrain wake pass during world.update.
                repeat(repeatCount) { substepIndex ->
                    currentPhysicsSubstepIndex = substepIndex
                    tickCount++
                    processTerrainMutationWakes()
                    world.update(physicsDeltaTime, 0, false, true, false)
                }
            } catch (throwable: Throwable) {
                // Marks the step as failed in the sequencer, then rethrows so the coroutine ends
                // and the scope's exception handler decides on a restart.
                physicsStepSequencer.fail(acceptedStep)
                throw throwable
            }
            // Back to index 0 of 1, so any callback outside a step sees a single-substep frame.
            currentPhysicsSubstepIndex = 0
            currentPhysicsSubstepCount = 1
            stateFlow.value = PhysicsLevelState.IDLE
            lastStepTickTime = System.nanoTime() - startedStepTickTime
            lastPhysicsTickTime = System.nanoTime()
            // Copied so the diagnostics object keeps this step's list.
            val entityEventTop = currentStepEntityEventTop.toList()
            lastStepDiagnostics = PhysicsStepDiagnostics(
                totalNanos = lastStepTickTime,
                preEventNanos = currentStepPreEventNanos,
                preTaskNanos = currentStepPreTaskNanos,
                entityEventNanos = currentStepEntityEventNanos,
                entityEventCount = currentStepEntityEventCount,
                slowestEntityEventNanos = currentStepSlowestEntityEventNanos,
                slowestEntityEventLabel = currentStepSlowestEntityEventLabel,
                entityEventTop = entityEventTop,
                postEventNanos = currentStepPostEventNanos,
                postTaskNanos = currentStepPostTaskNanos,
                physicsStepNanos = (lastStepTickTime
                    - currentStepPreEventNanos
                    - currentStepPreTaskNanos
                    - currentStepEntityEventNanos
                    - currentStepPostEventNanos
                    - currentStepPostTaskNanos).coerceAtLeast(0L),
                steps = repeatCount
            )
            // When the sequencer returns no completion, logging, the completion signal and the
            // crash-success record are all skipped for this step.
            val completion = physicsStepSequencer.complete(
                accepted = acceptedStep,
                completedAtNanos = System.nanoTime(),
                substeps = repeatCount
            ) ?: continue
            // The recorder only collects samples while diagnostics are on.
            if (diagnosticsEnabled()) {
                physicsPerformanceRecorder.record(
                    totalNanos = lastStepDiagnostics.totalNanos,
                    physicsStepNanos = lastStepDiagnostics.physicsStepNanos,
                    bodyCount = world.pcoList.size
                )
                if (
                    physicsPerformanceRecorder.shouldLogAt(
                        PHYSICS_PERF_LOG_INTERVAL_BATCHES
                    )
                ) {
                    logPhysicsPerformanceSummary("periodic")
                }
            }
            logCompletedStepDiagnostics(lastStepDiagnostics)
            // Rate-limited inside; see logResourceDiagnostics.
            logResourceDiagnostics()
            stepCompletedChannel.send(completion)
            // A crash counter reset only happens after a whole step completes.
            crashRecoveryTracker.recordSuccess()
        }
    }

    /**
     * Logs heap, chunk, entity, body and task counts at most once per 1800 substeps, which is 600
     * steps at three substeps each.
     */
    private fun logResourceDiagnostics() {
        if (!diagnosticsEnabled()) return
        if (tickCount - lastResourceDiagnosticsTick < 30 * 60) {
            return
        }
        lastResourceDiagnosticsTick = tickCount
        val runtime = Runtime.getRuntime()
        val usedMemoryBytes = runtime.totalMemory() - runtime.freeMemory()
        SparkCore.LOGGER.info(
            "[PhysicsResourceDiag] name={} tick={} chunks={} heapUsedMb={} heapCommittedMb={} heapMaxMb={} entities={} bodies={} queuedTasks={} terrainStats={}",
            name,
            tickCount,
            mcLevel.chunkSource.loadedChunksCount,
            usedMemoryBytes / 1024L / 1024L,
            runtime.totalMemory() / 1024L / 1024L,
            runtime.maxMemory() / 1024L / 1024L,
            entities.size,
            if (::world.isInitialized) world.pcoList.size else 0,
            queuedTaskCount(),
            if (::terrainManager.isInitialized) terrainManager.stats else "uninitialized"
        )
    }

    /**
     * Game-side tick entry. It does nothing until start has built the world. If the previous step
     * is still RUNNING, it only logs an overload (throttled) and re-sends the request. Otherwise
     * it updates every body, collects terrain demand boxes, updates the terrain and then sends the
     * request.
     */
    fun requestStep() {
        if (!::world.isInitialized) return
        val requestEntitiesStart = System.nanoTime()
        // Replaced with a new list, not changed in place, because the physics thread walks this
        // list in prePhysicsTick.
        entities = requestEntities()
        currentRequestEntitiesNanos = System.nanoTime() - requestEntitiesStart
        currentRequestEntityCount = entities.size
        currentRequestPlayerCount = entities.count { it is Player }
        currentRequestAnimatableCount = entities.count { it is IEntityAnimatable<*> }
        // The cooldown counts down on every call, busy or not.
        if (overloadWarnCooldown > 0) {
            overloadWarnCooldown--
        }

        // A step still running means physics is slower than the requests; body and terrain updates
        // are skipped so they do not change state mid-step.
        if (stateFlow.value == PhysicsLevelState.RUNNING) {
            if (overloadWarnCooldown <= 0) {
                val animGraphTime = collectAnimGraphTime()
                val currentStepTime = (System.nanoTime() - currentStepStartNanos).coerceAtLeast(0L)
                val queuedTasks = queuedTaskCount()
                val lastStepDiagnostics = lastStepDiagnostics
                SparkCore.LOGGER.warn(
                    "{} overloaded, running for: {}ms, last tick time: {}ms, last physics step: {}ms, preEvent: {}ms, preTask: {}ms, entityEvent: {}ms, entityEvents: {}, slowestEntity: {}ms {}, postEvent: {}ms, postTask: {}ms, queuedTasks: {}, AnimGraph time: {}ms, rigid body in world: {} with {}, while {} chunks loaded.",
                    name,
                    currentStepTime.nanosToMillis(),
                    (lastStepTickTime / 1_000_000).toInt(),
                    lastStepDiagnostics.physicsStepNanos.nanosToMillis(),
                    lastStepDiagnostics.preEventNanos.nanosToMillis(),
                    lastStepDiagnostics.preTaskNanos.nanosToMillis(),
                    lastStepDiagnostics.entityEventNanos.nanosToMillis(),
                    lastStepDiagnostics.entityEventCount,
                    lastStepDiagnostics.slowestEntityEventNanos.nanosToMillis(),
                    lastStepDiagnostics.slowestEntityEventLabel,
                    lastStepDiagnostics.postEventNanos.nanosToMillis(),
                    lastStepDiagnostics.postTaskNanos.nanosToMillis(),
                    queuedTasks,
                    (animGraphTime / 1_000_000).toInt(),
                    world.pcoList.size, terrainManager.stats,
                    mcLevel.chunkSource.loadedChunksCount
                )
                // The object breakdown costs a full pass over the bodies, so it runs only with
                // detail trace and debug logging both on.
                if (SparkRuntimeDiagnostics.physicsDetailTraceEnabled() && SparkCore.LOGGER.isDebugEnabled) {
                    val objectStats = collectPhysicsObjectStats()
                    val addedSinceLastWarn = world.addedObjectCount - lastOverloadAddedObjectCount
                    val removedSinceLastWarn = world.removedObjectCount - lastOverloadRemovedObjectCount
                    lastOverloadAddedObjectCount = world.addedObjectCount
                    lastOverloadRemovedObjectCount = world.removedObjectCount
                    SparkCore.LOGGER.debug(
                        "{} object detail: total={}, rigid={}, static={}, kinematic={}, addedSinceLastWarn={}, removedSinceLastWarn={}, categories=[{}], topOwners=[{}]",
                        name,
                        objectStats.total,
                        objectStats.rigidBodies,
                        objectStats.staticBodies,
                        objectStats.kinematicBodies,
                        addedSinceLastWarn,
                        removedSinceLastWarn,
                        objectStats.categorySummary,
                        objectStats.topOwnersSummary
                    )
                }
                // About 40 more calls must pass before the next overload warning.
                overloadWarnCooldown = 40
            }
            // The conflated channel keeps just this newest request, so the loop runs it as soon as
            // the current step ends.
            signalPhysicsStep()
            return
        }

        val tickStartNanos = System.nanoTime()
        val objectUpdateStart = tickStartNanos
        val splitTerrainDemand = terrainSplitDemandEnabled()
        val buildBoxes = mutableListOf<AABB>()
        val activationBoxes = mutableListOf<AABB>()
        // Each body gets its Tick event and a state update. Terrain-demand boxes come only from
        // bodies that are not static, not owned by a terrain section, collide with group 1, and
        // are not owned by an inactive RigidBodyEntity.
        world.pcoList.forEach { pco ->
            pco.triggerEvent(PhysicsBodyEvent.Tick)
            pco.stateOf().update()
            val owner = pco.owner
            // For owners that are not RigidBodyEntity the safe cast yields null, and null != false
            // is true, so those bodies count as active.
            if (
                !pco.isStatic &&
                owner !is PhysicsChunkSection &&
                (pco.collideWithGroups and PhysicsCollisionObject.COLLISION_GROUP_01) != 0 &&
                (owner as? RigidBodyEntity)?.isActive != false
            ) {
                // Read after update so the box matches this tick's body state.
                val localAabb = pco.stateOf().cachedBoundingBox.toAABB()
                activationBoxes += localAabb
                if (splitTerrainDemand) {
                    // Rigid bodies get a box extended along their velocity over TPS ticks so
                    // terrain ahead is built early; other collision objects use their current box.
                    val buildBox = if (pco is PhysicsRigidBody) {
                        TerrainDemandPolicy.predictedDynamicBodyBox(
                            bodyBox = localAabb,
                            linearVelocity = pco.getLinearVelocity(null).toVec3(),
                            simulateTicks = TPS
                        )
                    } else {
                        localAabb
                    }
                    buildBoxes += buildBox
                }
            }
        }
        val objectUpdateNanos = System.nanoTime() - objectUpdateStart
        val playerBoxStart = System.nanoTime()

        if (entities.isNotEmpty()) {
            // A client only adds demand for its own local player; a server adds every player in
            // the entity list.
            if (mcLevel.isClientSide) {
                (entities.firstOrNull { it is Player && it.isLocalPlayer } as? Player)?.let {
                    addPlayerDemand(splitTerrainDemand, buildBoxes, activationBoxes, it)
                }
            } else {
                entities.filterIsInstance<Player>().forEach {
                    addPlayerDemand(splitTerrainDemand, buildBoxes, activationBoxes, it)
                }
            }
        }
        val playerBoxNanos = System.nanoTime() - playerBoxStart

        val dirtyStart = System.nanoTime()
        // Dirty sections are processed before the demand update, so the same call covers both the
        // sections marked by block changes and the new demand boxes.
        terrainManager.updateDirtySections()
        val dirtyNanos = System.nanoTime() - dirtyStart
        val terrainStart = System.nanoTime()
        // In split mode build and activation use separate box lists; otherwise one shared list
        // serves both.
        val terrainDemand = if (splitTerrainDemand) {
            TerrainDemand(buildBoxes = buildBoxes, activationBoxes = activationBoxes)
        } else {
            TerrainDemand.shared(activationBoxes)
        }
        val terrainFrameStats = terrainManager.updateTerrain(terrainDemand)
        val terrainNanos = System.nanoTime() - terrainStart
        val totalTerrainRequestNanos = System.nanoTime() - tickStartNanos
        logRequestStepDiagnostics(
            totalNanos = totalTerrainRequestNanos,
            objectUpdateNanos = objectUpdateNanos,
            playerBoxNanos = playerBoxNanos,
            dirtyNanos = dirtyNanos,
            terrainNanos = terrainNanos,
            activationBoxCount = activationBoxes.size,
            terrainFrameStats = terrainFrameStats
        )
        signalPhysicsStep()
    }

    /**
     * A null request from the sequencer means no step is sent. trySend on a conflated channel
     * fails only once the channel is closed, and that failure is recorded.
     */
    private fun signalPhysicsStep() {
        val request = physicsStepSequencer.createRequest(
            gameTick = mcLevel.gameTime,
            requestedAtNanos = System.nanoTime()
        ) ?: return
        val sendResult = physicsTickChannel.trySend(request)
        if (sendResult.isFailure) physicsStepSequencer.recordSendFailure(request)
    }

    /**
     * With the local AABB refresh switch on, the world both replaces the shape and refreshes the
     * body's bounds; otherwise only the shape is set.
     */
    fun replaceTerrainCollisionShape(body: PhysicsRigidBody, newShape: CollisionShape) {
        if (localAabbRefreshEnabled()) {
            world.replaceCollisionShapeAndRefreshAabb(body, newShape)
        } else {
            body.setCollisionShape(newShape)
        }
    }

    /**
     * With the wake switch off, block changes are not queued at all. The position is copied into a
     * new BlockPos so a caller reusing a MutableBlockPos cannot change the queued value.
     */
    fun enqueueTerrainMutation(pos: BlockPos, gameTick: Long) {
        if (!terrainMutationWakeEnabled()) return
        terrainMutationInbox.enqueue(
            TerrainMutation(
                pos = BlockPos(pos.x, pos.y, pos.z),
                sequence = terrainMutationSequence.incrementAndGet(),
                gameTick = gameTick
            )
        )
    }

    /**
     * A block of the level changed: the terrain section holding it is built again at the next
     * step, and the change is queued to wake the bodies near it.
     */
    fun onBlockChanged(pos: BlockPos, gameTick: Long) {
        terrainManager.markDirty(pos.x, pos.y, pos.z)
        // markDirty always happens; the wake entry is dropped when the wake switch is off.
        enqueueTerrainMutation(pos, gameTick)
    }

    /**
     * Spreads the body wake for terrain changes over steps. It runs only on substep 0 with the
     * switch on. A batch of up to 32 mutations is taken, then each call tests up to min(remaining,
     * bodies, 4096) bodies from the cursor, stopping early after 64 wakes. The batch is
     * acknowledged only after a full pass. Example: 10,000 bodies take 4096, 4096, then 1808
     * across three steps.
     */
    private fun processTerrainMutationWakes() {
        if (!terrainMutationWakeEnabled() || currentPhysicsSubstepIndex != 0) return
        val wakeStart = System.nanoTime()
        if (activeTerrainMutationBatch.isEmpty()) {
            activeTerrainMutationBatch = terrainMutationInbox.snapshot(
                TERRAIN_MUTATION_SECTION_BUDGET
            )
            if (activeTerrainMutationBatch.isEmpty()) return
            activeTerrainMutationScanCursor = 0
            // The pass length is fixed at the body count when the batch is taken; if bodies are
            // added later, they may be missed or tested twice within the pass.
            activeTerrainMutationScansRemaining = world.pcoList.size
        }
        val wakeBoxes = activeTerrainMutationBatch.map { mutation ->
            mutation.wakeBox(TERRAIN_MUTATION_WAKE_RADIUS)
        }
        // Copied so indexing stays stable during this call; the cursor is wrapped against the
        // current size because the body count can change between steps.
        val bodies = world.pcoList.toList()
        var scannedBodies = 0
        var woken = 0
        // With no bodies there is nothing to wake, so the batch counts as done at once and is
        // acknowledged below.
        var scanPassCompleted = bodies.isEmpty()
        if (bodies.isNotEmpty()) {
            val scanBudget = minOf(
                activeTerrainMutationScansRemaining.coerceAtLeast(0),
                bodies.size,
                TERRAIN_MUTATION_BODY_SCAN_BUDGET
            )
            while (
                scannedBodies < scanBudget &&
                woken < TERRAIN_MUTATION_WAKE_BUDGET
            ) {
                // Modulo lets the scan wrap. Example: cursor 9 with 10 bodies tests index 9, then
                // 0, 1 and on.
                val body = bodies[(activeTerrainMutationScanCursor + scannedBodies) % bodies.size]
                // Only non-terrain rigid bodies qualify; the policy then weighs static, kinematic
                // and active flags, collision groups and overlap with any wake box.
                if (
                    body is PhysicsRigidBody &&
                    body.owner !is PhysicsChunkSection &&
                    TerrainMutationWakePolicy.shouldWake(
                        isStatic = body.isStatic,
                        isKinematic = body.isKinematic,
                        isActive = body.isActive,
                        collideWithGroups = body.collideWithGroups,
                        bodyBox = body.stateOf().cachedBoundingBox.toAABB(),
                        wakeBoxes = wakeBoxes
                    )
                ) {
                    // activate(true) forces the body awake even if it is already sleeping by
                    // choice.
                    body.activate(true)
                    woken++
                }
                scannedBodies++
            }
            activeTerrainMutationScanCursor =
                (activeTerrainMutationScanCursor + scannedBodies) % bodies.size
            activeTerrainMutationScansRemaining =
                (activeTerrainMutationScansRemaining - scannedBodies).coerceAtLeast(0)
            // The pass is complete only when the remaining count reaches zero; stopping early at
            // the wake budget leaves it above zero and the batch stays for the next step.
            scanPassCompleted = activeTerrainMutationScansRemaining == 0
        }
        if (scanPassCompleted) {
            activeTerrainMutationBatch.forEach(terrainMutationInbox::acknowledge)
            activeTerrainMutationBatch = emptyList()
            activeTerrainMutationScanCursor = 0
            activeTerrainMutationScansRemaining = 0
        }
        terrainMutationBodiesScanned += scannedBodies
        terrainMutationBodiesWoken += woken
        terrainMutationWakeNanos += System.nanoTime() - wakeStart
        val inboxStats = terrainMutationInbox.stats()
        // Adds the pending section count on every call that leaves work behind, so it is a running
        // sum of pending sections per call, not distinct sections. Example: 5 sections pending
        // over 3 calls adds 15.
        if (!scanPassCompleted || inboxStats.pendingSections > 0) {
            terrainMutationDeferredCount += inboxStats.pendingSections
        }
        // Volatile, replaced whole so readers on other threads see one consistent set of counters.
        terrainMutationWakeStats = TerrainMutationWakeStats(
            received = inboxStats.received,
            merged = inboxStats.merged,
            deferred = terrainMutationDeferredCount,
            dropped = inboxStats.dropped,
            pendingSections = inboxStats.pendingSections,
            bodiesScanned = terrainMutationBodiesScanned,
            bodiesWoken = terrainMutationBodiesWoken,
            wakeNanos = terrainMutationWakeNanos
        )
    }

    /**
     * Sets the bullet loggers to WARNING, opens a new sequencer epoch, resets the performance
     * recorder and probes native capabilities on the calling thread. All world setup then moves
     * onto the physics thread, and that coroutine becomes the step loop. requestStep does nothing
     * until the world assignment below has run.
     */
    fun start(onInitialized: (() -> Unit)? = null) {
        PhysicsRigidBody.logger2.level = java.util.logging.Level.WARNING
        physicsStepSequencer.openEpoch()
        physicsPerformanceRecorder.reset()
        New6Dof.logger2.level = java.util.logging.Level.WARNING
        val capabilities = PhysicsNativeCapabilities.probe()
        val multithreadedRequested = PhysicsNativeCapabilities.multithreadedSpaceRequested()
        val multithreadedRequest = PhysicsNativeCapabilities.decideMultithreadedSpace(
            requested = multithreadedRequested,
            capabilities = capabilities
        )
        SparkCore.LOGGER.info(
            "[PhysicsNativeCapabilities] name={} expectedVersion={} actualVersion={} versionMatches={} threadSafe={} debugBuild={} threadCount={} eligible={} reason={} probeFailure={}",
            name,
            capabilities.expectedVersion,
            capabilities.actualVersion ?: "unavailable",
            capabilities.versionMatches,
            capabilities.threadSafe,
            capabilities.debugBuild,
            capabilities.threadCount,
            capabilities.multithreadedEligible,
            capabilities.eligibilityReason,
            capabilities.probeFailure ?: "none"
        )
        scope.launch {
            // Recorded first, so close can tell whether it already runs on the physics thread.
            physicsOwnerThread = Thread.currentThread()
            world = PhysicsWorld(
                level = this@PhysicsLevel,
                multithreadedDecision = multithreadedRequest
            )
            SparkCore.LOGGER.info(
                "[PhysicsMultithreadedSpace] name={} requested={} admitted={} reason={} property={} mode={} solverCount={}",
                name,
                multithreadedRequest.requested,
                multithreadedRequest.admitted,
                multithreadedRequest.reason,
                "spark_core.physics_multithreaded_space",
                world.spaceMode.name.lowercase(),
                world.solverCount
            )
            if (diagnosticsEnabled()) {
                SparkCore.LOGGER.info(
                    "[PhysicsPerfConfig] name={} side={} mode={} solverCount={} warmupBatches={} sampleCapacity={} summaryIntervalBatches={}",
                    name,
                    if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                    world.spaceMode.name.lowercase(),
                    world.solverCount,
                    PHYSICS_PERF_WARMUP_BATCHES,
                    PHYSICS_PERF_SAMPLE_CAPACITY,
                    PHYSICS_PERF_LOG_INTERVAL_BATCHES
                )
            }
            // The snapshot switch is read only here; changing it later needs a restart.
            querySnapshot = if (physicsQuerySnapshotEnabled()) PhysicsQuerySnapshot() else null
            // The terrain and block shape managers are created on the physics thread after the
            // world, and requestStep uses both.
            terrainManager = PhysicsChunkManager(this@PhysicsLevel)
            blockShapeManager = BlockShapeManager(this@PhysicsLevel)
            // The callback runs on the physics thread once the world and managers exist and before
            // the loop takes its first request.
            onInitialized?.invoke()
            // Runs until the scope is cancelled or a substep throws; the exception then reaches
            // the scope's handler.
            run()
        }
    }

    /**
     * Runs once per start. The epoch is closed and the mutation inbox emptied first, then the
     * world and managers are destroyed on the physics thread. A call from that thread cleans up
     * inline, because runBlocking on it would wait for a dispatcher it occupies. Any other thread
     * blocks until the dispatcher runs the cleanup between steps.
     */
    override fun close() {
        if (!closeStarted.compareAndSet(false, true)) return
        physicsStepSequencer.closeEpoch()
        terrainMutationInbox.clear()
        fun cleanupPhysicsResources() {
            if (::terrainManager.isInitialized) terrainManager.destroy()
            if (::blockShapeManager.isInitialized) blockShapeManager.SHAPE_CACHE.clear()
            querySnapshot?.close()
            querySnapshot = null
            querySnapshotPublishedGameTick = Long.MIN_VALUE
            if (::world.isInitialized) {
                logPhysicsPerformanceSummary("close")
                val lifecycle = world.drainCollisionObjects()
                SparkCore.LOGGER.info(
                    "[PhysicsWorldLifecycle] name={} added={} removed={} live={} expectedLive={} accounted={} drained={} reason={}",
                    name,
                    lifecycle.added,
                    lifecycle.removed,
                    lifecycle.live,
                    lifecycle.expectedLive,
                    lifecycle.accounted,
                    lifecycle.drained,
                    lifecycle.reason
                )
                world.destroy()
            }
        }
        // The finally block resets shared state, cancels the scope and closes every executor even
        // if cleanup throws, so a later restart begins from empty queues and registries.
        try {
            if (Thread.currentThread() === physicsOwnerThread) {
                cleanupPhysicsResources()
            } else {
                runBlocking {
                    withContext(dispatcher) {
                        cleanupPhysicsResources()
                    }
                }
            }
        } finally {
            physicsOwnerThread = null
            stateFlow.value = PhysicsLevelState.IDLE
            hostManager.clear()
            entityPhysicsTickRegistry.clear()
            allSubstepEntityPhysicsTickRegistry.clear()
            activeTerrainMutationBatch = emptyList()
            activeTerrainMutationScanCursor = 0
            activeTerrainMutationScansRemaining = 0
            taskMap.clear()
            immediateQueue.clear()
            // The scope is cancelled before its dispatcher closes, so the step loop waiting on
            // receive is cancelled rather than left on a closed executor.
            scope.cancel("物理线程已关闭")
            dispatcher.close()
            (animGraphDispatcher as? ExecutorCoroutineDispatcher)?.close()
            entityAnimationBatchDispatcher.close()
        }
    }

    fun restart(resetCrashCount: Boolean = true) {
        // close forgets the entities registered for physics ticks; they joined once and stay.
        val registered = entityPhysicsTickRegistry.toList()
        val allSubsteps = allSubstepEntityPhysicsTickRegistry.toList()
        close()
        entityPhysicsTickRegistry += registered
        allSubstepEntityPhysicsTickRegistry += allSubsteps
        // Closed dispatchers cannot be reused, so new executors and a new scope are made before
        // start relaunches the loop.
        dispatcher = createPhysicsDispatcher()
        animGraphDispatcher = createAnimGraphDispatcher()
        entityAnimationBatchDispatcher = createEntityAnimationBatchDispatcher()
        scope = createPhysicsScope()
        closeStarted.set(false)
        start()
        // handleException passes false so consecutive crashes keep adding up in the tracker and
        // can stop recovery.
        if (resetCrashCount) {
            crashRecoveryTracker.reset()
        }
    }

    /**
     * Callback before each simulation substep. The configuration is logged once, every body's
     * isColliding flag is cleared and its Pre event fired, the level Pre event posted and ALL then
     * PRE tasks drained. Entities are then walked in list order: those fit for the batch collect
     * in pending, and any other entity first flushes pending, so events stay in list order.
     * Example: [A batch, B batch, P player, C batch] runs {A, B}, then P, then {C}.
     */
    override fun prePhysicsTick(space: PhysicsSpace, timeStep: Float) {
        if (!entityEventCadenceLogged) {
            entityEventCadenceLogged = true
            SparkCore.LOGGER.info(
                "[PhysicsEntityEventCadence] name={} allSubsteps={} defaultFirstSubstepOnly={}",
                name, entityEventAllSubsteps, !entityEventAllSubsteps
            )
            val configuredParallel = entityAnimationBatchParallelEnabled()
            SparkCore.LOGGER.info(
                "[PhysicsAnimationBatchConfig] name={} side={} directAnimation={} configuredBatch={} effectiveBatch={} workers={} adaptiveNpcCadence={} maxNpcCadence={}",
                name,
                if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                directAnimationEntityDispatchEnabled(),
                configuredParallel,
                animationBatchCircuitBreaker.isEnabled(configuredParallel),
                entityAnimationBatchWorkerCount(),
                AnimController.npcGraphAdaptiveCadenceEnabled(),
                AnimController.npcGraphMaxCadenceTicks()
            )
        }
        val eventStart = System.nanoTime()
        world.pcoList.forEach {
            // Cleared on every substep before the Pre events, so the flag only covers the current
            // substep.
            it.isColliding = false
            it.triggerEvent(PhysicsBodyEvent.PhysicsTick.Pre())
        }
        NeoForge.EVENT_BUS.post(PhysicsLevelTickEvent.Pre(this))
        currentStepPreEventNanos += System.nanoTime() - eventStart
        val taskStart = System.nanoTime()
        processTasks(PPhase.ALL)
        processTasks(PPhase.PRE)
        currentStepPreTaskNanos += System.nanoTime() - taskStart
        val entityEventStart = System.nanoTime()
        val directAnimationDispatch = directAnimationEntityDispatchEnabled()
        val parallelAnimationBatch = animationBatchCircuitBreaker.isEnabled(
            entityAnimationBatchParallelEnabled()
        )
        val animationBatchWorkerCount = entityAnimationBatchWorkerCount()
        val batchTimingEnabled = AnimationCrossEntityBatchDiagnostics.isEnabled
        val admissionDiagnosticsEnabled =
            AnimationCrossEntityBatchAdmissionDiagnostics.isEnabled()
        val animationBatchSide = if (mcLevel.isClientSide) "CLIENT" else "SERVER"
        val pendingAnimationBatch = mutableListOf<Entity>()
        entities.forEach { entity ->
            val animatable = entity as? IEntityAnimatable<*>
            val controller = animatable?.animController
            // Set before the substep filter, so controllers of skipped entities still learn the
            // current game tick.
            controller?.physicsStepGameTick = currentStepGameTick
            // An entity needs every substep if it is registered for that, tracks IK snapshot
            // targets, or its graph definition enables the rig pass.
            val requiresAllSubsteps = requiresAllSubstepPhysicsEntityEvents(
                registeredForAllSubsteps = entity in allSubstepEntityPhysicsTickRegistry,
                tracksSkeletonIkTargets = controller?.enableIkSnapshot ?: false,
                physicsGraphWantsAllSubsteps =
                    controller?.graphAnimController?.graphInstance?.definition?.rigPassEnabled ?: false
            )
            if (!shouldDispatchPhysicsEntityTickEvent(
                    physicsSubStep = currentPhysicsSubstepIndex,
                    physicsSubSteps = currentPhysicsSubstepCount,
                    entityEventAllSubsteps = entityEventAllSubsteps,
                    requiresAllSubsteps = requiresAllSubsteps
                )
            ) {
                // An entity filtered out for this substep gets no event and does not flush the
                // pending batch.
                return@forEach
            }
            // Players, entities needing every substep and non-animatables never enter the batch,
            // and the controller is asked for its own admission reason only after these checks
            // pass.
            val baseEligibility =
                parallelAnimationBatch &&
                    directAnimationDispatch &&
                    controller != null &&
                    entity !is Player &&
                    !requiresAllSubsteps
            val controllerSafety = if (baseEligibility) {
                checkNotNull(controller).crossEntityPhysicsBatchAdmissionReason()
            } else {
                AnimationBatchAdmissionReason.ELIGIBLE
            }
            // The classified reason feeds the admission diagnostics and tells whether the
            // controller itself is eligible for the final check below.
            val admissionReason = classifyAnimationBatchAdmission(
                batchEnabled = parallelAnimationBatch,
                directAnimationEnabled = directAnimationDispatch,
                isAnimatable = controller != null,
                isPlayer = entity is Player,
                requiresHighFrequency = requiresAllSubsteps,
                controllerReason = controllerSafety
            )
            val controllerEligible = admissionReason == AnimationBatchAdmissionReason.ELIGIBLE
            val batchEligible = supportsAnimationCrossEntityBatch(
                batchEnabled = parallelAnimationBatch,
                directAnimationEnabled = directAnimationDispatch,
                isAnimatable = controller != null,
                isPlayer = entity is Player,
                requiresHighFrequency = requiresAllSubsteps,
                controllerSafe = controllerEligible
            )
            if (admissionDiagnosticsEnabled) {
                val effectiveReason = if (batchEligible) {
                    AnimationBatchAdmissionReason.ELIGIBLE
                } else {
                    admissionReason
                }
                AnimationCrossEntityBatchAdmissionDiagnostics.recordAdmission(
                    animationBatchSide,
                    effectiveReason
                )
            }
            if (batchEligible) {
                pendingAnimationBatch += entity
                return@forEach
            }
            // Flushing first keeps event order equal to entity list order even with a serial
            // entity in the middle.
            flushPendingAnimationBatch(
                pending = pendingAnimationBatch,
                workerCount = animationBatchWorkerCount,
                admissionDiagnosticsEnabled = admissionDiagnosticsEnabled,
                animationBatchSide = animationBatchSide,
                batchTimingEnabled = batchTimingEnabled,
                directAnimationDispatch = directAnimationDispatch
            )
            dispatchAndRecordSerial(directAnimationDispatch, entity)
        }
        // Entities left pending at the end of the list run here.
        flushPendingAnimationBatch(
            pending = pendingAnimationBatch,
            workerCount = animationBatchWorkerCount,
            admissionDiagnosticsEnabled = admissionDiagnosticsEnabled,
            animationBatchSide = animationBatchSide,
            batchTimingEnabled = batchTimingEnabled,
            directAnimationDispatch = directAnimationDispatch
        )
        // Includes both batched and serial dispatch, plus the admission checks.
        currentStepEntityEventNanos += System.nanoTime() - entityEventStart
    }

    /**
     * Callback after each simulation substep. It fires every body's Post event and the level Post
     * event, then drains ALL and POST tasks; ALL-phase tasks therefore run in both callbacks. Only
     * the last substep publishes the query snapshot, so readers never see a half-finished step.
     * The publish time is counted as post-task time.
     */
    override fun physicsTick(space: PhysicsSpace, timeStep: Float) {
        val eventStart = System.nanoTime()
        world.pcoList.forEach { it.triggerEvent(PhysicsBodyEvent.PhysicsTick.Post()) }
        NeoForge.EVENT_BUS.post(PhysicsLevelTickEvent.Post(this))
        currentStepPostEventNanos += System.nanoTime() - eventStart
        val taskStart = System.nanoTime()
        processTasks(PPhase.ALL)
        processTasks(PPhase.POST)
        if (currentPhysicsSubstepIndex == currentPhysicsSubstepCount - 1) {
            querySnapshot?.let { snapshot ->
                val publishedSequence = querySnapshotPublishSequence.incrementAndGet()
                // The publish tick is recorded only when the snapshot is ready and holds the
                // sequence just issued, which keeps freshAnimationQueryView from accepting a
                // failed publish.
                snapshot.publish(world.pcoList, publishedSequence)
                if (
                    snapshot.isReady &&
                    snapshot.publishedPhysicsSequence == publishedSequence
                ) {
                    querySnapshotPublishedGameTick = mcLevel.gameTime
                }
            }
        }
        currentStepPostTaskNanos += System.nanoTime() - taskStart
    }

    /**
     * 统计世界中物理对象的类别与主要持有者，用于过载日志。
     */
    private fun collectPhysicsObjectStats(): PhysicsObjectStats {
        // linkedMapOf fixes the print order and lists every category even at zero.
        val categoryCounts = linkedMapOf(
            "terrain" to 0,
            "model" to 0,
            "hitbox" to 0,
            "rigid_entity" to 0,
            "entity" to 0,
            "host" to 0,
            "unknown" to 0
        )
        val ownerCounts = HashMap<String, Int>()
        var rigidBodies = 0
        var staticBodies = 0
        var kinematicBodies = 0

        world.pcoList.forEach { pco ->
            val owner = pco.owner
            val name = pco.name ?: ""
            val category = physicsObjectCategory(pco, owner, name)
            categoryCounts[category] = (categoryCounts[category] ?: 0) + 1
            if (pco.isStatic) staticBodies++
            if (pco is PhysicsRigidBody) {
                rigidBodies++
                if (pco.isKinematic) kinematicBodies++
            }
            // Terrain is left out of the owner ranking so section bodies do not crowd out entity
            // and host owners.
            if (owner != null && category != "terrain") {
                val ownerName = physicsOwnerLabel(owner)
                ownerCounts[ownerName] = (ownerCounts[ownerName] ?: 0) + 1
            }
        }

        val categorySummary = categoryCounts.entries.joinToString(", ") { "${it.key}=${it.value}" }
        // Top five owners by count; equal counts come in HashMap order, and an empty map prints
        // "none".
        val topOwnersSummary = ownerCounts.entries
            .sortedByDescending { it.value }
            .take(5)
            .joinToString(", ") { "${it.key}=${it.value}" }
            .ifBlank { "none" }

        return PhysicsObjectStats(
            total = world.pcoList.size,
            rigidBodies = rigidBodies,
            staticBodies = staticBodies,
            kinematicBodies = kinematicBodies,
            categorySummary = categorySummary,
            topOwnersSummary = topOwnersSummary
        )
    }

    /**
     * The first matching rule wins. Example: an Entity-owned body named "hitbox:..." counts as
     * hitbox, not entity.
     */
    private fun physicsObjectCategory(pco: PhysicsCollisionObject, owner: Any?, name: String): String {
        return when {
            owner is PhysicsChunkSection || name.startsWith("section_") -> "terrain"
            name.startsWith("omodel:") -> "model"
            name.startsWith("hitbox:") || name.startsWith("hitbox-debug:") || owner?.javaClass?.simpleName == "HitboxSensorOwner" -> "hitbox"
            owner is RigidBodyEntity -> "rigid_entity"
            owner is Entity -> "entity"
            owner != null -> "host"
            else -> "unknown"
        }
    }

    /**
     * Entities show type and id; other owners show the class simple name, or the full name when
     * the simple name is blank, as with anonymous classes.
     */
    private fun physicsOwnerLabel(owner: Any): String {
        return when (owner) {
            is Entity -> "${owner.type.descriptionId}#${owner.id}"
            else -> owner.javaClass.simpleName.ifBlank { owner.javaClass.name }
        }
    }

    private data class PhysicsObjectStats(
        val total: Int,
        val rigidBodies: Int,
        val staticBodies: Int,
        val kinematicBodies: Int,
        val categorySummary: String,
        val topOwnersSummary: String
    )

    /**
     * One step's timing breakdown; EMPTY is the value before any step completes.
     */
    private data class PhysicsStepDiagnostics(
        val totalNanos: Long,
        val physicsStepNanos: Long,
        val preEventNanos: Long,
        val preTaskNanos: Long,
        val entityEventNanos: Long,
        val entityEventCount: Int,
        val slowestEntityEventNanos: Long,
        val slowestEntityEventLabel: String,
        val entityEventTop: List<EntityEventSample>,
        val postEventNanos: Long,
        val postTaskNanos: Long,
        val steps: Int
    ) {
        companion object {
            val EMPTY = PhysicsStepDiagnostics(
                totalNanos = 0L,
                preEventNanos = 0L,
                preTaskNanos = 0L,
                entityEventNanos = 0L,
                entityEventCount = 0,
                slowestEntityEventNanos = 0L,
                slowestEntityEventLabel = "none",
                entityEventTop = emptyList(),
                postEventNanos = 0L,
                postTaskNanos = 0L,
                physicsStepNanos = 0L,
                steps = 0
            )
        }
    }

    private data class EntityEventSample(
        val label: String,
        val durationNanos: Long
    )

    /**
     * Called by the scope's exception handler for uncaught failures in the physics coroutine.
     * restart(false) keeps the crash count, so repeated crashes end recovery once the tracker says
     * no.
     */
    protected fun handleException(context: CoroutineContext, exception: Throwable) {
        SparkCore.LOGGER.error("物理线程崩溃！尝试重启...", exception)
        if (crashRecoveryTracker.recordFailureAndShouldRestart()) {
            restart(false)
        } else {
            SparkCore.LOGGER.error("物理线程连续崩溃，停止恢复！")
        }
    }

    fun registerEntityPhysicsTick(entity: Entity) {
        // The one-argument form registers for every substep.
        registerEntityPhysicsTick(entity, requiresAllSubsteps = true)
    }

    fun registerEntityPhysicsTick(entity: Entity, requiresAllSubsteps: Boolean) {
        // Entities from another level, checked by reference, are ignored.
        if (entity.level() !== mcLevel) return
        entityPhysicsTickRegistry += entity
        // Without requiresAllSubsteps the entity is only in the main registry and gets the default
        // substep cadence.
        if (requiresAllSubsteps) {
            allSubstepEntityPhysicsTickRegistry += entity
        }
    }

    fun unregisterEntityPhysicsTick(entity: Entity) {
        entityPhysicsTickRegistry -= entity
        allSubstepEntityPhysicsTickRegistry -= entity
    }

    /**
     * Entities that are neither animatable nor players are not registered by this method.
     */
    fun registerBuiltInEntityPhysicsTick(entity: Entity) {
        // 可动画实体与玩家默认注册，不要求每个子步都派发。
        if (entity is IEntityAnimatable<*> || entity is Player) {
            registerEntityPhysicsTick(entity, requiresAllSubsteps = false)
        }
    }

    /**
     * Drops removed entities and ones now in a different level; the registry itself is left
     * unchanged.
     */
    protected fun registeredEntityPhysicsTicks(): List<Entity> {
        return entityPhysicsTickRegistry.filter { !it.isRemoved && it.level() === mcLevel }
    }

    /**
     * Called from requestStep on the calling thread; the order of the returned list is the order
     * entity events run in.
     */
    abstract fun requestEntities(): List<Entity>

    /**
     * Sums each animatable's last graph evaluate time for the overload log; a failed graph lookup
     * counts as zero.
     */
    private fun collectAnimGraphTime(): Long {
        return entities.sumOf {
            val animatable = it as? IEntityAnimatable<*>
            val controller = animatable?.animController
            val graphInstance = try { controller?.graphInstance } catch (_: Exception) { null }
            graphInstance?.lastEvaluateTime ?: 0L
        }
    }

    private fun resetStepDiagnostics() {
        currentStepPreEventNanos = 0L
        currentStepPreTaskNanos = 0L
        currentStepEntityEventNanos = 0L
        currentStepEntityEventCount = 0
        currentStepSlowestEntityEventNanos = 0L
        currentStepSlowestEntityEventLabel = "none"
        currentStepEntityEventTop = mutableListOf()
        currentStepPostEventNanos = 0L
        currentStepPostTaskNanos = 0L
    }

    private fun queuedTaskCount(): Int {
        // Counts both named and immediate tasks across all phases.
        return taskMap.values.sumOf { it.size } + immediateQueue.values.sumOf { it.size }
    }

    /**
     * Logs a step when its total or entity time reaches the slow threshold, else at most once per
     * 20 substeps. The tick counter is shared with the request diagnostics, so one log delays the
     * other.
     */
    private fun logCompletedStepDiagnostics(step: PhysicsStepDiagnostics) {
        if (!diagnosticsEnabled()) return
        val shouldLogSlowStep = step.totalNanos >= diagnosticsSlowThresholdNanos() ||
            step.entityEventNanos >= diagnosticsSlowThresholdNanos()
        if (!shouldLogSlowStep && tickCount - lastDiagnosticsLogTick < 20) {
            return
        }
        lastDiagnosticsLogTick = tickCount
        SparkCore.LOGGER.info(
            "[PhysicsDiagStep] name={} tick={} total={}ms physicsStep={}ms preEvent={}ms preTask={}ms entityEvent={}ms postEvent={}ms postTask={}ms steps={} requestEntities={}ms entities={} players={} animatables={} bodies={} terrainStats={} queuedTasks={}",
            name,
            tickCount,
            step.totalNanos.nanosToMillis(),
            step.physicsStepNanos.nanosToMillis(),
            step.preEventNanos.nanosToMillis(),
            step.preTaskNanos.nanosToMillis(),
            step.entityEventNanos.nanosToMillis(),
            step.postEventNanos.nanosToMillis(),
            step.postTaskNanos.nanosToMillis(),
            step.steps,
            currentRequestEntitiesNanos.nanosToMillis(),
            currentRequestEntityCount,
            currentRequestPlayerCount,
            currentRequestAnimatableCount,
            world.pcoList.size,
            terrainManager.stats,
            queuedTaskCount()
        )
        if (step.entityEventNanos > 0L) {
            SparkCore.LOGGER.info(
                "[PhysicsDiagEntity] name={} tick={} total={}ms count={} avg={}ms expectedRepeats={} slowest={}ms entity={} top={}",
                name,
                tickCount,
                step.entityEventNanos.nanosToMillis(),
                step.entityEventCount,
                if (step.entityEventCount > 0) (step.entityEventNanos / step.entityEventCount).nanosToMillis() else 0L,
                step.steps,
                step.slowestEntityEventNanos.nanosToMillis(),
                step.slowestEntityEventLabel,
                step.entityEventTop.joinToString("|") { sample ->
                    "${sample.durationNanos.nanosToMillis()}ms ${sample.label}"
                }
            )
        }
    }

    /**
     * Nothing is logged when diagnostics are off, before the world exists, or when the recorder
     * has no summary.
     */
    private fun logPhysicsPerformanceSummary(reason: String) {
        if (!diagnosticsEnabled() || !::world.isInitialized) return
        val summary = physicsPerformanceRecorder.snapshot() ?: return
        SparkCore.LOGGER.info(
            "[PhysicsPerfSummary] name={} side={} mode={} solverCount={} reason={} observedBatches={} warmupSkipped={} recordedBatches={} windowSamples={} sampleCapacity={} peakBodies={} batchAvgUs={} batchP50Us={} batchP95Us={} batchP99Us={} batchMaxUs={} solveAvgUs={} solveP50Us={} solveP95Us={} solveP99Us={} solveMaxUs={}",
            name,
            if (mcLevel.isClientSide) "CLIENT" else "SERVER",
            world.spaceMode.name.lowercase(),
            world.solverCount,
            reason,
            summary.observedBatches,
            summary.warmupSkipped,
            summary.recordedBatches,
            summary.windowSamples,
            summary.capacity,
            summary.peakBodies,
            summary.batchAverageNanos / 1_000L,
            summary.batchP50Nanos / 1_000L,
            summary.batchP95Nanos / 1_000L,
            summary.batchP99Nanos / 1_000L,
            summary.batchMaxNanos / 1_000L,
            summary.solveAverageNanos / 1_000L,
            summary.solveP50Nanos / 1_000L,
            summary.solveP95Nanos / 1_000L,
            summary.solveP99Nanos / 1_000L,
            summary.solveMaxNanos / 1_000L
        )
    }

    /**
     * Logs a request when total, dirty or terrain time reaches the threshold, or on the shared
     * 20-substep interval.
     */
    private fun logRequestStepDiagnostics(
        totalNanos: Long,
        objectUpdateNanos: Long,
        playerBoxNanos: Long,
        dirtyNanos: Long,
        terrainNanos: Long,
        activationBoxCount: Int,
        terrainFrameStats: PhysicsChunkManager.TerrainFrameStats
    ) {
        if (!diagnosticsEnabled()) return
        val shouldLogSlowStep = totalNanos >= diagnosticsSlowThresholdNanos() ||
            dirtyNanos >= diagnosticsSlowThresholdNanos() ||
            terrainNanos >= diagnosticsSlowThresholdNanos()
        if (!shouldLogSlowStep && tickCount - lastDiagnosticsLogTick < 20) {
            return
        }
        lastDiagnosticsLogTick = tickCount
        SparkCore.LOGGER.info(
            "[PhysicsDiagRequest] name={} tick={} total={}ms bodyUpdate={}ms playerBoxes={}ms dirtySections={}ms terrainUpdate={}ms activationBoxes={} bodies={} chunksLoaded={} terrainFrame=[{}] terrainStats={}",
            name,
            tickCount,
            totalNanos.nanosToMillis(),
            objectUpdateNanos.nanosToMillis(),
            playerBoxNanos.nanosToMillis(),
            dirtyNanos.nanosToMillis(),
            terrainNanos.nanosToMillis(),
            activationBoxCount,
            world.pcoList.size,
            mcLevel.chunkSource.loadedChunksCount,
            terrainFrameStats,
            terrainManager.stats
        )
    }

    /**
     * Truncates: 1,999,999 ns prints as 1 ms.
     */
    private fun Long.nanosToMillis(): Long = this / 1_000_000L

    /**
     * Includes the block position, so an entity that moves gets a new label and its own detail-log
     * throttle.
     */
    private fun entityDiagnosticLabel(entity: Entity): String {
        return "${entity.type.descriptionId}#${entity.id}@${entity.blockPosition().toShortString()}"
    }

    /**
     * Only events at or above the slow threshold log, each label at most once per 20 substeps.
     */
    private fun logSlowEntityEvent(entity: Entity, durationNanos: Long) {
        if (!diagnosticsEnabled()) return
        if (durationNanos < diagnosticsSlowThresholdNanos()) return
        val label = entityDiagnosticLabel(entity)
        val lastLogTick = lastEntityEventDetailLogTick[label]
        if (lastLogTick != null && tickCount - lastLogTick < 20) return
        lastEntityEventDetailLogTick[label] = tickCount

        val velocity = entity.deltaMovement
        SparkCore.LOGGER.info(
            "[PhysicsDiagEntityDetail] name={} tick={} entity={} duration={}ms side={} pos={} velocity=({}, {}, {}) passengers={} vehicle={} chunksLoaded={} bodies={} terrainStats={}",
            name,
            tickCount,
            label,
            durationNanos.nanosToMillis(),
            if (mcLevel.isClientSide) "CLIENT" else "SERVER",
            entity.blockPosition().toShortString(),
            velocity.x.formatDiagDouble(),
            velocity.y.formatDiagDouble(),
            velocity.z.formatDiagDouble(),
            entity.passengers.size,
            entity.vehicle?.type?.descriptionId ?: "none",
            mcLevel.chunkSource.loadedChunksCount,
            if (::world.isInitialized) world.pcoList.size else 0,
            if (::terrainManager.isInitialized) terrainManager.stats.toString() else "uninitialized"
        )
    }

    /**
     * Keeps the five slowest: append, sort descending, drop the last past the limit. Example:
     * holding 9, 7, 5, 3, 2 ms and adding 4 ms leaves 9, 7, 5, 4, 3.
     */
    private fun recordEntityEventSample(entity: Entity, durationNanos: Long) {
        if (!diagnosticsEnabled()) return
        currentStepEntityEventTop.add(
            EntityEventSample(
                label = entityDiagnosticLabel(entity),
                durationNanos = durationNanos
            )
        )
        currentStepEntityEventTop.sortByDescending { it.durationNanos }
        if (currentStepEntityEventTop.size > ENTITY_EVENT_TOP_LIMIT) {
            currentStepEntityEventTop.removeAt(currentStepEntityEventTop.lastIndex)
        }
    }

    private fun Double.formatDiagDouble(): String {
        // Locale.ROOT keeps a dot as the decimal mark whatever the system locale.
        return "%.3f".format(Locale.ROOT, this)
    }

    /**
     * Split mode adds separate build and activation boxes from the player's box, motion and look
     * vector; legacy mode adds one activation box only.
     */
    private fun addPlayerDemand(
        splitTerrainDemand: Boolean,
        buildBoxes: MutableList<AABB>,
        activationBoxes: MutableList<AABB>,
        player: Player
    ) {
        if (splitTerrainDemand) {
            val demand = TerrainDemandPolicy.splitPlayerDemand(
                playerBox = player.boundingBox,
                deltaMovement = player.deltaMovement,
                lookVector = player.lookAngle
            )
            buildBoxes += demand.buildBox
            activationBoxes += demand.activationBox
        } else {
            activationBoxes += TerrainDemandPolicy.legacyPlayerBox(
                playerBox = player.boundingBox,
                deltaMovement = player.deltaMovement,
                lookVector = player.lookAngle
            )
        }
    }

    /**
     * With direct dispatch an animatable is ticked through AnimApplier without the event bus; all
     * other entities get a PhysicsEntityTickEvent.
     */
    private fun dispatchSerial(directAnimationDispatch: Boolean, entity: Entity) {
        if (directAnimationDispatch && entity is IEntityAnimatable<*>) {
            AnimApplier.dispatchPhysicsEntityTick(
                entity = entity,
                physicsSubStep = currentPhysicsSubstepIndex,
                physicsSubSteps = currentPhysicsSubstepCount
            )
            return
        }
        NeoForge.EVENT_BUS.post(
            PhysicsEntityTickEvent(
                entity = entity,
                physicsSubStep = currentPhysicsSubstepIndex,
                physicsSubSteps = currentPhysicsSubstepCount
            )
        )
    }

    /**
     * Times one serial dispatch and feeds the count, the slowest record, the top list and the slow
     * log.
     */
    private fun dispatchAndRecordSerial(directAnimationDispatch: Boolean, entity: Entity) {
        val singleStart = System.nanoTime()
        dispatchSerial(directAnimationDispatch, entity)
        val singleNanos = System.nanoTime() - singleStart
        currentStepEntityEventCount++
        if (singleNanos > currentStepSlowestEntityEventNanos) {
            currentStepSlowestEntityEventNanos = singleNanos
            currentStepSlowestEntityEventLabel = entityDiagnosticLabel(entity)
        }
        recordEntityEventSample(entity, singleNanos)
        logSlowEntityEvent(entity, singleNanos)
    }

    /**
     * The evaluate stage of a cross-entity batch: every entity's evaluation runs on the batch
     * workers, and the results come back in queue order.
     */
    private suspend fun <T> evaluateCrossEntityBatch(
        contributionQueue: List<Pair<Entity, T>>,
        animationBatchSide: String
    ) = parallelMapOrderedSuspend(
        inputs = contributionQueue,
        dispatcher = entityAnimationBatchDispatcher,
        diagnostic = AnimationParallelStageContext(source = name, side = animationBatchSide, stage = "evaluate")
    ) { (entity, ticket) ->
        entity to (entity as IEntityAnimatable<*>).animController.evaluateCrossEntityPhysicsBatch(ticket)
    }

    /**
     * Runs the pending entities as one five-stage batch. Capture, finish and commit run in order
     * on the physics thread; update and evaluate run on the batch workers with results kept in
     * input order. Batches too small for the worker count run serially. A capture failure makes
     * only this batch serial; any later failure trips the circuit breaker and is rethrown.
     */
    private fun flushPendingAnimationBatch(
        pending: MutableList<Entity>,
        workerCount: Int,
        admissionDiagnosticsEnabled: Boolean,
        animationBatchSide: String,
        batchTimingEnabled: Boolean,
        directAnimationDispatch: Boolean
    ) {
        if (pending.isEmpty()) return
        // Copied and cleared so the caller's pending list is ready for the next run of
        // batch-eligible entities.
        val batch = pending.toList()
        pending.clear()
        if (!shouldRunParallelAnimationBatch(batch.size, workerCount)) {
            if (admissionDiagnosticsEnabled) {
                AnimationCrossEntityBatchAdmissionDiagnostics.recordSmallBatch(
                    animationBatchSide,
                    batch.size
                )
            }
            batch.forEach { dispatchAndRecordSerial(directAnimationDispatch, it) }
            return
        }
        try {
            val batchStarted = System.nanoTime()
            val orderOracle = if (batchTimingEnabled) {
                AnimationFiveStageOrderOracle()
            } else {
                null
            }
            var stageStarted = if (batchTimingEnabled) batchStarted else 0L
            // Every entity shares the batch start time, so its recorded duration runs from batch
            // start to its own commit and grows along the batch. Example: commits at 5 ms and 6 ms
            // record 5 and 6 ms.
            val startedByEntity = batch.associateWith { batchStarted }

            // 在当前线程按顺序捕获每个实体的批处理请求；捕获失败时整批回退为串行派发。
            orderOracle?.enter(AnimationFiveStage.CAPTURE)
            val captured = try {
                batch.map { entity ->
                    val controller = (entity as IEntityAnimatable<*>).animController
                    // The substep is marked on every controller before capture so its diagnostics
                    // know which substep the batch belongs to.
                    controller.markPhysicsSubstepForDiagnostics(
                        currentPhysicsSubstepIndex,
                        currentPhysicsSubstepCount
                    )
                    entity to controller.prepareCrossEntityPhysicsBatch()
                }
            } catch (exception: Exception) {
                SparkCore.LOGGER.warn(
                    "[PhysicsAnimationBatchCaptureFallback] name={} side={} batchSize={} fallback=serial_current_batch",
                    name,
                    if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                    batch.size,
                    exception
                )
                batch.forEach { dispatchAndRecordSerial(directAnimationDispatch, it) }
                return
            }
            val captureNanos = if (batchTimingEnabled) System.nanoTime() - stageStarted else 0L
            if (batchTimingEnabled) {
                stageStarted = System.nanoTime()
            }

            // 在批处理线程池上并行执行 update，结果保持原有顺序。
            orderOracle?.enter(AnimationFiveStage.UPDATE)
            // update runs directly on the batch executor; this call waits for all results before
            // going on.
            val updated = parallelMapOrdered(
                inputs = captured,
                executor = entityAnimationBatchDispatcher.executor,
                diagnostic = AnimationParallelStageContext(
                    source = name,
                    side = animationBatchSide,
                    stage = "update"
                )
            ) { (entity, ticket) ->
                entity to (entity as IEntityAnimatable<*>).animController.updateCrossEntityPhysicsBatch(ticket)
            }
            val updateBarrierNanos = if (batchTimingEnabled) System.nanoTime() - stageStarted else 0L
            if (batchTimingEnabled) {
                stageStarted = System.nanoTime()
            }

            // 整批 update 完成后再按顺序收尾。
            orderOracle?.enter(AnimationFiveStage.FINISH_UPDATE)
            // Runs only after every update has finished, in batch order, on the physics thread.
            val updateFinished = updated.map { (entity, ticket) ->
                entity to (entity as IEntityAnimatable<*>).animController.finishCrossEntityPhysicsBatchUpdate(ticket)
            }
            val finishUpdateNanos = if (batchTimingEnabled) System.nanoTime() - stageStarted else 0L
            if (batchTimingEnabled) {
                stageStarted = System.nanoTime()
            }

            // 阻塞等待整批 evaluate 完成。
            orderOracle?.enter(AnimationFiveStage.EVALUATE)
            // runBlocking holds the physics thread until every evaluation is done, so the substep
            // does not go on with half-evaluated animation.
            val evaluated = runBlocking {
                evaluateCrossEntityBatch(
                    contributionQueue = updateFinished,
                    animationBatchSide = animationBatchSide
                )
            }
            val evaluateBarrierNanos = if (batchTimingEnabled) System.nanoTime() - stageStarted else 0L
            if (batchTimingEnabled) {
                stageStarted = System.nanoTime()
            }

            // 按队列顺序提交结果并记录每个实体的耗时。
            orderOracle?.enter(AnimationFiveStage.COMMIT)
            evaluated.forEach { (entity, ticket) ->
                (entity as IEntityAnimatable<*>).animController.commitCrossEntityPhysicsBatch(ticket)
                // Every batch entity is a key in startedByEntity, so the lookup always has a
                // value.
                val singleNanos = System.nanoTime() - checkNotNull(startedByEntity[entity])
                currentStepEntityEventCount++
                if (singleNanos > currentStepSlowestEntityEventNanos) {
                    currentStepSlowestEntityEventNanos = singleNanos
                    currentStepSlowestEntityEventLabel = entityDiagnosticLabel(entity)
                }
                recordEntityEventSample(entity, singleNanos)
                logSlowEntityEvent(entity, singleNanos)
            }
            val commitNanos = if (batchTimingEnabled) System.nanoTime() - stageStarted else 0L
            if (batchTimingEnabled) {
                // The order oracle is finished only when timing is on, because it exists only
                // then.
                orderOracle?.complete()
                AnimationCrossEntityBatchDiagnostics.record(
                    AnimationCrossEntityBatchTiming(
                        source = name,
                        side = if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                        batchSize = batch.size,
                        captureNanos = captureNanos,
                        updateBarrierNanos = updateBarrierNanos,
                        finishUpdateNanos = finishUpdateNanos,
                        evaluateBarrierNanos = evaluateBarrierNanos,
                        commitNanos = commitNanos
                    )
                )
            }
            if (admissionDiagnosticsEnabled) {
                AnimationCrossEntityBatchAdmissionDiagnostics.recordParallelBatch(
                    animationBatchSide,
                    batch.size
                )
            }
            return
        } catch (exception: Exception) {
            // Returns true only on the call that actually disables the batch, so the error is
            // logged once; the exception is rethrown to the caller of prePhysicsTick.
            val justDisabled = animationBatchCircuitBreaker.disableAfterFailure()
            if (justDisabled) {
                SparkCore.LOGGER.error(
                    "[PhysicsAnimationBatchDisabled] name={} side={} reason=batch_failure fallback=serial_after_recovery",
                    name,
                    if (mcLevel.isClientSide) "CLIENT" else "SERVER",
                    exception
                )
            }
            throw exception
        }
    }

}

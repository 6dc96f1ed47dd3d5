/*
 * Walks a detached server player, driven by the Spark animation graph, up a half-block slab step
 * and checks that the stair, mesh recovery and LegIK stages publish their state. The test builds a
 * stone floor with a slab strip and switches the player to the layered locomotion graph. It
 * installs a debug hook that captures per-leg LegIK data after each graph evaluation. Ticks 1–20
 * only activate physics terrain; ticks 21–80 also push the player forward, run the physics tick
 * and fold each reading into one StairIkObservations. Tick 81 removes the callback and hook, then
 * asserts on the accumulated flags and error maxima.
 */
package cn.tallenia.spark_core.gametest

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.data.SupportGeometryData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.integration.ScriptOutputCallback
import cn.tallenia.spark_core.animation.parallel_graph.integration.ServerGraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.nodes.resolveForcedFootLockReachGuardTarget
import cn.tallenia.spark_core.animation.parallel_graph.nodes.transformComponentPositionToWorld
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.AbilitySystemComponent
import com.mojang.authlib.GameProfile
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.SlabBlock
import net.minecraft.world.level.block.state.properties.SlabType
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.gametest.GameTestHolder
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate
import org.joml.Matrix4f
import org.joml.Vector3f
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import cn.tallenia.spark_core.physics.level.physicsLevel

/**
 * With template prefixing turned off, the "stair_mesh_restore_ik" template name is used as written
 * rather than prefixed with the class name.
 */
@GameTestHolder("spark_core")
@PrefixGameTestTemplate(false)
object StairMeshRestoreIkGameTests {

    private val logger = SparkCore.logger("StairMeshRestoreIkGameTests")
    /**
     * The graph that ensurePlayerGraph switches to; if the switch fails, the test fails.
     */
    private val playerGraphId = ResourceLocation.fromNamespaceAndPath("sparkcore", "player_layered_locomotion")
    /**
     * Set on the model controller before the graph switch, so the hook can read bones from this
     * model during evaluation.
     */
    private val steveModelIndex = ModelIndex("entity", ResourceLocation.withDefaultNamespace("steve"))

    /**
     * Number of sampled ticks after the prewarm; with 20 prewarm ticks, the final assertions run
     * at tick 81, well inside the 260-tick timeout.
     */
    private const val OBSERVATION_TICKS = 60L
    /**
     * Ticks spent only loading fixture terrain into the physics level before the player starts
     * moving.
     */
    private const val PHYSICS_PREWARM_TICKS = 20L
    /**
     * Requested travel per tick along +Z; 60 ticks request 4.5 blocks, enough to carry the player
     * from z 1.15 past the slab edge at z 3.
     */
    private const val FORWARD_MOVE_PER_TICK = 0.075
    /**
     * Applied directly to the anim controller's mesh compensation restore speed.
     */
    private const val FAST_MESH_RESTORE_SPEED = 18.0
    /**
     * Fed to the graph through the script output callback rather than set on a controller.
     */
    private const val FAST_FOOT_LOCK_RESTORE_SPEED = 18.0
    /**
     * Distance in blocks between a solved foot and its target above which a tick counts as a lock
     * miss; also the bound for the front and rear lock error assertions.
     */
    private const val LOCK_MISS_THRESHOLD = 0.02

    @GameTest(
        template = "stair_mesh_restore_ik",
        timeoutTicks = 20 * 13,
    )
    @JvmStatic
    fun fastMeshRestoreFrontLegIkDiagnostics(helper: GameTestHelper) {
        // Setting this environment variable to true passes the test at once without building
        // anything.
        if (System.getenv("SPARK_GRAPH_PERF_ONLY") == "true") {
            helper.succeed()
            return
        }
        logger.info("[StairMeshRestoreIK] starting full-chain GameTest")
        // The fixture must exist before the player is placed, because the start position sits on
        // its floor.
        buildHalfBlockStairFixture(helper)
        val player = createDetachedServerPlayer(helper)
        placePlayerAtStart(helper, player)
        // The cast fails unless the player class carries the Spark animatable interface; the test
        // then fails and stops.
        val animatable = (player as? IAnimatable<*>) ?: run {
            helper.fail("GameTest player is not Spark IAnimatable")
            return
        }
        animatable.modelController.setModel(steveModelIndex)
        // ensurePlayerGraph reports its own failure to the helper, so a null result only needs a
        // return here.
        val controller = ensurePlayerGraph(animatable, helper) ?: return
        // If there is no graph instance yet, no hook is installed; leg data then stays empty,
        // legIkSeen stays false and both LegIK lock assertions pass without samples.
        controller.graphInstance?.let { graphInstance ->
            graphInstance.debugHook = StairIkDebugHook()
        }
        // Feeds constant sprint-forward input into the graph on every update
        val callback = ScriptOutputCallback {
            mapOf(
                "speed" to 1.2f,
                "inputMagnitude" to 1.0f,
                "inputYaw" to 0.0f,
                "isOnGround" to 1.0f,
                "isSprinting" to 1.0f,
                "spark.predict_ik.raw_input_forward" to 1.0f,
                "spark.predict_ik.raw_input_left" to 0.0f,
                "spark.predict_ik.raw_input_magnitude" to 1.0f,
                "spark.predict_ik.raw_input_active" to 1.0f,
                "spark.mesh_recovery.foot_lock_restore_speed" to FAST_FOOT_LOCK_RESTORE_SPEED,
            )
        }
        // Unregistered at the final tick, before the assertions run.
        controller.registerScriptOutputCallback(callback)
        // Without the IK snapshot, ikEnvironmentSnapshot stays unset and ikSnapshotSeen cannot
        // become true.
        animatable.animController.enableIkSnapshot = true
        animatable.animController.meshCompensationRestoreSpeed = FAST_MESH_RESTORE_SPEED
        // The cap on mesh offset is larger than the 0.5-block slab rise, so the offset for a full
        // step fits within it.
        animatable.animController.meshCompensationMaxOffset = 0.9

        // Shared by every scheduled lambda below; each tick adds to it and the last tick reads it.
        val observations = StairIkObservations()
        // runAtTickTime only schedules the work, so this loop returns at once and the ticks run
        // later in order.
        for (tick in 1L..PHYSICS_PREWARM_TICKS) {
            helper.runAtTickTime(tick) {
                activateFixturePhysicsTerrain(helper, player)
            }
        }
        for (tick in 1L..OBSERVATION_TICKS) {
            // Sampled ticks run at test ticks 21–80, while the tick passed to sampleDiagnostics
            // counts 1–60.
            helper.runAtTickTime(PHYSICS_PREWARM_TICKS + tick) {
                activateFixturePhysicsTerrain(helper, player)
                drivePlayerForward(player)
                // The anim controller's physics tick is driven by the test here, after the forward
                // move of the same tick.
                animatable.animController.physTick()
                // Re-read each tick; if the graph instance holds no StairIkDebugHook, the hook is
                // null and leg-based checks are skipped for that tick.
                val hook = controller.graphInstance?.debugHook as? StairIkDebugHook
                sampleDiagnostics(tick, player, animatable, controller, hook, observations)
            }
        }
        helper.runAtTickTime(PHYSICS_PREWARM_TICKS + OBSERVATION_TICKS + 1) {
            // Cleanup comes before the assertions because a failing assertTrue throws and would
            // skip anything after it.
            controller.unregisterScriptOutputCallback(callback)
            controller.graphInstance?.debugHook = null
            // Each flag below latches true on the first tick its condition held, so one tick
            // anywhere in the 60 is enough.
            helper.assertTrue(observations.graphUpdated, "player graph did not update")
            helper.assertTrue(observations.ikSnapshotSeen, "IK environment snapshot was never produced")
            helper.assertTrue(observations.meshRecoverySeen, "mesh recovery offset/active state was never observed")
            helper.assertTrue(observations.rootMotionSingleWriterSeen, "root-motion single writer was never observed during stair takeover")
            helper.assertTrue(observations.vanillaStepUpSuppressedSeen, "vanilla step-up suppression was never observed during stair takeover")
            helper.assertTrue(observations.footLockSeen, "front or rear foot lock was never observed during stair takeover")
            helper.assertTrue(observations.ikTargetSeen, "IK target was never observed during stair takeover")
            helper.assertTrue(observations.hostVerticalOwnerSeen, "host vertical ownership was never observed for stair support geometry")
            helper.assertTrue(observations.stairFootLocksSeen, "stair rear foot lock was never published for LegIK during stair takeover")
            helper.assertTrue(observations.frontFootOnStepSeen, "front foot was never locked onto the step top during mesh recovery")
            helper.assertTrue(observations.forwardPushSeen, "mesh recovery forward push never held the other horizontal motion")
            // With LegIK nodes in the graph, the front foot is solved onto its step-top lock during the takeover.
            helper.assertTrue(
                !observations.legIkSeen || (observations.frontLockSamples > 0 && observations.maxFrontLockError <= LOCK_MISS_THRESHOLD),
                "front foot left its step-top lock: samples=${observations.frontLockSamples} maxError=${observations.maxFrontLockError}",
            )
            // Logged before the rear assertion so the numbers are recorded even when that
            // assertion throws.
            logger.info(
                "[StairMeshRestoreIK] rear lock samples={} maxError={} maxGap={}",
                observations.rearLockSamples, observations.maxRearLockError, observations.maxRearLockGap,
            )
            // The rear foot keeps to its lock on the lower step, or to the nearest point its leg reaches.
            helper.assertTrue(
                !observations.legIkSeen || (observations.rearLockSamples > 0 && observations.maxRearLockError <= LOCK_MISS_THRESHOLD),
                "rear foot left its lock: samples=${observations.rearLockSamples} maxError=${observations.maxRearLockError} maxGap=${observations.maxRearLockGap}",
            )
            // Requires at least one mesh recovery tick, an alpha that never rose and stayed below
            // 1 on every such tick, and an alpha of exactly 0 on the last one.
            helper.assertTrue(
                observations.recoveryLockSamples > 0 && observations.recoveryLocksFading && observations.lastRecoveryLockAlpha == 0f,
                "forced foot locks did not fade during mesh recovery: samples=${observations.recoveryLockSamples} lastAlpha=${observations.lastRecoveryLockAlpha}",
            )
            // This flag starts true and is only cleared, so it can pass alone with no recovery
            // ticks; the assertion above requires samples.
            helper.assertTrue(observations.recoveryStatePublished, "mesh recovery state was not published during mesh recovery")
            // The lock miss check runs only when the system property is set to true.
            if (System.getProperty("spark.tests.stairMeshRestoreIk.requireLockMiss", "false").toBoolean()) {
                helper.assertTrue(observations.lockMissSeen, "front-leg lock miss was not reproduced")
            }
            helper.succeed()
        }
    }

    /**
     * Builds a ServerPlayer with a random UUID and no network connection; it is never added to the
     * level here. The AbilityHost cast throws a ClassCastException if the player class does not
     * implement that interface.
     */
    private fun createDetachedServerPlayer(helper: GameTestHelper): ServerPlayer {
        val level = helper.level
        return ServerPlayer(
            level.server,
            level,
            GameProfile(UUID.randomUUID(), "spark-stair-gametest"),
            ClientInformation.createDefault(),
        ).apply {
            (this as AbilityHost).abilitySystemComponent = AbilitySystemComponent(this as AbilityHost, level)
        }
    }

    /**
     * Lays a 6×10 stone floor at relative y 0 and a strip of bottom slabs on x 0–5, z 3–7, so the
     * walk meets a half-block rise at z 3 and a drop back to the floor at z 8.
     */
    private fun buildHalfBlockStairFixture(helper: GameTestHelper) {
        for (x in 0 until 6) {
            for (z in 0 until 10) {
                helper.setBlock(BlockPos(x, 0, z), Blocks.STONE.defaultBlockState())
            }
        }
        val slab = Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM)
        for (x in 0 until 6) {
            for (z in 3 until 8) {
                helper.setBlock(BlockPos(x, 1, z), slab)
            }
        }
    }

    /**
     * Mirrors the fixture terrain into the physics level around the player each tick. The
     * runCatching makes a failing terrainManager getter skip the whole step. The region is the
     * bounding box grown by 3, 2 and 4 blocks and stretched 5 blocks further along +Z, the walking
     * direction. Every chunk within two chunks of it is either loaded, if it belongs to the
     * fixture or holds the player, or unloaded, so only fixture terrain stays. For example, a
     * region minX of 37.2 gives block 37, chunk 2, and a loop start of 0.
     */
    private fun activateFixturePhysicsTerrain(helper: GameTestHelper, player: Player) {
        val physicsLevel = helper.level.physicsLevel
        val terrainManager = physicsLevel.runCatching { terrainManager }.getOrNull() ?: return
        val activationRegion = player.boundingBox.inflate(3.0, 2.0, 4.0).expandTowards(0.0, 0.0, 5.0)
        val fixtureChunks = fixtureChunkPositions(helper) + ChunkPos(player.blockPosition())
        val minChunkX = SectionPos.blockToSectionCoord(activationRegion.minX.toInt()) - 2
        val maxChunkX = SectionPos.blockToSectionCoord(activationRegion.maxX.toInt()) + 2
        val minChunkZ = SectionPos.blockToSectionCoord(activationRegion.minZ.toInt()) - 2
        val maxChunkZ = SectionPos.blockToSectionCoord(activationRegion.maxZ.toInt()) + 2
        for (chunkX in minChunkX..maxChunkX) {
            for (chunkZ in minChunkZ..maxChunkZ) {
                val chunkPos = ChunkPos(chunkX, chunkZ)
                // Chunks outside the fixture but inside the range are unloaded each tick, keeping
                // the physics terrain limited to the fixture.
                if (chunkPos in fixtureChunks) {
                    val chunk = helper.level.getChunk(chunkX, chunkZ)
                    terrainManager.onChunkLoaded(chunkPos, chunk)
                } else {
                    terrainManager.onChunkUnloaded(chunkPos)
                }
            }
        }
        // Activation must follow the load and unload pass so it sees the current chunk set; the
        // step is requested only after the dirty sections are rebuilt.
        terrainManager.updateBuildAndActivation(listOf(activationRegion))
        terrainManager.updateDirtySections()
        physicsLevel.requestStep()
    }

    /**
     * Converts each floor cell to absolute coordinates and collects its chunk; the linked set
     * drops duplicates, so the 6×10 area yields one to four chunks depending on where chunk
     * borders cross it.
     */
    private fun fixtureChunkPositions(helper: GameTestHelper): Set<ChunkPos> {
        val chunks = linkedSetOf<ChunkPos>()
        for (x in 0 until 6) {
            for (z in 0 until 10) {
                chunks += ChunkPos(helper.absolutePos(BlockPos(x, 0, z)))
            }
        }
        return chunks
    }

    /**
     * Places the player centred on x, 0.001 above the floor top and 1.15 blocks in, before the
     * slab edge. Yaw 0 faces +Z, the walking direction. Gravity is off, so vanilla gravity never
     * pulls the player down.
     */
    private fun placePlayerAtStart(helper: GameTestHelper, player: Player) {
        val pos = helper.absoluteVec(Vec3(2.5, 1.001, 1.15))
        player.moveTo(pos.x, pos.y, pos.z, 0f, 0f)
        player.yHeadRot = 0f
        player.yBodyRot = 0f
        player.yBodyRotO = 0f
        player.isNoGravity = true
        player.fallDistance = 0f
        player.setOnGround(true)
    }

    /**
     * Reuses the controller the animatable already has, or creates a server graph controller and
     * enables the parallel graph with it. A false result from switchGraph fails the test and
     * returns null.
     */
    private fun ensurePlayerGraph(animatable: IAnimatable<*>, helper: GameTestHelper): GraphAnimController? {
        var graphAnimController = animatable.animController.graphAnimController
        if (graphAnimController == null) {
            graphAnimController = ServerGraphAnimController(animatable.animController).also {
                animatable.animController.enableParallelGraph(it)
            }
        }
        val switched = graphAnimController.switchGraph(playerGraphId)
        if (!switched) {
            helper.fail("Unable to switch GameTest player to graph $playerGraphId")
            return null
        }
        return graphAnimController
    }

    /**
     * Resets yaw and ground state each tick and moves 0.075 blocks along +Z. deltaMovement is set
     * both before and after move because a collision inside move can change it; rewriting it keeps
     * the logged velocity at the requested value.
     */
    private fun drivePlayerForward(player: Player) {
        player.yRot = 0f
        player.yHeadRot = 0f
        player.yBodyRot = 0f
        player.setOnGround(true)
        val delta = Vec3(0.0, 0.0, FORWARD_MOVE_PER_TICK)
        player.deltaMovement = delta
        player.move(MoverType.SELF, delta)
        player.deltaMovement = delta
        player.fallDistance = 0f
        player.setOnGround(true)
    }

    /**
     * Folds one tick's state into the observations. Most flags are OR-latched, so they stay true
     * once set. Error maxima only grow, and the recovery flags are AND-latched. The latest leg
     * data comes from the debug hook, and foot data from the IK environment snapshot. Every tick
     * ends with one log line of the raw values.
     */
    private fun sampleDiagnostics(
        tick: Long,
        player: Player,
        animatable: IAnimatable<*>,
        controller: GraphAnimController,
        hook: StairIkDebugHook?,
        observations: StairIkObservations,
    ) {
        observations.graphUpdated = observations.graphUpdated || controller.graphInstance != null
        val snapshot = animatable.animController.ikEnvironmentSnapshot
        observations.ikSnapshotSeen = observations.ikSnapshotSeen || (snapshot?.isValid == true)
        val meshActive = animatable.animController.meshCompensationActive
        val meshOffset = animatable.animController.meshCompensationOffsetY
        observations.meshRecoverySeen = observations.meshRecoverySeen || meshActive || abs(meshOffset) > 0.0001
        // A count of zero also satisfies this check, so a tick with no root motion source counts
        // as a single writer.
        observations.rootMotionSingleWriterSeen = observations.rootMotionSingleWriterSeen ||
            animatable.animController.activeRootMotionSourceCount <= 1
        observations.vanillaStepUpSuppressedSeen = observations.vanillaStepUpSuppressedSeen ||
            controller.shouldSuppressVanillaStepUp()
        observations.footLockSeen = observations.footLockSeen ||
            controller.typedFootLock("left") != null ||
            controller.typedFootLock("right") != null
        observations.ikTargetSeen = observations.ikTargetSeen ||
            controller.typedIkTarget("left") != null ||
            controller.typedIkTarget("right") != null
        observations.hostVerticalOwnerSeen = observations.hostVerticalOwnerSeen ||
            supportGeometryVerticalOwner(controller) == "host"
        // The rear side names which world-target parameter to look for; a missing side leaves the
        // flag unchanged.
        val rearLockSide = controller.getGraphParameter("spark.stair_path.rear_lock_side") as? String
        observations.stairFootLocksSeen = observations.stairFootLocksSeen ||
            (rearLockSide != null && controller.getGraphParameter("spark_force_foot_lock_world_target_$rearLockSide") != null)
        // After the takeover the front foot is locked onto the top of the step (the path's end ground).
        val frontLockSide = controller.getGraphParameter("spark.stair_path.front_lock_side") as? String
        // A missing front side is written into the key as the text "null".
        val frontLockTarget = controller.getGraphParameter("spark_force_foot_lock_world_target_$frontLockSide") as? Vec3
        val stepTop = controller.getGraphParameter("spark.stair_path.end_ground") as? Vec3
        // The lock counts as on the step only when its height matches the path's end ground within
        // 1e-6.
        observations.frontFootOnStepSeen = observations.frontFootOnStepSeen ||
            (frontLockTarget != null && stepTop != null && abs(frontLockTarget.y - stepTop.y) < 1.0e-6)
        observations.forwardPushSeen = observations.forwardPushSeen ||
            animatable.animController.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush()

        val leftDebug = hook?.latestLegDebugBySide?.get("left")
        val rightDebug = hook?.latestLegDebugBySide?.get("right")
        // Errors are per side; a side with no leg debug or no target gives null and drops out of
        // the maximum.
        val leftLockError = lockError(leftDebug, snapshot?.leftFoot)
        val rightLockError = lockError(rightDebug, snapshot?.rightFoot)
        val maxLockError = listOfNotNull(leftLockError, rightLockError).maxOrNull()
        observations.lockMissSeen = observations.lockMissSeen ||
            (maxLockError != null && maxLockError > LOCK_MISS_THRESHOLD)
        observations.legIkSeen = observations.legIkSeen || leftDebug != null || rightDebug != null
        // With both feet locked, the front foot's lock is the higher one, on the step top.
        val frontDebug = listOfNotNull(leftDebug, rightDebug).filter { it["forcedFootWorldLockActive"] == true }
            .takeIf { it.size == 2 }?.maxByOrNull { mapVec3(it["forcedFootWorldLockPos"])?.y ?: Double.NEGATIVE_INFINITY }
        // The graph parameter must equal Boolean true; any other value, including a missing
        // parameter, skips the front and rear lock sampling.
        if (controller.getGraphParameter("spark.stair_path.takeover.active") == true && frontDebug != null) {
            // Passing no foot hit makes the error use only the forced lock position, not a
            // snapshot target.
            lockError(frontDebug, null)?.let { error ->
                observations.frontLockSamples++
                observations.maxFrontLockError = maxOf(observations.maxFrontLockError, error)
            }
            // The rear foot keeps to its lock as far as its leg reaches: LegIK's own reach guard,
            // at the leg's full length, gives the nearest reachable point, the lock itself when in reach.
            val rearSide = listOf("left", "right").firstOrNull { side ->
                side != (frontDebug["legSide"] as? String)?.lowercase(Locale.ROOT)
            }
            val rearDebug = hook?.latestLegDebugBySide?.get(rearSide)
            val rearLock = mapVec3(rearDebug?.get("forcedFootWorldLockPos"))
            val rearSolved = mapVec3(rearDebug?.get("lastSolvedFootWorldPos"))
            val rearLeg = hook?.latestLegReachBySide?.get(rearSide)
            // A rear sample is taken only when the lock, the solved foot and the leg reach are all
            // known for that side.
            if (rearLock != null && rearSolved != null && rearLeg != null) {
                val reachable = resolveForcedFootLockReachGuardTarget(rearLeg.first, rearLock, rearLeg.second, 0.999f, 0f)
                observations.rearLockSamples++
                observations.maxRearLockError = maxOf(observations.maxRearLockError, rearSolved.distanceTo(reachable.targetComponent))
                observations.maxRearLockGap = maxOf(observations.maxRearLockGap, rearSolved.distanceTo(rearLock))
            }
        }

        // While the mesh recovers, the published forced locks fade and let go before it ends.
        if (controller.getGraphParameter("spark.stair_path.rear_lock_mode") == "mesh_recovery") {
            // Takes the larger of the two sides' forced lock weights, or 0 when neither is a
            // number. For example, left 0.6 and right 0.4 give 0.6, so the next recovery tick must
            // be at most 0.6.
            val alpha = listOf("left", "right").mapNotNull { side ->
                (controller.getGraphParameter("spark_force_foot_lock_$side") as? Number)?.toFloat()
            }.maxOrNull() ?: 0f
            // Because lastRecoveryLockAlpha starts at 1, the first sample must already be below 1;
            // any rise clears the flag for the rest of the test.
            observations.recoveryLocksFading = observations.recoveryLocksFading &&
                alpha < 1f && alpha <= observations.lastRecoveryLockAlpha
            observations.lastRecoveryLockAlpha = alpha
            observations.recoveryLockSamples++
            // The stair stage publishes the recovery state for the stair path, PredictIK and RigPass nodes.
            observations.recoveryStatePublished = observations.recoveryStatePublished &&
                controller.getGraphParameter("spark.mesh_recovery.visible") == true &&
                controller.getGraphParameter("spark.locomotion.body_path.recovery_state_active") == true
            // The solved feet: how many LegIK forced locks still hold, and their errors.
            logger.info(
                "[StairMeshRestoreIK] recovery tick={} alpha={} legIkLocks={} lockError={}/{}", tick, alpha,
                listOfNotNull(leftDebug, rightDebug).count { it["forcedFootWorldLockActive"] == true }, leftLockError, rightLockError,
            )
        }

        // Logs the full per-tick state whether or not any check above matched.
        logger.info(
            "[StairMeshRestoreIK] tick={} pos={} onGround={} noGravity={} capsuleMat={} visibleMat={} bb={} dm={} meshActive={} meshOffset={} meshTarget={} bodyActive={} bodyProgress={} stairActive={} takeoverActive={} leftIk={} rightIk={} leftFootHit={} rightFootHit={} finalFeet={} lockErrorLeft={} lockErrorRight={} bodyPath={} leftEffector={} rightEffector={}",
            tick,
            formatVec(player.position()),
            player.onGround(),
            player.isNoGravity,
            formatVec(matrixTranslation(animatable.getCapsuleWorldPositionMatrix(1f))),
            formatVec(matrixTranslation(animatable.getWorldPositionMatrix(1f))),
            player.boundingBox,
            formatVec(player.deltaMovement),
            meshActive,
            formatDouble(meshOffset),
            formatDouble(animatable.animController.meshCompensationTargetOffsetY),
            controller.getGraphParameter("spark.locomotion.body_path.active"),
            controller.getGraphParameter("spark.locomotion.body_path.progress"),
            controller.getGraphParameter("spark.stair_path.active"),
            controller.getGraphParameter("spark.stair_path.takeover.active"),
            summarizeLegDebug(leftDebug),
            summarizeLegDebug(rightDebug),
            summarizeFootHit(snapshot?.leftFoot),
            summarizeFootHit(snapshot?.rightFoot),
            hook?.latestFinalFeet,
            formatDouble(leftLockError),
            formatDouble(rightLockError),
            controller.getGraphParameter("spark.locomotion.body_path"),
            controller.getGraphParameter("spark.locomotion.effector.left"),
            controller.getGraphParameter("spark.locomotion.effector.right"),
        )
    }

    /**
     * The target is chosen in this order: the forced lock position from the debug map, then the
     * foot's visual target, then its plain target. The solved position comes only from the debug
     * map. If either is missing the result is null, so a leg with no LegIK debug never reports an
     * error.
     */
    private fun lockError(debug: Map<String, Any?>?, foot: FootHitInfo?): Double? {
        val target = mapVec3(debug?.get("forcedFootWorldLockPos"))
            ?: foot?.visualTargetWorldPosition
            ?: foot?.targetWorldPosition
        val solved = mapVec3(debug?.get("lastSolvedFootWorldPos"))
        if (target == null || solved == null) return null
        return solved.distanceTo(target)
    }

    /**
     * Keeps a fixed subset of the LegIK debug keys for logging; absent keys appear with null
     * values.
     */
    private fun summarizeLegDebug(debug: Map<String, Any?>?): Map<String, Any?> {
        if (debug == null) return emptyMap()
        return mapOf(
            "chainId" to debug["chainId"],
            "legSide" to debug["legSide"],
            "forcedWorldActive" to debug["forcedFootWorldLockActive"],
            "forcedWorldPos" to debug["forcedFootWorldLockPos"],
            "finalTargetComponent" to debug["lastFinalTargetComponent"],
            "solvedFootWorld" to debug["lastSolvedFootWorldPos"],
            "solveError" to debug["solveError"],
            "solveMode" to debug["solveMode"],
            "effectiveInfluence" to debug["effectiveInfluence"],
        )
    }

    /**
     * Formats the snapshot's foot hit for the log; a missing hit gives an empty map.
     */
    private fun summarizeFootHit(hit: FootHitInfo?): Map<String, Any?> {
        if (hit == null) return emptyMap()
        return mapOf(
            "grounded" to hit.isGrounded,
            "target" to formatVec(hit.targetWorldPosition),
            "visualTarget" to formatVec(hit.visualTargetWorldPosition),
            "visualSource" to hit.visualTargetSource,
            "locksPlanar" to hit.visualTargetLocksPlanarPosition,
            "hit" to formatVec(hit.worldHitPoint),
            "block" to hit.blockHitPos,
            "topFace" to hit.blockHitIsTopFace,
            "predictedStepBlock" to hit.predictedStepBlockPos,
            "stepProgress" to formatDouble(hit.stepProgress.toDouble()),
        )
    }

    /**
     * Copies the matrix translation into a Vec3 so it can be formatted like the other positions.
     */
    private fun matrixTranslation(matrix: Matrix4f): Vec3 {
        val out = Vector3f()
        matrix.getTranslation(out)
        return Vec3(out.x.toDouble(), out.y.toDouble(), out.z.toDouble())
    }

    /**
     * Accepts a Vec3 as is, or a map with numeric x, y and z entries; any missing or non-numeric
     * entry gives null.
     */
    private fun mapVec3(value: Any?): Vec3? {
        if (value is Vec3) return value
        val map = value as? Map<*, *> ?: return null
        val x = (map["x"] as? Number)?.toDouble() ?: return null
        val y = (map["y"] as? Number)?.toDouble() ?: return null
        val z = (map["z"] as? Number)?.toDouble() ?: return null
        return Vec3(x, y, z)
    }

    /**
     * Reads the vertical owner from either the typed data or a map under either key spelling,
     * lowercased, so "HOST" also matches "host".
     */
    private fun supportGeometryVerticalOwner(controller: GraphAnimController): String? {
        val raw = controller.getGraphParameter("spark.locomotion.support_geometry") ?: return null
        return when (raw) {
            is SupportGeometryData -> raw.verticalOwner
            is Map<*, *> -> (raw["vertical_owner"] ?: raw["verticalOwner"])?.toString()
            else -> null
        }?.lowercase(Locale.ROOT)
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale is.
     */
    private fun formatVec(vec: Vec3?): String {
        if (vec == null) return "null"
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", vec.x, vec.y, vec.z)
    }

    /**
     * Five decimals with a dot separator; null prints as the text "null".
     */
    private fun formatDouble(value: Double?): String {
        if (value == null) return "null"
        return String.format(Locale.ROOT, "%.5f", value)
    }

    /**
     * Shared tick-to-tick state. Most booleans start false and latch true. recoveryLocksFading and
     * recoveryStatePublished start true and latch false. lastRecoveryLockAlpha starts at 1 so the
     * first recovery alpha must be below it.
     */
    private class StairIkObservations {
        var graphUpdated = false
        var ikSnapshotSeen = false
        var meshRecoverySeen = false
        var lockMissSeen = false
        var rootMotionSingleWriterSeen = false
        var vanillaStepUpSuppressedSeen = false
        var footLockSeen = false
        var ikTargetSeen = false
        var hostVerticalOwnerSeen = false
        var stairFootLocksSeen = false
        var frontFootOnStepSeen = false
        var forwardPushSeen = false
        var legIkSeen = false
        var frontLockSamples = 0
        var maxFrontLockError = 0.0
        var rearLockSamples = 0
        var maxRearLockError = 0.0
        var maxRearLockGap = 0.0
        var recoveryLockSamples = 0
        var recoveryLocksFading = true
        var lastRecoveryLockAlpha = 1f
        var recoveryStatePublished = true
    }

    /**
     * Captures per-leg LegIK state from the graph. onUpdateEnd keeps the active node list and
     * onEvaluateStart keeps the context. onEvaluateEnd combines the two with the final pose to
     * build the side maps that sampleDiagnostics reads. The node list used is whatever the last
     * update left.
     */
    private class StairIkDebugHook : DebugHook {
        private var activeNodes: List<NodeInstance> = emptyList()
        var latestLegDebugBySide: Map<String, Map<String, Any?>> = emptyMap()
            private set
        var latestFinalFeet: Map<String, String> = emptyMap()
            private set
        /** Per leg side, the thigh pivot in the world and the length of the thigh-calf-foot chain. */
        var latestLegReachBySide: Map<String, Pair<Vec3, Double>> = emptyMap()
            private set
        private var evaluateContext: GraphContext? = null

        /**
         * Nothing is needed at update start; the node list is taken at update end.
         */
        override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) = Unit

        override fun onUpdateEnd(
            instance: ParallelGraphInstance,
            activeNodes: List<NodeInstance>,
            nodeWeights: Map<String, Float>,
            duration: Long,
        ) {
            this.activeNodes = activeNodes
        }

        override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
            evaluateContext = context
        }

        override fun onEvaluateEnd(
            instance: ParallelGraphInstance,
            finalPose: PoseData,
            rootMotion: RootMotionData?,
            duration: Long,
        ) {
            // Keeps nodes whose debug data has a leg side and either the solved foot position or
            // the forced lock flag. If two nodes report the same side, toMap keeps the later one.
            latestLegDebugBySide = activeNodes.mapNotNull { node ->
                val debug = node.getDebugCustomData()
                val side = (debug["legSide"] as? String)?.lowercase(Locale.ROOT)
                    ?: return@mapNotNull null
                if (!debug.containsKey("lastSolvedFootWorldPos") && !debug.containsKey("forcedFootWorldLockActive")) {
                    return@mapNotNull null
                }
                side to debug
            }.toMap()
            val context = evaluateContext
            // Without an evaluate context or a loaded model, reach data is empty for this frame
            // and rear lock sampling is skipped.
            val model = context?.modelController?.getModel()?.getOrigin()
            latestLegReachBySide = if (context == null || model == null) emptyMap() else latestLegDebugBySide.mapNotNull { (side, debug) ->
                val foot = debug["chainId"] as? String ?: return@mapNotNull null
                val calf = model.getBone(foot)?.parentName ?: return@mapNotNull null
                val thigh = model.getBone(calf)?.parentName ?: return@mapNotNull null
                // Pivots come from the final pose in model space, each with a fresh cache map; a
                // bone with no transform skips the side.
                val pivots = listOf(thigh, calf, foot).map { bone ->
                    IKSpaceSolver.computeGlobalTransform(finalPose, bone, model, mutableMapOf())?.pivotPosition ?: return@mapNotNull null
                }
                // With a component translation, the thigh pivot is rotated by the component
                // rotation, if there is one, and then offset; otherwise the world position matrix
                // maps it to the world.
                val hip = context.componentTranslation?.let { origin ->
                    val rotated = Vector3f(pivots[0].x.toFloat(), pivots[0].y.toFloat(), pivots[0].z.toFloat())
                    context.componentRotation?.transform(rotated)
                    Vec3(origin.x + rotated.x, origin.y + rotated.y, origin.z + rotated.z)
                } ?: transformComponentPositionToWorld(pivots[0], context.animatable.getWorldPositionMatrix())
                // Leg length is thigh-to-calf plus calf-to-foot; for example, 0.4 and 0.38 give
                // 0.78, stored with the world hip for the reach guard.
                side to (hip to pivots[0].distanceTo(pivots[1]) + pivots[1].distanceTo(pivots[2]))
            }.toMap()
            // Records the final foot bone positions for the log, with "null" for a bone missing
            // from the pose.
            latestFinalFeet = listOf("leftFoot", "rightFoot").associateWith { bone ->
                finalPose.getBoneTransform(bone)?.let { formatVec(it.position) } ?: "null"
            }
        }
    }
}

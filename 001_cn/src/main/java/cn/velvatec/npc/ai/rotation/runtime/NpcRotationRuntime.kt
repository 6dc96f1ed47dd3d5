/*
 * Rotates NPCs about three yaw axes (root, body and head). Callers submit one-shot or continuous
 * requests. On the server, each tick feeds the NPC's RotationCore a scene built from targeting and
 * navigation, then writes the resulting frame to the entity and publishes it under a new version.
 * On the client the same tick only copies the last published frame onto the entity. All state sits
 * in UUID-keyed concurrent maps, and clear() empties them together. A core exists only after
 * submit or setImmediateYaw, so the server tick does nothing for an NPC that never got a request.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationAxisPlan
import cn.velvatec.npc.ai.rotation.RotationAxisRequest
import cn.velvatec.npc.ai.rotation.RotationAxisSpeeds
import cn.velvatec.npc.ai.rotation.RotationCore
import cn.velvatec.npc.ai.rotation.RotationCoreTickResult
import cn.velvatec.npc.ai.rotation.RotationPose
import cn.velvatec.npc.ai.rotation.RotationRequest
import cn.velvatec.npc.ai.rotation.RotationRequestSpec
import cn.velvatec.npc.ai.rotation.RotationRequestType
import cn.velvatec.npc.ai.rotation.RotationScene
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.RotationMath
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance serves all NPCs. cores, serverVersions and movementStates are used on the server,
 * clientMirrorStates on the client, and level().isClientSide picks the path in tick, snapshot and
 * ownsRotation.
 */
private class NpcRotationRuntime {
    /**
     * The last movement yaw chosen, stored with the Path object and its next node index, so
     * filterMovementYaw can tell whether the NPC is still heading to the same node of the same
     * path.
     */
    private data class MovementSceneState(
        val path: Path,
        val nextNodeIndex: Int,
        val yaw: Float?,
    )

    /**
     * Per-tick result of movementFacts: whether the NPC counts as moving and the yaw it moves
     * along, which is always null when it is not moving.
     */
    private data class MovementSceneFacts(
        val moving: Boolean,
        val yaw: Float?,
    )

    /**
     * A core is created lazily by submit or replaced by setImmediateYaw. On the server, the
     * presence of an entry is what ownsRotation reports.
     */
    private val cores = ConcurrentHashMap<UUID, RotationCore>()
    /**
     * Last version this runtime published per NPC. nextServerVersion counts on from here, or from
     * the entity's synced version when no entry exists yet.
     */
    private val serverVersions = ConcurrentHashMap<UUID, Int>()
    /**
     * Client only: the frame last resolved from synced data. snapshot returns it, and it is the
     * baseline for the next resolveClientFrame.
     */
    private val clientMirrorStates = ConcurrentHashMap<UUID, SyncedRotationState>()
    /**
     * Server only. An entry is dropped when the movement yaw comes from a request, when the NPC
     * stops, when yaw is set immediately, or when clear runs.
     */
    private val movementStates = ConcurrentHashMap<UUID, MovementSceneState>()
    private val speeds = RotationAxisSpeeds.DEFAULT

    /**
     * Returns true when the core planned any axis or a frame was written. A dead or removed NPC
     * has all its state released here on its next tick.
     */
    fun tick(npc: BlankNpcEntity?): Boolean {
        if (npc == null) return false
        if (npc.isRemoved || !npc.isAlive) {
            clear(npc)
            return false
        }

        if (npc.level().isClientSide) {
            return mirrorClientState(npc)
        }

        // Without a core no request was ever accepted for this NPC, so the entity's yaw is left
        // untouched.
        val core = cores[npc.uuid] ?: return false
        val gameTime = npc.level().gameTime
        // Active requests are read before the tick so the scene can use them (continuous look,
        // movement facing). They are read again afterwards because the tick can change which ones
        // remain.
        val activeBefore = core.activeRequests(gameTime)
        val scene = sceneFor(npc, activeBefore)
        val result = core.tick(gameTime, scene, speeds)
        val wroteFrame = applyServerFrame(npc, result)
        val activeAfter = core.activeRequests(gameTime)
        // Logs only when a request was or is active or a frame was written, so idle NPCs produce
        // no tick logs.
        if (activeBefore.isNotEmpty() || activeAfter.isNotEmpty() || wroteFrame) {
            logTick(npc, gameTime, scene, activeBefore, activeAfter, result, wroteFrame)
        }
        return result.plan.axes.isNotEmpty() || wroteFrame
    }

    /**
     * Returns null on the client, for a removed NPC or for null. The core is seeded from the
     * entity's present pose, so a first request turns from what the entity already shows.
     */
    fun submit(npc: BlankNpcEntity?, spec: RotationRequestSpec): RotationRequest? {
        if (!canAcceptRequest(npc)) return null
        // canAcceptRequest already rejected null; this only gives the compiler a non-null value.
        val entity = npc ?: return null
        val core = cores.computeIfAbsent(entity.uuid) {
            RotationCore(RotationEntityExecutor.snapshot(entity).current)
        }
        val request = core.submit(spec, entity.level().gameTime)
        logSubmit(entity, request)
        return request
    }

    fun submitRootBodyContinuous(
        npc: BlankNpcEntity?,
        yawDegrees: Float,
        owner: String,
        ttlTicks: Int,
        source: String,
    ): Boolean {
        // NaN and infinite yaws are rejected before wrapping, since wrapping cannot make them
        // usable.
        if (!canAcceptRequest(npc) || !yawDegrees.isFinite()) {
            logRequestRejected("continuous_root_body", source, npc, yawDegrees)
            return false
        }
        val entity = npc ?: return false
        val targetYaw = RotationMath.wrapDegrees(yawDegrees)
        // Root and body share one wrapped yaw. A ttl of zero or less is raised to 1; at gameTime
        // 100 with ttlTicks 0 the request expires at tick 101.
        return submit(
            entity,
            RotationRequestSpec.Continuous(
                owner = owner,
                axes = mapOf(
                    RotationAxis.ROOT to RotationAxisRequest.Continuous(targetYaw, speeds.rootDegreesPerTick),
                    RotationAxis.BODY to RotationAxisRequest.Continuous(targetYaw, speeds.bodyDegreesPerTick),
                ),
                expiresAtTick = entity.level().gameTime + ttlTicks.coerceAtLeast(1),
            )
        ) != null
    }

    /**
     * Sends one-shot requests on all three axes to the same wrapped yaw, each with duration 0.
     */
    fun submitFullOneShot(
        npc: BlankNpcEntity?,
        yawDegrees: Float,
        owner: String,
        source: String,
    ): Boolean {
        if (!canAcceptRequest(npc) || !yawDegrees.isFinite()) {
            logRequestRejected("one_shot_full", source, npc, yawDegrees)
            return false
        }
        val entity = npc ?: return false
        val targetYaw = RotationMath.wrapDegrees(yawDegrees)
        return submit(
            entity,
            RotationRequestSpec.OneShot(
                owner = owner,
                axes = mapOf(
                    RotationAxis.HEAD to RotationAxisRequest.OneShot(targetYaw, 0),
                    RotationAxis.BODY to RotationAxisRequest.OneShot(targetYaw, 0),
                    RotationAxis.ROOT to RotationAxisRequest.OneShot(targetYaw, 0),
                ),
            )
        ) != null
    }

    /**
     * Each call recomputes the yaw from the NPC's current position and submits a head-only
     * continuous request under one fixed owner that expires 4 ticks later. Tracking therefore
     * continues only while calls keep coming.
     */
    fun keepContinuousLookAtPosition(npc: BlankNpcEntity?, targetPos: Vec3?): Boolean {
        if (!canAcceptRequest(npc) || targetPos == null || !targetPos.isFinite()) {
            DbeNpc.LOGGER.info(
                "rotation.runtime submit=rejected source=continuous_look_goal npc={} target={} reason={}",
                npc?.uuid,
                targetPos,
                if (npc == null) "missing_npc" else "invalid_target",
            )
            return false
        }
        val entity = npc ?: return false
        // yawTo returns null when the target is within about 1e-4 blocks horizontally (squared
        // distance at most 1e-8), such as a point straight above the NPC, because no heading is
        // defined.
        val targetYaw = yawTo(entity.position(), targetPos) ?: run {
            DbeNpc.LOGGER.info(
                "rotation.runtime keep_continuous=rejected npc={} target={} reason={}",
                entity.uuid,
                targetPos,
                "invalid_yaw",
            )
            return false
        }
        val accepted = submit(
            entity,
            RotationRequestSpec.Continuous(
                owner = CONTINUOUS_LOOK_OWNER,
                axes = mapOf(
                    RotationAxis.HEAD to RotationAxisRequest.Continuous(targetYaw, speeds.headDegreesPerTick),
                ),
                expiresAtTick = entity.level().gameTime + CONTINUOUS_REFRESH_TTL_TICKS,
            )
        ) != null
        if (accepted) {
            DbeNpc.LOGGER.debug(
                "rotation.runtime keep_continuous=accepted npc={} target={} targetYaw={} ttlTicks={}",
                entity.uuid,
                targetPos,
                targetYaw,
                CONTINUOUS_REFRESH_TTL_TICKS,
            )
        } else {
            DbeNpc.LOGGER.info(
                "rotation.runtime keep_continuous=rejected npc={} target={} targetYaw={} ttlTicks={}",
                entity.uuid,
                targetPos,
                targetYaw,
                CONTINUOUS_REFRESH_TTL_TICKS,
            )
        }
        return accepted
    }

    /**
     * Clears both parts of a continuous look: the staring target held by NpcRotationStaring and
     * head requests under the look owner. It succeeds if either existed, so a repeated call logs
     * noop and returns false.
     */
    fun stopContinuousLook(npc: BlankNpcEntity?, source: String): Boolean {
        if (!canAcceptRequest(npc)) {
            DbeNpc.LOGGER.debug(
                "rotation.runtime stop_continuous=rejected source={} npc={} reason={}",
                source,
                npc?.uuid,
                if (npc == null) "missing_npc" else "invalid_npc",
            )
            return false
        }
        val entity = npc ?: return false
        val removedTarget = NpcRotationStaring.stop(entity, source)
        // cancel reports how many requests it removed; an NPC without a core counts as 0.
        val removedRequests = cores[entity.uuid]?.cancel(CONTINUOUS_LOOK_OWNER, RotationRequestType.CONTINUOUS) ?: 0
        val accepted = removedTarget || removedRequests > 0
        DbeNpc.LOGGER.info(
            "rotation.runtime stop_continuous={} source={} npc={} removedTarget={} removedRequests={}",
            if (accepted) "accepted" else "noop",
            source,
            entity.uuid,
            removedTarget,
            removedRequests,
        )
        return accepted
    }

    /**
     * Removes only CONTINUOUS requests of the given owner; one-shot requests from the same owner
     * stay queued.
     */
    fun cancelContinuous(npc: BlankNpcEntity?, owner: String, source: String): Boolean {
        if (!canAcceptRequest(npc)) {
            DbeNpc.LOGGER.debug(
                "rotation.runtime cancel_continuous=rejected source={} npc={} owner={} reason={}",
                source,
                npc?.uuid,
                owner,
                if (npc == null) "missing_npc" else "invalid_npc",
            )
            return false
        }
        val entity = npc ?: return false
        val removedRequests = cores[entity.uuid]?.cancel(owner, RotationRequestType.CONTINUOUS) ?: 0
        DbeNpc.LOGGER.debug(
            "rotation.runtime cancel_continuous={} source={} npc={} owner={} removedRequests={}",
            if (removedRequests > 0) "accepted" else "noop",
            source,
            entity.uuid,
            owner,
            removedRequests,
        )
        return removedRequests > 0
    }

    /**
     * Skips planning: all three axes snap to the wrapped yaw, and previous equals current so the
     * frame carries no turn.
     */
    fun setImmediateYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean {
        if (npc == null || npc.level().isClientSide || npc.isRemoved || !yawDegrees.isFinite()) {
            DbeNpc.LOGGER.info(
                "rotation.runtime immediate_yaw=rejected npc={} yaw={} reason={}",
                npc?.uuid,
                yawDegrees,
                if (npc == null) "missing_npc" else "invalid_yaw_or_npc",
            )
            return false
        }

        val yaw = RotationMath.wrapDegrees(yawDegrees)
        val pose = RotationPose(rootYaw = yaw, bodyYaw = yaw, headYaw = yaw)
        val frame = RotationDisplayFrame(previous = pose, current = pose)
        // Replacing the core drops every pending request. Removing the movement state stops the
        // yaw filter from holding a heading from before the snap.
        cores[npc.uuid] = RotationCore(pose)
        movementStates.remove(npc.uuid)
        RotationDisplaySync.applyEntityFrame(npc, frame)
        // Writes and publishes at once instead of waiting for the next tick, using a fresh version
        // so the synced data moves forward.
        RotationDisplaySync.publishServerFrame(npc, frame, nextServerVersion(npc))
        DbeNpc.LOGGER.info(
            "rotation.runtime immediate_yaw=accepted npc={} yaw={}",
            npc.uuid,
            yaw,
        )
        return true
    }

    /**
     * After this, the next submit builds a new core from the entity's pose. The next published
     * version counts on from the entity's own synced version, because the serverVersions entry is
     * gone.
     */
    fun clear(npc: BlankNpcEntity?) {
        if (npc == null) return
        cores.remove(npc.uuid)
        serverVersions.remove(npc.uuid)
        clientMirrorStates.remove(npc.uuid)
        movementStates.remove(npc.uuid)
        NpcRotationStaring.clear(npc)
    }

    /** Server: the runtime holds a core for the NPC; client: the server has published a frame. */
    fun ownsRotation(npc: BlankNpcEntity): Boolean =
        if (npc.level().isClientSide) npc.rotationSyncVersion > 0 else cores.containsKey(npc.uuid)

    /** Another writer moved the entity's yaw: the core turns on from the entity's pose. */
    fun adoptEntityPose(npc: BlankNpcEntity): Boolean {
        if (npc.level().isClientSide) return false
        val core = cores[npc.uuid] ?: return false
        val frame = RotationEntityExecutor.snapshot(npc)
        core.adopt(frame.previous, frame.current)
        return true
    }

    /**
     * On the server, returns a new frame object built from the core's poses. Without a core, or on
     * the client before any mirror exists, the entity's current rotation is read instead.
     */
    fun snapshot(npc: BlankNpcEntity?): RotationDisplayFrame? {
        if (npc == null) return null
        if (npc.level().isClientSide) {
            return clientMirrorStates[npc.uuid]?.frame ?: RotationEntityExecutor.snapshot(npc)
        }
        val frame = cores[npc.uuid]?.frame
        return frame?.let { RotationDisplayFrame(it.previous, it.current) } ?: RotationEntityExecutor.snapshot(npc)
    }

    /**
     * With no axis planned, the core frame alone decides. It is written to the entity or published
     * only where either side differs from it, so a yaw changed elsewhere is put back to the core's
     * value.
     */
    private fun applyServerFrame(npc: BlankNpcEntity, result: RotationCoreTickResult): Boolean {
        if (result.plan.axes.isEmpty()) {
            val frame = RotationDisplayFrame(result.frame.previous, result.frame.current)
            val needsEntityWrite = !RotationDisplaySync.isEntityAtFrame(npc, frame)
            val needsPublish = !RotationDisplaySync.isSyncedFrame(npc, frame)
            if (!needsEntityWrite && !needsPublish) return false
            if (needsEntityWrite) RotationDisplaySync.applyEntityFrame(npc, frame)
            // A version number is used only when the synced frame actually differs.
            if (needsPublish) RotationDisplaySync.publishServerFrame(npc, frame, nextServerVersion(npc))
            return true
        }

        val affectedAxes = result.plan.axes.keys
        // With axes planned, the planned axis keys and the core frame go to mergeFrame.
        val frame = RotationEntityExecutor.mergeFrame(
            npc = npc,
            frame = result.frame,
            affectedAxes = affectedAxes,
        )
        // Skips the write only when the core changed no axis and the entity already shows the
        // merged frame.
        if (result.changedAxes.isEmpty() && RotationDisplaySync.isEntityAtFrame(npc, frame)) {
            return false
        }

        RotationDisplaySync.applyEntityFrame(npc, frame)
        RotationDisplaySync.publishServerFrame(npc, frame, nextServerVersion(npc))
        return true
    }

    /**
     * A version of 0 or less means the server never published for this NPC, so the client leaves
     * the entity's rotation alone.
     */
    private fun mirrorClientState(npc: BlankNpcEntity): Boolean {
        val version = npc.rotationSyncVersion
        if (version <= 0) return false
        val syncedState = RotationDisplaySync.readSyncedFrame(npc, version) ?: return false
        // The first mirror uses version 0 and the entity's present rotation as the baseline that
        // resolveClientFrame compares against.
        val currentState = clientMirrorStates.computeIfAbsent(npc.uuid) {
            SyncedRotationState(0, RotationEntityExecutor.snapshot(npc))
        }
        val resolved = RotationDisplaySync.resolveClientFrame(syncedState, currentState)
        // Stored even when the entity already matches, so the next resolve starts from this
        // result.
        clientMirrorStates[npc.uuid] = resolved
        if (!RotationDisplaySync.isEntityAtFrame(npc, resolved.frame)) {
            RotationDisplaySync.applyEntityFrame(npc, resolved.frame)
            logClientMirror(npc, resolved)
        }
        return true
    }

    /**
     * Versions stay above 0, which ownsRotation and mirrorClientState treat as published.
     */
    private fun nextServerVersion(npc: BlankNpcEntity): Int {
        val current = serverVersions[npc.uuid]
        // With no entry and synced version 5 this gives 6, then 7 on the next call. Int.MAX_VALUE
        // wraps to 1 instead of overflowing to a negative number.
        val next = (if (current != null) current else npc.rotationSyncVersion).let { if (it == Int.MAX_VALUE) 1 else it + 1 }
        serverVersions[npc.uuid] = next
        return next
    }

    /**
     * hasTarget is true when the targeting service reports a target or an active request counts as
     * a continuous look.
     */
    private fun sceneFor(npc: BlankNpcEntity, activeRequests: List<RotationRequest>): RotationScene {
        val movement = movementFacts(npc, activeRequests)
        return RotationScene(
            hasTarget = NpcTargetService.getCurrentTarget(npc) != null ||
                    RotationSceneFacts.hasContinuousLookRequest(activeRequests),
            moving = movement.moving,
            movementYaw = movement.yaw,
        )
    }

    /**
     * A yaw taken from active requests by movementFacingYaw wins and clears the path memory.
     * Otherwise navigation decides.
     */
    private fun movementFacts(npc: BlankNpcEntity, activeRequests: List<RotationRequest>): MovementSceneFacts {
        val requestYaw = RotationSceneFacts.movementFacingYaw(activeRequests)
        if (requestYaw != null) {
            movementStates.remove(npc.uuid)
            return MovementSceneFacts(moving = true, yaw = requestYaw)
        }

        val path = npc.navigation.path
        val moving = isMovingByNavigation(npc, path)
        // Any of these conditions ends movement and forgets the remembered yaw, so a later path
        // starts unfiltered.
        if (!moving || path == null || path.isDone) {
            movementStates.remove(npc.uuid)
            return MovementSceneFacts(moving = false, yaw = null)
        }

        val previous = movementStates[npc.uuid]
        val rawYaw = movementYaw(npc, path)
        val movementYaw = rawYaw.filterMovementYaw(npc, path, previous)
        // The filtered yaw is stored, not the raw one, so later small changes are measured against
        // the kept heading.
        movementStates[npc.uuid] = MovementSceneState(
            path = path,
            nextNodeIndex = path.nextNodeIndex,
            yaw = movementYaw,
        )
        return MovementSceneFacts(moving = true, yaw = movementYaw)
    }

    /**
     * The NPC counts as moving only if it has an unfinished path and moved horizontally more than
     * about 1e-4 blocks since lastPosO. A stuck NPC with a path reports not moving.
     */
    private fun isMovingByNavigation(npc: BlankNpcEntity, path: Path?): Boolean {
        if (path == null || path.isDone || npc.navigation.isDone) return false
        val delta = npc.position().subtract(npc.lastPosO)
        return delta.x * delta.x + delta.z * delta.z > 1.0E-8
    }

    /**
     * Prefers the direction along the path; if every path point sits on the NPC, it falls back to
     * the direction of the last step taken.
     */
    private fun movementYaw(npc: BlankNpcEntity, path: Path): Float? =
        pathYaw(npc, path) ?: movementDeltaYaw(npc)

    // Keeps the previous yaw for changes below the threshold while still heading to the same path node.
    private fun Float?.filterMovementYaw(
        npc: BlankNpcEntity,
        path: Path,
        previous: MovementSceneState?,
    ): Float? {
        // A null raw yaw reuses the remembered yaw for the same Path object, even after the node
        // index has advanced.
        if (this == null) {
            return previous?.takeIf { it.path === path }?.yaw
        }
        // Comparison is by identity, so a newly computed path resets the filter even if its nodes
        // are equal.
        val retained = previous
            ?.takeIf { it.path === path && it.nextNodeIndex == path.nextNodeIndex }
            ?.yaw
            ?: return this
        val delta = RotationMath.absAngleDelta(retained, this)
        // With 90.0 retained and a raw yaw of 90.6, the delta 0.6 is below 1.0 and 90.0 is kept. A
        // raw yaw of 91.2 passes. Because the kept value is stored, slow drift passes only once it
        // totals a degree.
        if (delta >= MOVEMENT_YAW_FILTER_DEGREES) {
            return this
        }
        DbeNpc.LOGGER.debug(
            "rotation.runtime movement_yaw_filter=retained npc={} rawYaw={} retainedYaw={} delta={} threshold={}",
            npc.uuid,
            this,
            retained,
            delta,
            MOVEMENT_YAW_FILTER_DEGREES,
        )
        return retained
    }

    /**
     * Returns the direction to the first node, from the next one on, that is not on top of the
     * NPC. If all of them are, it aims at the centre of the target block, which can also give
     * null.
     */
    private fun pathYaw(npc: BlankNpcEntity, path: Path): Float? {
        val nodes = path.nodeCount
        if (nodes <= 0) return null
        // An index past the end, such as 5 with 5 nodes, is clamped to the last node, 4.
        val startIndex = path.nextNodeIndex.coerceIn(0, nodes - 1)
        for (i in startIndex until nodes) {
            yawTo(npc.position(), path.getEntityPosAtNode(npc, i))?.let { return it }
        }
        return yawTo(npc.position(), Vec3.atCenterOf(path.target))
    }

    private fun movementDeltaYaw(npc: BlankNpcEntity): Float? =
        yawTo(npc.lastPosO, npc.position())

    /**
     * Accepts only a non-null NPC on the server that is not removed. An NPC that is dead but not
     * yet removed is still accepted.
     */
    private fun canAcceptRequest(npc: BlankNpcEntity?): Boolean =
        npc != null && !npc.level().isClientSide && !npc.isRemoved

    /**
     * Turns a horizontal offset into the game's yaw, where +Z is 0 and -X is 90. atan2 measures
     * from +X, so 90 is subtracted. For example dx=0, dz=1 gives 90-90=0, and dx=-1, dz=0 gives
     * 180-90=90, which is then wrapped.
     */
    private fun yawTo(from: Vec3, to: Vec3): Float? {
        val dx = to.x - from.x
        val dz = to.z - from.z
        if (!dx.isFinite() || !dz.isFinite() || dx * dx + dz * dz <= 1.0E-8) return null
        return RotationMath.wrapDegrees((Math.atan2(dz, dx) * 180.0 / Math.PI - 90.0).toFloat())
    }

    private fun Vec3.isFinite(): Boolean =
        x.isFinite() && y.isFinite() && z.isFinite()

    private fun logSubmit(npc: BlankNpcEntity, request: RotationRequest) {
        // The debug check comes first, so no axis description strings are built when debug is off.
        if (!DbeNpc.LOGGER.isDebugEnabled) return
        DbeNpc.LOGGER.debug(
            "rotation.runtime submit=accepted npc={} tick={} request={} owner={} type={} axes={}",
            npc.uuid,
            npc.level().gameTime,
            request.id,
            request.owner,
            request.type,
            describeRequestAxes(request),
        )
    }

    private fun logRequestRejected(kind: String, source: String, npc: BlankNpcEntity?, yawDegrees: Float) {
        DbeNpc.LOGGER.info(
            "rotation.runtime submit=rejected kind={} source={} npc={} yaw={} reason={}",
            kind,
            source,
            npc?.uuid,
            yawDegrees,
            if (npc == null) "missing_npc" else "invalid_yaw_or_npc",
        )
    }

    private fun logTick(
        npc: BlankNpcEntity,
        gameTime: Long,
        scene: RotationScene,
        activeBefore: List<RotationRequest>,
        activeAfter: List<RotationRequest>,
        result: RotationCoreTickResult,
        wroteFrame: Boolean,
    ) {
        // Same debug check as logSubmit; this message formats many fields and request lists.
        if (!DbeNpc.LOGGER.isDebugEnabled) return
        DbeNpc.LOGGER.debug(
            "rotation.runtime tick npc={} tick={} scene=target:{} moving:{} moveYaw:{} activeBefore={} activeAfter={} direction={}/{} order={} axes={} changed={} completed={} wrote={} prev={}/{}/{} curr={}/{}/{}",
            npc.uuid,
            gameTime,
            scene.hasTarget,
            scene.moving,
            scene.movementYaw,
            activeBefore.joinToString(prefix = "[", postfix = "]") { "${it.id}:${it.type}:${it.owner}" },
            activeAfter.joinToString(prefix = "[", postfix = "]") { "${it.id}:${it.type}:${it.owner}" },
            result.plan.dominantDirection,
            result.plan.directionSource,
            result.plan.executionOrder.joinToString(prefix = "[", postfix = "]"),
            describePlans(result.plan.axes),
            result.changedAxes.joinToString(prefix = "[", postfix = "]"),
            result.completedAxes.joinToString(prefix = "[", postfix = "]") { "${it.requestId}:${it.axis}" },
            wroteFrame,
            result.frame.previous.rootYaw,
            result.frame.previous.bodyYaw,
            result.frame.previous.headYaw,
            result.frame.current.rootYaw,
            result.frame.current.bodyYaw,
            result.frame.current.headYaw,
        )
    }

    private fun logClientMirror(npc: BlankNpcEntity, state: SyncedRotationState) {
        if (!DbeNpc.LOGGER.isDebugEnabled) return
        DbeNpc.LOGGER.debug(
            "rotation.runtime client_sync npc={} version={} prev={}/{}/{} curr={}/{}/{}",
            npc.uuid,
            state.version,
            state.frame.previous.rootYaw,
            state.frame.previous.bodyYaw,
            state.frame.previous.headYaw,
            state.frame.current.rootYaw,
            state.frame.current.bodyYaw,
            state.frame.current.headYaw,
        )
    }

    /**
     * The when expression has exactly two cases, so a new request subtype would stop this from
     * compiling until it is handled.
     */
    private fun describeRequestAxes(request: RotationRequest): String =
        request.axes.entries.joinToString(prefix = "[", postfix = "]") { (axis, axisRequest) ->
            val speedOrDuration = when (axisRequest) {
                is RotationAxisRequest.OneShot -> "duration=${axisRequest.durationTicks}"
                is RotationAxisRequest.Continuous -> "speed=${axisRequest.speedDegreesPerTick}"
            }
            "$axis target=${axisRequest.targetYaw} direction=${axisRequest.direction} $speedOrDuration"
        }

    private fun describePlans(plans: Map<RotationAxis, RotationAxisPlan>): String =
        plans.entries.joinToString(prefix = "[", postfix = "]") { (axis, plan) ->
            val speedOrDuration = when (plan) {
                is RotationAxisPlan.OneShot -> "duration=${plan.durationTicks}"
                is RotationAxisPlan.Continuous -> "speed=${plan.speedDegreesPerTick}"
            }
            "$axis owner=${plan.owner} type=${plan.type} target=${plan.targetYaw} direction=${plan.direction} $speedOrDuration"
        }

    private companion object {
        const val MOVEMENT_EPSILON = 1.0E-4
        const val CONTINUOUS_LOOK_OWNER = "continuous_look_goal"
        /**
         * A look request expires 4 ticks after its last refresh by keepContinuousLookAtPosition.
         */
        const val CONTINUOUS_REFRESH_TTL_TICKS = 4L
        /**
         * On the same node, movement yaw changes below one degree are ignored.
         */
        const val MOVEMENT_YAW_FILTER_DEGREES = 1.0f
    }
}

/**
 * The one entry to NPC rotation: the entity ticks it, goals, nodes and locomotion submit to it,
 * and it keeps one runtime for all NPCs.
 */
object NpcRotationCenter {
    /**
     * Default lifetime for movement and graph view facing requests, which expire unless
     * resubmitted.
     */
    private const val FACING_TTL_TICKS = 4
    /**
     * One shared runtime, so every NPC's state lives in the same maps.
     */
    private val runtime = NpcRotationRuntime()

    /**
     * JvmStatic lets Java entity code call NpcRotationCenter.tick directly; the members without it
     * need INSTANCE from Java.
     */
    @JvmStatic
    fun tick(npc: BlankNpcEntity?): Boolean = runtime.tick(npc)

    /** While the runtime turns the NPC, vanilla's head turn must not pull the body. */
    @JvmStatic
    fun shouldSkipVanillaHeadTurn(npc: BlankNpcEntity): Boolean = runtime.ownsRotation(npc)

    @JvmStatic
    fun clear(npc: BlankNpcEntity?) = runtime.clear(npc)

    fun submit(npc: BlankNpcEntity?, spec: RotationRequestSpec): RotationRequest? = runtime.submit(npc, spec)

    fun snapshot(npc: BlankNpcEntity?): RotationDisplayFrame? = runtime.snapshot(npc)

    fun setImmediateYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean = runtime.setImmediateYaw(npc, yawDegrees)

    fun adoptEntityPose(npc: BlankNpcEntity): Boolean = runtime.adoptEntityPose(npc)

    /** Root and body turn toward the movement yaw for [ttlTicks] ticks unless refreshed. */
    @JvmOverloads
    fun submitMovementFacing(npc: BlankNpcEntity, yawDegrees: Float, ttlTicks: Int = FACING_TTL_TICKS): Boolean =
        runtime.submitRootBodyContinuous(npc, yawDegrees, RotationSceneFacts.MOVEMENT_FACING_OWNER, ttlTicks, "movement_facing")

    /**
     * Removes only continuous requests of the movement facing owner. Graph view facing and look
     * requests are left in place.
     */
    fun cancelMovementFacing(npc: BlankNpcEntity): Boolean =
        runtime.cancelContinuous(npc, RotationSceneFacts.MOVEMENT_FACING_OWNER, "movement_facing")

    /** Root and body turn toward the yaw the animation graph's view or aim owner asks for. */
    fun submitGraphViewFacing(npc: BlankNpcEntity, yawDegrees: Float): Boolean =
        runtime.submitRootBodyContinuous(npc, yawDegrees, RotationSceneFacts.GRAPH_VIEW_FACING_OWNER, FACING_TTL_TICKS, "graph_view_facing")

    fun keepContinuousLookAtPosition(npc: BlankNpcEntity?, targetPos: Vec3?): Boolean =
        runtime.keepContinuousLookAtPosition(npc, targetPos)

    fun stopContinuousLook(npc: BlankNpcEntity?, source: String): Boolean = runtime.stopContinuousLook(npc, source)
}

/*
 * Drives one mob along a precomputed Path on the server, one node at a time, turning each tick
 * into a movement request for NpcLocomotionDriver and a wanted position for the vanilla move
 * control. The companion keeps one component per mob UUID. Callers start a path with
 * startFollowing and then call tick regularly. Each tick checks expiry and advances the node index
 * on arrival, asking the skill provider first on skill edges. It then reports stuck, gap and
 * completion through PathEventBus and PathService, may skip ahead to visible nodes, and fires a
 * queued jump on JUMP edges. Pause, stop and remove suspend or clear that state.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.core.LevelNavWorld
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import cn.velvatec.npc.control.movement.NpcJumpService
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimMode

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.atan2
import kotlin.math.hypot

import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

/**
 * 路径跟随组件。
 *
 * - 管理路径跟随状态（当前路径、当前节点索引、暂停状态）
 * - 通过 PathEventBus 发布完成/重规划/卡死/缺口/技能遍历事件
 * - 移动驱动走 `NpcLocomotionDriver`，路径层只产出 movement intent
 *
 * 每个 NPC 一个实例，通过 [getOrCreate] 获取。
 */
class PathFollowingComponent(
    private val mob: Mob,
    private var provider: SkillAvailabilityProvider? = null
) {
    companion object {
        /**
         * When no gait is requested, resolveLocomotionGait picks SPRINT once speedMultiplier
         * reaches this value, even if the mob is not sprinting. The sprint divisor in tick uses
         * its own literal 1.3.
         */
        private const val SPRINT_SPEED_MULTIPLIER_THRESHOLD = 1.3

        /**
         * Keyed by mob UUID. computeIfAbsent creates at most one component per UUID, and an entry
         * stays until remove is called for that mob.
         */
        private val instances = ConcurrentHashMap<UUID, PathFollowingComponent>()

        /**
         * 获取或创建组件。
         */
        fun getOrCreate(mob: Mob, provider: SkillAvailabilityProvider? = null): PathFollowingComponent =
            instances.computeIfAbsent(mob.uuid) { PathFollowingComponent(mob, provider) }
                .also { it.updateProvider(provider) }

        /** 停止跟随 */
        fun stop(entityId: java.util.UUID): Boolean =
            instances[entityId]?.let { it.stop(); true } ?: false

        /** 暂停跟随 */
        fun pause(entityId: java.util.UUID): Boolean =
            instances[entityId]?.takeIf { it.hasActivePath() }?.let { it.pause(); true } ?: false

        /** 恢复跟随 */
        fun resume(entityId: java.util.UUID): Boolean =
            instances[entityId]?.takeIf { it.hasActivePath() }?.let { it.resume(); true } ?: false

        /** 是否暂停 */
        fun isPaused(entityId: java.util.UUID): Boolean =
            instances[entityId]?.isPaused() ?: false

        /** 是否有活跃路径 */
        fun hasActivePath(entityId: java.util.UUID): Boolean =
            instances[entityId]?.hasActivePath() ?: false

        /**
         * 移除组件实例及其 locomotion driver。
         */
        fun remove(mob: Mob) {
            // After removal, the static helpers return false for this UUID. The next getOrCreate
            // builds a new component with default state and no path.
            instances.remove(mob.uuid)
            NpcLocomotionDriver.remove(mob)
        }

        /**
         * 驱动对应实例执行一帧跟随逻辑。
         */
        fun tick(mob: Mob) {
            // Mobs without a registered component are ignored here.
            instances[mob.uuid]?.tick()
        }
    }

    // ---- 状态 ----

    /** 当前正在跟随的路径 */
    private var currentPath: Path? = null

    /** 当前路径 ID（identityHashCode，用于跳跃触发去重） */
    private var currentPathId: Int = 0

    /** 当前目标节点索引 */
    private var currentIndex: Int = 0

    /**
     * Identifies one jump opportunity by path identity, node index and packed block position. tick
     * compares it with lastJumpTriggerKey so a given JUMP node fires at most once per path run.
     */
    private data class JumpTriggerKey(
        val pathId: Int,
        val index: Int,
        val nodePacked: Long
    )

    /** 是否暂停 */
    private var paused: Boolean = false

    /** 卡死检测器 */
    private var stuckDetector: StuckDetector? = null

    /** 缺口检测器 */
    private var gapDetector: GapDetector? = null

    /** 最近一次跳跃节点触发，用于去重 */
    private var lastJumpTriggerKey: JumpTriggerKey? = null

    /** 路径 locomotion 平滑状态 */
    private var locomotionSmoothingState = NpcPathLocomotionSmoother.State()

    /** 寻路时使用的导航代理 */
    private var cachedAgent: NavAgentProfile = NavAgentProfile.HUMANOID

    /** 寻路时使用的过滤器 */
    private var cachedFilter: NavFilter? = null

    /** 平滑配置 */
    private var cachedConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT

    /** 是否允许自动重规划（默认 false → 路径耗尽后发出 Completed 事件） */
    var autoReplan: Boolean = false

    /** 速度倍率 */
    private var speedMultiplier: Double = 1.0

    /** 当前请求的 locomotion 档位。null 表示按速度推断 walk / sprint。 */
    private var requestedGait: NpcLocomotionGait? = null

    /** 设置速度倍率 */
    fun setSpeedMultiplier(speed: Double) {
        // Clamps the multiplier, so 5.0 becomes 3.0 and 0.2 becomes 0.5. The clamped value feeds
        // the wanted speed, the movement intent and gait inference.
        speedMultiplier = speed.coerceIn(0.5, 3.0)
    }

    /** 设置当前 locomotion 档位请求。 */
    fun setLocomotionGait(gait: NpcLocomotionGait?) {
        // Passing null returns to inference from sprinting state and speed. stop also resets this
        // to null.
        requestedGait = gait
    }

    // ---- 公共 API ----

    /**
     * 开始跟随路径。
     *
     * @param path 寻路生成的路径
     */
    fun startFollowing(path: Path) {
        // Uses the humanoid agent, no filter and the default smoothing config. trySkipAhead later
        // reads these cached values for its line-of-sight checks.
        startFollowing(path, NavAgentProfile.HUMANOID, null, PathSmoothingConfig.DEFAULT)
    }

    /**
     * 开始跟随路径（携带寻路参数）。
     *
     * @param path     寻路生成的路径
     * @param agent    寻路时使用的导航代理
     * @param filter   寻路时使用的导航过滤器
     * @param config   路径平滑配置
     */
    fun startFollowing(
        path: Path,
        agent: NavAgentProfile,
        filter: NavFilter?,
        config: PathSmoothingConfig
    ) {
        // Smoothing state is reset so state left by a previous path cannot shape movement on the
        // new one.
        locomotionSmoothingState = NpcPathLocomotionSmoother.State()
        currentPath = path
        currentPathId = System.identityHashCode(path)
        currentIndex = 0
        // Clearing the key lets a restarted path jump again at the same node, even when the same
        // Path object is passed and yields the same identity id.
        lastJumpTriggerKey = null
        paused = false
        // Each path run gets fresh detectors, so stuck and gap tracking never carries over between
        // paths.
        stuckDetector = StuckDetector(mob)
        gapDetector = GapDetector(mob)
        cachedAgent = agent
        cachedFilter = filter
        cachedConfig = config
    }

    /**
     * 执行一帧跟随逻辑。
     * 由 AI 循环或外部调度器定期调用。
     */
    fun tick() {
        // Only the server side advances nodes or moves the mob.
        if (mob.level().isClientSide) return
        // While paused, tick returns before the expiry check, so an expired path is only noticed
        // after resume.
        if (paused) return

        val path = currentPath ?: return

        // 检查路径是否过期
        if (path.isExpired()) {
            // On expiry the Replan event is emitted first, then locomotion is released, the path
            // is dropped and PathService records a failure for this entity.
            PathEventBus.emit(PathEventBus.PathEvent.Replan(mob.uuid, "path_expired", path))
            releaseLocomotion("tick_path_expired")
            currentPath = null
            PathService.markFailedByEntityId(mob.uuid, "path_expired")
            return
        }

        // 检查当前目标节点是否已到达
        val node = path.nodes.getOrNull(currentIndex)
        // An index outside the node list, such as index 0 on an empty path, drops the path with no
        // event and no PathService update.
        if (node == null) {
            releaseLocomotion("path_node_missing")
            currentPath = null
            return
        }

        var resolvedNode = node
        val nodePos = Vec3.atBottomCenterOf(resolvedNode.pos)

        // Per-axis arrival tolerance. Width 0.6 gives 0.75 - 0.3 = 0.45, and width 1.4 gives 0.7.
        // Each axis is tested on its own, so the arrival area is a square around the node centre.
        val threshold = if (mob.bbWidth > 0.75F) mob.bbWidth / 2.0F else 0.75F - mob.bbWidth / 2.0F
        val flatDistX = Math.abs(mob.x - nodePos.x)
        val flatDistZ = Math.abs(mob.z - nodePos.z)
        // Absolute vertical gap, so a node up to just under one block above or below can count as
        // reached.
        val yDist = Math.abs(mob.y - nodePos.y)

        // 到达判定：水平距离在阈值内 + Y 轴接近 = 到达当前 WALK 节点
        var reached = flatDistX <= threshold && flatDistZ <= threshold && yDist < 1.0

        // 特殊：如果当前节点是 WALK 但下一节点是 DROP，
        // 且 Y 轴也在阈值内，也认为到达
        if (!reached && resolvedNode.edgeTag == Path.EdgeTag.WALK) {
            // Looser arrival before a drop: within 1.0 on each horizontal axis and 0.5 vertically.
            // For example, a 0.6-wide mob 0.9 blocks off in x fails the 0.45 test but still
            // arrives here if the next node is a DROP.
            val nextNode = path.nodes.getOrNull(currentIndex + 1)
            if (nextNode != null && nextNode.edgeTag == Path.EdgeTag.DROP &&
                flatDistX < 1.0 && flatDistZ < 1.0 && yDist < 0.5
            ) {
                reached = true
            }
        }

        if (reached) {
            // 如果当前节点需要技能遍历，
            // 通过 Provider 检查是否允许，再由 EdgeExecutionManager 进入 handoff execution。
            if (resolvedNode.edgeTag.requiresSkill) {
                // Null when the skill node is the last node; it is passed on as a nullable
                // position.
                val nextNodeForEvent = path.nodes.getOrNull(currentIndex + 1)
                // 发布 TraversalRequest 事件
                val safetyCheck = PathTraversalEvent.SafetyCheck(
                    groundUnderNext = true,
                    tooHighUnderClearance = true,
                    fallRiskLow = true
                )
                // The request is emitted on every tick the mob stands at a skill node. This
                // includes repeats while the decision stays DELAY or DENY.
                PathEventBus.emit(
                    PathEventBus.PathEvent.TraversalRequest(
                        mob.uuid,
                        resolvedNode.edgeTag,
                        resolvedNode.pos,
                        nextNodeForEvent?.pos,
                        safetyCheck
                    )
                )

                // 通过 Provider 做正式决策，无 Provider 时默认允许
                val provider = provider
                // Without a provider the decision is always ALLOW.
                val decision = provider?.canUseSkillForTraversal(
                    resolvedNode.edgeTag,
                    resolvedNode.pos,
                    nextNodeForEvent?.pos
                ) ?: SkillAvailabilityProvider.Decision.ALLOW

                // Only an ALLOW decision is reported as executed.
                val executed = decision == SkillAvailabilityProvider.Decision.ALLOW

                PathEventBus.emit(
                    PathEventBus.PathEvent.TraversalResult(
                        mob.uuid,
                        resolvedNode.edgeTag,
                        decision,
                        executed
                    )
                )

                when (decision) {
                    SkillAvailabilityProvider.Decision.ALLOW -> {
                        // After the edge is handed to EdgeExecutionManager, control falls through
                        // to the index advance below, like a normal arrival.
                        PathService.stop(mob)
                        EdgeExecutionManager.execute(
                            mob,
                            resolvedNode.edgeTag,
                            resolvedNode.pos,
                            path.nodes.getOrNull(currentIndex + 1)?.pos,
                        )
                    }
                    // DENY returns without advancing or dropping the path. The next tick reaches
                    // the same node, emits the request again and asks the provider again.
                    SkillAvailabilityProvider.Decision.DENY -> {
                        // 拒绝 → 标记重规划建议
                        PathEventBus.emit(
                            PathEventBus.PathEvent.Replan(mob.uuid, "skill_denied", path)
                        )
                        return
                    }
                    // DELAY also skips the stuck, gap, skip-ahead and movement steps for this
                    // tick.
                    SkillAvailabilityProvider.Decision.DELAY -> {
                        // 延迟 → 留待下帧再判定
                        return
                    }
                }
            }

            // Advances only after the arrival test and, on skill edges, an ALLOW decision.
            currentIndex++

            if (currentIndex >= path.nodes.size) {
                // 路径走完
                stopLocomotion("path_completed")
                // Normal completion stops locomotion, while abnormal ends elsewhere release it.
                // Completed is emitted before PathService is told.
                currentPath = null
                PathEventBus.emit(
                    PathEventBus.PathEvent.Completed(mob.uuid, path)
                )
                // 同步到 PathService
                PathService.markCompletedByEntityId(mob.uuid)
                return
            }
            resolvedNode = path.nodes.getOrNull(currentIndex) ?: run {
                releaseLocomotion("path_node_missing_after_advance")
                currentPath = null
                PathEventBus.emit(PathEventBus.PathEvent.Completed(mob.uuid, path))
                PathService.markCompletedByEntityId(mob.uuid)
                return
            }
        }

        // 检查卡死
        val stuckInfo = stuckDetector?.check()
        // The destructured pair is the stuck position and its duration. Only an event is emitted;
        // the path and index are left unchanged.
        if (stuckInfo != null) {
            val (pos, duration) = stuckInfo
            PathEventBus.emit(
                PathEventBus.PathEvent.Stuck(mob.uuid, pos, duration)
            )
        }

        // 检查缺口
        val gapInfo = gapDetector?.check(path, currentIndex)
        // Gap detection sees the index after any advance made above.
        if (gapInfo != null) {
            PathEventBus.emit(
                PathEventBus.PathEvent.GapDetected(mob.uuid, gapInfo)
            )
        }

        // 尝试跳过可见节点（运行时平滑）
        val skippedTo = trySkipAhead(path, currentIndex)
        // trySkipAhead never returns an index below its input, so skipping only moves forward.
        if (skippedTo > currentIndex) {
            currentIndex = skippedTo
            resolvedNode = path.nodes.getOrNull(currentIndex) ?: run {
                releaseLocomotion("path_node_missing_after_skip")
                currentPath = null
                return
            }
        }

        // 坐标转换：与 vanilla PathNavigation.getEntityPosAtNode 一致
        val targetPos = getEntityPosAtNodeLikeVanilla(mob, resolvedNode.pos)

        // The edge tag of the node now targeted decides both smoothing and jump handling.
        val edgeToCurrent = resolvedNode.edgeTag
        val smooth = PathSmoother.isSmoothableEdge(edgeToCurrent)
        // 平滑路径中 Y 轴用实体当前值（平滑步骤已处理垂直关系），
        // 非平滑节点 Y 用节点目标
        val moveY = if (smooth) mob.y else targetPos.y

        // ---- 起跳检测 ----
        val needsJump = resolvedNode.edgeTag == Path.EdgeTag.JUMP
        // Jump handling uses the offset target position, not the block position.
        if (needsJump) {
            val dx = targetPos.x - mob.x
            val dz = targetPos.z - mob.z
            val horizDist = Math.sqrt(dx * dx + dz * dz)
            val dy = targetPos.y - mob.y
            val jumpWidth = mob.bbWidth.toDouble()

            val nodePacked = resolvedNode.pos.asLong()
            val jumpTriggerKey = JumpTriggerKey(currentPathId, currentIndex, nodePacked)
            // A near-level edge (|dy| <= 0.25) is treated as a gap jump, triggered 1.0 to 2.5
            // blocks out. Other jumps trigger within bbWidth * 1.5 + 0.6, which is 1.5 blocks for
            // a 0.6-wide mob.
            val isGapJumpEdge = Math.abs(dy) <= 0.25
            // 仅在站在地面、未重复触发且水平距离进入适合发力区间时触发。
            val jumpDistanceReady = if (isGapJumpEdge) {
                horizDist >= 1.0 && horizDist <= 2.5
            } else {
                horizDist <= jumpWidth * 1.5 + 0.6
            }
            // The mob must be on the ground, and this path, index and node must not have triggered
            // before.
            val gapJumpEligible = mob.onGround()
                && lastJumpTriggerKey != jumpTriggerKey
                && jumpDistanceReady

            if (gapJumpEligible) {
                val jumpAccepted = NpcJumpService.requestJump(
                    mob = mob,
                    source = NpcJumpService.JumpSource.PATH_EDGE,
                    mode = NpcJumpService.JumpMode.QUEUED
                )
                // Equal to horizDist. The guard avoids dividing by zero when the mob stands on the
                // target column.
                val planarLen = Math.hypot(dx, dz)
                if (jumpAccepted && planarLen > 1.0e-6) {
                    val dirX = dx / planarLen
                    val dirZ = dz / planarLen
                    // The boost grows with distance: 0.5 gives 0.20 after the clamp, 1.0 gives
                    // 0.20, 2.0 gives 0.30 and 3.0 is capped at 0.40. It replaces the horizontal
                    // velocity and keeps the vertical one.
                    val jumpBoost = (0.20 + (horizDist - 1.0) * 0.10).coerceIn(0.20, 0.40)
                    val deltaMovement = mob.deltaMovement
                    mob.deltaMovement = Vec3(
                        dirX * jumpBoost,
                        deltaMovement.y,
                        dirZ * jumpBoost
                    )
                    mob.hasImpulse = true
                }
                // Recorded even when the jump request is refused, so the same node is not retried
                // on later ticks.
                lastJumpTriggerKey = jumpTriggerKey
            }
        }

        // 冲刺状态下按比例降低请求速度
        val sprintRatio = if (mob.isSprinting) 1.3 else 1.0
        val baseSpeed = speedMultiplier * PathCrowdManager.speedFactor(mob) / sprintRatio
        // The crowd factor can push the value outside this range, so it is clamped again here.
        val wantedSpeed = baseSpeed.coerceIn(0.1, 3.0)
        val rootMotionOwnsPlanar = rootMotionOwnsPlanarMovement()

        // rootMotion 空中不驱动
        if (rootMotionOwnsPlanar && !mob.onGround()) {
            stopLocomotionIfActive("airborne", rootMotionPlanar = true)
            mob.moveControl.setWantedPosition(mob.x, mob.y, mob.z, 0.0)
            return
        }

        // The intent carries the smoothed target, velocity and yaw. It is built even when root
        // motion moves the mob, so the driver still gets a direction.
        val movementIntent = createMovementIntent(
            path = path,
            currentIndex = currentIndex,
            target = targetPos,
            rootMotionPlanar = rootMotionOwnsPlanar,
        )
        NpcLocomotionDriver.getOrCreate(mob).requestPathMove(
            NpcLocomotionRequest(
                target = movementIntent.target,
                desiredVelocity = movementIntent.desiredVelocity,
                desiredYawDeg = movementIntent.desiredYawDeg,
                gait = movementIntent.gait,
                speedMultiplier = movementIntent.speedMultiplier,
                rootMotionPlanar = movementIntent.rootMotionPlanar,
            )
        )

        // With root motion in charge, the vanilla move control is held in place so it does not
        // compete with the animation.
        if (rootMotionOwnsPlanar) {
            mob.moveControl.setWantedPosition(mob.x, mob.y, mob.z, 0.0)
        } else {
            mob.moveControl.setWantedPosition(targetPos.x, moveY, targetPos.z, wantedSpeed)
        }

        // autoReplan 模式：到达最后节点时发布 Replan 事件并释放路径
        if (autoReplan && currentIndex >= path.nodes.size - 1) {
            // The test fires as soon as the last node becomes the target, before arrival. For
            // example, with 5 nodes it fires at index 4, and Completed is never emitted for that
            // run.
            PathEventBus.emit(PathEventBus.PathEvent.Replan(mob.uuid, "reached_end", path))
            releaseLocomotion("auto_replan_reached_end")
            currentPath = null
        }
    }

    /** 节点方块坐标转换为实体目标位置，偏移量为 (int)(bbWidth + 1) * 0.5。 */
    private fun getEntityPosAtNodeLikeVanilla(mob: Mob, nodePos: BlockPos): Vec3 {
        // (int) truncation decides the offset. Width 0.6 gives (int)1.6 = 1 and offset 0.5, the
        // block centre. Width 1.4 gives (int)2.4 = 2 and offset 1.0, the corner between blocks. Y
        // stays at the block's y.
        val offset = (mob.bbWidth + 1.0F).toInt() * 0.5
        return Vec3(
            nodePos.x + offset,
            nodePos.y.toDouble(),
            nodePos.z + offset
        )
    }

    /**
     * 尝试跳过可见节点。
     *
     * 从当前索引向前扫描，找到最远的视线可达且无需技能的节点。
     * 仅对可平滑的边类生效。
     *
     * @param path 当前路径
     * @param fromIndex 当前节点索引
     * @return 最远可达节点索引。如果未找到可跳过的节点，返回 fromIndex。
     */
    private fun trySkipAhead(path: Path, fromIndex: Int): Int {
        // With runtime smoothing off, no node is ever skipped.
        if (!cachedConfig.enableRuntime) return fromIndex
        val currentNode = path.nodes.getOrNull(fromIndex) ?: return fromIndex
        if (!PathSmoother.isSmoothableEdge(currentNode.edgeTag)) return fromIndex

        val level = mob.level()
        val navWorld = LevelNavWorld(level)
        // Without a filter from startFollowing, the default filter for the cached agent is used.
        val filter = cachedFilter ?: NavFilter.default(cachedAgent)
        val entityPos = mob.position()

        var farthestIndex = fromIndex

        // 向前扫描最多 maxLoSJumpAhead 个节点
        val maxLookAhead = fromIndex + cachedConfig.maxLoSJumpAhead
        // The end is capped at the last index. For example, fromIndex 3, look-ahead 4 and 6 nodes
        // give end 5. A look-ahead of 0 leaves the loop empty.
        val endIndex = maxLookAhead.coerceAtMost(path.nodes.size - 1)

        for (i in (fromIndex + 1)..endIndex) {
            val candidate = path.nodes[i]

            // 禁止跳过需要技能的边
            if (candidate.edgeTag.requiresSkill) break

            // 视线检查
            val candidatePos = Vec3.atBottomCenterOf(candidate.pos)
            // Sight runs from the mob's feet to the candidate's bottom centre. The scan stops at
            // the first failure, so the result is the last node in an unbroken visible run, never
            // a visible node beyond a blocked one.
            if (navWorld.hasLineOfSight(entityPos, candidatePos, cachedAgent, filter, cachedConfig.allowWaterLoS)) {
                farthestIndex = i
            } else {
                break  // 一旦视线断掉就停止扫描
            }
        }

        return farthestIndex
    }

    /**
     * 停止当前跟随。
     */
    fun stop() {
        // Detectors and the jump key are left as they are until the next startFollowing. The
        // component stays registered.
        stopLocomotion("stop")
        requestedGait = null
        currentPath = null
        currentIndex = 0
        paused = false
    }

    /**
     * 是否有活跃路径。
     */
    fun hasActivePath(): Boolean = currentPath != null

    /**
     * Runs the locomotion smoother with the stored state and keeps the state it returns, so
     * smoothing carries across ticks. Any field the smoother does not provide falls back to the
     * straight line to target.
     */
    private fun createMovementIntent(
        path: Path?,
        currentIndex: Int,
        target: Vec3,
        rootMotionPlanar: Boolean,
    ): PathMovementIntent {
        val gait = resolveLocomotionGait()
        val smoothed = path?.let {
            NpcPathLocomotionSmoother.resolve(
                currentPos = mob.position(),
                path = it,
                currentIndex = currentIndex,
                ::nodeWorldPosition,
                gait = gait,
                state = locomotionSmoothingState,
            ).also { result ->
                locomotionSmoothingState = result.state
            }
        }
        // The yaw stays null when the mob is within 0.001 blocks of the target horizontally.
        val desiredYawDeg = smoothed?.desiredYawDeg ?: movementYawTo(target)
        return PathMovementIntent(
            target = smoothed?.target ?: target,
            speedMultiplier = speedMultiplier,
            desiredVelocity = smoothed?.desiredVelocity ?: desiredVelocityTo(target, gait),
            desiredYawDeg = desiredYawDeg,
            gait = gait,
            rootMotionPlanar = rootMotionPlanar,
        )
    }

    /**
     * Used when a path ends abnormally. Completion, stop and pause use stopLocomotion instead.
     */
    private fun releaseLocomotion(reason: String) {
        NpcLocomotionDriver.getOrCreate(mob).releasePath(
            reason = reason,
            rootMotionPlanar = rootMotionOwnsPlanarMovement(),
        )
    }

    private fun stopLocomotion(reason: String) {
        NpcLocomotionDriver.getOrCreate(mob).stop(
            reason = reason,
            rootMotionPlanar = rootMotionOwnsPlanarMovement(),
        )
    }

    private fun stopLocomotionIfActive(reason: String, rootMotionPlanar: Boolean) {
        val snapshot = NpcLocomotionDriver.snapshot(mob)
        // Skips a repeat stop when the driver already stopped for the same reason and is not
        // moving. This avoids a stop call on every airborne tick.
        if (snapshot.reason == reason && !snapshot.wantsMove && !snapshot.recentlyMoving) {
            return
        }
        NpcLocomotionDriver.getOrCreate(mob).stop(
            reason = reason,
            rootMotionPlanar = rootMotionPlanar,
        )
    }

    private fun resolveLocomotionGait(): NpcLocomotionGait {
        // An explicit request wins. Otherwise sprinting or a multiplier of at least 1.3 gives
        // SPRINT, and anything else gives WALK.
        return requestedGait
            ?: if (mob.isSprinting || speedMultiplier >= SPRINT_SPEED_MULTIPLIER_THRESHOLD) {
                NpcLocomotionGait.SPRINT
            } else {
                NpcLocomotionGait.WALK
            }
    }

    private fun desiredVelocityTo(target: Vec3, gait: NpcLocomotionGait): Vec3 {
        val dx = target.x - mob.x
        val dz = target.z - mob.z
        val horizontalDistance = hypot(dx, dz)
        // Within 1e-6 blocks of the target, no velocity is requested.
        if (horizontalDistance <= 1.0e-6) return Vec3.ZERO
        // A unit horizontal direction scaled by the gait's normalized speed. Y is always 0.
        val scale = gait.normalizedSpeed
        return Vec3(
            dx / horizontalDistance * scale,
            0.0,
            dz / horizontalDistance * scale,
        )
    }

    private fun rootMotionOwnsPlanarMovement(): Boolean {
        // Mobs that are not IAnimatable never use root motion for planar movement.
        val animatable = mob as? IAnimatable<*> ?: return false
        val controller = animatable.animController
        // Both the parallel-graph mode and the runtime policy flag must hold.
        return controller.mode == AnimMode.PARALLEL_GRAPH &&
            controller.rootMotionConfig.runtimePolicy.ownsPlanarMovement
    }

    private fun movementYawTo(target: Vec3): Float? {
        val dx = target.x - mob.x
        val dz = target.z - mob.z
        val horizontalDistanceSqr = dx * dx + dz * dz
        // The threshold is on squared distance, so 1e-6 here means 0.001 blocks.
        if (horizontalDistanceSqr <= 1.0e-6) return null
        // In Minecraft yaw, 0 faces +Z and -90 faces +X. A target due +X gives atan2(-1, 0) = -90
        // degrees.
        return Mth.wrapDegrees(Math.toDegrees(atan2(-dx, dz)).toFloat())
    }

    /**
     * Passed to the smoother as a function reference, so smoothed targets use the same width-based
     * node offset as tick.
     */
    internal fun nodeWorldPosition(node: Path.PathNode): Vec3 {
        return getEntityPosAtNodeLikeVanilla(mob, node.pos)
    }

    /**
     * 暂停跟随。
     */
    fun pause() {
        // The flag is set before locomotion stops, and later ticks return early. The static pause
        // only acts when a path is active.
        paused = true
        stopLocomotion("pause")
    }

    /**
     * 恢复跟随。
     */
    fun resume() {
        // Without a path, resume leaves the paused flag unchanged.
        if (currentPath == null) return
        paused = false
    }

    /**
     * 当前是否处于暂停状态。
     */
    fun isPaused(): Boolean = paused

    /**
     * 更新可用性提供者（延迟注入时需要）。
     */
    fun updateProvider(provider: SkillAvailabilityProvider?) {
        // Null is ignored, so a later getOrCreate without a provider keeps the earlier one, and a
        // provider can never be cleared through this method.
        if (provider != null) {
            this.provider = provider
        }
    }
}

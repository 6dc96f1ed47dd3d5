/*
 * Makes a Minecraft entity animatable, syncable and drivable by root motion. Sync identity comes
 * from the entity id, the default model from the entity type, and the world matrices from the
 * interpolated position and body yaw. applyRootMotion takes one root-bone delta through a set
 * order of steps. It sweeps the delta against collision, scales it by the player speed multiplier
 * and the blend weight, and may zero its planar part during mesh recovery. Then it writes physics
 * velocities in a task on the physics level, queues the translation on the controller, rotates the
 * body yaw, and logs diagnostics and slow stages. The controller's root-motion config and runtime
 * policy are read once at the start and shared by every step.
 */
package cn.tallenia.spark_core.animation

import au.edu.federation.caliko.FabrikChain3D
import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl
import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.anim.AnimMode
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.RootMotionSweepSolver
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import cn.tallenia.spark_core.debug.RootMotionDiagnostics
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.toBVector3f
import cn.tallenia.spark_core.physics.body.CollisionFuncApplier
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import cn.tallenia.spark_core.sync.SyncData
import cn.tallenia.spark_core.sync.Syncer
import cn.tallenia.spark_core.sync.SyncerType
import cn.tallenia.spark_core.util.math.toRadians
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import kotlin.math.abs

/**
 * Implementers supply the entity through animatable and the controller through animController. The
 * defaults below derive sync identity, model index and matrices from that entity, so an
 * implementer mainly has to provide the IK members.
 */
interface IEntityAnimatable<T : Entity> : IAnimatable<T>, Syncer {

    /** Entities are found again on the client by their id. */
    override val syncerType: SyncerType<*> get() = SparkSyncerTypes.ENTITY.get()
    /**
     * This is a getter, so each read wraps the entity id current at that moment rather than a
     * stored copy.
     */
    override val syncData: SyncData get() = IntSyncData(animatable.id)

    /**
     * Every entity of one type starts from the same model index unless an implementer overrides
     * this.
     */
    override val defaultModelIndex: ModelIndex get() = ModelIndex.of(animatable.type)
    /**
     * These have no default, so each implementer holds its own string-keyed IK chains, its manager
     * and an optional environment snapshot.
     */
    override val ikChains: Map<String, FabrikChain3D>
    override val ikManager: IKManager
    override val ikEnvironmentSnapshot: IkEnvironmentSnapshot?

    /**
     * 实体/模型空间 -> 世界坐标的矩阵, 使用可见网格的插值世界位置
     */
    override fun getWorldPositionMatrix(partialTicks: Number): Matrix4f {
        // Entity.getPosition(partialTick) interpolates between the previous and current tick
        // positions, so the matrix moves smoothly between ticks.
        val basePos = animatable.getPosition(partialTicks.toFloat())
        // The controller may shift the visible mesh away from the capsule base position, and only
        // this shift separates this matrix from getCapsuleWorldPositionMatrix.
        val pos = animController.getVisibleMeshWorldPositionInterpolated(partialTicks.toFloat(), basePos)
        // JOML post-multiplies, so a model point is first rotated about its own origin by PI minus
        // body yaw and then translated. At body yaw 0 this rotates by PI, turning model +Z into
        // world -Z.
        return Matrix4f()
            .translate(pos.toVector3f())
            .rotateY(Mth.PI - animatable.getPreciseBodyRotation(partialTicks.toFloat()).toRadians())
    }

    /**
     * 实体/模型空间 -> 世界坐标的矩阵, 不会应用动画预处理后的网格偏移
     */
    override fun getCapsuleWorldPositionMatrix(partialTicks: Number): Matrix4f {
        // The rotation stays identical to getWorldPositionMatrix, so the two matrices differ only
        // by the mesh offset in the translation.
        val basePos = animatable.getPosition(partialTicks.toFloat())
        return Matrix4f()
            .translate(basePos.toVector3f())
            .rotateY(Mth.PI - animatable.getPreciseBodyRotation(partialTicks.toFloat()).toRadians())
    }

    override val animLevel: Level
        get() = animatable.level()

    /**
     * 应用根骨骼 Root Motion 增量到实体与物理体。
     *
     * @param deltaPos 根骨骼位移增量
     * @param deltaYaw 根骨骼身体 yaw 增量（radians）
     * @param blendWeight 混合权重，会被限制在 [0, 1]
     */
    override fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double, blendWeight: Double) {
        // 远程客户端（非本地玩家）跳过应用
        if (animatable.level().isClientSide && (animatable as? Player)?.isLocalPlayer != true) {
            // A non-player entity on the client also lands here, because a null isLocalPlayer is
            // not true. Only a diagnostic is recorded and the delta is dropped, so movement
            // applies only on the server or for the local player.
            PredictIkReleaseDiagnostics.record(animatable as? Player, "root_motion_apply") {
                "skipped=remote_client delta=${PredictIkReleaseDiagnostics.formatVec3(deltaPos)} deltaYaw=${PredictIkReleaseDiagnostics.formatFloat(deltaYaw)} blend=${PredictIkReleaseDiagnostics.formatFloat(blendWeight)}"
            }
            return
        }
        // A weight of 1.5 becomes 1.0 and -0.2 becomes 0.0, and a weight of 0 then returns on the
        // next line.
        val w = blendWeight.coerceIn(0.0, 1.0)
        // Returning here skips all physics, queueing, yaw and logging work.
        if (w <= 0.0) return
        // These timers feed only the slow-stage log at the end, and each stays 0 when its stage is
        // skipped.
        val applyStartNanos = System.nanoTime()
        var sweepNanos = 0L
        var speedNanos = 0L
        var physicsEnsureNanos = 0L
        var physicsSubmitNanos = 0L
        var enqueueNanos = 0L
        var yawNanos = 0L
        var flowLogNanos = 0L
        var releaseRecordNanos = 0L

        // 微小位移过滤阈值
        val posEps = 1e-9
        // The early return has already removed remote clients, so from here on a client side
        // always means the local player.
        val isClientLocal = animatable.level().isClientSide && (animatable as? Player)?.isLocalPlayer == true
        val sideLabel = if (animatable.level().isClientSide) "client" else "server"
        val controller = animController
        val rmConfig = controller.rootMotionConfig
        val rmPolicy = rmConfig.runtimePolicy
        val isPlayer = animatable is Player
        // Both the graph mode and a policy that applies root motion are needed for this to be
        // true.
        val isParallelGraphMode = controller.mode == AnimMode.PARALLEL_GRAPH && rmPolicy.appliesRootMotion
        val graphAnimController = controller.graphAnimController
        val turnSystem = graphAnimController?.turnSystem
        val useCustomSweep = controller.shouldUseCustomRootMotionSweep()
        val suppressYawByTurn = isPlayer
            && turnSystem?.isPlayingTurnAnimation == true
        // This single flag gates both the angular-velocity write in the physics task and the
        // body-yaw write further down.
        val allowRootMotionYaw = rmPolicy.ownsYawRotation && !suppressYawByTurn
        var sweepMode = "default"

        val sweepStartNanos = System.nanoTime()
        // A tiny delta or a disabled sweep passes through unchanged, and the label only records
        // whether the custom sweep was active. The custom sweep runs only the planar part through
        // collision. Any other case uses the full solver and keeps the label "default".
        val safeDeltaPos = if (deltaPos.lengthSqr() <= posEps || !controller.rootMotionSweepEnabled) {
            sweepMode = if (useCustomSweep) "predict_ik_takeover_no_runtime_sweep" else "disabled"
            deltaPos
        } else if (useCustomSweep) {
            sweepMode = "predict_ik_takeover_step_assist"
            resolvePredictIkTakeoverRootMotionDelta(animatable, deltaPos)
        } else {
            RootMotionSweepSolver.resolveRootMotionDelta(animatable, deltaPos)
        }
        sweepNanos = System.nanoTime() - sweepStartNanos

        val speedStartNanos = System.nanoTime()
        // Non-players always use 1.0, so only players can have their horizontal motion scaled.
        val playerSpeedMultiplier = if (isPlayer) {
            PlayerMovementSpeedTransitionControl.currentMultiplier(animatable as? Player)
        } else {
            1.0
        }
        // Only x and z are scaled. With a multiplier of 0.5 and a safe delta of (0.2, 0.1, 0), the
        // result is (0.1, 0.1, 0). Values within 1e-6 of 1 reuse the vector unchanged.
        val speedScaledDeltaPos = if (abs(playerSpeedMultiplier - 1.0) > 1.0e-6) {
            Vec3(
                safeDeltaPos.x * playerSpeedMultiplier,
                safeDeltaPos.y,
                safeDeltaPos.z * playerSpeedMultiplier
            )
        } else {
            safeDeltaPos
        }
        // The blend weight scales all three axes, so weight 0.5 turns (0.1, 0.1, 0) into (0.05,
        // 0.05, 0).
        val rawFinalDeltaPos = Vec3(
            speedScaledDeltaPos.x * w,
            speedScaledDeltaPos.y * w,
            speedScaledDeltaPos.z * w
        )
        val suppressPlanarForMeshRecoveryForwardPush = isPlayer
            && isParallelGraphMode
            && controller.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush()
        // The forward-push case is OR-ed in, so it zeroes planar motion just as the recovery wait
        // does.
        val suppressPlanarForMeshRecoveryWait = isPlayer
            && isParallelGraphMode
            && (controller.shouldFreezeHorizontalMotionForMeshRecoveryWait()
            || suppressPlanarForMeshRecoveryForwardPush)
        // Under suppression, both the queued delta and the physics delta keep only their vertical
        // component.
        val finalDeltaPos = if (suppressPlanarForMeshRecoveryWait) {
            Vec3(0.0, rawFinalDeltaPos.y, 0.0)
        } else {
            rawFinalDeltaPos
        }
        // This weighted yaw drives the body rotation and the logs. The physics task blends the
        // unweighted deltaYaw by wF on its own.
        val finalDeltaYaw = deltaYaw * w
        // This delta is not multiplied by w because the physics task blends by wF, so the weight
        // applies exactly once.
        val physicsDeltaPos = if (suppressPlanarForMeshRecoveryWait) {
            Vec3(0.0, speedScaledDeltaPos.y, 0.0)
        } else {
            speedScaledDeltaPos
        }
        speedNanos = System.nanoTime() - speedStartNanos

        // 诊断：verbose 开启且存在 y 轴位移时，每 10 tick 输出一次
        if (RootMotionDiagnostics.verboseEnabled() &&
            (abs(deltaPos.y) > 1.0e-6 || abs(safeDeltaPos.y) > 1.0e-6 || abs(finalDeltaPos.y) > 1.0e-6)
        ) {
            // Logging happens only on ticks whose count is a multiple of 10.
            if (animatable.tickCount % 10 == 0) {
                val rmConfigNow = controller.rootMotionConfig
                SparkCore.LOGGER.info(
                    "[RootMotion-Apply] side={} id={} axisMask={} inY={} safeY={} finalY={} dmY={} onGround={} noGravity={}",
                    sideLabel,
                    animatable.id,
                    rmConfigNow.axisMask,
                    deltaPos.y,
                    safeDeltaPos.y,
                    finalDeltaPos.y,
                    animatable.deltaMovement.y,
                    animatable.onGround(),
                    animatable.isNoGravity
                )
            }
        }

        // 服务器端直接应用物理速度
        val asHost = animatable as? PhysicsHost
        // Only the server reaches this block, because remote clients returned early and the local
        // client is excluded here.
        if (asHost != null && !isClientLocal && rmPolicy.appliesRootMotion) {
            //确保物理实体存在
            val ensureStartNanos = System.nanoTime()
            // The body must exist before the task looks up "body". If the lookup fails or finds no
            // PhysicsRigidBody, the task returns without touching velocity.
            CollisionFuncApplier.ensureBodyForEntity(this)
            physicsEnsureNanos = System.nanoTime() - ensureStartNanos
            val wF = w.toFloat()
            // This timer measures only the submit call, not the work inside the task.
            val submitStartNanos = System.nanoTime()
            asHost.physicsLevel.submitImmediateTask {
                val body = asHost.getPhysicsBody("body") as? PhysicsRigidBody ?: return@submitImmediateTask
                // The policy is read again inside the task, when the task actually runs.
                if (rmPolicy.appliesRootMotion) {
                    val oldV = body.getLinearVelocity(null)
                    // With physicsDeltaPos.x = 0.1, desiredV.x is 6.0, and wF = 0.5 gives vx =
                    // 3.0. The planar base is 0, so the old planar velocity is replaced rather
                    // than blended.
                    val desiredV = physicsDeltaPos.toBVector3f().mult(60f)

                    val baseVx = 0f
                    val baseVz = 0f
                    // y 轴特殊处理：只有 RootMotion 在 Y 上确实移动时才混合覆写 linearVelocity.Y，否则保留原 Y 速度
                    val baseVy = oldV.y
                    val vx = baseVx + desiredV.x * wF
                    val vz = baseVz + desiredV.z * wF
                    // The check uses safeDeltaPos.y, which mesh-recovery suppression never zeroes.
                    // For example, oldV.y = -2, desiredV.y = 3 and wF = 0.5 give vy = 0.5.
                    val vy = if (abs(safeDeltaPos.y) > posEps) {
                        baseVy * (1f - wF) + desiredV.y * wF
                    } else {
                        baseVy
                    }
                    body.setLinearVelocity(Vector3f(vx, vy, vz))
                }
                // The threshold tests the raw deltaYaw, before any weighting.
                if (allowRootMotionYaw && abs(deltaYaw) > 1.0e-9) {
                    // 直接写入物理角速度：每 tick 的 yaw 增量 (rad) ×60 -> Bullet 角速度
                    val oldW = body.getAngularVelocity(null)
                    // A per-tick yaw of 0.05 rad gives a target of 3.0.
                    val targetWy = (deltaYaw * 60f).toFloat()
                    // With an old y spin of 1.0, a target of 3.0 and wF = 0.5, the result is 2.0,
                    // or 1.5 when the old spin is cleared. The x and z spins are kept as they
                    // were.
                    val clearOldAngular = isParallelGraphMode && rmPolicy.clearsExistingYawVelocity
                    val baseWy = if (clearOldAngular) {
                        0f
                    } else {
                        oldW.y
                    }
                    val wy = baseWy * (1f - wF) + targetWy * wF
                    body.setAngularVelocity(Vector3f(oldW.x, wy, oldW.z))
                }
            }
            physicsSubmitNanos = System.nanoTime() - submitStartNanos
        }

        // 将最终位移加入控制器的 root motion 平移队列
        var queuedTranslation = false
        // The translation is queued on the local client and on the server alike. The second
        // argument asks the controller to clear existing planar velocity, but only for players in
        // parallel graph mode.
        if (rmPolicy.appliesRootMotion && finalDeltaPos.lengthSqr() > posEps) {
            val enqueueStartNanos = System.nanoTime()
            controller.enqueueRootMotionTranslation(
                finalDeltaPos,
                isPlayer && isParallelGraphMode && rmPolicy.clearsExistingPlanarVelocity,
                controller.ikSamplingDebugFrameIndex
            )
            enqueueNanos = System.nanoTime() - enqueueStartNanos
            queuedTranslation = true
        }
        // The flow line is built only when a diagnostics flag is on and INFO logging is enabled,
        // so its formatting cost is otherwise skipped.
        if ((RootMotionDiagnostics.issueTraceEnabled() || RootMotionDiagnostics.verboseEnabled()) && SparkCore.LOGGER.isInfoEnabled) {
            val flowLogStartNanos = System.nanoTime()
            SparkCore.LOGGER.info(
                "[RootMotion-ApplyFlow] entity={} side={} enabled={} applies={} retention={} weight={} in={} safe={} final={} queued={} dm={} suppressPlanar={} sweep={}",
                animatable.id,
                sideLabel,
                rmConfig.enabled,
                rmPolicy.appliesRootMotion,
                PredictIkReleaseDiagnostics.formatFloat(rmConfig.vanillaMovementRetention),
                PredictIkReleaseDiagnostics.formatFloat(w),
                PredictIkReleaseDiagnostics.formatVec3(deltaPos),
                PredictIkReleaseDiagnostics.formatVec3(safeDeltaPos),
                PredictIkReleaseDiagnostics.formatVec3(finalDeltaPos),
                queuedTranslation,
                PredictIkReleaseDiagnostics.formatVec3(animatable.deltaMovement),
                suppressPlanarForMeshRecoveryWait,
                sweepMode
            )
            flowLogNanos = System.nanoTime() - flowLogStartNanos
        }

        val releaseRecordStartNanos = System.nanoTime()
        // This call runs on every non-returning path, and its message is supplied as a lambda.
        PredictIkReleaseDiagnostics.record(animatable, "root_motion_apply") {
            "axisMask=${rmConfig.axisMask} blend=${PredictIkReleaseDiagnostics.formatFloat(w)} deltaPos=${PredictIkReleaseDiagnostics.formatVec3(deltaPos)} safeDelta=${PredictIkReleaseDiagnostics.formatVec3(safeDeltaPos)} rawFinalDelta=${PredictIkReleaseDiagnostics.formatVec3(rawFinalDeltaPos)} finalDelta=${PredictIkReleaseDiagnostics.formatVec3(finalDeltaPos)} playerSpeedMultiplier=${PredictIkReleaseDiagnostics.formatFloat(playerSpeedMultiplier)} suppressPlanarForMeshRecoveryWait=$suppressPlanarForMeshRecoveryWait suppressPlanarForMeshRecoveryForwardPush=$suppressPlanarForMeshRecoveryForwardPush sweepMode=$sweepMode customSweep=$useCustomSweep deltaYaw=${PredictIkReleaseDiagnostics.formatFloat(finalDeltaYaw)} allowYaw=$allowRootMotionYaw queuedTranslation=$queuedTranslation dm=${PredictIkReleaseDiagnostics.formatVec3(animatable.deltaMovement)} onGround=${animatable.onGround()} noGravity=${animatable.isNoGravity}"
        }
        releaseRecordNanos = System.nanoTime() - releaseRecordStartNanos

        // body yaw 处理
        if (allowRootMotionYaw && abs(finalDeltaYaw) > 1.0e-9) {
            val yawStartNanos = System.nanoTime()
            val living = animatable as? LivingEntity
            // A partial tick of 1.0 reads the current-tick rotation, not an interpolated one.
            val beforeBodyDeg = animatable.getPreciseBodyRotation(1.0f)

            // Starting at 90° gives PI/2 rad, and adding 0.1 rad gives about 1.6708 rad, or
            // 95.73°. A start of 179° plus 2° gives 181°, which wraps to -179°.
            val currentBodyRad = beforeBodyDeg * (Mth.PI / 180f)
            val newBodyRad = currentBodyRad + finalDeltaYaw
            // animatable 在实体侧以 degrees 存储 yaw，应用完成后需要转回 degrees
            val newBodyDeg = Mth.wrapDegrees(Math.toDegrees(newBodyRad)).toFloat()
            // A LivingEntity goes through EntityBodyYawWriter with a source tag. Any other entity
            // gets the same value written straight to its body yaw and view yaw.
            if (living != null) {
                EntityBodyYawWriter.writeBodyAndViewYaw(living, "root_motion_apply", newBodyDeg)
            } else {
                animatable.setYBodyRot(newBodyDeg)
                animatable.yRot = newBodyDeg
            }
            yawNanos = System.nanoTime() - yawStartNanos
        }

        val applyTotalNanos = System.nanoTime() - applyStartNanos
        // The log fires if the total or any single stage reaches 30,000,000 ns. The millisecond
        // figures use integer division, so 30.9 ms prints as 30.
        if (applyTotalNanos >= 30_000_000L ||
            sweepNanos >= 30_000_000L ||
            physicsEnsureNanos >= 30_000_000L ||
            physicsSubmitNanos >= 30_000_000L ||
            enqueueNanos >= 30_000_000L ||
            yawNanos >= 30_000_000L ||
            flowLogNanos >= 30_000_000L ||
            releaseRecordNanos >= 30_000_000L
        ) {
            SparkCore.LOGGER.info(
                "[RootMotionApplyStageDiag] side={} entity={} frame={} gameTick={} total={}ms sweep={}ms speed={}ms ensureBody={}ms physicsSubmit={}ms enqueue={}ms yaw={}ms flowLog={}ms releaseRecord={}ms sweepMode={} customSweep={} physicsHost={} queued={} in={} safe={} final={} yawDelta={} onGround={} noGravity={}",
                sideLabel,
                "${animatable.type.descriptionId}#${animatable.id}",
                controller.ikSamplingDebugFrameIndex,
                animatable.level().gameTime,
                applyTotalNanos / 1_000_000L,
                sweepNanos / 1_000_000L,
                speedNanos / 1_000_000L,
                physicsEnsureNanos / 1_000_000L,
                physicsSubmitNanos / 1_000_000L,
                enqueueNanos / 1_000_000L,
                yawNanos / 1_000_000L,
                flowLogNanos / 1_000_000L,
                releaseRecordNanos / 1_000_000L,
                sweepMode,
                useCustomSweep,
                asHost != null,
                queuedTranslation,
                PredictIkReleaseDiagnostics.formatVec3(deltaPos),
                PredictIkReleaseDiagnostics.formatVec3(safeDeltaPos),
                PredictIkReleaseDiagnostics.formatVec3(finalDeltaPos),
                PredictIkReleaseDiagnostics.formatFloat(finalDeltaYaw),
                animatable.onGround(),
                animatable.isNoGravity
            )
        }
    }
}

/**
 * Root motion while a predict-IK path takeover drives the entity: the takeover plans the height
 * itself, so only the planar part is swept against collision and the vertical part passes as is.
 */
internal fun resolvePredictIkTakeoverRootMotionDelta(entity: Entity, delta: Vec3): Vec3 {
    // Passing y = 0 keeps the sweep from changing height, and whatever y the solver returns is
    // discarded.
    val planar = RootMotionSweepSolver.resolveRootMotionDelta(entity, Vec3(delta.x, 0.0, delta.z))
    // For a delta of (0.3, 0.2, 0), where the sweep cuts x to 0.1, the result is (0.1, 0.2, 0).
    return Vec3(planar.x, delta.y, planar.z)
}

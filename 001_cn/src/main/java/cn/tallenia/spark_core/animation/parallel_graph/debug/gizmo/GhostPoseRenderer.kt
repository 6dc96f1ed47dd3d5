/*
 * Draws translucent skeleton gizmos for named animation-graph node outputs from the current debug
 * snapshot, overlaid on the debug target entity. addGhost, removeGhost and clearAllGhosts maintain
 * a concurrent map of per-node configs and switch DebugBridge node-output collection on or off.
 * onRenderLevel, once per frame, looks up each ghost's node output and passes it to
 * renderGhostPose. When the model has a bone hierarchy, computeBonePivotPositions turns the
 * snapshot into local space, may strip root motion, and accumulates transforms through
 * IKSpaceSolver to get pivots, which are drawn as thick bone lines plus joint crosses; otherwise
 * only crosses at the raw snapshot positions are drawn.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PoseDataSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.util.RootMotionPoseStripper
import cn.tallenia.spark_core.util.math.toVec3

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * Ghost Pose 渲染器
 *
 * 将指定动画图节点输出的姿态渲染为半透明骨架 Gizmo（叠加显示）。
 *
 * ## 功能
 *
 * - 渲染当前调试快照中指定节点输出的姿态
 * - 支持多个 Ghost Pose 同时显示
 * - 半透明渲染
 *
 * 使用方式：
 * ```kotlin
 * GhostPoseRenderer.addGhost("walk_anim")
 * GhostPoseRenderer.addGhost("run_anim", color = 0x00FF00)
 * GhostPoseRenderer.clearAllGhosts()
 * ```
 *
 * 已知限制：
 *
 * - 需要对应节点的输出 [PoseDataSnapshot] 存在于当前调试快照中
 * - COMPONENT 空间的姿态会先转为 LOCAL，再沿骨骼层级累乘得到各骨骼枢轴位置
 *
 * 计算渲染器骨骼矩阵，并使用矩阵父子乘法来渲染。
 *
 */
@OnlyIn(Dist.CLIENT)
object GhostPoseRenderer {

    private val logger = LoggerFactory.getLogger(GhostPoseRenderer::class.java)
    private const val DEFAULT_COLOR = 0x22D3EE  // 青色作为 Ghost Pose 默认色
    private const val DEFAULT_ALPHA = 0.3f
    /**
     * Offset of the four side lines that addThickLine draws around each segment's centre line.
     */
    private const val GHOST_LINE_RADIUS = 0.006f
    /**
     * Half-length of each axis arm of a joint cross, so each arm spans 0.09 units.
     */
    private const val GHOST_JOINT_MARKER_SIZE = 0.045f

    // 预定义颜色列表（用于多 Ghost Pose 时区分）
    private val ALTERNATE_COLORS = listOf(
        0x22D3EE,  // 青色（默认）
        0xE879F9,  // 品红色
        0xFBBF24,  // 黄色
        0x4ADE80,  // 绿色
        0xF472B6,  // 粉色
    )

    /**
     * Fetched on every access instead of being stored in a field.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    // 活跃的 Ghost Pose 配置：nodeName -> GhostConfig
    private val activeGhosts = ConcurrentHashMap<String, GhostConfig>()

    // 全局启用状态
    @Volatile
    var enabled: Boolean = false
        /**
         * addGhost sets this to true, and it returns to false when the map empties; onRenderLevel
         * checks both this flag and the map.
         */
        private set

    /**
     * 单个 Ghost Pose 配置
     */
    data class GhostConfig(
        val nodeId: String,
        val color: Int = DEFAULT_COLOR,
        val alpha: Float = DEFAULT_ALPHA,
    )

    /**
     * 添加一个 Ghost Pose
     * @param nodeId 动画图节点 ID
     * @param color 颜色（可选，默认使用轮询颜色）
     */
    fun addGhost(nodeId: String, color: Int? = null) {
        /**
         * Emptiness is captured before the insert, so node-output collection is switched on only
         * when the first ghost arrives. Re-adding an existing nodeId replaces its config without
         * toggling collection again.
         */
        val wasEmpty = activeGhosts.isEmpty()
        /**
         * The round-robin colour index is the map size before the insert, mod 5. For example, with
         * two ghosts active the third gets index 2. Re-adding an existing id with no colour picks
         * an index from the size that already counts that id.
         */
        val actualColor = color ?: ALTERNATE_COLORS[activeGhosts.size % ALTERNATE_COLORS.size]
        activeGhosts[nodeId] = GhostConfig(nodeId, actualColor)
        enabled = true
        if (wasEmpty) {
            DebugBridge.setCollectNodeOutputsForGhost(true)
        }
        logger.info("添加 Ghost Pose: {} (color=#{})", nodeId, Integer.toHexString(actualColor))
    }

    /**
     * 移除指定的 Ghost Pose
     */
    fun removeGhost(nodeId: String) {
        // Removing an unknown id still logs it and, if the map is empty, disables rendering and
        // collection.
        activeGhosts.remove(nodeId)
        // 如果没有 Ghost 了，禁用渲染
        if (activeGhosts.isEmpty()) {
            enabled = false
            DebugBridge.setCollectNodeOutputsForGhost(false)
        }
        logger.info("移除 Ghost Pose: {}", nodeId)
    }

    /**
     * 清除所有 Ghost Pose
     */
    fun clearAllGhosts() {
        // Disables collection unconditionally, even when no ghost was active.
        activeGhosts.clear()
        enabled = false
        DebugBridge.setCollectNodeOutputsForGhost(false)
        logger.info("清除所有 Ghost Pose")
    }

    /**
     * 获取当前活跃的 Ghost Pose 列表
     */
    fun getActiveGhosts(): List<GhostConfig> = activeGhosts.values.toList()

    /**
     * 每帧渲染所有活跃的 Ghost Pose
     *
     * 仅在 AFTER_ENTITIES 阶段执行。
     */
    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // Restricting drawing to one stage keeps it to once per frame, after entities have been
        // drawn.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        if (!enabled) return
        if (activeGhosts.isEmpty()) return

        // 获取最新的调试快照以获取节点输出
        val snapshot = DebugBridge.getCurrentSnapshot() ?: return
        // Node outputs are keyed by the same node id stored in each GhostConfig.
        val nodeOutputs = snapshot.evaluatePhase.nodeOutputs
        if (nodeOutputs.isEmpty()) return

        // The target must be an IAnimatable, because the renderer reads its world matrix, model
        // and controllers.
        val entity = DebugBridge.getTargetEntity() ?: return
        if (entity !is IAnimatable<*>) return

        val poseStack = event.poseStack
        val camera = event.camera
        val cameraPos = camera.position
        // The same partial tick interpolates the entity world matrix and, for the "output" node,
        // the live model pose.
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(true)

        // 获取实体的世界变换矩阵
        val entityWorldMatrix = entity.getWorldPositionMatrix(partialTick)

        // Every ghost writes into this one buffer source, which is flushed once after the loop.
        val bufferSource = mc.renderBuffers().bufferSource()

        // 渲染每个 Ghost Pose
        for (ghostConfig in activeGhosts.values) {
            // 获取此 Ghost Pose 对应节点的输出
            val nodeOutput = nodeOutputs[ghostConfig.nodeId] ?: run {
                logger.trace("Ghost Pose 节点 {} 无输出数据", ghostConfig.nodeId)
                continue
            }

            // Each ghost is guarded separately, so an exception logs at debug level and the
            // remaining ghosts still draw. A null pose in the argument list skips the ghost
            // through continue.
            try {
                renderGhostPose(
                    poseStack,
                    bufferSource,
                    ghostConfig.nodeId,
                    nodeOutput.pose ?: continue,
                    entity as IAnimatable<*>,
                    entityWorldMatrix,
                    cameraPos,
                    partialTick,
                    ghostConfig.color,
                    ghostConfig.alpha
                )
            } catch (e: Exception) {
                logger.debug("Ghost Pose {} 渲染异常", ghostConfig.nodeId, e)
            }
        }

        // Flushes all queued ghost lines so they appear in this frame.
        bufferSource.endBatch()
    }

    /**
     * 渲染单个 Ghost Pose 骨架（半透明叠加）
     */
    private fun renderGhostPose(
        poseStack: PoseStack,
        bufferSource: net.minecraft.client.renderer.MultiBufferSource,
        nodeId: String,
        pose: PoseDataSnapshot,
        animatable: IAnimatable<*>,
        entityWorldMatrix: Matrix4f,
        cameraPos: Vec3,
        partialTick: Float,
        color: Int,
        alpha: Float
    ) {
        // 将骨架渲染到实体位置，与当前模型姿态共享同一坐标基准
        val origin = Vector3f()
        // Transforming the zero vector yields the entity origin in world space.
        entityWorldMatrix.transformPosition(origin)
        val entityPos = Vec3(origin.x.toDouble(), origin.y.toDouble(), origin.z.toDouble())
        // The translation is the entity position minus the camera position, putting the gizmo in
        // the camera-relative coordinates of the event's pose stack.
        val relPos = entityPos.subtract(cameraPos)

        poseStack.pushPose()
        poseStack.translate(relPos.x, relPos.y, relPos.z)
        val entityRotation = Quaternionf()
        // Only the normalized rotation of the world matrix is applied, so any scale in that matrix
        // does not affect the gizmo.
        entityWorldMatrix.getNormalizedRotation(entityRotation)
        poseStack.mulPose(entityRotation)
        // This matrix is captured after the push, and the push is balanced by popPose at the end
        // of the method.
        val matrix = poseStack.last().pose()

        // 提取颜色分量
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f

        // 有骨骼层级时绘制骨架，否则只绘制关节标记
        val model = animatable.modelController.model
        val oModel = model?.origin
        // All geometry for this ghost goes into the single buffer from
        // DebugRenderTypes.linesNoDepth().
        val buffer = bufferSource.getBuffer(DebugRenderTypes.linesNoDepth())

        if (oModel != null) {
            renderSkeletonWithHierarchy(matrix, buffer, pose, oModel, animatable, r, g, b, alpha)
            // A node named "output", matched case-insensitively, also gets a white overlay of the
            // live model pose for comparison.
            if (nodeId.equals("output", ignoreCase = true)) {
                renderCurrentModelPoseSkeleton(matrix, buffer, oModel, animatable, partialTick, alpha)
            }
        } else {
            // Without an OModel there is no hierarchy to accumulate, so snapshot positions are
            // plotted as they are, in whatever space the snapshot holds.
            renderJointMarkers(matrix, buffer, pose.boneTransforms.values.map { it.position }, r, g, b, alpha)
        }
        poseStack.popPose()
    }

    /**
     * 使用骨骼层级渲染骨架 Gizmo
     *
     * 从 PoseDataSnapshot 计算每个骨骼的枢轴位置（沿 OModel 的骨骼层级累乘变换），
     * 找到有父级的骨骼并绘制到父级的连线，
     * 同时在每个骨骼位置标记关节。
     *
     * @param matrix 渲染变换矩阵
     * @param buffer 线条缓冲区
     * @param pose 姿态数据快照
     * @param oModel OModel 用于获取骨骼层级
     * @param animatable 用于判定是否剥离根运动
     * @param r,g,b 颜色 RGB 分量 (0.0-1.0)
     * @param alpha 透明度
     */
    private fun renderSkeletonWithHierarchy(
        matrix: org.joml.Matrix4f,
        buffer: com.mojang.blaze3d.vertex.VertexConsumer,
        pose: PoseDataSnapshot,
        oModel: OModel,
        animatable: IAnimatable<*>,
        r: Float, g: Float, b: Float, alpha: Float
    ) {
        // The pivot map may lack bones whose global transform could not be computed.
        val jointPositions = computeBonePivotPositions(pose, oModel, animatable)

        // 绘制骨骼之间的连线（从子骨骼到父骨骼）
        for ((boneName, bone) in oModel.bones) {
            // Root bones have no parent and get no segment. A segment is also skipped when either
            // endpoint has no pivot.
            val parentName = bone.parentName ?: continue

            val childPos = jointPositions[boneName] ?: continue
            val parentPos = jointPositions[parentName] ?: continue

            val cx = childPos.x.toFloat()
            val cy = childPos.y.toFloat()
            val cz = childPos.z.toFloat()
            val px = parentPos.x.toFloat()
            val py = parentPos.y.toFloat()
            val pz = parentPos.z.toFloat()
            val dx = px - cx
            val dy = py - cy
            val dz = pz - cz
            val len = sqrt(dx * dx + dy * dy + dz * dz)
            // The normal is the unit direction from child to parent. For a near-zero length it
            // falls back to (0, 1, 0), although addThickLine then draws nothing for that segment.
            val nx = if (len > 0.0001f) dx / len else 0f
            val ny = if (len > 0.0001f) dy / len else 1f
            val nz = if (len > 0.0001f) dz / len else 0f

            addThickLine(
                matrix, buffer,
                cx, cy, cz,
                px, py, pz,
                r, g, b, alpha,
                nx, ny, nz
            )
        }

        // 在关节位置绘制标记
        renderJointMarkers(matrix, buffer, jointPositions.values, r, g, b, alpha * 0.7f)
    }

    /**
     * Draws the entity's current model pose from its live bone poses, in white, with lines at 0.65
     * and crosses at 0.45 of the ghost alpha. For example, alpha 0.3 gives 0.195 and 0.135.
     */
    private fun renderCurrentModelPoseSkeleton(
        matrix: Matrix4f,
        buffer: VertexConsumer,
        oModel: OModel,
        animatable: IAnimatable<*>,
        partialTick: Float,
        alpha: Float
    ) {
        // The model is read again from the controller, and drawing is skipped if it is now null.
        val modelInstance = animatable.modelController.model ?: return
        val jointPositions = HashMap<String, Vec3>(oModel.bones.size)
        oModel.bones.keys.forEach { boneName ->
            val bonePose = modelInstance.pose.bonePoses[boneName] ?: return@forEach
            // Each pivot is taken from the bone pose at origin Vec3.ZERO for this partial tick.
            // Bones without a live pose are left out.
            jointPositions[boneName] = bonePose.getSpaceBonePivot(Vec3.ZERO, partialTick).toVec3()
        }

        oModel.bones.forEach { (boneName, bone) ->
            val parentName = bone.parentName ?: return@forEach
            val childPos = jointPositions[boneName] ?: return@forEach
            val parentPos = jointPositions[parentName] ?: return@forEach
            val cx = childPos.x.toFloat()
            val cy = childPos.y.toFloat()
            val cz = childPos.z.toFloat()
            val px = parentPos.x.toFloat()
            val py = parentPos.y.toFloat()
            val pz = parentPos.z.toFloat()
            val dx = px - cx
            val dy = py - cy
            val dz = pz - cz
            val len = sqrt(dx * dx + dy * dy + dz * dz)
            val nx = if (len > 0.0001f) dx / len else 0f
            val ny = if (len > 0.0001f) dy / len else 1f
            val nz = if (len > 0.0001f) dz / len else 0f
            addThickLine(matrix, buffer, cx, cy, cz, px, py, pz, 1f, 1f, 1f, alpha * 0.65f, nx, ny, nz)
        }

        renderJointMarkers(matrix, buffer, jointPositions.values, 1f, 1f, 1f, alpha * 0.45f)
    }

    /**
     * Each position yields three axis-aligned thick lines. At five lines each, one joint emits 15
     * segments, or 30 vertices.
     */
    private fun renderJointMarkers(
        matrix: org.joml.Matrix4f,
        buffer: com.mojang.blaze3d.vertex.VertexConsumer,
        positions: Iterable<Vec3>,
        r: Float, g: Float, b: Float, alpha: Float
    ) {
        val s = GHOST_JOINT_MARKER_SIZE
        for (pos in positions) {
            val px = pos.x.toFloat()
            val py = pos.y.toFloat()
            val pz = pos.z.toFloat()

            // X 轴方向标记
            addThickLine(
                matrix, buffer,
                px - s, py, pz,
                px + s, py, pz,
                r, g, b, alpha,
                1f, 0f, 0f
            )
            // Y 轴方向标记
            addThickLine(
                matrix, buffer,
                px, py - s, pz,
                px, py + s, pz,
                r, g, b, alpha,
                0f, 1f, 0f
            )
            // Z 轴方向标记
            addThickLine(
                matrix, buffer,
                px, py, pz - s,
                px, py, pz + s,
                r, g, b, alpha,
                0f, 0f, 1f
            )
        }
    }

    /**
     * Imitates thickness with the centre line plus four parallel copies, offset by
     * GHOST_LINE_RADIUS along two directions perpendicular to the segment and to each other.
     */
    private fun addThickLine(
        matrix: org.joml.Matrix4f,
        buffer: com.mojang.blaze3d.vertex.VertexConsumer,
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        r: Float, g: Float, b: Float, alpha: Float,
        nx: Float, ny: Float, nz: Float
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val dz = z2 - z1
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        // Degenerate segments are dropped, because the direction cannot be normalized.
        if (len <= 0.0001f) return

        val ux = dx / len
        val uy = dy / len
        val uz = dz / len
        // The reference axis is world up unless the segment is nearly vertical (|uy| > 0.9); in
        // that case X is used, so the cross product does not collapse. For u = (0, 1, 0), ref =
        // (1, 0, 0) and s = u × ref = (0, 0, -1).
        val refX = if (kotlin.math.abs(uy) > 0.9f) 1f else 0f
        val refY = if (kotlin.math.abs(uy) > 0.9f) 0f else 1f
        val refZ = 0f
        var sx = uy * refZ - uz * refY
        var sy = uz * refX - ux * refZ
        var sz = ux * refY - uy * refX
        val sideLen = sqrt(sx * sx + sy * sy + sz * sz)
        // If no side vector exists, only the centre line is drawn.
        if (sideLen <= 0.0001f) {
            addLine(matrix, buffer, x1, y1, z1, x2, y2, z2, r, g, b, alpha, nx, ny, nz)
            return
        }
        sx /= sideLen
        sy /= sideLen
        sz /= sideLen
        // v = s × u is a unit vector, because s and u are unit and orthogonal. Continuing the
        // vertical example, v = (1, 0, 0).
        val vx = sy * uz - sz * uy
        val vy = sz * ux - sx * uz
        val vz = sx * uy - sy * ux
        val radius = GHOST_LINE_RADIUS

        // All five lines share the caller's normal, not one derived from their offsets.
        addLine(matrix, buffer, x1, y1, z1, x2, y2, z2, r, g, b, alpha, nx, ny, nz)
        addLine(matrix, buffer,
            x1 + sx * radius, y1 + sy * radius, z1 + sz * radius,
            x2 + sx * radius, y2 + sy * radius, z2 + sz * radius,
            r, g, b, alpha, nx, ny, nz)
        addLine(matrix, buffer,
            x1 - sx * radius, y1 - sy * radius, z1 - sz * radius,
            x2 - sx * radius, y2 - sy * radius, z2 - sz * radius,
            r, g, b, alpha, nx, ny, nz)
        addLine(matrix, buffer,
            x1 + vx * radius, y1 + vy * radius, z1 + vz * radius,
            x2 + vx * radius, y2 + vy * radius, z2 + vz * radius,
            r, g, b, alpha, nx, ny, nz)
        addLine(matrix, buffer,
            x1 - vx * radius, y1 - vy * radius, z1 - vz * radius,
            x2 - vx * radius, y2 - vy * radius, z2 - vz * radius,
            r, g, b, alpha, nx, ny, nz)
    }

    /**
     * Appends one vertex pair, transformed by matrix, with the same colour and normal on both
     * ends.
     */
    private fun addLine(
        matrix: org.joml.Matrix4f,
        buffer: com.mojang.blaze3d.vertex.VertexConsumer,
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        r: Float, g: Float, b: Float, alpha: Float,
        nx: Float, ny: Float, nz: Float
    ) {
        buffer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, alpha).setNormal(nx, ny, nz)
        buffer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, alpha).setNormal(nx, ny, nz)
    }

    /**
     * 从输出 PoseDataSnapshot 计算各骨骼枢轴位置（MODEL 空间），供骨骼层级渲染使用。
     */
    private fun computeBonePivotPositions(
        pose: PoseDataSnapshot,
        oModel: OModel,
        animatable: IAnimatable<*>?,
    ): Map<String, Vec3> {
        // A model with no bones yields no pivots, so only segments and crosses would be skipped.
        if (oModel.bones.isEmpty()) return emptyMap()

        // An unrecognised space name falls back to LOCAL.
        val space = try {
            PoseSpace.valueOf(pose.poseSpace)
        } catch (e: Exception) {
            PoseSpace.LOCAL
        }
        // Rebuilds a PoseData from the snapshot so the model-space conversion and root-motion
        // stripping helpers can operate on it.
        val basePose = PoseData(
            space = space,
            boneTransforms = pose.boneTransforms.mapValues { (_, t) ->
                cn.tallenia.spark_core.animation.anim.KeyAnimData(t.position, t.rotation, t.scale)
            }
        )
        // COMPONENT poses are converted to LOCAL before stripping and before the hierarchy walk
        // below. Any other space is passed through unchanged.
        val localPose = (if (basePose.space == PoseSpace.COMPONENT) basePose.toLocalSpace(oModel) else basePose)
            .let { pose ->
                if (animatable == null) return@let pose
                // Stripping applies only when getRootMotionStripInfo returns info, which means
                // stripping is enabled.
                val stripInfo = getRootMotionStripInfo(animatable, oModel) ?: return@let pose
                stripRootMotionLocalPose(pose, oModel, stripInfo.rootBoneName, stripInfo.axisMask)
            }

        // One cache is passed to every computeGlobalTransform call in this loop.
        val cache = mutableMapOf<String, org.joml.Matrix4f>()
        val positions = HashMap<String, Vec3>(oModel.bones.size)
        for (boneName in oModel.bones.keys) {
            val transform = cn.tallenia.spark_core.animation.ik.IKSpaceSolver.computeGlobalTransform(localPose, boneName, oModel, cache)
                ?: continue
            // Only the pivot of each global transform is kept, giving a bone-name to position map.
            positions[boneName] = transform.pivotPosition
        }
        return positions
    }

    /**
     * Pairs the root bone chosen for stripping with the axis mask from the root-motion config.
     */
    private data class RootMotionStripInfo(
        val rootBoneName: String,
        val axisMask: AxisMask,
    )

    /**
     * Numbers count as true above 0.5, so 0.7 is true and 0.5 is false. Trimmed, lowercased
     * strings are true only for 1, true, yes or on, so " Yes " is true and any other string is
     * false rather than the default. The default is used only for null or other types.
     */
    private fun readBooleanValue(raw: Any?, default: Boolean): Boolean {
        val booleanValue = when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> default
        }
        return booleanValue
    }

    /**
     * Stripping defaults to on when the runtime policy extracts root motion and no turn animation
     * is playing in an enabled turn system. A graph parameter can override this default. Null is
     * returned when stripping ends up disabled.
     */
    private fun getRootMotionStripInfo(animatable: IAnimatable<*>, model: OModel): RootMotionStripInfo? {
        val animController = animatable.animController
        val config = animController.rootMotionConfig
        val graphController = animController.graphAnimController
        val turnSystem = graphController?.turnSystem
        val defaultStrip = config.runtimePolicy.extractsRootMotion &&
                !(turnSystem?.enabled == true && turnSystem.isPlayingTurnAnimation)
        // The unprefixed parameter is checked first; the prefixed name is consulted only when the
        // first lookup returns null.
        val stripEnabled = readBooleanValue(
            graphController?.getGraphParameter("strip_root_motion_pose")
                ?: graphController?.getGraphParameter("spark.strip_root_motion_pose"),
            defaultStrip
        )
        if (!stripEnabled) return null

        val graphInstance = graphController?.graphInstance
        // The bone name is first resolved against the graph's primary instance for root-motion
        // modifiers, which may be null.
        val graphOwner = graphInstance?.findPrimaryAnimInstanceForRootMotionModifiers()
        var rootBoneName = animController.resolveRootMotionBoneName(model, graphOwner)
        var rootMotionOwner = graphOwner
            ?: graphInstance?.findPrimaryRootMotionAnimInstance(rootBoneName)
        // If no owner is found for the resolved bone, the configured root bone name is tried, and
        // it is adopted only when an owner exists for it.
        if (rootMotionOwner == null && rootBoneName != config.rootBoneName) {
            rootMotionOwner = graphInstance?.findPrimaryRootMotionAnimInstance(config.rootBoneName)
            if (rootMotionOwner != null) {
                rootBoneName = config.rootBoneName
            }
        }
        // Once an owner is known, the bone name is resolved again against that owner, and this
        // result wins.
        if (rootMotionOwner != null) {
            rootBoneName = animController.resolveRootMotionBoneName(model, rootMotionOwner)
        }
        // The axis mask always comes from the root-motion config, whichever bone was chosen.
        return RootMotionStripInfo(rootBoneName, config.axisMask)
    }

    private fun stripRootMotionLocalPose(
        localPose: PoseData,
        model: OModel,
        rootBoneName: String,
        axisMask: AxisMask,
    ): PoseData {
        // stripEnabled is fixed to true here, because getRootMotionStripInfo has already decided
        // whether to strip.
        return RootMotionPoseStripper.stripPose(
            pose = localPose,
            modelOrigin = model,
            rootBoneName = rootBoneName,
            axisMask = axisMask,
            stripEnabled = true,
        )
    }
}

/*
 * Runs a client-side debug mode that puts draggable gizmos over an animated entity, orbits an
 * editor camera around it, and pushes IK edits to the server. Each AFTER_ENTITIES frame first
 * applies camera-orbit and view-rotation drags. It then rebuilds the bone-axes and IK-trace gizmos
 * and moves IK target gizmos to their interpolated world positions, before advancing an active
 * drag or raycasting for the hovered gizmo, and finally draws every visible gizmo with
 * block-occlusion information. Mouse, scroll and key handlers change the shared hover, drag and
 * camera state that the next frame reads. A drag can only start on a gizmo that an earlier frame
 * marked as hovered. A physics-tick handler samples IK gizmo component positions, which the render
 * pass later interpolates.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PoseDataSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.EditorCameraController
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.IEditorCameraScreen
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKOverrideSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKPoleOverrideSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKTraceSettingsSyncPayload
import cn.tallenia.spark_core.event.PhysicsLevelTickEvent
import cn.tallenia.spark_core.util.math.toVec3

import java.util.concurrent.ConcurrentHashMap

import net.minecraft.client.Camera
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.glfw.GLFW
import org.slf4j.LoggerFactory

/**
 * 调试 Gizmo 系统
 *
 * 管理调试 Gizmo 的生命周期、渲染和交互。
 * 默认观察 DebugBridge 的目标实体，没有时观察玩家自己。
 */
@OnlyIn(Dist.CLIENT)
object DebugGizmoSystem : IEditorCameraScreen {

    private val logger = LoggerFactory.getLogger(this::class.java)
    /**
     * onPhysicsTick samples only when the level tickCount is a multiple of this value, so with 3
     * it runs on ticks 0, 3, 6 and skips the two steps in between.
     */
    private const val PHYSICS_SUBSTEPS_PER_TICK = 3
    /**
     * Compared against distanceToSqr, so a squared threshold of 0.0001 means a linear move of
     * 0.01; this avoids a square root per gizmo per frame.
     */
    private const val LOG_WORLD_JUMP_SQR = 0.0001 // ~0.01 block
    /**
     * Maps a gizmo id to the game time of its last world-jump log line, so each gizmo logs at most
     * one jump per game time value.
     */
    private val lastWorldJumpLoggedGameTime = ConcurrentHashMap<String, Long>()

    // ================== IK 溯源 Gizmo ==================
    private const val IK_TRACE_UP_GIZMO_ID = "ik_trace_up"
    /**
     * Both trace ids also serve as the nodeId of their IKTargetGizmo. Removing them from the map
     * is enough to have fresh instances built on the next frame.
     */
    private const val IK_TRACE_DOWN_GIZMO_ID = "ik_trace_down"

    // ================== HUD 开关按钮 ==================

    private const val GIZMO_BUTTON_WIDTH = 92
    /**
     * Width, height and margin are in GUI-scaled units. With guiScaledWidth 480 the button covers
     * x 380 to 471 and y 8 to 25.
     */
    private const val GIZMO_BUTTON_HEIGHT = 18
    /**
     * The same margin is used as the gap from the top edge and from the right edge.
     */
    private const val GIZMO_BUTTON_MARGIN = 8

    /** 已注册的 Gizmo 映射表 (id -> Gizmo) */
    private val gizmos = ConcurrentHashMap<String, Gizmo>()

    /** 是否启用调试模式 */
    @Volatile
    var enabled: Boolean = false
        /**
         * Read from other handlers as the master switch. Every event handler returns at once while
         * this is false.
         */
        private set

    /** Gizmo 本身是否显示（独立于调试模式） */
    @Volatile
    var gizmosVisible: Boolean = false
        /**
         * Only rendering, hover and gizmo drags depend on this flag. Camera orbit, view rotation
         * and scroll keep working while gizmos are hidden.
         */
        private set

    /** IK 溯源 (Trace) Gizmo 是否显示（上方+下方） */
    @Volatile
    var ikTraceGizmosVisible: Boolean = false
        /**
         * When false, updateIkTraceGizmos removes both trace gizmos on every frame, so they cannot
         * linger.
         */
        private set

    /** 当前悬停的 Gizmo */
    private var hoveredGizmo: Gizmo? = null

    /** 当前拖拽的 Gizmo */
    private var draggingGizmo: Gizmo? = null

    /** 上一次悬停检测的射线方向 */
    private var lastRayDirection: Vec3? = null

    // ================== 中键视角旋转状态 ==================

    /** 是否正在中键旋转玩家视角 */
    private var isRotatingView: Boolean = false
    /**
     * This start point is moved to the current cursor after each applied delta, so view rotation
     * is incremental, frame by frame.
     */
    private var viewRotateStartX: Double = 0.0
    private var viewRotateStartY: Double = 0.0

    // ================== FOV 偏移（调试用） ==================

    /** 调试用 FOV 偏移量（叠加在游戏设置 FOV 上） */
    @Volatile
    var debugFovOffset: Float = 0f
        /**
         * Stays within -40 to 40 because onMouseScroll clamps it; getEffectiveFov clamps the sum
         * with the base FOV again.
         */
        private set

    /** ALT+滚轮的灵敏度 */
    private const val FOV_SCROLL_SENSITIVITY = 2.0f

    /** 中键拖动视角旋转的灵敏度 */
    private const val VIEW_ROTATE_SENSITIVITY = 0.5f

    /** 相机距离目标的距离（默认 3 米） */
    @Volatile
    override var cameraDistance: Float = 3.0f
        /**
         * Changed only by scrolling, which keeps it between 0.5 and 15.
         */
        private set

    /** 相机 Yaw 角度（水平旋转角度，默认 180° = 正后方） */
    @Volatile
    override var cameraYaw: Float = 180f
        private set

    /** 相机 Pitch 角度（垂直旋转角度，默认 15° 略微从上方俯视） */
    @Volatile
    override var cameraPitch: Float = 15f
        private set

    /** 目标实体 ID（视角跟随的实体） */
    override var targetEntityId: Int = -1
        /**
         * -1 means no target, and getCameraTarget then returns Vec3.ZERO.
         */
        private set

    /** 是否正在左键拖拽旋转相机 */
    private var isCameraDragging: Boolean = false

    /** 拖拽起始鼠标位置 */
    private var cameraDragStartX: Double = 0.0
    /**
     * Unlike the view-rotation start point, these stay fixed for the whole drag, so camera yaw and
     * pitch are recomputed from the press position on every frame.
     */
    private var cameraDragStartY: Double = 0.0

    /** 拖拽起始时的 Yaw/Pitch */
    private var cameraDragStartYaw: Float = 0f
    private var cameraDragStartPitch: Float = 0f

    /** 标记是否由我们释放了鼠标（用于关闭时恢复） */
    private var mouseReleased = false
    /**
     * Saved at enable time so that disable re-grabs the mouse only if it was grabbed before debug
     * mode began.
     */
    private var mouseGrabbedBeforeEnable = false

    /**
     * Fetched on every access instead of being cached in this singleton.
     */
    private val mc: Minecraft get() = Minecraft.getInstance()

    /** 获取相机观察的目标位置 */
    override fun getCameraTarget(): Vec3 {
        // Falls back to the world origin when there is no level or when the entity id no longer
        // resolves, for example -1.
        val level = mc.level ?: return Vec3.ZERO
        val targetEntity = level.getEntity(targetEntityId)
        return targetEntity?.position() ?: Vec3.ZERO
    }

    // ================== 骨骼坐标轴显示 ==================

    private const val BONE_AXES_GIZMO_ID = "bone_axes"

    /**
     * 启用调试模式
     *
     * @param showGizmos 是否同时显示 Gizmo
     */
    fun enable(showGizmos: Boolean = false) {
        // A repeat call only refreshes the target and gizmo visibility. The saved mouse state,
        // camera yaw, pitch and distance, and the EventBus registration stay as they are.
        if (enabled) {
            // 已启用：刷新目标实体并更新可见性（不重置视角状态）
            targetEntityId = DebugBridge.getTargetEntity()?.id ?: mc.player?.id ?: -1
            setGizmosVisible(showGizmos)
            return
        }

        // The flag is set before setGizmosVisible so that other handlers see the mode as active.
        enabled = true
        setGizmosVisible(showGizmos)

        // 记录鼠标原始捕获状态并释放鼠标（Gizmo 交互需要）
        mouseGrabbedBeforeEnable = mc.mouseHandler.isMouseGrabbed
        // The grab state must be read before release, or mouseGrabbedBeforeEnable would always be
        // false.
        mc.mouseHandler.releaseMouse()
        mouseReleased = true

        // 使用 DebugBridge 中的目标实体，如果没有则使用玩家
        val targetEntity = DebugBridge.getTargetEntity()
        // Uses the bridge's target entity first, then the local player, then -1 when neither
        // exists.
        targetEntityId = targetEntity?.id ?: mc.player?.id ?: -1

        // 切换到第三人称视角
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK)

        // 注册 EditorCameraController 以处理视角跟随
        NeoForge.EVENT_BUS.register(EditorCameraController)

        // The camera controller is registered here, and disable is the matching place that
        // unregisters it.
        logger.info("Gizmo 调试模式已启用，gizmoVisible={}，目标实体ID: {}", gizmosVisible, targetEntityId)
    }

    /**
     * 禁用调试模式
     */
    fun disable() {
        // Flags are cleared first so that input and render handlers stop at once, even while the
        // cleanup below is still running.
        enabled = false
        gizmosVisible = false
        ikTraceGizmosVisible = false
        hoveredGizmo?.hovered = false
        hoveredGizmo = null
        // A drag is ended with cancelled = true. The IK trace drag-end callbacks below then skip
        // their server sync.
        draggingGizmo?.onDragEnd(cancelled = true)
        draggingGizmo = null
        isCameraDragging = false
        isRotatingView = false  // 停止中键旋转视角

        // 取消注册 EditorCameraController
        NeoForge.EVENT_BUS.unregister(EditorCameraController)

        // 恢复鼠标捕获
        if (mouseReleased && mouseGrabbedBeforeEnable) {
            // The mouse is grabbed again only if debug mode released it and it was grabbed before
            // enable.
            mc.mouseHandler.grabMouse()
        }
        mouseReleased = false

        // 取消客户端与服务端的 IK 覆盖
        clearAllIKOverridesOnServer()
        // Local and server IK overrides are cleared last, after the interaction state is reset.
        clearIkTraceOverrideOnServer()

        logger.info("Gizmo 调试模式已禁用")
    }

    /** 取消所有IK覆盖（服务端+客户端本地），用于禁用Gizmo模式时恢复IK接管 */
    private fun clearAllIKOverridesOnServer() {
        // Walks every registered IKTargetGizmo. Gizmos whose id starts with "ik_pole_" take the
        // pole-target path and all others take the plain target path. Each path clears the
        // controller override and the bridge override, then sends a null override to the server.
        gizmos.values.filterIsInstance<IKTargetGizmo>().forEach { ikGizmo ->
            val animatable = ikGizmo.animatableRef?.get() ?: return@forEach
            val entity = animatable.animatable as? Entity
            val entityId = entity?.id ?: -1
            val isPole = ikGizmo.id.startsWith("ik_pole_")
            if (isPole) {
                animatable.animController.clearIKPoleTargetDebugOverride(ikGizmo.nodeId)
                DebugBridge.clearIKPoleTargetOverride(ikGizmo.nodeId)
                // When the animatable is not an Entity the id stays -1, so only the local state is
                // cleared and no packet is sent.
                if (entityId >= 0) IKPoleOverrideSyncPayload.sendToServer(entityId, ikGizmo.nodeId, null)
            } else {
                animatable.animController.clearIKDebugOverride(ikGizmo.nodeId)
                DebugBridge.clearIKTargetOverride(ikGizmo.nodeId)
                if (entityId >= 0) IKOverrideSyncPayload.sendToServer(entityId, ikGizmo.nodeId, null)
            }
        }
    }

    private fun clearIkTraceOverrideOnServer() {
        val targetEntity = DebugBridge.getTargetEntity() ?: return
        val animatable = targetEntity as? IAnimatable<*> ?: return
        // Returns early when there is no trace override, so disabling does not send a needless
        // reset packet.
        if (!animatable.animController.hasIkTraceDebugOverride()) return
        animatable.animController.clearIkTraceDebugOverride()
        IKTraceSettingsSyncPayload.sendToServer(targetEntity.id, null, null)
    }

    /**
     * 切换调试模式
     */
    fun toggle() {
        // Calls enable with its default, so toggling on always starts with gizmos hidden.
        if (enabled) disable() else enable()
    }

    /**
     * 切换 Gizmo 显示状态（仅显示/隐藏，不改变调试模式）
     */
    fun setGizmosVisible(visible: Boolean) {
        // Calling with the current value is a no-op, so hover and drag are not reset and nothing
        // is logged.
        if (gizmosVisible == visible) return
        gizmosVisible = visible
        if (!visible) {
            // 关闭 Gizmo 时，重置 hover / 拖拽（避免残留交互）
            hoveredGizmo?.hovered = false
            hoveredGizmo = null
            // A drag that is still active when gizmos are hidden is cancelled, not committed.
            draggingGizmo?.onDragEnd(cancelled = true)
            draggingGizmo = null
        }
        logger.info("Gizmo 显示已{}", if (visible) "开启" else "关闭")
    }

    /** 切换 Gizmo 显示/隐藏（不改变调试模式） */
    fun toggleGizmosVisible() {
        setGizmosVisible(!gizmosVisible)
    }

    // ================== IK 溯源 (Trace) Gizmo ==================

    fun setIkTraceGizmosVisible(visible: Boolean) {
        // There is no equality check here. Hiding drops both trace gizmos, while showing only sets
        // the flag and lets the next render frame create them.
        ikTraceGizmosVisible = visible
        if (!visible) {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
        }
    }

    fun toggleIkTraceGizmos() {
        setIkTraceGizmosVisible(!ikTraceGizmosVisible)
    }

    /**
     * Returns early when the target is missing or is not an IAnimatable.
     */
    fun resetIkTraceSettings() {
        val targetEntity = DebugBridge.getTargetEntity() ?: return
        val animatable = targetEntity as? IAnimatable<*> ?: return
        animatable.animController.clearIkTraceDebugOverride()
        // 把重置同步到服务端
        IKTraceSettingsSyncPayload.sendToServer(targetEntity.id, null, null)
        // 触发 Gizmo 重新定位
        gizmos.remove(IK_TRACE_UP_GIZMO_ID)
        // Dropping the gizmos also drops any drag state on them; the next frame rebuilds them at
        // the reset distances.
        gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
    }

    /**
     * 注册一个 Gizmo
     * @param gizmo 要注册的 Gizmo
     */
    fun registerGizmo(gizmo: Gizmo) {
        // A gizmo with an id that is already registered replaces the old entry.
        gizmos[gizmo.id] = gizmo
        logger.debug("注册 Gizmo: {}", gizmo.id)
    }

    /**
     * 注销一个 Gizmo
     * @param id Gizmo ID
     */
    fun unregisterGizmo(id: String) {
        // Clears the hover and drag references so the removed gizmo receives no more drag updates.
        // Its own hovered flag is left as it is.
        val gizmo = gizmos.remove(id)
        if (gizmo != null) {
            if (hoveredGizmo == gizmo) hoveredGizmo = null
            if (draggingGizmo == gizmo) draggingGizmo = null
            logger.debug("注销 Gizmo: {}", id)
        }
    }

    /**
     * 获取 Gizmo
     */
    fun getGizmo(id: String): Gizmo? = gizmos[id]

    /**
     * 清空所有 Gizmo
     */
    fun clearAllGizmos() {
        // Overrides are cleared before the map is emptied because clearAllIKOverridesOnServer
        // walks the gizmos map to find IK gizmos.
        clearAllIKOverridesOnServer()
        gizmos.clear()
        hoveredGizmo = null
        draggingGizmo = null
    }

    /**
     * Gizmo 渲染和交互主循环（STAGE = AFTER_ENTITIES）
     */
    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // 只在 AFTER_ENTITIES 阶段渲染
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return

        // 总开关检查：调试模式必须启用
        if (!enabled) return

        // 每帧更新视角（摄像机相关）
        tickCameraDrag()
        // Camera orbit and view rotation are applied before the gizmo visibility check, so they
        // still work while gizmos are hidden.
        tickViewRotation()
        // Runs every frame because something else may grab the mouse again while debug mode is on.
        updateMouseGrab()

        // 显示状态检查
        if (!gizmosVisible) return

        // The pose stack is shared with the rest of the level render, which is why each gizmo
        // below is wrapped in a pushPose/popPose pair.
        val poseStack = event.poseStack
        val camera = event.camera
        val cameraPos = camera.position
        val bufferSource = mc.renderBuffers().bufferSource()
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(true)

        // 更新骨骼坐标轴 Gizmo（自动跟随选中的骨骼）
        updateBoneAxesGizmo(partialTick)

        // 更新/跟随 IK 溯源 Gizmo
        updateIkTraceGizmos(partialTick)

        // 更新动画实体绑定 Gizmo 的世界坐标
        // IK gizmo 在物理 tick 中采样组件坐标，这里只做每帧插值
        refreshAnimatableGizmoPositions(partialTick)

        // Checked after the three update calls, since those can both add gizmos to the map and
        // remove them.
        if (gizmos.isEmpty()) return

        // 拖拽优先：拖拽中不再重新 raycast，避免 Gizmo 在拖拽过程中切换导致抖动/位移
        if (draggingGizmo != null) {
            // Only a drag that is already in progress is advanced here; hover detection is skipped
            // during a drag so the dragged gizmo keeps control.
            tickDrag()
        }

        // 首先检测鼠标悬停（非拖拽时）
        if (draggingGizmo == null) {
            // Hover is recomputed every frame from the current cursor. The left-press handler
            // relies on this result from an earlier frame.
            updateHoveredGizmo(camera)
        }

        // 渲染所有可见的 Gizmo
        for (gizmo in gizmos.values) {
            // An invisible gizmo is neither drawn nor hit-tested, because updateHoveredGizmo skips
            // it too.
            if (!gizmo.visible) continue

            // 检查遮挡
            val occluded = checkOcclusion(cameraPos, gizmo.position)

            // 渲染
            try {
                // The pose stack is moved to the gizmo's position relative to the camera. For a
                // gizmo at (10, 65, 5) and a camera at (8, 64, 5) the translation is (2, 1, 0).
                poseStack.pushPose()
                val relPos = gizmo.position.subtract(cameraPos)
                poseStack.translate(relPos.x, relPos.y, relPos.z)
                gizmo.render(poseStack, bufferSource, cameraPos, partialTick, occluded)
                poseStack.popPose()
            } catch (e: Exception) {
                // 容错：单个 Gizmo 渲染失败不影响其他
                logger.debug("Gizmo {} 渲染异常", gizmo.id, e)
            }
        }

        // Flushes everything the gizmos buffered into the shared buffer source in one batch.
        bufferSource.endBatch()
    }

    /**
     * 更新悬停的 Gizmo
     */
    private fun updateHoveredGizmo(camera: Camera) {
        // 获取鼠标位置
        val mouseX = mc.mouseHandler.xpos()
        // Cursor and window size are both in window pixels, which screenToWorldRay needs for its
        // NDC conversion.
        val mouseY = mc.mouseHandler.ypos()
        val screenWidth = mc.window.width.toDouble()
        val screenHeight = mc.window.height.toDouble()

        // 计算射线
        val (rayOrigin, rayDirection) = screenToWorldRay(mouseX, mouseY, screenWidth, screenHeight, camera)

        // 找到最近的命中 Gizmo
        var closestGizmo: Gizmo? = null
        // Only a strictly smaller distance replaces the current best, so when two gizmos hit at
        // the same distance the one met first in iteration wins.
        var closestDistance = Double.MAX_VALUE

        for (gizmo in gizmos.values) {
            if (!gizmo.visible) continue
            val distance = gizmo.raycast(rayOrigin, rayDirection)
            if (distance != null && distance < closestDistance) {
                closestDistance = distance
                closestGizmo = gizmo
            }
        }

        // 更新悬停状态
        if (hoveredGizmo != closestGizmo) {
            hoveredGizmo?.hovered = false
            closestGizmo?.hovered = true
            hoveredGizmo = closestGizmo
        }

        lastRayDirection = rayDirection
    }

    /**
     * 鼠标按钮事件处理
     * - 左键：命中 Gizmo 时拖拽 Gizmo，否则拖拽旋转相机
     * - 中键：旋转玩家视角（命中 Gizmo 或拖拽中时不生效）
     */
    @SubscribeEvent
    fun onMouseButton(event: InputEvent.MouseButton.Pre) {
        // All handling is skipped while a screen is open, so no drag state is started behind a
        // GUI.
        if (!enabled) return

        // 有界面打开时直接忽略鼠标事件，避免拖拽状态残留
        if (mc.screen != null) return

        // HUD 按钮：左键按下时先检测是否点中开关按钮
        if (event.button == 0 && event.action == 1) { // button=左键, action=按下
            // A click on the HUD toggle is consumed, so it can neither start a gizmo drag nor a
            // camera drag.
            if (handleHudButtonClick()) {
                event.isCanceled = true
                return
            }
        }

        when (event.button) {
            GLFW.GLFW_MOUSE_BUTTON_LEFT -> {
                when (event.action) {
                    GLFW.GLFW_RELEASE -> {
                        // 结束拖拽 Gizmo
                        if (draggingGizmo != null) {
                            // Releasing ends the drag as not cancelled, so drag-end callbacks such
                            // as the IK trace server sync do run.
                            draggingGizmo?.onDragEnd(cancelled = false)
                            draggingGizmo = null
                            event.isCanceled = true
                        } else if (isCameraDragging) {
                            // 结束相机拖拽
                            isCameraDragging = false
                            event.isCanceled = true
                        }
                    }
                    GLFW.GLFW_PRESS -> {
                        // Gizmo优先：命中 Gizmo 则拖拽 Gizmo
                        val hovered = hoveredGizmo
                        // Uses the hover found on the last frame and raycasts again to get the
                        // exact hit point. If the ray now misses, the press is neither consumed
                        // nor turned into a camera drag.
                        if (gizmosVisible && hovered != null) {
                            val camera = mc.gameRenderer.mainCamera
                            val mouseX = mc.mouseHandler.xpos()
                            val mouseY = mc.mouseHandler.ypos()
                            val screenWidth = mc.window.width.toDouble()
                            val screenHeight = mc.window.height.toDouble()
                            val (rayOrigin, rayDirection) = screenToWorldRay(mouseX, mouseY, screenWidth, screenHeight, camera)
                            val hitDistance = hovered.raycast(rayOrigin, rayDirection)
                            if (hitDistance != null) {
                                // hitPoint = origin + direction × distance; a distance of 2.5
                                // along direction (0, 0, -1) from (0, 64, 0) gives (0, 64, -2.5).
                                val hitPoint = rayOrigin.add(rayDirection.scale(hitDistance))
                                val cameraPos = camera.position
                                val cameraLook = Vec3(camera.lookVector)

                                hovered.onDragStart(hitPoint, cameraPos, cameraLook)
                                draggingGizmo = hovered
                                event.isCanceled = true
                            }
                        } else {
                            // 未命中 Gizmo：开始拖拽旋转相机
                            isCameraDragging = true
                            cameraDragStartX = mc.mouseHandler.xpos()
                            cameraDragStartY = mc.mouseHandler.ypos()
                            cameraDragStartYaw = cameraYaw
                            cameraDragStartPitch = cameraPitch
                            event.isCanceled = true
                        }
                    }
                }
            }

            GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> {
                when (event.action) {
                    GLFW.GLFW_RELEASE -> {
                        // 结束旋转视角
                        if (isRotatingView) {
                            isRotatingView = false
                            event.isCanceled = true
                        }
                    }
                    GLFW.GLFW_PRESS -> {
                        // Gizmo优先：命中 Gizmo 或正在拖拽时，不旋转视角
                        val inGizmoInteraction = (gizmosVisible && hoveredGizmo != null) || draggingGizmo != null
                        if (!inGizmoInteraction) {
                            isRotatingView = true
                            viewRotateStartX = mc.mouseHandler.xpos()
                            viewRotateStartY = mc.mouseHandler.ypos()
                            event.isCanceled = true
                        }
                    }
                }
            }
        }
    }


    /** 中键拖拽时旋转玩家视角 */
    private fun tickViewRotation() {
        // Applies the cursor movement since the last frame and then resets the start point. For
        // example, 10 px to the right adds 5° to player yRot.
        if (!isRotatingView) return

        val player = mc.player ?: return
        val currentX = mc.mouseHandler.xpos()
        val currentY = mc.mouseHandler.ypos()
        val deltaX = currentX - viewRotateStartX
        val deltaY = currentY - viewRotateStartY

        if (deltaX != 0.0 || deltaY != 0.0) {
            player.yRot += (deltaX.toFloat() * VIEW_ROTATE_SENSITIVITY)
            // Player pitch is kept within -90 to 90; yaw is not wrapped.
            player.xRot = (player.xRot + deltaY.toFloat() * VIEW_ROTATE_SENSITIVITY).coerceIn(-90f, 90f)

            viewRotateStartX = currentX
            viewRotateStartY = currentY
        }
    }

    /**
     * 每帧更新相机拖拽状态
     */
    private fun tickCameraDrag() {
        // Yaw and pitch are recomputed from the press state every frame. Starting at yaw 180 and
        // pitch 15, moving 40 px right and 20 px down gives yaw 160 and pitch 25.
        if (!isCameraDragging) return

        val currentX = mc.mouseHandler.xpos()
        val currentY = mc.mouseHandler.ypos()

        val deltaX = currentX - cameraDragStartX
        val deltaY = currentY - cameraDragStartY

        // 计算新的 Yaw/Pitch
        if (deltaX != 0.0 || deltaY != 0.0) {
            // (鼠标右移 -> yaw 减小)
            cameraYaw = (cameraDragStartYaw - deltaX.toFloat() * 0.5f) % 360f
            // (鼠标下移 -> pitch 增加)
            cameraPitch = (cameraDragStartPitch + deltaY.toFloat() * 0.5f).coerceIn(-89.9f, 89.9f)
        }
    }

    /**
     * 更新鼠标捕获状态（调试模式需要自由鼠标）
     */
    private fun updateMouseGrab() {
        // Undoes any grab made while debug mode is on, and marks mouseReleased so disable knows it
        // may grab again.
        if (mc.mouseHandler.isMouseGrabbed) {
            mc.mouseHandler.releaseMouse()
            mouseReleased = true
            logger.debug("鼠标已释放用于 Gizmo 交互")
        }
    }

    /**
     * 鼠标滚轮事件处理
     * - 默认：滚轮调节相机距离
     * - Alt+滚轮：调整调试 FOV 偏移
     */
    @SubscribeEvent
    fun onMouseScroll(event: InputEvent.MouseScrollingEvent) {
        // Scroll is consumed in both modes, so the game's own scroll handling never runs while
        // debug mode is on and no screen is open.
        if (!enabled) return
        if (mc.screen != null) return

        // 用 GLFW 直接查询物理 Alt 键是否按下
        val window = mc.window.window
        // Alt is read straight from GLFW key state for both the left and the right key.
        val altHeld = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS ||
            GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS

        if (altHeld) {
            // Alt+滚轮：调整调试 FOV 偏移
            val scrollDelta = event.scrollDeltaY.toFloat()
            // Each scroll step changes the offset by 2; from 38, one step up gives 40 and a
            // further step stays at 40.
            debugFovOffset = (debugFovOffset + scrollDelta * FOV_SCROLL_SENSITIVITY).coerceIn(-40f, 40f)
            logger.debug("FOV offset: {}", debugFovOffset)
        } else {
            // 默认模式： 滚轮调节相机距离
            val scrollDelta = event.scrollDeltaY.toFloat()
            // The zoom step is proportional to the current distance. Scrolling up once at distance
            // 3 gives 2.7, and at 10 gives 9, so zooming feels the same at any range.
            val zoomAmount = scrollDelta * 0.1f * cameraDistance  // 滚轮灵敏度
            cameraDistance = (cameraDistance - zoomAmount).coerceIn(0.5f, 15f)  // 限制范围 0.5m ~ 15m
        }

        event.isCanceled = true
    }

    /** 重置调试 FOV 偏移量 */
    fun resetDebugFov() {
        // Only the offset is reset; camera distance and angles keep their values.
        debugFovOffset = 0f
        logger.info("调试 FOV 偏移已重置")
    }

    /** 获取有效 FOV（游戏 FOV + 调试偏移，限制在合理范围） */
    fun getEffectiveFov(): Double {
        // Adds the offset to the game's FOV setting and clamps the sum; base 90 plus 40 gives 130,
        // which is clamped to 110.
        val baseFov = mc.options.fov().get().toDouble()
        return (baseFov + debugFovOffset).coerceIn(30.0, 110.0)
    }

    /**
     * 拖拽更新（每帧调用）
     */
    fun tickDrag() {
        // Builds a new cursor ray every frame and passes it on with the modifier state; the gizmo
        // itself decides how to move along it.
        val gizmo = draggingGizmo ?: return

        val camera = mc.gameRenderer.mainCamera
        val mouseX = mc.mouseHandler.xpos()
        val mouseY = mc.mouseHandler.ypos()
        val screenWidth = mc.window.width.toDouble()
        val screenHeight = mc.window.height.toDouble()

        val (rayOrigin, rayDirection) = screenToWorldRay(mouseX, mouseY, screenWidth, screenHeight, camera)

        // 检测 Shift 和 Ctrl 修饰键（GLFW 直接查询物理按键）
        val window = mc.window.window
        // Both left and right Shift count, and the same holds for Ctrl below.
        val shiftHeld = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
            GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS
        val ctrlHeld = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS ||
            GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS

        gizmo.onDragUpdate(rayOrigin, rayDirection, shiftHeld, ctrlHeld)
    }

    /**
     * 键盘事件处理（ESC 取消拖拽）
     */
    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        if (!enabled) return

        // ESC 键取消拖拽
        if (event.key == GLFW.GLFW_KEY_ESCAPE && event.action == GLFW.GLFW_PRESS) {
            // ESC cancels the drag, so cancel-aware callbacks such as the IK trace sync do
            // nothing. The key event is not consumed here.
            if (draggingGizmo != null) {
                draggingGizmo?.onDragEnd(cancelled = true)
                draggingGizmo = null
            }
        }
    }

    // ================== HUD 开关按钮渲染 ==================

    /**
     * 在右上角渲染 Gizmo 开关按钮
     * - 绿色：Gizmo 显示中
     * - 灰色：Gizmo 已隐藏
     */
    @SubscribeEvent
    fun onRenderGui(event: RenderGuiEvent.Post) {
        // The button is drawn only while debug mode is on and no screen is open, which matches the
        // times its click is handled.
        if (!enabled) return

        // 有界面打开时不渲染 HUD 按钮
        if (mc.screen != null) return

        val guiGraphics = event.guiGraphics
        renderGizmoToggleButton(guiGraphics)
    }

    private fun renderGizmoToggleButton(guiGraphics: GuiGraphics) {
        // Bounds and cursor are computed again each frame, so the button tracks window resizes and
        // GUI scale changes.
        val (x, y, width, height) = gizmoButtonBounds()
        val (guiMouseX, guiMouseY) = currentGuiMouse()

        val hovered = isInside(guiMouseX, guiMouseY, x, y, width, height)
        val isOn = gizmosVisible

        val bgColor = when {
            isOn && hovered -> 0xD04B7C2D.toInt()   // 亮绿
            isOn -> 0xC03D6B24.toInt()              // 深绿
            hovered -> 0xD03F4349.toInt()           // 深灰悬停
            else -> 0xC02A2E34.toInt()              // 深灰
        }
        val borderColor = if (isOn) 0xFF8BC34A.toInt() else 0xFF7A7F87.toInt()
        val labelColor = if (isOn) 0xFFE6FFD0.toInt() else 0xFFE5E7EB.toInt()
        val label = if (isOn) "Gizmo: ON" else "Gizmo: OFF"

        // 背景 + 边框
        guiGraphics.fill(x, y, x + width, y + height, bgColor)
        guiGraphics.fill(x, y, x + width, y + 1, borderColor)
        guiGraphics.fill(x, y + height - 1, x + width, y + height, borderColor)
        guiGraphics.fill(x, y, x + 1, y + height, borderColor)
        guiGraphics.fill(x + width - 1, y, x + width, y + height, borderColor)

        // 文本（居中）
        guiGraphics.drawCenteredString(mc.font, label, x + width / 2, y + 5, labelColor)
    }

    /**
     * Uses the same bounds and GUI-space cursor as the renderer, so the area that is hit matches
     * the area that is drawn.
     */
    private fun handleHudButtonClick(): Boolean {
        val (x, y, width, height) = gizmoButtonBounds()
        val (guiMouseX, guiMouseY) = currentGuiMouse()
        if (!isInside(guiMouseX, guiMouseY, x, y, width, height)) return false

        toggleGizmosVisible()
        return true
    }

    private data class ButtonBounds(val x: Int, val y: Int, val width: Int, val height: Int)

    private fun gizmoButtonBounds(): ButtonBounds {
        /**
         * Right-aligned: the left edge lies one button width plus one margin in from the scaled
         * right edge.
         */
        val x = mc.window.guiScaledWidth - GIZMO_BUTTON_WIDTH - GIZMO_BUTTON_MARGIN
        val y = GIZMO_BUTTON_MARGIN
        return ButtonBounds(x, y, GIZMO_BUTTON_WIDTH, GIZMO_BUTTON_HEIGHT)
    }

    private fun currentGuiMouse(): Pair<Double, Double> {
        // The minimum of 1 prevents a division by zero when the window reports a size of 0.
        val windowW = mc.window.width.toDouble().coerceAtLeast(1.0)
        val windowH = mc.window.height.toDouble().coerceAtLeast(1.0)
        // Maps window pixels to GUI units; with width 1920 and a scaled width of 480, cursor x
        // 1600 becomes 400.
        val guiX = mc.mouseHandler.xpos() * mc.window.guiScaledWidth / windowW
        val guiY = mc.mouseHandler.ypos() * mc.window.guiScaledHeight / windowH
        return guiX to guiY
    }

    private fun isInside(mouseX: Double, mouseY: Double, x: Int, y: Int, width: Int, height: Int): Boolean {
        // The test is half-open, so a point on the right or bottom edge is outside.
        return mouseX >= x && mouseX < (x + width) && mouseY >= y && mouseY < (y + height)
    }

    /**
     * 检查 Gizmo 是否被方块遮挡
     */
    private fun checkOcclusion(cameraPos: Vec3, gizmoPos: Vec3): Boolean {
        // Casts from the camera to the gizmo against visual block shapes and ignores fluids. A
        // block hit counts only when it is more than 0.1 nearer than the gizmo. With the gizmo 5
        // away, a hit at 4.95 is not occluded, while a hit at 3 is.
        val level = mc.level ?: return false
        val distToGizmo = cameraPos.distanceTo(gizmoPos)
        val player = mc.player ?: return false
        val context = ClipContext(
            cameraPos,
            gizmoPos,
            ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE,
            player
        )
        val hitResult = level.clip(context)
        return if (hitResult.type == HitResult.Type.BLOCK) {
            cameraPos.distanceTo(hitResult.location) < distToGizmo - 0.1
        } else {
            false
        }
    }

    // ================== 骨骼坐标轴 Gizmo 逻辑 ==================

    /**
     * 更新骨骼坐标轴 Gizmo 的位置和可见性
     */
    private fun updateBoneAxesGizmo(partialTick: Float) {
        // 获取选中的骨骼名
        val boneName = DebugBridge.selectedBoneName
        // With no bone selected the axes gizmo is removed, so it never points at an old selection.
        if (boneName == null) {
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }

        // 使用 CURRENT 快照以获取准确的骨骼位置
        val snapshot = DebugBridge.getCurrentSnapshot() ?: return

        // 获取最终姿态
        val finalPose = snapshot.evaluatePhase.finalPose ?: return

        // 使用 IKSpaceSolver 计算准确的骨骼变换
        val targetEntity = DebugBridge.getTargetEntity() ?: return
        // A target that is not an IAnimatable returns early and leaves any existing axes gizmo
        // where it is.
        val animatable = targetEntity as? IAnimatable<*> ?: return
        val model = animatable.modelController.model ?: run {
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }
        val origin = model.origin ?: run {
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }

        // 复制 finalPose 并转换为 PoseData
        val poseSpace = try {
            // An unknown space name makes valueOf throw, and the pose is then treated as LOCAL.
            PoseSpace.valueOf(finalPose.poseSpace)
        } catch (_: Exception) {
            PoseSpace.LOCAL
        }
        // Copies each snapshot bone entry into a KeyAnimData so that the PoseData helpers can be
        // used.
        val poseData = PoseData(
            space = poseSpace,
            boneTransforms = finalPose.boneTransforms.mapValues {
                KeyAnimData(it.value.position, it.value.rotation, it.value.scale)
            }
        )

        // 统一到 LOCAL 空间再计算（使用 IK 系统的标准方法）
        val localPose = if (poseData.space == PoseSpace.COMPONENT) {
            // A COMPONENT pose is turned into LOCAL space first, because computeGlobalTransform is
            // given a local pose.
            poseData.toLocalSpace(origin)
        } else {
            poseData
        }

        // An empty cache map is passed on each call, so nothing cached carries over between
        // frames.
        val global = IKSpaceSolver.computeGlobalTransform(
            localPose,
            boneName,
            origin,
            mutableMapOf()
        )
        if (global == null) {
            logger.debug("骨骼 {} 在当前 Pose/Model 中不存在", boneName)
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }

        // 使用实体的世界变换矩阵计算骨骼世界坐标
        val entityWorldMatrix = animatable.getWorldPositionMatrix(partialTick)

        // 骨骼枢轴的相对位置
        val boneRelativePos = Vector3f(
            global.pivotPosition.x.toFloat(),
            global.pivotPosition.y.toFloat(),
            global.pivotPosition.z.toFloat()
        )

        // 转换到世界坐标
        entityWorldMatrix.transformPosition(boneRelativePos)
        // The bone pivot is taken from model space into the world through the entity's
        // interpolated world matrix for this partial tick.
        val gizmoWorldPos = boneRelativePos.let {
            Vec3(
                it.x.toDouble(),
                it.y.toDouble(),
                it.z.toDouble()
            )
        }

        // 计算世界旋转 = 实体旋转 * 骨骼旋转
        val entityQuat = org.joml.Quaternionf()
        // getNormalizedRotation extracts the rotation with any scale in the matrix removed.
        entityWorldMatrix.getNormalizedRotation(entityQuat)
        // Entity × bone, so the bone's rotation is applied inside the entity's frame.
        val gizmoWorldRot = org.joml.Quaternionf(entityQuat).mul(global.rotation)

        // 更新或创建骨骼坐标轴 Gizmo
        var existingGizmo = gizmos[BONE_AXES_GIZMO_ID] as? BoneAxesGizmo

        // The gizmo is reused while the same bone stays selected and is replaced as soon as the
        // selection names another bone.
        if (existingGizmo != null && existingGizmo.boneName == boneName) {
            // 更新现有 Gizmo 位置（实时跟随）
            existingGizmo.position = gizmoWorldPos
        } else {
            // 创建新的 Gizmo
            existingGizmo = BoneAxesGizmo(BONE_AXES_GIZMO_ID, gizmoWorldPos, boneName)
            gizmos[BONE_AXES_GIZMO_ID] = existingGizmo
            logger.debug("创建骨骼坐标轴 Gizmo: {}", boneName)
        }

        // 总是更新旋转（确保坐标轴方向正确）
        existingGizmo.rotation = gizmoWorldRot
    }

    /**
     * 解析 IK 溯源枢轴的世界坐标。
     *
     * 取默认 IK 目标组的骨骼（没有时用左脚骨骼）的枢轴位置，
     * 模型或骨骼不可用时退回实体位置。
     */
    private fun resolveIkTracePivotWorld(
        entity: Entity,
        animatable: IAnimatable<*>
    ): Vec3 {
        // Without a model the entity's own position is used as the pivot.
        val model = animatable.modelController.model
        if (model == null) {
            return entity.position()
        }

        val groupedTargets = animatable.animController.resolveIkTargetGroups(model.origin)
        // Uses the first bone of the "default" target group; when that group is absent it falls
        // back to the controller's foot bone name for IK.
        val leftBone = groupedTargets["default"]?.first
            ?: animatable.animController.leftFootBoneNameForIk

        val pose = model.pose.bonePoses[leftBone]
        // When the bone has no pose entry the pivot becomes null and the entity position is used.
        val pivot = pose?.getWorldBonePivotInternal(Vec3.ZERO)?.toVec3()
        return pivot ?: entity.position()
    }

    /**
     * 在 IK 溯源枢轴上下显示两个可拖动的 IK 目标 Gizmo。
     *
     * - 上方：拖动修改溯源上端距离（ikTraceUp）
     * - 下方：拖动修改溯源下端距离（ikTraceDown）
     */
    private fun updateIkTraceGizmos(partialTick: Float) {
        // Removal happens on every hidden frame, so any trace gizmo added elsewhere disappears
        // again.
        if (!ikTraceGizmosVisible) {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
            return
        }

        val targetEntity = DebugBridge.getTargetEntity() ?: run {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
            return
        }
        val animatable = targetEntity as? IAnimatable<*> ?: run {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
            return
        }
        val animController = animatable.animController
        val pivotPosWorld = resolveIkTracePivotWorld(targetEntity, animatable)
        // 直接使用世界坐标
        val upWorldPos = pivotPosWorld.add(0.0, animController.ikTraceUp.toDouble(), 0.0)
        // The gizmos sit straight above and below the pivot. With pivot y 64, ikTraceUp 1.5 and
        // ikTraceDown 0.8, they are at y 65.5 and 63.2.
        val downWorldPos = pivotPosWorld.add(0.0, -animController.ikTraceDown.toDouble(), 0.0)

        // Each gizmo is created once and then reused from the map, so a gizmo being dragged keeps
        // its drag state across frames.
        val upGizmo = (gizmos[IK_TRACE_UP_GIZMO_ID] as? IKTargetGizmo)
            ?: IKTargetGizmo(
                id = IK_TRACE_UP_GIZMO_ID,
                initialPosition = upWorldPos,
                nodeId = IK_TRACE_UP_GIZMO_ID,
                sphereColorOverride = 0xFFFBBF24.toInt(),
                sphereHoverColorOverride = 0xFFFFE08A.toInt(),
                axisColorOverrideX = 0xFFFBBF24.toInt(),
                axisColorOverrideY = 0xFFFBBF24.toInt(),
                axisColorOverrideZ = 0xFFFBBF24.toInt()
            ).also { gizmos[IK_TRACE_UP_GIZMO_ID] = it }

        val downGizmo = (gizmos[IK_TRACE_DOWN_GIZMO_ID] as? IKTargetGizmo)
            ?: IKTargetGizmo(
                id = IK_TRACE_DOWN_GIZMO_ID,
                initialPosition = downWorldPos,
                nodeId = IK_TRACE_DOWN_GIZMO_ID,
                sphereColorOverride = 0xFF8B5CF6.toInt(),
                sphereHoverColorOverride = 0xFFC4B5FD.toInt(),
                axisColorOverrideX = 0xFF8B5CF6.toInt(),
                axisColorOverrideY = 0xFF8B5CF6.toInt(),
                axisColorOverrideZ = 0xFF8B5CF6.toInt()
            ).also { gizmos[IK_TRACE_DOWN_GIZMO_ID] = it }

        // 拖动中不覆盖位置
        if (!upGizmo.dragging) {
            // While a gizmo is dragged, its position is left to the drag; otherwise it is snapped
            // to the value the controller now holds.
            upGizmo.position = upWorldPos
        }
        if (!downGizmo.dragging) {
            downGizmo.position = downWorldPos
        }

        // Callbacks are assigned again every frame, so they see this frame's pivot. With pivot y
        // 64, dragging up to 65.9 sets up to 1.9, and dragging below the pivot clamps it to 0.
        upGizmo.onValueChanged = { newPos ->
            val up = (newPos.y - pivotPosWorld.y).toFloat().coerceAtLeast(0.0f)
            animController.setIkTraceDebugOverride(up, animController.ikTraceDown)
        }
        downGizmo.onValueChanged = { newPos ->
            val down = (pivotPosWorld.y - newPos.y).toFloat().coerceAtLeast(0.0f)
            animController.setIkTraceDebugOverride(animController.ikTraceUp, down)
        }

        // 拖动结束后再同步到服务端
        upGizmo.onDragEndCallback = { _, cancelled ->
            if (!cancelled) {
                // The server receives the final pair only once a drag ends uncancelled, not on
                // every drag step.
                IKTraceSettingsSyncPayload.sendToServer(
                    entityId = targetEntity.id,
                    traceUp = animController.ikTraceUp,
                    traceDown = animController.ikTraceDown
                )
            }
        }
        downGizmo.onDragEndCallback = { _, cancelled ->
            if (!cancelled) {
                IKTraceSettingsSyncPayload.sendToServer(
                    entityId = targetEntity.id,
                    traceUp = animController.ikTraceUp,
                    traceDown = animController.ikTraceDown
                )
            }
        }
    }

    /**
     * 每个游戏 tick（每 3 个物理子步）采样 IK Gizmo 的组件坐标
     */
    @SubscribeEvent
    fun onPhysicsTick(event: PhysicsLevelTickEvent.Post) {
        // Sampling runs only on the client-side level and only while debug mode is on.
        if (!enabled) return
        if (!event.level.mcLevel.isClientSide) return
        // Sampling once per game tick gives refreshAnimatableGizmoPositions fixed samples to
        // interpolate between with partialTick.
        if (event.level.tickCount % PHYSICS_SUBSTEPS_PER_TICK != 0) return
        gizmos.values.forEach { gizmo ->
            val ikGizmo = gizmo as? IKTargetGizmo ?: return@forEach
            // Non-IK gizmos are skipped; each IK gizmo records its own component-space sample.
            ikGizmo.sampleComponentPositionForTick()
        }
    }

    /**
     * 在每次渲染帧根据实体最新世界矩阵刷新 Gizmo 世界坐标
     */
    private fun refreshAnimatableGizmoPositions(partialTick: Float) {
        // Root Motion 剥离：同一实体的 strip delta 只算一次并复用
        val currentSnapshot = DebugBridge.getCurrentSnapshot()
        // The snapshot is read once per frame; without a final pose no strip delta is used, and
        // component positions map to the world unchanged.
        val finalPoseSnapshot = currentSnapshot?.evaluatePhase?.finalPose
        // The cache holds only the last animatable. Gizmos of one entity next to each other reuse
        // the delta, while entities that alternate cause it to be recomputed.
        var lastAnimatableForDelta: IAnimatable<*>? = null
        var cachedStripDelta: Matrix4f? = null

        gizmos.values.forEach { gizmo ->
            val ikGizmo = gizmo as? IKTargetGizmo ?: return@forEach
            // A gizmo being dragged keeps the position the drag gives it.
            if (ikGizmo.dragging) return@forEach

            // Returns early when the gizmo has no sample to interpolate yet.
            val componentPos = ikGizmo.getInterpolatedComponentPosition(partialTick) ?: return@forEach
            val animatable = ikGizmo.animatableRef?.get() ?: return@forEach
            val entity = animatable.animatable as? Entity

            // 如果该 IK Gizmo 需要应用 root motion 剥离，则对组件坐标做同样的剥离
            val stripDelta: Matrix4f? = if (finalPoseSnapshot != null && ikGizmo.applyRootMotionStripDelta) {
                // Identity comparison, so two different animatable objects never share a delta.
                if (animatable !== lastAnimatableForDelta) {
                    cachedStripDelta = computeRootMotionStripDelta(animatable, finalPoseSnapshot)
                    lastAnimatableForDelta = animatable
                }
                cachedStripDelta
            } else null

            val adjustedComponentPos = if (stripDelta != null) {
                // The component position is moved by the strip delta before the world transform,
                // so the gizmo follows the pose with root motion removed.
                val tmp = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
                stripDelta.transformPosition(tmp)
                Vec3(tmp.x.toDouble(), tmp.y.toDouble(), tmp.z.toDouble())
            } else {
                componentPos
            }

            // Each gizmo reads its entity's world matrix at the same partial tick that the render
            // pass uses.
            val worldMatrix = animatable.getWorldPositionMatrix(partialTick)
            val newWorldPos = Vector3f(
                adjustedComponentPos.x.toFloat(),
                adjustedComponentPos.y.toFloat(),
                adjustedComponentPos.z.toFloat()
            ).also { worldMatrix.transformPosition(it) }.let {
                Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble())
            }

            // The jump check and its allocations run only when debug logging is on.
            if (logger.isDebugEnabled) {
                val oldPos = ikGizmo.position
                val distSqr = oldPos.distanceToSqr(newWorldPos)
                if (distSqr > LOG_WORLD_JUMP_SQR) {
                    // 同一游戏刻内每个 Gizmo 只记录一次
                    val gameTime = mc.level?.gameTime
                    // put returns the previous time, so only the first jump seen at a given game
                    // time is logged. Jumps at game time 100 log once, and the next log can come
                    // at 101. Without a level every jump is logged.
                    val shouldLog = gameTime == null || lastWorldJumpLoggedGameTime.put(ikGizmo.id, gameTime) != gameTime
                    if (shouldLog) {
                        val speedSqr = entity?.deltaMovement?.lengthSqr() ?: 0.0
                        val wt = Vector3f()
                        worldMatrix.getTranslation(wt)
                        logger.debug(
                            "IK gizmo '{}' world jump: nodeId={}, entityId={}, tick={}, partialTick={}, speedSqr={}, componentPos={}, oldWorld={}, newWorld={}, dSqr={}, worldTranslation=({}, {}, {})",
                            ikGizmo.id,
                            ikGizmo.nodeId,
                            entity?.id,
                            entity?.tickCount,
                            partialTick,
                            speedSqr,
                            adjustedComponentPos,
                            oldPos,
                            newWorldPos,
                            distSqr,
                            wt.x,
                            wt.y,
                            wt.z
                        )
                    }
                }
            }

            // The gizmo position is updated whether or not a jump was logged.
            ikGizmo.position = newWorldPos
        }
    }

    /**
     * 计算 Root Motion 剥离差量矩阵。
     *
     * 1. 原始 LOCAL 姿态 -> 根运动骨骼的组件空间矩阵 pre
     * 2. 剥离 Root Motion 后的 LOCAL 姿态 -> 根运动骨骼的组件空间矩阵 post
     * 3. delta = post * inv(pre)
     *
     * 返回：delta 矩阵，用于对 Component 坐标做最终变换；
     * 不需要剥离或无法计算时返回 null。
     */
    private fun computeRootMotionStripDelta(
        animatable: IAnimatable<*>,
        poseSnapshot: PoseDataSnapshot
    ): Matrix4f? {
        // Returns null, meaning no change, when the model or origin is missing or when root-motion
        // extraction is off.
        val model = animatable.modelController.model ?: return null
        val origin = model.origin ?: return null
        val animController = animatable.animController
        val config = animController.getRootMotionConfig()
        if (!config.runtimePolicy.extractsRootMotion) return null

        val graphAnimController = animController.graphAnimController
        val turnSystem = graphAnimController?.turnSystem
        // A strip is applied when there is no turn system, when it is disabled, or when it is not
        // playing a turn animation.
        val shouldStrip = turnSystem == null || !turnSystem.enabled || !turnSystem.isPlayingTurnAnimation
        if (!shouldStrip) return null

        // The delta built below is post × inverse(pre). If the root bone's component translation
        // is (0, 0, 2) before the strip and (0, 0, 0) after, a component point at z 2.5 ends up at
        // z 0.5.
        val rootBoneName = animController.resolveRootMotionBoneNameForCurrentOwner(origin)

        // 将快照转为 PoseData
        val poseSpace = try {
            // As with the bone-axes path, an unknown space name falls back to LOCAL.
            PoseSpace.valueOf(poseSnapshot.poseSpace)
        } catch (_: Exception) {
            PoseSpace.LOCAL
        }
        val poseData = PoseData(
            space = poseSpace,
            boneTransforms = poseSnapshot.boneTransforms.mapValues {
                KeyAnimData(it.value.position, it.value.rotation, it.value.scale)
            }
        )

        // 转为 LOCAL 空间
        val localPose = if (poseData.space == PoseSpace.COMPONENT) {
            // Both transforms must be computed from LOCAL poses, so a COMPONENT snapshot is
            // converted first.
            poseData.toLocalSpace(origin)
        } else {
            poseData
        }

        // 1. 剥离前根运动骨骼的组件空间矩阵
        val preStrip = IKSpaceSolver.computeGlobalTransform(localPose, rootBoneName, origin, mutableMapOf())
            ?: return null

        // 2. 剥离 Root Motion → 新 LOCAL 姿态
        val strippedPose = stripRootMotionLocalPose(localPose, origin, rootBoneName, config.axisMask)

        // 3. 剥离后根运动骨骼的组件空间矩阵
        val postStrip = IKSpaceSolver.computeGlobalTransform(strippedPose, rootBoneName, origin, mutableMapOf())
            ?: return null

        // 4. delta = postStrip * inv(preStrip)
        return Matrix4f(postStrip.worldMatrix).mul(Matrix4f(preStrip.worldMatrix).invert())
    }

    /**
     * 对 LOCAL 空间 PoseData 中从根运动骨骼开始向上的骨骼链剥离 Root Motion。
     */
    private fun stripRootMotionLocalPose(
        localPose: PoseData,
        model: OModel,
        rootBoneName: String,
        axisMask: AxisMask
    ): PoseData {
        // Works on a copy of the transform map, so the local pose passed in is never changed.
        val newTransforms = localPose.boneTransforms.toMutableMap()
        var currentBone = model.getBone(rootBoneName)
        // Walks from the root-motion bone through each parent up to the top of the chain,
        // stripping every bone along the way that has a transform.
        while (currentBone != null) {
            val boneName = currentBone.name
            val rootTransform = newTransforms[boneName]
            if (rootTransform != null) {
                val pos = rootTransform.position
                // Each axis set in the mask has its translation zeroed; position (0.3, 0.5, 1.2)
                // with x and z masked becomes (0, 0.5, 0).
                val stripedPos = Vec3(
                    if (axisMask.x) 0.0 else pos.x,
                    if (axisMask.y) 0.0 else pos.y,
                    if (axisMask.z) 0.0 else pos.z
                )
                val rot = rootTransform.rotation
                // When yaw is masked only the y rotation component is zeroed; x and z rotation and
                // the scale are kept.
                val stripedRot = if (axisMask.yaw) Vec3(rot.x, 0.0, rot.z) else rot
                newTransforms[boneName] = KeyAnimData(stripedPos, stripedRot, rootTransform.scale)
            }
            // The loop ends when a bone has no parent.
            currentBone = currentBone.parent
        }
        // The result keeps the original pose space and changes only the transforms.
        return localPose.copy(boneTransforms = newTransforms)
    }

    // ================== 坐标转换工具 ==================

    /**
     * 将屏幕坐标转换为世界射线
     * @return Pair(rayOrigin, rayDirection)
     */
    private fun screenToWorldRay(
        mouseX: Double,
        mouseY: Double,
        screenWidth: Double,
        screenHeight: Double,
        camera: Camera
    ): Pair<Vec3, Vec3> {
        // 转换到 NDC (-1 到 1)
        val ndcX = (2.0 * mouseX / screenWidth - 1.0).toFloat()
        // The cursor is mapped into -1 to 1 with y flipped; on a 1920×1080 window, cursor (960,
        // 270) becomes (0, 0.5).
        val ndcY = (1.0 - 2.0 * mouseY / screenHeight).toFloat()

        // 获取投影矩阵 (使用调试 FOV）
        val fov = getEffectiveFov()
        // The effective FOV is used so that picking rays follow the debug FOV offset.
        val projectionMatrix = mc.gameRenderer.getProjectionMatrix(fov)

        // 获取视图矩阵（相机旋转的逆）
        val viewMatrix = Matrix4f()
        // For a unit quaternion the conjugate is the inverse, so the view matrix holds only the
        // inverse camera rotation. Translation is left out because rays start at the camera
        // position.
        viewMatrix.rotation(camera.rotation().conjugate(Quaternionf()))

        // 计算逆矩阵
        val invProjection = Matrix4f(projectionMatrix).invert()
        val invView = Matrix4f(viewMatrix).invert()

        // NDC -> 观察空间
        val clipCoords = Vector4f(ndcX, ndcY, -1f, 1f)
        val eyeCoords = invProjection.transform(clipCoords)
        // Forcing z to -1 and w to 0 turns the unprojected point into a forward direction, so the
        // inverse view applies only rotation to it.
        eyeCoords.z = -1f
        eyeCoords.w = 0f

        // 观察空间 -> 世界空间
        val worldCoords = invView.transform(eyeCoords)

        val rayOrigin = camera.position
        // The direction is normalized, which makes raycast distances real world distances along
        // the ray.
        val rayDirection = Vec3(worldCoords.x.toDouble(), worldCoords.y.toDouble(), worldCoords.z.toDouble()).normalize()

        return rayOrigin to rayDirection
    }
}

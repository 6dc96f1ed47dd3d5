/*
 * Runs an orbit camera for the animation editor's 3D preview. The orbit, pan, dolly and reset
 * methods change yaw, pitch, distance and a look-at target. beginRender turns that state into a
 * viewport, a projection and a pushed pose for the caller to draw into, and endRender must follow
 * to pop the pose and restore the saved GUI matrices and the full-window viewport. beginRender
 * also records the view angles that pan reads and the projection that projectViewPoint reads, so
 * both follow the last rendered frame. Floor and reference-grid geometry is built once into static
 * vertex buffers, which close releases.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexBuffer
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.blaze3d.vertex.VertexFormat
import com.mojang.blaze3d.vertex.VertexSorting
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.tan
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.ShaderInstance
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.joml.Vector4f

internal class AnimationEditorPreviewScene {
    /**
     * Point the camera orbits and looks at. pan moves it and reset returns it to this start value.
     */
    private val target = Vector3f(0f, 1.05f, 0f)

    /**
     * Kotlin's % keeps the sign, so orbit leaves yaw in (-360, 360). For example, 10 with deltaX
     * -40 gives -16.
     */
    var yawDegrees: Float = 180f
        private set
    var pitchDegrees: Float = 12f
        private set
    var distance: Float = 5.0f
        private set

    /**
     * Angles used by the last beginRender, including turntable spin and fixed views. They start
     * equal to the reset defaults of 180° and 12°.
     */
    private var viewYawRadians = Math.PI.toFloat()
    private var viewPitchRadians = Math.toRadians(12.0).toFloat()
    /**
     * Built by ensureGroundBuffers on the first renderGround. close sets them back to null, and
     * the next renderGround rebuilds them.
     */
    private var floorBuffer: VertexBuffer? = null
    private var referenceGridBuffer: VertexBuffer? = null

    /**
     * Uses 0.65 degrees per pixel. Pitch is clamped to ±85 so the view never flips over a pole, so
     * pitch 12 with deltaY 200 gives 85, not 142.
     */
    fun orbit(deltaX: Float, deltaY: Float) {
        yawDegrees = (yawDegrees + deltaX * 0.65f) % 360f
        pitchDegrees = (pitchDegrees + deltaY * 0.65f).coerceIn(-85f, 85f)
    }

    fun pan(
        rect: Rect,
        deltaX: Float,
        deltaY: Float,
        turnTable: Boolean,
        turnTableSpeed: Float,
    ) {
        val yaw = viewYawRadians
        val pitch = viewPitchRadians

        // World units per GUI pixel at the target's depth. With distance 5, tan(22.5°)≈0.414 and a
        // rect 400 high, this is 2·5·0.414/400 ≈ 0.0104, so the target moves with the cursor.
        val worldPerPixel = 2f * distance * tan(FOV_RADIANS / 2f) / rect.height.coerceAtLeast(1)
        // The pose applies rotateX(pitch) and then rotateY(yaw). The conjugate of the same
        // quaternion is the inverse view rotation, which maps camera axes into world space.
        val inverseRotation = Quaternionf()
            .rotateX(pitch)
            .rotateY(yaw)
            .conjugate()
        val cameraRight = inverseRotation.transform(Vector3f(1f, 0f, 0f))
        val cameraUp = inverseRotation.transform(Vector3f(0f, 1f, 0f))

        // A drag right moves the target left, so the scene follows the cursor. GUI Y grows
        // downward, so a drag down raises the target and the scene moves down.
        target.fma(-deltaX * worldPerPixel, cameraRight)
        target.fma(deltaY * worldPerPixel, cameraUp)
    }

    fun dolly(scrollY: Double) {
        // Scrolling up moves in by 0.89 per step, and zero or negative moves out by 1.12. For
        // example, 5 becomes 4.45.
        distance *= if (scrollY > 0.0) 0.89f else 1.12f
        distance = distance.coerceIn(1.25f, 40f)
    }

    /**
     * The view*Radians fields are not changed here. They are refreshed on the next beginRender.
     */
    fun reset() {
        yawDegrees = 180f
        pitchDegrees = 12f
        distance = 5f
        target.set(0f, 1.05f, 0f)
    }

    /**
     * After a call both fields are null, so a second call does nothing.
     */
    fun close() {
        floorBuffer?.close()
        floorBuffer = null
        referenceGridBuffer?.close()
        referenceGridBuffer = null
    }

    fun beginRender(
        graphics: GuiGraphics,
        rect: Rect,
        projection: AnimationEditorPreviewProjection,
        turnTable: Boolean,
        turnTableSpeed: Float,
    ): AnimationEditorPreviewRenderState {
        // Submits pending GUI draws while the GUI matrices and viewport are still in effect.
        graphics.flush()
        val projectionMatrix = Matrix4f(RenderSystem.getProjectionMatrix())
        val modelViewMatrix = Matrix4f(RenderSystem.getModelViewMatrix())
        val window = Minecraft.getInstance().window
        // Converts GUI-scaled units to framebuffer pixels. For example, a 1920-wide window at GUI
        // width 640 gives 3.
        val scaleX = window.width.toFloat() / window.guiScaledWidth.coerceAtLeast(1)
        val scaleY = window.height.toFloat() / window.guiScaledHeight.coerceAtLeast(1)
        val viewportX = (rect.x * scaleX).roundToInt()
        // The GL viewport origin is bottom-left, so Y is flipped. For example, rect y 20, height
        // 100, scale 3 and window height 1080 give 1080 - 360 = 720.
        val viewportY = window.height - ((rect.y + rect.height) * scaleY).roundToInt()
        val viewportWidth = (rect.width * scaleX).roundToInt().coerceAtLeast(1)
        val viewportHeight = (rect.height * scaleY).roundToInt().coerceAtLeast(1)
        RenderSystem.viewport(viewportX, viewportY, viewportWidth, viewportHeight)

        val aspect = rect.width.toFloat() / rect.height.coerceAtLeast(1)
        val projectionSorting: VertexSorting
        if (projection == AnimationEditorPreviewProjection.PERSPECTIVE) {
            activeProjection.identity().perspective(FOV_RADIANS, aspect, NEAR_PLANE, FAR_PLANE)
            projectionSorting = VertexSorting.DISTANCE_TO_ORIGIN
        } else {
            // Orthographic views take the perspective frustum's half-height at the target
            // distance. Switching views then keeps the target's scale, and dolly still zooms. At
            // distance 5 this gives about 2.07.
            val halfHeight = distance * tan(FOV_RADIANS / 2f)
            val halfWidth = halfHeight * aspect
            activeProjection.identity().ortho(-halfWidth, halfWidth, -halfHeight, halfHeight, NEAR_PLANE, FAR_PLANE)
            projectionSorting = VertexSorting.ORTHOGRAPHIC_Z
        }
        RenderSystem.setProjectionMatrix(activeProjection, projectionSorting)
        // The camera transform goes into the GuiGraphics pose below, so the global model-view is
        // reset to identity.
        RenderSystem.getModelViewStack().identity()
        RenderSystem.applyModelViewMatrix()
        // 256 = depth buffer bit; only the depth is cleared for the preview viewport
        RenderSystem.clear(256, Minecraft.ON_OSX)

        // Stored so that pan moves along the axes of the view that was actually drawn.
        val (yaw, pitch) = viewRotation(projection, turnTable, turnTableSpeed)
        viewYawRadians = yaw
        viewPitchRadians = pitch
        val pose = graphics.pose()
        // Moves world space so that the target lands at (0, 0, -distance) in front of the camera.
        // endRender pops this pose.
        pose.pushPose()
        pose.setIdentity()
        pose.translate(0.0, 0.0, -distance.toDouble())
        pose.mulPose(Quaternionf().rotateX(pitch))
        pose.mulPose(Quaternionf().rotateY(yaw))
        pose.translate(-target.x.toDouble(), -target.y.toDouble(), -target.z.toDouble())

        // endRender needs these copies to restore the GUI state.
        return AnimationEditorPreviewRenderState(projectionMatrix, modelViewMatrix)
    }

    fun endRender(graphics: GuiGraphics, state: AnimationEditorPreviewRenderState) {
        graphics.flush()
        graphics.pose().popPose()
        // Restores the saved projection with ORTHOGRAPHIC_Z sorting, whatever sorting was set
        // before.
        RenderSystem.setProjectionMatrix(state.projection, VertexSorting.ORTHOGRAPHIC_Z)
        val modelViewStack = RenderSystem.getModelViewStack()
        modelViewStack.set(state.modelView)
        RenderSystem.applyModelViewMatrix()
        val window = Minecraft.getInstance().window
        // Resets the viewport to the whole framebuffer.
        RenderSystem.viewport(0, 0, window.width, window.height)
    }

    /**
     * point must already be in view space. It is projected with the last beginRender's projection
     * and returned as GUI coordinates, with NDC depth in z. The result is null when the point is
     * behind or at the camera plane. NDC (0, 0) maps to the rect centre, and NDC Y is flipped
     * because GUI Y grows downward.
     */
    fun projectViewPoint(rect: Rect, point: Vector3f): Vector3f? {
        val clip = activeProjection.transform(Vector4f(point.x, point.y, point.z, 1f))
        if (!clip.w.isFinite() || clip.w <= 1.0e-4f) {
            return null
        }

        val ndcX = clip.x / clip.w
        val ndcY = clip.y / clip.w
        val ndcZ = clip.z / clip.w
        if (!ndcX.isFinite() || !ndcY.isFinite() || !ndcZ.isFinite()) {
            return null
        }

        return Vector3f(
            rect.x + ((ndcX * 0.5f) + 0.5f) * rect.width,
            rect.y + (0.5f - (ndcY * 0.5f)) * rect.height,
            ndcZ,
        )
    }

    fun renderGround(
        graphics: GuiGraphics,
        showFloor: Boolean,
        showGrid: Boolean,
        floorOffset: Float,
    ) {
        // Returns before building buffers or changing any render state.
        if (!showFloor && !showGrid) return

        ensureGroundBuffers()
        val shader = GameRenderer.getPositionColorShader() ?: return

        graphics.flush()
        RenderSystem.setShader { GameRenderer.getPositionColorShader() }
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        // Cull is off so the ground stays visible from below, as in the BOTTOM view. Depth is
        // tested but not written, so later draws are not hidden behind the ground.
        RenderSystem.disableCull()
        RenderSystem.enableDepthTest()
        RenderSystem.depthMask(false)

        // The current pose holds the camera from beginRender. floorOffset lowers the ground by
        // that amount.
        val modelView = Matrix4f(graphics.pose().last().pose()).translate(0f, -floorOffset, 0f)
        val projection = RenderSystem.getProjectionMatrix()
        if (showFloor) {
            drawGroundBuffer(floorBuffer, modelView, projection, shader)
        }
        if (showGrid) {
            drawGroundBuffer(referenceGridBuffer, modelView, projection, shader)
        }

        // Sets fixed states rather than the ones that were in force before the call.
        RenderSystem.depthMask(true)
        RenderSystem.enableDepthTest()
        RenderSystem.enableCull()
        RenderSystem.disableBlend()
    }

    /**
     * The floor is a 160×160 quad at y 0 with lines every 1 unit, and every fifth line is thicker.
     * The lines are lifted 0.001 above the quad. The reference grid is 3.2×3.2 with lines every
     * 0.4 and thicker ones every 0.8. It has four 0.018-wide edge strips and two crossing axis
     * strips set slightly higher, each axis strip in its own colour.
     */
    private fun ensureGroundBuffers() {
        if (floorBuffer == null) {
            floorBuffer = buildGroundBuffer { builder, matrix ->
                addGroundQuad(builder, matrix, -FLOOR_HALF_SIZE, FLOOR_HALF_SIZE, -FLOOR_HALF_SIZE, FLOOR_HALF_SIZE, 0f, 0xFF181B1F.toInt())
                addGroundGrid(builder, matrix, FLOOR_HALF_SIZE, 1f, 5f, 0.001f, 0xFF30333D.toInt(), 0xFF30333D.toInt(), 0.008f, 0.014f)
            }
        }

        if (referenceGridBuffer == null) {
            referenceGridBuffer = buildGroundBuffer { builder, matrix ->
                val accent = 0xFF576F82.toInt()
                addGroundGrid(builder, matrix, REFERENCE_GRID_HALF_SIZE, 0.4f, 0.8f, 0.003f, accent, accent, 0.009f, 0.016f)
                val outlineThickness = 0.018f
                addGroundQuad(builder, matrix, -REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE, -REFERENCE_GRID_HALF_SIZE, -REFERENCE_GRID_HALF_SIZE + outlineThickness, 0.004f, accent)
                addGroundQuad(builder, matrix, -REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE - outlineThickness, REFERENCE_GRID_HALF_SIZE, 0.004f, accent)
                addGroundQuad(builder, matrix, -REFERENCE_GRID_HALF_SIZE, -REFERENCE_GRID_HALF_SIZE + outlineThickness, -REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE, 0.004f, accent)
                addGroundQuad(builder, matrix, REFERENCE_GRID_HALF_SIZE - outlineThickness, REFERENCE_GRID_HALF_SIZE, -REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE, 0.004f, accent)
                addGroundQuad(builder, matrix, -REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE, -0.022f, 0.022f, 0.005f, 0xFFFD3043.toInt())
                addGroundQuad(builder, matrix, -0.022f, 0.022f, -REFERENCE_GRID_HALF_SIZE, REFERENCE_GRID_HALF_SIZE, 0.005f, 0xFF2D5EE8.toInt())
            }
        }
    }

    private fun buildGroundBuffer(writer: (VertexConsumer, Matrix4f) -> Unit): VertexBuffer {
        val builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR)
        // Vertices are written through an identity matrix, so they are stored in world
        // coordinates. Placement happens at draw time.
        writer(builder, Matrix4f())
        return VertexBuffer(VertexBuffer.Usage.STATIC).apply {
            bind()
            upload(builder.buildOrThrow())
            VertexBuffer.unbind()
        }
    }

    private fun drawGroundBuffer(buffer: VertexBuffer?, modelView: Matrix4f, projection: Matrix4f, shader: ShaderInstance) {
        // A null buffer is skipped with no draw.
        val vertexBuffer = buffer ?: return
        vertexBuffer.bind()
        vertexBuffer.drawWithShader(modelView, projection, shader)
        VertexBuffer.unbind()
    }

    private fun addGroundGrid(
        builder: VertexConsumer,
        matrix: Matrix4f,
        halfSize: Float,
        step: Float,
        majorEvery: Float,
        y: Float,
        minorColor: Int,
        majorColor: Int,
        minorThickness: Float,
        majorThickness: Float,
    ) {
        // Adds a strip along X and a strip along Z at each step from -halfSize. The +0.001
        // tolerance keeps the last line despite float drift. For the floor, -80 % 5 is 0, which is
        // major, and -79 % 5 is -4, which is minor. That gives 161 positions per axis.
        var value = -halfSize
        while (value <= halfSize + 0.001f) {
            val isMajor = abs(value % majorEvery) < 0.001f
            val color = if (isMajor) majorColor else minorColor
            val thickness = if (isMajor) majorThickness else minorThickness
            addGroundQuad(builder, matrix, -halfSize, halfSize, value - thickness, value + thickness, y, color)
            addGroundQuad(builder, matrix, value - thickness, value + thickness, -halfSize, halfSize, y, color)
            value += step
        }
    }

    private fun addGroundQuad(
        builder: VertexConsumer,
        matrix: Matrix4f,
        minX: Float,
        maxX: Float,
        minZ: Float,
        maxZ: Float,
        y: Float,
        color: Int,
    ) {
        // Adds the four corners around the perimeter, which the buffers' QUADS mode requires, on a
        // flat plane at height y.
        builder.addVertex(matrix, minX, y, minZ).setColor(color)
        builder.addVertex(matrix, minX, y, maxZ).setColor(color)
        builder.addVertex(matrix, maxX, y, maxZ).setColor(color)
        builder.addVertex(matrix, maxX, y, minZ).setColor(color)
    }

    fun viewRotation(
        projection: AnimationEditorPreviewProjection,
        turnTable: Boolean,
        turnTableSpeed: Float,
    ): Pair<Float, Float> {
        // Fixed views ignore the user's yaw, pitch and turntable. FRONT's π matches the default
        // yaw of 180°.
        if (projection != AnimationEditorPreviewProjection.PERSPECTIVE) {
            return when (projection) {
                AnimationEditorPreviewProjection.FRONT -> Math.PI.toFloat() to 0f
                AnimationEditorPreviewProjection.BACK -> 0f to 0f
                AnimationEditorPreviewProjection.LEFT -> (-Math.PI / 2.0).toFloat() to 0f
                AnimationEditorPreviewProjection.RIGHT -> (Math.PI / 2.0).toFloat() to 0f
                AnimationEditorPreviewProjection.TOP -> Math.PI.toFloat() to (Math.PI / 2.0).toFloat()
                AnimationEditorPreviewProjection.BOTTOM -> Math.PI.toFloat() to (-Math.PI / 2.0).toFloat()
                AnimationEditorPreviewProjection.PERSPECTIVE -> error("handled above")
            }
        }

        // Turntable spin derived from wall-clock time, repeating every minute
        val turndegree = if (turnTable) {
            ((System.currentTimeMillis() % 60000L) / 1000f) * turnTableSpeed * 0.45f
        } else {
            0f
        }
        return Math.toRadians((yawDegrees + turndegree).toDouble()).toFloat() to
            Math.toRadians(pitchDegrees.toDouble()).toFloat()
    }

    /**
     * Identity until the first beginRender. beginRender overwrites it, and projectViewPoint reads
     * it.
     */
    private val activeProjection = Matrix4f()

    private companion object {
        // This vertical field of view sets the perspective frustum, the orthographic view size and
        // the pan scale.
        val FOV_RADIANS: Float = Math.toRadians(45.0).toFloat()
        const val NEAR_PLANE = 0.05f
        const val FAR_PLANE = 300.0f
        const val FLOOR_HALF_SIZE = 80.0f
        const val REFERENCE_GRID_HALF_SIZE = 1.6f
    }
}

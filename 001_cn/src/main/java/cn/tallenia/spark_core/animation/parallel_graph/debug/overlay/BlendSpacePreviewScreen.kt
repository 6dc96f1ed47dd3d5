/*
 * Shows a full-screen preview of one blend space on one entity and takes over the camera. init
 * registers EditorCameraController and enters the preview graph through DebugBridge. The
 * controller then reads this screen's yaw, pitch and distance, which dragging and scrolling
 * change. Closing runs a single teardown that releases the camera and leaves the preview.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge

class BlendSpacePreviewScreen(
    private val blendSpaceId: String,
    private val entityId: Int
) : Screen(Component.literal("BlendSpace Preview")), IEditorCameraScreen {

    private var _cameraYaw = 180f
    private var _cameraPitch = 15f
    private var _cameraDistance = 3f

    override val cameraYaw: Float get() = _cameraYaw
    override val cameraPitch: Float get() = _cameraPitch
    override val cameraDistance: Float get() = _cameraDistance
    override val targetEntityId: Int get() = entityId
    /**
     * Centres on the entity's position, or on Vec3.ZERO when no level is loaded or the id finds no
     * entity.
     */
    override fun getCameraTarget(): Vec3 {
        val entity = Minecraft.getInstance().level?.getEntity(entityId)
        return entity?.position() ?: Vec3.ZERO
    }

    /**
     * Set by closePreview so the teardown runs once, since both onClose and removed call it.
     */
    private var closed = false

    override fun init() {
        super.init()
        NeoForge.EVENT_BUS.register(EditorCameraController)
        // Checked first because init can run again for the same screen, as on a window resize, and
        // the graph should be entered only once.
        if (!DebugBridge.isPreviewGraphActive(entityId, blendSpaceId)) {
            DebugBridge.enterBlendSpacePreviewGraph(blendSpaceId, entityId)
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val level = Minecraft.getInstance().level
        // A missing or non-living entity gets a dimmed screen and a message instead of the hints.
        val entity = (level?.getEntity(entityId) as? LivingEntity) ?: run {
            guiGraphics.fill(0, 0, width, height, 0xC0101010.toInt())
            guiGraphics.drawCenteredString(font, Component.literal("Entity not available"), width / 2, height / 2, 0xFFFFFF)
            super.render(guiGraphics, mouseX, mouseY, partialTick)
            return
        }

        guiGraphics.drawCenteredString(font, Component.literal("Drag to rotate - Scroll to zoom - ESC to close"), width / 2, 10, 0xAAAAAA)

        val fmt: (Float) -> String = { "%.1f".format(it) }
        guiGraphics.drawString(font, "Yaw: ${fmt(_cameraYaw)}° Pitch: ${fmt(_cameraPitch)}° Distance: ${fmt(_cameraDistance)}", 10, height - 20, 0x888888)

        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (button == 0) {
            // Half a degree per dragged pixel, so dragging 10 pixels right lowers yaw by 5. Pitch
            // is held within ±89.9 so the camera never points straight up or down.
            _cameraYaw -= dragX.toFloat() * 0.5f
            _cameraPitch += dragY.toFloat() * 0.5f
            _cameraPitch = _cameraPitch.coerceIn(-89.9f, 89.9f)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Zoom scales with the current distance: at 3, one notch up (scrollY 1) subtracts 0.3 to
        // give 2.7, and the result is held to 0.5..15.
        val delta = scrollY * 0.1f * _cameraDistance
        _cameraDistance = (_cameraDistance - delta.toFloat()).coerceIn(0.5f, 15f)
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (keyCode == 256) {
            onClose()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun onClose() {
        closePreview()
        super.onClose()
    }

    override fun removed() {
        closePreview()
        super.removed()
    }

    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
    }

    private fun closePreview() {
        if (closed) return
        closed = true
        // Camera control is released first. The preview is then cleared, its graph exited and the
        // stop reported with the reason screen_closed.
        NeoForge.EVENT_BUS.unregister(EditorCameraController)
        DebugBridge.clearBlendSpacePreview(blendSpaceId, entityId)
        DebugBridge.exitBlendSpacePreviewGraph(entityId)
        DebugBridge.notifyBlendSpacePreviewStopped(blendSpaceId, entityId, "screen_closed")
    }

    /**
     * Not a pause screen, so a singleplayer game keeps running and the previewed animation keeps
     * playing.
     */
    override fun isPauseScreen(): Boolean = false

    companion object {
        fun open(blendSpaceId: String, entityId: Int) {
            Minecraft.getInstance().setScreen(BlendSpacePreviewScreen(blendSpaceId, entityId))
        }
    }
}

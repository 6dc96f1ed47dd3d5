/*
 * Client-side entry points for the animation editor. One opens its screen for a parsed model index
 * on top of the current screen. The other routes a server save result to the open editor and to
 * the player's chat.
 */
package cn.velvatec.npc.client.ui.animation_editor

import cn.velvatec.npc.client.gui.screen.animation_editor.AnimationEditorScreen
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import cn.tallenia.spark_core.animation.model.ModelIndex
import kotlin.jvm.JvmStatic
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object AnimationEditorClientDriver {
    @JvmStatic
    fun open(modelIndex: String, animationName: String? = null): Boolean {
        // If the trimmed index fails to parse, the method returns false and leaves the current
        // screen unchanged.
        val index = ModelIndex.parse(modelIndex.trim()) ?: return false
        val mc = Minecraft.getInstance()
        // Opened over the workspace, the workspace is kept (with its camera) for the return.
        (mc.screen as? DbeWorkspaceScreen)?.prepareChildNavigation()
        // mc.screen is read as the parent before setScreen replaces it. A blank or whitespace-only
        // animation name becomes null.
        mc.setScreen(AnimationEditorScreen(mc.screen, index, animationName?.trim()?.takeIf { it.isNotBlank() }))
        return true
    }

    fun translatedMessage(payload: S2CAnimationEditorSaveResultPayload): Component {
        return Component.translatable(payload.messageKey, *payload.messageArgs.toTypedArray())
    }

    fun applySaveResult(payload: S2CAnimationEditorSaveResultPayload) {
        val mc = Minecraft.getInstance()
        val screen = mc.screen
        // The result reaches the editor only when it is the current screen, but the chat message
        // below is sent either way.
        if (screen is AnimationEditorScreen) {
            screen.applySaveResult(payload)
        }
        mc.player?.sendSystemMessage(translatedMessage(payload))
    }
}

/*
 * Opens the basic editor on a fresh NPC and switches it to the equipment binding view. It then
 * enters a bone of the NPC's own model for the main hand and saves. The host starts inside the
 * test and is stopped after it; a tick after opening and another after saving carry each request
 * and its answer.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.client.gui.widget.NpcModelPreviewWidget
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.EditBox
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class NpcEquipmentBindingEditorTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    /**
     * Presses the first Spruce button whose text contains the key; first throws if there is none.
     */
    private fun NpcBasicEditorScreen.press(key: String) =
        children().filterIsInstance<SpruceButtonWidget>().first { it.message.string.contains(key) }.onPress()

    @Test
    fun `the basic editor previews the NPC's model and its equipment binding editor saves a main-hand bone`() {
        host.start()
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        NpcBasicEditorService.openEditor(host.player, npc.id)
        host.tick()
        val screen = Minecraft.getInstance().screen as NpcBasicEditorScreen
        assertTrue(screen.children().any { it is NpcModelPreviewWidget })

        screen.press("button.equipment_binding")
        // Reading the model from the screen's snapshot keeps the bone and the registry lookup on
        // the same model; the !! fails the test if the index does not parse.
        val modelIndex = ModelIndex.parse(screen.snapshot.currentModelIndex)!!
        // Any bone of that model will do, so the last one is taken.
        val bone = OModel.getOrEmpty(modelIndex).bones.keys.last()
        screen.children().filterIsInstance<EditBox>().first().value = bone
        screen.press("button.save_equipment_binding")
        host.tick()

        // Checked after the tick, the status line must report the save before the registry entry
        // is read.
        assertTrue(screen.status.string.startsWith("Saved equipment binding"), screen.status.string)
        assertEquals(bone, SparkEquipmentBindingRegistry.getExplicit(modelIndex)!!.itemsMain.first().bone)
    }
}

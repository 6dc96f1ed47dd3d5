/*
 * Starts a StandInServer host whose output goes to a discarded byte stream, and stops it after
 * each test. The test saves a blank NPC as a template and presses the workspace key mapping. After
 * one tick, it switches the opened screen to its NPC tab and renders once. It then checks that the
 * list shows one row per NpcTemplateCatalog entry, including the new template, and deletes that
 * template again.
 */
package cn.velvatec.ui

import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.storage.npc.NpcTemplateCatalog
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import cn.velvatec.ui.workspace.npc.list.NpcWorkspaceListView
import mchorse.bbs_mod.ui.framework.elements.IUIElement
import mchorse.bbs_mod.ui.framework.elements.UIElement
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.ModLoader
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class DbeWorkspaceUiClientTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    /**
     * Flattens the element tree depth first, each element before its children. An element that is
     * not a UIElement contributes only itself.
     */
    private fun elements(element: IUIElement): List<IUIElement> =
        listOf(element) + ((element as? UIElement)?.children.orEmpty()).flatMap(::elements)

    @Test
    fun `the workspace key opens the workspace and its NPC tab lists the saved templates`() {
        host.start()
        val level = host.player.serverLevel()
        // create may return null, and the !! then fails the test.
        val npc = BlankNpcSpawnService.create(level)!!
        level.addFreshEntity(npc)
        // The nanoTime suffix gives each run a template name of its own.
        val templateId = NpcLocalFileService.saveTemplateEntity(host.player, npc, "workspace_test_${System.nanoTime()}").id
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.open_pack_manager" }

        // The key is held down and the host ticks once to open the screen. The cast below fails if
        // any other screen is showing.
        key.setDown(true)
        host.tick()
        val minecraft = Minecraft.getInstance()
        val screen = minecraft.screen as DbeWorkspaceScreen
        // A lambda, so each call walks the tree as it is at that moment, after the tab switch and
        // render have added the list.
        val tree = { elements(screen.menu.main) }
        // The tab button is found by its label text, and its callback is called directly, as a
        // click would.
        tree().filterIsInstance<UIButton>().first { it.label.get().contains("workspace.tab.npc") }.let { it.callback.accept(it) }
        screen.render(GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), 0, 0, 0f)

        val list = tree().filterIsInstance<NpcWorkspaceListView>().first()
        assertEquals(NpcTemplateCatalog.list().size, list.children.size)
        assertTrue(NpcTemplateCatalog.list().any { it.id == templateId })
        NpcLocalFileService.deleteTemplate(host.player, templateId)
    }
}

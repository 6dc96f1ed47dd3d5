package cn.velvatec.blueprint.client

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class SparkAnimationGraphAssetSidebarTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    private fun openGraph(): BlueprintScreen {
        host.start()
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        NpcBasicEditorService.openEditor(host.player, npc.id)
        host.tick()
        val editor = Minecraft.getInstance().screen as NpcBasicEditorScreen
        editor.children().filterIsInstance<SpruceButtonWidget>().first { it.message.string.contains("button.animation_graph") }.onPress()
        host.tick()
        val screen = Minecraft.getInstance().screen as BlueprintScreen
        // The blueprint mod's part: the opened editor loads its blueprint.
        screen.loadFromNetwork(screen.blueprintJson(), 0)
        return screen
    }

    private fun BlueprintScreen.addParameter(name: String) {
        // The field is the first row of the panel at the left.
        mouseClicked(20.0, 34.0, 0)
        name.forEach { charTyped(it, 0) }
        keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0)
    }

    @Test
    fun `a parameter typed into the sidebar's field is added to the graph on Enter`() {
        val screen = openGraph()
        screen.addParameter("lean_amount")

        val parameters = SparkAnimationGraphBlueprintEditorSession.get(screen.blueprintName())!!.config.getAsJsonObject("parameters")
        assertEquals("float", parameters.getAsJsonObject("lean_amount")["type"].asString)
    }

    @Test
    fun `a second save click while the graph's save is in flight waits for it instead of saving the blueprint alone`() {
        val screen = openGraph()
        val loaded = screen.blueprintJson()
        screen.addParameter("lean_amount")
        // The top bar's save button, at its right end, twice before the server answers.
        repeat(2) { screen.mouseClicked(screen.width - 30.0, 10.0, 0) }
        assertEquals(loaded, screen.blueprintJson())
    }
}

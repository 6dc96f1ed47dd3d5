package cn.velvatec.blueprint.client

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonParser
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * Each test builds its own host; openGraph starts it and stop() ends it after every test.
 */
class SparkAnimationGraphAssetSidebarTest {
    companion object {
        // A game folder of its own, so the graphs saved by an earlier run are not opened again.
        @BeforeAll
        @JvmStatic
        fun gameDir() {
            // This must run before any host starts, because the store takes its folder at that
            // point.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-anim-sidebar").toString())
        }
    }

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
        // The button is found by the key in its label, so a change in layout does not move the
        // press.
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

    @Test
    fun `a state machine node's states are added, moved, connected and its entry set on the canvas, and saved with the graph`() {
        val screen = openGraph()
        // The blueprint mod's part: the graph holds a state machine node (its machine starts with "idle"), which a double click opens.
        val blueprint = AnimationGraphFileStore.readByBlueprintName(screen.blueprintName())!!.blueprint
        blueprint.getAsJsonObject("ui").getAsJsonArray("nodes").add(JsonParser.parseString("""{"id":"sm","defId":"sparkcore:state_machine","x":200,"y":100,"inputValues":{}}"""))
        screen.loadFromNetwork(blueprint.toString(), 0)
        // The state field is private, so the test reads it through reflection.
        val state = BlueprintScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
        val node = state.nodes.single { it.id == "sm" }
        // Twice 20 px inside the node's top-left corner, shifted by the viewport's pan, makes the
        // double click that opens the machine.
        repeat(2) { screen.mouseClicked(state.viewport.panX + node.x + 20.0, state.viewport.panY + node.y + 20.0, 0) }
        // The row below the machine's title in the panel adds a state: "state" at (190, 116), "state_1" at (190, 146).
        repeat(2) { screen.mouseClicked(20.0, 62.0, 0) }
        // state_1 is dragged to (290, 196).
        screen.mouseClicked(200.0, 150.0, 0)
        // The state follows the pointer, not the passed deltas. Moving from (200, 150) to (300,
        // 200) is +100, +50, so state_1 goes from (190, 146) to (290, 196).
        screen.mouseDragged(300.0, 200.0, 0, 100.0, 80.0)
        screen.mouseReleased(300.0, 200.0, 0)
        // From the port at state's right end to state_1: a transition; from the entry marker to state_1: the entry.
        screen.mouseClicked(265.0, 120.0, 0)
        // Released inside state_1, whose corner is now at (290, 196).
        screen.mouseReleased(310.0, 205.0, 0)
        screen.mouseClicked(157.0, 32.0, 0)
        screen.mouseReleased(310.0, 205.0, 0)
        screen.mouseClicked(screen.width - 30.0, 10.0, 0)
        // The second tick lets the saved graph reach the store before it is read.
        host.tick()
        host.tick()

        val saved = AnimationGraphFileStore.readByBlueprintName(screen.blueprintName())!!.blueprint
        val machine = saved["ui"].asJsonObject["nodes"].asJsonArray.map { it.asJsonObject }.single { it["id"].asString == "sm" }["inputValues"].asJsonObject["machine"].asJsonObject
        // States keep their order of addition, after the machine's starting "idle".
        assertEquals(listOf("idle", "state", "state_1"), SparkAnimationStateMachineAuthoring.states(machine).map { it.asJsonObject["id"].asString })
        assertEquals(290 to 196, SparkAnimationStateMachineAuthoring.position(machine, "state_1"))
        val transition = SparkAnimationStateMachineAuthoring.transitions(machine).single().asJsonObject
        assertEquals("state" to "state_1", transition["from_state_id"].asString to transition["to_state_id"].asString)
        assertEquals("state_1", machine["entry_state_id"].asString)
    }
}

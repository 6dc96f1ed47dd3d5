package cn.velvatec.input.client

import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.action.input.ActionInputRouteBinding
import cn.velvatec.action.input.ActionRouteTriggerSource
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The route editor offers the action slots the stored animation graphs declare, and refuses to save a route to another. */
class ActionInputRouteEditorScreenTest {
    /**
     * The server's output goes to an in-memory stream that is never read.
     */
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    @Test
    fun `the target slot is chosen among the graphs' slots and a route to an unknown slot is not saved`() {
        // Sets dbe.gameDir to a fresh temporary directory before anything is written.
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-route-slots").toString())
        val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/upper_body")
        // The graph's only node is an action_slot with slotId "upper", so "upper" is the only slot
        // any stored graph declares.
        val blueprint = JsonParser.parseString(
            """{"execution":[{"id":"slot","type":"sparkcore:action_slot","default_params":{"slotId":"upper"}}]}""",
        ).asJsonObject
        AnimationGraphFileStore.write(AnimationGraphFileStore.AnimationGraphSource(graphId, "upper_body", "animation", "", "", blueprint, JsonObject()))
        // targetSlot "gone" matches no declared slot.
        val stored = ActionInputRouteBinding(
            id = "r", enabled = true, triggerSource = ActionRouteTriggerSource.EVENT,
            eventId = "damage_applied", targetAction = "wave", targetSlot = "gone",
        )
        ActionInputRouteAssetStorage().writeAndCommit(ActionInputRouteAsset(routes = listOf(stored))).getOrThrow()
        host.start()
        val screen = ActionInputRouteEditorScreen(object : Screen(Component.literal("parent")) {})
        Minecraft.getInstance().setScreen(screen)
        // Labels show as raw translation keys here, so a button is found by the start of its label
        // and pressed without a mouse event; first throws if no label matches.
        fun press(label: String) = screen.children().filterIsInstance<Button>().first { it.message.string.startsWith(label) }.onPress()
        fun saved() = ActionInputRouteAssetStorage().readOfficial().getOrThrow()!!.routes.single()

        press("> ")
        press("screen.dbe_npc.input_action_route.value.enabled")
        press("screen.dbe_npc.input_action_route.button.save")
        // The save is refused: storage still reads enabled = true and slot "gone", although
        // enabled was toggled on screen.
        assertEquals(true to "gone", saved().enabled to saved().targetSlot, "a route to a slot no graph declares is refused")

        // Pressing the target slot button moves it from "gone" to "upper", the only declared slot.
        // The save then succeeds and also carries the earlier toggle, so enabled is now false.
        press("screen.dbe_npc.input_action_route.field.target_slot: gone")
        press("screen.dbe_npc.input_action_route.button.save")
        assertEquals(false to "upper", saved().enabled to saved().targetSlot)
    }
}

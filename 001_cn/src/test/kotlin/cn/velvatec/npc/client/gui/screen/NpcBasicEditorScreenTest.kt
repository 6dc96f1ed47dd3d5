package cn.velvatec.npc.client.gui.screen

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.widget.NpcBasicEditorOptions
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import cn.velvatec.registry.NpcItems
import cn.velvatec.storage.npc.NpcTemplateCatalog
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import mchorse.bbs_mod.ui.framework.elements.IUIElement
import mchorse.bbs_mod.ui.framework.elements.UIElement
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class NpcBasicEditorScreenTest {
    /**
     * A var because the restart test swaps in a second host; the after-each hook then stops
     * whichever one is current.
     */
    private var host = StandInServer(true, PrintStream(ByteArrayOutputStream()))
    /**
     * Lets stop() skip a host that was never started, as in the offline tests.
     */
    private var started = false

    @AfterEach
    fun stop() {
        if (started) host.stop()
    }

    private fun start() {
        host.start()
        started = true
    }

    private fun spawnNpc(): BlankNpcEntity {
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        // Placed two blocks east of the player and added to the level, so the server can find it
        // when asked to open the editor.
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        return npc
    }

    /**
     * Takes the first Spruce button whose text contains the key, so a key must be specific enough
     * to pick the intended button; if none matches, first throws and the test fails there.
     */
    private fun Screen.button(key: String): SpruceButtonWidget =
        children().filterIsInstance<SpruceButtonWidget>().first { it.message.string.contains(key) }

    private fun openEditorOn(npc: BlankNpcEntity): NpcBasicEditorScreen {
        // The server opens the editor, and one tick brings the screen to the client; the cast
        // fails if some other screen is showing.
        NpcBasicEditorService.openEditor(host.player, npc.id)
        host.tick()
        return Minecraft.getInstance().screen as NpcBasicEditorScreen
    }

    @Test
    fun `the basic editor opens with the NPC's settings and saving sends them to the NPC`() {
        start()
        val npc = spawnNpc()
        val screen = openEditorOn(npc)
        assertEquals(npc.id, screen.entityId)
        val fields = screen.children().filterIsInstance<EditBox>()
        // Box order is layout order: the first box is the name and, as the save below shows, the
        // second sets maximum health.
        assertEquals(npc.name.string, fields[0].value)

        fields[0].value = "Guard"
        fields[1].value = "40.0"
        screen.button("button.save").onPress()
        host.tick()

        assertEquals("Guard", npc.customName?.string)
        assertEquals(40f, npc.maxHealth)
    }

    @Test
    fun `the animation graph button creates the NPC's graph, binds it to the NPC and opens its editor over the basic editor`() {
        start()
        val npc = spawnNpc()
        val screen = openEditorOn(npc)
        screen.button("button.animation_graph").onPress()
        repeat(2) { host.tick() }
        assertTrue(Minecraft.getInstance().screen is BlueprintScreen, Minecraft.getInstance().screen.toString())
        // The metadata is still read from the basic editor, which stays alive under the blueprint
        // screen.
        val graphId = screen.animationGraphNavigationMetadata()["animation_graph_id"]!!
        // The graph id is built from the entity id, which is why the restart test below checks for
        // a clash.
        assertTrue(graphId.endsWith("npc_${screen.entityId}"))
        // Stored with the NPC (restored when it joins again) and run by its controller at once.
        assertEquals(graphId, npc.getNpcModelConfig().resolveAnimationGraphId().toString())
        assertEquals(graphId, (npc as IEntityAnimatable<*>).animController.graphInstance?.definition?.id.toString())
    }

    @Test
    fun `two NPCs of one model, each given its graph through its own editor's button, each run their own graph at once`() {
        start()
        fun bindThroughEditor(npc: BlankNpcEntity): String {
            openEditorOn(npc).button("button.animation_graph").onPress()
            repeat(2) { host.tick() }
            return npc.getNpcModelConfig().resolveAnimationGraphId().toString()
        }
        fun runs(npc: BlankNpcEntity) = (npc as IEntityAnimatable<*>).animController.graphInstance?.definition?.id.toString()
        val first = spawnNpc()
        val firstGraph = bindThroughEditor(first)
        // The second joins running the first one's graph, bound to their model.
        val second = spawnNpc()
        val secondGraph = bindThroughEditor(second)
        host.tick()
        // Both are read together, so binding the second NPC must not have changed what the first
        // one runs.
        assertEquals(listOf(firstGraph, secondGraph), listOf(runs(first), runs(second)))
    }

    @Test
    fun `after a restart a new NPC with an old NPC's former entity id gets a graph of its own from its button`() {
        start()
        val old = spawnNpc()
        openEditorOn(old).button("button.animation_graph").onPress()
        repeat(2) { host.tick() }
        val oldGraph = old.getNpcModelConfig().resolveAnimationGraphId().toString()
        host.stop()
        // started stays true, so the after-each hook stops this new host.
        host = StandInServer(true, PrintStream(ByteArrayOutputStream())).also { it.start() }
        // Entity ids are numbered afresh at a start, so a new NPC may take the old one's former id.
        val level = host.player.serverLevel()
        // The id is forced to the old one, making the clash certain rather than left to chance.
        val fresh = BlankNpcSpawnService.create(level)!!.also { it.id = old.id }
        level.addFreshEntity(fresh)
        openEditorOn(fresh).button("button.animation_graph").onPress()
        repeat(2) { host.tick() }
        // The clash is settled by a _2 suffix on the new graph id, while the old NPC, back in the
        // restarted level, keeps its own.
        assertEquals("${oldGraph}_2", fresh.getNpcModelConfig().resolveAnimationGraphId().toString())
        assertEquals(oldGraph, (level.getEntity(old.uuid) as BlankNpcEntity).getNpcModelConfig().resolveAnimationGraphId().toString())
    }

    @Test
    fun `the player editor wand opens the basic editor on the player, with only the player's fields, and saving sets them`() {
        start()
        // The wand is used on the server side with the host player; the tick carries the opened
        // screen to the client.
        NpcItems.PLAYER_EDITOR.get().use(host.player.serverLevel(), host.player, InteractionHand.MAIN_HAND)
        host.tick()
        val screen = Minecraft.getInstance().screen as NpcBasicEditorScreen
        assertEquals(host.player.id, screen.entityId)
        // Health, speed and attack distance; no name, vision, combat or faction rows for a player.
        val fields = screen.children().filterIsInstance<EditBox>()
        assertEquals(3, fields.size)
        assertFalse(screen.children().filterIsInstance<SpruceButtonWidget>().any { it.message.string.contains("button.factions") })

        // In the player layout the first box is health, not a name.
        fields[0].value = "30.0"
        screen.button("button.save").onPress()
        host.tick()
        assertEquals(30f, host.player.maxHealth)
    }

    @Test
    fun `a number field that does not parse blocks the save`() {
        start()
        val npc = spawnNpc()
        val screen = openEditorOn(npc)
        val fields = screen.children().filterIsInstance<EditBox>()
        fields[0].value = "Guard"
        // The name box holds a valid value, yet one bad number stops the whole save, so the name
        // stays unchanged too.
        fields[1].value = "lots"
        screen.button("button.save").onPress()
        host.tick()

        assertFalse(npc.customName?.string == "Guard")
        assertTrue(screen.status.string.contains("status.invalid"), screen.status.string)
    }

    @Test
    fun `the faction view creates a faction, lists it, and deletes the selected new faction`() {
        start()
        val npc = spawnNpc()
        val screen = openEditorOn(npc)
        // Counted first, so the checks hold whatever factions the host already has.
        val before = NpcFactionService.getAllFactions().size
        screen.button("button.factions").onPress()
        assertTrue(screen.children().any { it is NpcBasicEditorOptions })

        // Two new factions, since the last faction can't be deleted.
        repeat(2) {
            screen.button("faction_editor.button.create").onPress()
            // Each create gets its own tick, so its answer arrives before the next press.
            host.tick()
        }

        assertEquals(before + 2, NpcFactionService.getAllFactions().size)
        val list = screen.children().filterIsInstance<NpcBasicEditorOptions>().first()
        // One row per faction plus the rename row.
        assertEquals(before + 3, list.rowCount())

        // The server's answer selects the new faction, so delete removes it again.
        screen.button("faction_editor.button.delete").onPress()
        host.tick()
        assertEquals(before + 1, NpcFactionService.getAllFactions().size)
    }

    @Test
    fun `the faction view moves the NPC to a faction and sets that faction's relation to players`() {
        start()
        val npc = spawnNpc()
        val screen = openEditorOn(npc)
        screen.button("button.factions").onPress()
        screen.button("faction_editor.button.create").onPress()
        host.tick()
        val second = NpcFactionService.getAllFactions()[1].id
        val factionList = screen.children().filterIsInstance<NpcBasicEditorOptions>().first()
        // The first row starts at the list's top; a click 34 pixels down is the row the assertion
        // ties to the faction at index 1 of the service's list.
        factionList.mouseClicked(factionList.x + 10.0, factionList.y + 24.0 + 10.0, 0)
        host.tick()
        assertEquals(second, NpcFactionService.getNpcFactionId(npc))

        // This button moves the options to the relation view; the relation list is the third
        // options widget and is looked up anew on each use.
        screen.button(">>").onPress()
        fun relationList() = screen.children().filterIsInstance<NpcBasicEditorOptions>()[2]
        // A click in the top row sets FRIENDLY.
        relationList().mouseClicked(relationList().x + 10.0, relationList().y + 10.0, 0)
        host.tick()
        assertEquals("FRIENDLY", NpcFactionService.getFaction(second)!!.defaultPlayerRelation.name)
        // HOSTILE, the last row, is below the list's fold: scrolled down, it sits at the list's bottom.
        relationList().mouseScrolled(relationList().x + 10.0, relationList().y + 10.0, 0.0, -1.0)
        relationList().mouseClicked(relationList().x + 10.0, relationList().y + relationList().height - 8.0, 0)
        host.tick()
        assertEquals("HOSTILE", NpcFactionService.getFaction(second)!!.defaultPlayerRelation.name)
    }

    @Test
    fun `the binding editor opens from the basic editor and a package it creates joins both editors`() {
        start()
        val basic = openEditorOn(spawnNpc())
        // Only the package ids are compared, as a set before and after.
        val packagesBefore = basic.stateTreePackageIdsSnapshot().values.toSet()
        basic.button("button.bindings").onPress()
        // The binding editor replaces the basic editor as the current screen, while the test keeps
        // a handle on both.
        val binding = Minecraft.getInstance().screen as NpcBindingEditorScreen

        binding.button("binding_editor.button.new_package").onPress()
        host.tick()

        // The package was created from the binding editor, yet the basic editor's snapshot grows,
        // so the server's answer reaches both.
        assertTrue(basic.stateTreePackageIdsSnapshot().values.toSet().size > packagesBefore.size)
    }

    @Test
    fun `the copy wand opens its screen on an NPC, saving makes a template of it and delete removes it`() {
        start()
        val npc = spawnNpc()
        // The time stamp keeps this run's NPC name apart from any made before.
        npc.customName = Component.literal("Wand Copy ${System.nanoTime()}")
        NpcItems.NPC_COPY_WAND.get().interactLivingEntity(ItemStack.EMPTY, host.player, npc, InteractionHand.MAIN_HAND)
        host.tick()
        val screen = Minecraft.getInstance().screen as NpcCopyWandScreen
        // The id the save will use is read from the screen's first box before saving.
        val templateId = screen.children().filterIsInstance<EditBox>().first().value

        // This screen uses vanilla buttons, not the Spruce buttons the editor helper looks for.
        screen.children().filterIsInstance<Button>().first { it.message.string.contains("copy_wand.button.save") }.onPress()
        host.tick()

        assertTrue(NpcTemplateCatalog.list().any { it.id == templateId }, templateId)

        screen.children().filterIsInstance<Button>().first { it.message.string.contains("copy_wand.button.delete") }.onPress()
        (Minecraft.getInstance().screen as ConfirmScreen).answer(true)
        // The delete pressed above first opens a confirmation, which is answered yes; this tick
        // then carries the delete to the server.
        host.tick()
        assertFalse(NpcTemplateCatalog.list().any { it.id == templateId }, templateId)
    }

    /**
     * Flattens the UI tree depth-first, each element before its children; an element that is not a
     * UIElement counts as a leaf.
     */
    private fun elements(element: IUIElement): List<IUIElement> =
        listOf(element) + ((element as? UIElement)?.children.orEmpty()).flatMap(::elements)

    @Test
    fun `the workspace's equipment button opens the NPC's equipment screen, and closing it goes back to the workspace on that NPC`() {
        start()
        val npc = spawnNpc()
        val minecraft = Minecraft.getInstance()
        val workspace = DbeWorkspaceScreen()
        minecraft.setScreen(workspace)
        workspace.openNpcEntity(npc.id)
        host.tick()
        // The button is pressed by calling its callback with itself, as a click would.
        elements(workspace.menu.main).filterIsInstance<UIButton>()
            .first { it.label.get().contains("npc.open_equipment") }.let { it.callback.accept(it) }
        host.tick()
        val screen = minecraft.screen as NpcEquipmentScreen
        assertEquals(npc.id, screen.menu.npc.id)

        screen.onClose()
        host.tick()
        assertTrue(minecraft.screen is DbeWorkspaceScreen)
        // Closing must return to the workspace with the same NPC still selected there.
        assertEquals(npc.id, RtsNpcPlacementClient.selectedNpcEntityId())
    }

    /**
     * The upper-cased package name fills the slot after the package, and the one default flag
     * fills both boolean slots.
     */
    private fun tree(id: String, pkg: String, default: Boolean = false) =
        NpcStateTreeOptionPayload(id, "", pkg, pkg.uppercase(), "", default, default)

    /**
     * Builds the screen directly from an open payload, so these tests need no host; the payload's
     * tree id list is taken from the trees given.
     */
    private fun offlineEditor(bindings: List<String>, trees: List<NpcStateTreeOptionPayload>) = NpcBasicEditorScreen(
        BasicEditorOpenSnapshot.npc(
            S2COpenNpcBasicEditorPayload(
                7, "npc", 20f, 90f, 16f, 0.3f, 2f, 20, 2f, 3.0, "", emptyList(), bindings, trees.map { it.id }, trees
            )
        )
    )

    @Test
    fun `renaming a tree moves its name, package and default marker, removing a package drops its trees`() {
        val editor = offlineEditor(
            listOf("a:pkg/one", "a:other/two"),
            listOf(tree("a:pkg/one", "pkg", default = true), tree("a:pkg/three", "pkg"), tree("a:other/two", "other")),
        )
        // Renaming a:pkg/one carries its default marker, display name and package over to the new
        // id.
        editor.replaceAvailableStateTree("a:pkg/one", "a:pkg/first", "First", false, "pkg", "PKG", "a:pkg/first")
        assertEquals(setOf("a:pkg/first"), editor.defaultStateTreesSnapshot())
        assertEquals("First", editor.stateTreeDisplayNamesSnapshot()["a:pkg/first"])
        assertEquals("pkg", editor.stateTreePackageIdsSnapshot()["a:pkg/first"])

        // Removing pkg drops both of its trees, and with them the only default tree, so no default
        // package is left.
        editor.removeStateTreePackage("pkg")
        assertEquals(mapOf("a:other/two" to "other"), editor.stateTreePackageIdsSnapshot())
        assertTrue(editor.defaultStateTreesSnapshot().isEmpty())
        assertFalse("pkg" in editor.defaultStateTreePackagesSnapshot())
    }

    @Test
    fun `a package stays a default package only while one of its trees is a default`() {
        val editor = offlineEditor(emptyList(), listOf(tree("a:pkg/one", "pkg"), tree("a:pkg/two", "pkg")))
        // An id that is not among the available trees is left out, so only a:pkg/two becomes a
        // default.
        editor.updateDefaultStateTreePackage("pkg", listOf("a:pkg/two", "a:missing/tree"))
        assertEquals(setOf("a:pkg/two"), editor.defaultStateTreesSnapshot())
        assertEquals(setOf("pkg"), editor.defaultStateTreePackagesSnapshot())
        // With no default trees left, the package loses its default mark.
        editor.updateDefaultStateTreePackage("pkg", emptyList())
        assertTrue(editor.defaultStateTreePackagesSnapshot().isEmpty())
    }
}

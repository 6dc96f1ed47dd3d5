/*
 * Sends editor and menu requests the way the client does, through PacketDistributor, ticks the
 * host and checks the server state they change and the text the client prints. One instance serves
 * the whole class (PER_CLASS lifecycle), so one host started with a client lives through every
 * test. System.out is redirected into clientOut, which lets send return what the client showed.
 * Tests spawn their own NPC next to the player, and the faction library is reloaded empty before
 * each one. Template files, saved trees and equipment bindings stay in the temporary game
 * directory across tests. The last test encodes and decodes the answer payloads through their
 * stream codecs.
 */
package cn.velvatec.npc.network

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore
import cn.velvatec.npc.control.combat_spacing.CombatSpacingRemoteState
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.network.combat_spacing.S2CCombatSpacingSnapshotPayload
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.preset.C2SCopyNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SLoadNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SSaveNpcTemplatePayload
import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.item.network.ModelSwitchPayload
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import cn.tallenia.spark_core.animation.equipment.SparkArmorBindingSlot
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import mchorse.bbs_mod.ui.framework.elements.IUIElement
import mchorse.bbs_mod.ui.framework.elements.UIElement
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton
import net.minecraft.client.Minecraft
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.storage.LevelResource
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import java.nio.file.Files
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.searching.debug.NpcSearchDebug
import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.ModLoader
import io.netty.buffer.Unpooled
import net.minecraft.core.BlockPos
import net.minecraft.core.RegistryAccess
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/**
 * Editor requests sent the way a client sends them (the stand-in host with a client: through the
 * codecs NpcNetworkPayloads registered when DbeNpc was constructed) and the server state they change.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NpcEditorRequestsTest {
    /**
     * Created with the instance but started only in start; with one instance per class it lives
     * through every test.
     */
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))
    /**
     * The real standard output is kept so stop can restore it.
     */
    private val systemOut = System.out
    private val clientOut = ByteArrayOutputStream()

    @BeforeAll
    fun start(@TempDir gameDir: Path) {
        System.setProperty("dbe.gameDir", gameDir.toString())
        // The client prints what it shows the player ("[client] ...").
        System.setOut(PrintStream(clientOut, true, Charsets.UTF_8))
        host.start()
    }

    @AfterAll
    fun stop() {
        host.stop()
        // The host is stopped before standard output is restored, so anything printed while it
        // shuts down also goes into the buffer.
        System.setOut(systemOut)
        System.clearProperty("dbe.gameDir")
    }

    /**
     * Loading an empty tag before each test gives every faction test the library an empty save
     * gives.
     */
    @BeforeEach
    fun emptyFactionLibrary() = NpcFactionStore.load(CompoundTag())

    private fun spawnNpc(): BlankNpcEntity {
        val level = host.player.serverLevel()
        // create may return null; the !! makes that fail the test at once.
        val npc = BlankNpcSpawnService.create(level)!!
        // The NPC stands two blocks along +x from the player with zero yaw and pitch, close enough
        // for the player-centred searches below.
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        assertTrue(level.addFreshEntity(npc))
        return npc
    }

    /**
     * Counts the NPCs in the player's bounding box grown by 64 blocks on each side.
     */
    private fun npcCount() = host.player.serverLevel().getEntitiesOfClass(BlankNpcEntity::class.java, host.player.boundingBox.inflate(64.0)).size

    /** Sends from the client, lets the server and then the client run their queued work, and returns what the client printed. */
    private fun send(payload: CustomPacketPayload): String {
        // Clearing first means the returned text holds only what this request caused.
        clientOut.reset()
        PacketDistributor.sendToServer(payload)
        repeat(2) { host.tick() }
        return clientOut.toString(Charsets.UTF_8)
    }

    @Test
    fun `basic settings, model switch and deletion reach the npc`() {
        val npc = spawnNpc()
        // The base damage is kept to show that the NaN damage below leaves it as it was.
        val damage = npc.getAttribute(Attributes.ATTACK_DAMAGE)!!.baseValue
        // Starting at full health makes the health check test clamping: with max health lowered to
        // 10, current health must end at 10 or less.
        npc.health = npc.maxHealth
        // The values line up with the assertions below: 10 max health, 90 vision fov, 24 vision
        // range, NaN damage, 15 melee interval, 3 melee range and 2.5 attack distance; 0.25 is not
        // checked.
        send(C2SUpdateNpcBasicSettingsPayload(npc.id, "Guard", 10f, 90f, 24f, 0.25f, Float.NaN, 15, 3f, 2.5))

        assertEquals("Guard", npc.customName!!.string)
        assertEquals(10.0, npc.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
        assertTrue(npc.health <= 10f)
        // A non-finite damage keeps the stored value.
        assertEquals(damage, npc.getAttribute(Attributes.ATTACK_DAMAGE)!!.baseValue)
        assertEquals(90f, npc.getNpcSearchConfig().visionFov)
        assertEquals(24f, npc.getNpcSearchConfig().visionRange)
        assertEquals(15, npc.getNpcCombatConfig().baseMeleeInterval)
        assertEquals(3.0, npc.getNpcCombatConfig().meleeRange)
        assertEquals(2.5, CombatSpacingService.data(npc).attackDistance)

        // A model that is not loaded is refused and the stored model stays as it was.
        val model = npc.getNpcModelConfig().modelIndex
        send(C2SSwitchNpcModelPayload(npc.id, "dbe_npc:not_loaded"))
        assertEquals(model, npc.getNpcModelConfig().modelIndex)
        send(C2SSwitchNpcModelPayload(npc.id, "spark_core:humanoid_slim"))
        // A loaded model is stored as its index in string form.
        assertEquals(DefaultHumanoidModel.playerSlimIndex.toString(), npc.getNpcModelConfig().modelIndex)

        send(C2SDeleteNpcPayload(npc.id))
        assertTrue(npc.isRemoved)
    }

    @Test
    fun `faction requests edit the library and move the npc`() {
        val npc = spawnNpc()
        // The NPC's id travels with each faction request, but the library these requests edit is
        // the shared one read back through NpcFactionService.
        send(C2SCreateFactionPayload(npc.id, "guards", "Guards"))
        send(C2SCreateFactionPayload(npc.id, "bandits", "Bandits"))
        send(C2SRenameFactionPayload(npc.id, "guards", "City Guard"))
        // " hostile", with a leading space, and "HOSTILE" below both end up as HOSTILE in the
        // assertions.
        send(C2SSetFactionRelationPayload(npc.id, "guards", "faction", "bandits", " hostile"))
        // The "player" target with an empty id sets the faction's default relation toward players,
        // not a relation to another faction.
        send(C2SSetFactionRelationPayload(npc.id, "bandits", "player", "", "HOSTILE"))
        send(C2SSetNpcFactionPayload(npc.id, "bandits"))

        assertEquals("City Guard", NpcFactionService.getFaction("guards")!!.displayName)
        assertEquals(NpcFactionRelation.HOSTILE, NpcFactionService.getRelation("guards", "bandits"))
        assertEquals(NpcFactionRelation.HOSTILE, NpcFactionService.getFaction("bandits")!!.defaultPlayerRelation)
        assertEquals("bandits", NpcFactionService.getNpcFactionId(npc))

        // An unknown relation name changes nothing.
        send(C2SSetFactionRelationPayload(npc.id, "guards", "faction", "bandits", "sometimes"))
        assertEquals(NpcFactionRelation.HOSTILE, NpcFactionService.getRelation("guards", "bandits"))

        // Deleting the NPC's faction moves it to the replacement.
        send(C2SDeleteFactionPayload(npc.id, "bandits", "guards"))
        assertNull(NpcFactionService.getFaction("bandits"))
        assertEquals("guards", NpcFactionService.getNpcFactionId(npc))
    }

    @Test
    fun `template save, load, copy and delete go through the template files`() {
        val npc = spawnNpc()
        // Templates are files under the temporary game directory, listed back by id.
        send(C2SSaveNpcTemplatePayload(npc.id, "scout"))
        assertTrue(NpcLocalFileService.listTemplates().any { it.id == "scout" })

        val before = npcCount()
        // Loading spawns one more NPC at the block three blocks along -x from the player.
        send(C2SLoadNpcTemplatePayload("scout", BlockPos.containing(host.player.x - 3.0, host.player.y, host.player.z)))
        assertEquals(before + 1, npcCount())

        val templates = NpcLocalFileService.listTemplates().size
        // A copy with no new id still adds one template; 6L is the request id.
        send(C2SCopyNpcTemplatePayload("scout", null, 6L))
        assertEquals(templates + 1, NpcLocalFileService.listTemplates().size)

        send(C2SDeleteNpcTemplatePayload("scout", 7L))
        assertFalse(NpcLocalFileService.listTemplates().any { it.id == "scout" })
    }

    @Test
    fun `applied ui settings change the npc and save it, invalid ones change nothing`() {
        val npc = spawnNpc()
        // Of these fields the test checks the name, 24 max health and 6 melee range.
        val settings = NpcEditableSettingsPayload("Archer", 24f, 100f, 20f, 0.3f, 4f, 30, 6f, "", emptyList(), "")
        // Settings for kind "entity" with an empty template id go to the NPC whose id is given;
        // applying them also saves the NPC as the template named by sourceTemplateId.
        send(C2SApplyNpcUiSettingsPayload("entity", "", npc.id, settings, 11L))
        assertEquals("Archer", npc.customName!!.string)
        assertEquals(24.0, npc.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
        assertEquals(6.0, npc.getNpcCombatConfig().meleeRange)
        assertTrue(NpcLocalFileService.listTemplates().any { it.id == NpcLocalFileService.sourceTemplateId(npc) })

        // Health 0 fails validation, so neither the name nor anything else is applied.
        send(C2SApplyNpcUiSettingsPayload("entity", "", npc.id, settings.copy(name = "Ghost", health = 0f), 12L))
        assertEquals("Archer", npc.customName!!.string)
    }

    @Test
    fun `equipment request opens the npc's equipment menu`() {
        val npc = spawnNpc()
        send(C2SOpenEquipmentMenu(npc.id))
        assertTrue(host.player.containerMenu is NpcEquipmentMenu)
        // The menu is closed so the player's container does not carry over into later tests.
        host.player.closeContainer()
    }

    @Test
    fun `an equipment binding saved from the editor is written, reloaded and answered`() {
        val npc = spawnNpc()
        val model = npc.getNpcModelConfig().resolveModelIndex()
        // The binding file's path is built from the model index's namespace, type and path under
        // the world's spark_core folder.
        val file = host.server.getWorldPath(LevelResource.ROOT)
            .resolve("spark_core/equipment_bindings/${model.location.namespace}/${model.type}/${model.location.path}.json")
        // "tail" is not a bone of the model, so the request is refused with the missing bone
        // listed by field and position, and no file is written.
        val refused = send(C2SSaveModelEquipmentBindingPayload(npc.id, model, """{"items_main":["tail"]}"""))
        assertTrue("[client] Equipment binding references missing bones: items_main[0]=tail" in refused, refused)
        assertFalse(Files.exists(file))

        // With known bones the file is written, and the registry returns the binding, which holds
        // the main item bone and the helmet bone.
        val saved = send(C2SSaveModelEquipmentBindingPayload(npc.id, model, """{"items_main":["leftItem"],"armor_slots":{"helmet":"head"}}"""))
        assertTrue("[client] Saved equipment binding for $model." in saved, saved)
        assertTrue(Files.exists(file))
        val binding = SparkEquipmentBindingRegistry.getExplicit(model)!!
        assertEquals(listOf("leftItem"), binding.itemsMain.map { it.bone })
        assertEquals("head", binding.armorSlots[SparkArmorBindingSlot.HELMET]!!.bone)
    }

    @Test
    fun `the workspace's player tab asks for the player's snapshot and applies the answer`() {
        val minecraft = Minecraft.getInstance()
        // The screen is built and set directly rather than opened by a key, so no RTS camera
        // exchange takes place.
        val screen = DbeWorkspaceScreen()
        minecraft.setScreen(screen)
        try {
            // Flattens the UI tree depth first so the tab button can be found by its label.
            fun elements(element: IUIElement): List<IUIElement> =
                listOf(element) + ((element as? UIElement)?.children.orEmpty()).flatMap(::elements)
            elements(screen.menu.main).filterIsInstance<UIButton>().first { it.label.get().contains("workspace.tab.player") }
                .let { it.callback.accept(it) }
            repeat(2) { host.tick() }
            // Once the snapshot answer is applied, the workspace's navigation metadata names the
            // host player's entity id.
            assertEquals(host.player.id.toString(), screen.playerAnimationGraphNavigationMetadata()["entity_id"])
        } finally {
            // Clearing the screen in finally keeps a failed assertion from leaving it open for
            // later tests.
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `player editor requests change only the sending player`() {
        val player = host.player
        // 30 max health and 3.0 attack distance are checked below; 0.2 is not.
        send(C2SUpdatePlayerBasicSettingsPayload(player.id, 30f, 0.2f, 3.0))
        assertEquals(30.0, player.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
        assertEquals(3.0, CombatSpacingService.data(player).attackDistance)

        // Another entity id is refused.
        send(C2SUpdatePlayerBasicSettingsPayload(player.id + 1, 12f, 0.2f, 3.0))
        assertEquals(30.0, player.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
    }

    @Test
    fun `a model switch with the wand reaches the player's client`() {
        // The server tells the players tracking the player and the player itself; the stand-in host has one client.
        send(ModelSwitchPayload(DefaultHumanoidModel.playerSlimIndex))
        // The client's player is cast to IAnimatable, and its model must now carry the slim index.
        assertEquals(DefaultHumanoidModel.playerSlimIndex, (Minecraft.getInstance().player as IAnimatable<*>).modelController.model?.index)
    }

    @Test
    fun `state tree bindings of npc and player keep only existing trees`() {
        // create reports ok with a message; the new tree's id comes from its open result.
        val created = StateTreeAuthoringService.create("dbe_npc:patrol")
        assertTrue(created.ok, created.message)
        val tree = created.openResult.treeId.toString()
        val npc = spawnNpc()
        // The unknown id is dropped from the NPC's list whichever position it holds; here it comes
        // second, and for the player below it comes first.
        send(C2SUpdateNpcStateTreeBindingsPayload(npc.id, listOf(tree, "dbe_npc:not_loaded")))
        assertEquals(listOf(tree), npc.getNpcStateTreeBinding().stateTrees)

        send(C2SUpdatePlayerStateTreeBindingsPayload(host.player.id, listOf("dbe_npc:not_loaded", tree)))
        assertEquals(listOf(tree), PlayerStateTreeBindingService.savedStateTrees(host.player))
    }

    @Test
    fun `an rts placement from the menu puts the template npc or a workspace draft on the block under the cursor, and copy repeats it`() {
        val npc = spawnNpc()
        send(C2SSaveNpcTemplatePayload(npc.id, "rts_scout"))
        val minecraft = Minecraft.getInstance()
        val floor = host.player.blockPosition().below()
        // The block is set on both the server and the client level, so the client's look ray finds
        // stone without waiting for the server to sync it.
        host.player.serverLevel().setBlock(floor, Blocks.STONE.defaultBlockState(), 3)
        minecraft.level!!.setBlock(floor, Blocks.STONE.defaultBlockState(), 3)
        // The client's player stands on the block (at the server player's place), looking down at it.
        minecraft.player!!.moveTo(host.player.x, host.player.y, host.player.z, 0f, 90f)
        host.tick()
        // NPCs from template rts_scout standing within 0.1 of the space just above the floor
        // block.
        fun placed() = host.player.serverLevel()
            .getEntitiesOfClass(BlankNpcEntity::class.java, AABB(floor.above()).inflate(0.1))
            .filter { NpcLocalFileService.sourceTemplateId(it) == "rts_scout" }

        // Selects a template, with optional settings, sends the placement from a separate thread
        // and waits for it; the client's output serves as the failure message when nothing was
        // sent.
        fun placeFromMenu(templateId: String, settings: NpcEditableSettingsPayload?): String {
            RtsNpcPlacementClient.selectMenuTemplate(templateId, settings)
            clientOut.reset()
            // The client sends from its own thread, as the game's client does, so the server answers on its next tick.
            var sent = false
            // join finishes before sent is read, so the value written on that thread is seen here.
            Thread { sent = RtsNpcPlacementClient.placeSelectedFromMenu() }.apply { start(); join() }
            assertTrue(sent, clientOut.toString(Charsets.UTF_8))
            repeat(2) { host.tick() }
            return clientOut.toString(Charsets.UTF_8)
        }
        val answer = placeFromMenu("rts_scout", null)
        // The client prints the placement message naming the template, and the selection is
        // cleared after one placement.
        assertTrue("[client] 已放置 NPC：rts_scout" in answer, answer)
        assertFalse(RtsNpcPlacementClient.hasSelectedTemplate())
        // single() fails unless exactly one NPC from the template stands on the block.
        val first = placed().single()
        // Placed on top of the block (it has ticked once since, so it may have settled a little).
        assertEquals(0.0, first.position().distanceTo(Vec3.atBottomCenterOf(floor.above())), 0.05)

        // The copy ray starts at the player's eyes and points straight down (0, -1, 0), so it hits
        // the stone floor; 3L is the request id.
        val down = C2SRtsNpcManagePayload("copy", first.id, host.player.x, host.player.eyeY, host.player.z, 0.0, -1.0, 0.0, 3L)
        send(down)
        assertEquals(2, placed().size)
        // Without a block under the cursor nothing is copied.
        send(down.copy(rayY = 1.0, requestId = 4L))
        assertEquals(2, placed().size)

        // A draft from the workspace's NPC tab comes under the "__new_npc__" marker and is placed as a new NPC with its settings.
        val draft = NpcEditableSettingsPayload("Recruit", 24f, 100f, 20f, 0.3f, 4f, 30, 6f, "", emptyList(), "")
        // The marker places a new NPC built from the draft, reported under "new_npc", and the
        // draft's name and 24 max health are applied.
        val drafted = placeFromMenu("__new_npc__", draft)
        assertTrue("[client] 已放置 NPC：new_npc" in drafted, drafted)
        val recruit = host.player.serverLevel().getEntitiesOfClass(BlankNpcEntity::class.java, AABB(floor.above()).inflate(0.1))
            .single { it.customName?.string == "Recruit" }
        assertEquals(24.0, recruit.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
    }

    @Test
    fun `rts actions run on the placed npc`() {
        val npc = spawnNpc()
        // Both actions use a ray from (0, 80, 0) pointing down; "spin" leaves the NPC in place
        // while "delete" removes it.
        send(C2SRtsNpcManagePayload("spin", npc.id, 0.0, 80.0, 0.0, 0.0, -1.0, 0.0, 1L))
        assertFalse(npc.isRemoved)
        send(C2SRtsNpcManagePayload("delete", npc.id, 0.0, 80.0, 0.0, 0.0, -1.0, 0.0, 2L))
        assertTrue(npc.isRemoved)
    }

    @Test
    fun `the search debug key turns the player's debugging on and off, and scores come back to the client`() {
        val npc = spawnNpc()
        // The key is pressed through its KeyMapping's down state rather than the keyboard handler.
        val key = ModLoader.start(Dist.CLIENT).keyMappings.first { it.name == "key.dbe_npc.search_debug" }
        fun press(): String {
            clientOut.reset()
            key.setDown(true)
            key.setDown(false)
            repeat(2) { host.tick() }
            return clientOut.toString(Charsets.UTF_8)
        }
        assertTrue("[client] NPC Search Debug: ON" in press())
        assertTrue(NpcSearchDebug.isEnabled(host.player.uuid))
        // The score is computed on the server for this player; two ticks carry it to the client's
        // debug renderer.
        NpcSearchCore.updateTargetScore(npc, host.player)
        repeat(2) { host.tick() }
        assertTrue(NpcSearchDebugRenderer.scoreText(npc.id) != null)

        assertTrue("[client] NPC Search Debug: OFF" in press())
        assertFalse(NpcSearchDebug.isEnabled(host.player.uuid))
        // Turning debugging off also clears the client's score for the NPC.
        assertNull(NpcSearchDebugRenderer.scoreText(npc.id))
    }

    @Test
    fun `answers reach the client through their codecs`() {
        // One tick is enough for an answer sent from the server to be handled on the client; a
        // null snapshot then removes the entry.
        PacketDistributor.sendToPlayer(host.player, S2CCombatSpacingSnapshotPayload(42, CombatSpacingRemoteState.Snapshot(7, 2.0, 1.5, 3.5)))
        host.tick()
        assertEquals(CombatSpacingRemoteState.Snapshot(7, 2.0, 1.5, 3.5), CombatSpacingRemoteState.get(42))
        PacketDistributor.sendToPlayer(host.player, S2CCombatSpacingSnapshotPayload(42, null))
        host.tick()
        assertNull(CombatSpacingRemoteState.get(42))

        val factions = listOf(NpcFactionOptionPayload("guards", "Guards", "FRIENDLY", listOf(NpcFactionRelationOptionPayload("bandits", "HOSTILE"))))
        val tree = NpcStateTreeOptionPayload("dbe_npc:idle", "Idle", "pack", "Pack", "dbe_npc:idle", true, false)
        val model = NpcModelOptionPayload("entity:dbe_npc:guard", "Guard")
        // Positional fields for every option list, so a codec that skips or reorders one shows up
        // as a failed round trip.
        val settings = S2COpenNpcBasicEditorPayload(
            3, "Guard", 20f, 120f, 16f, 0.3f, 2f, 20, 2f, 1.5, "guards", factions,
            listOf("dbe_npc:idle"), listOf("dbe_npc:idle"), listOf(tree), "entity:dbe_npc:guard", listOf(model), "bp", "dbe_npc:graph",
        )
        assertRoundTrip(S2CRtsNpcManageResultPayload.STREAM_CODEC, S2CRtsNpcManageResultPayload(3L, "copy", 8, true, "已复制 NPC：rts_scout"))
        assertRoundTrip(S2CSyncFactionLibraryPayload.STREAM_CODEC, S2CSyncFactionLibraryPayload(3, "guards", "bandits", factions))
        assertRoundTrip(S2CNpcUiSnapshotPayload.STREAM_CODEC, S2CNpcUiSnapshotPayload("entity", "guard", settings, 9L))
        assertRoundTrip(
            S2CPlayerWorkspaceSnapshotPayload.STREAM_CODEC,
            S2CPlayerWorkspaceSnapshotPayload(5L, true, "ok", 1, "entity:dbe_npc:guard", listOf(model), listOf("dbe_npc:idle"), listOf(tree), "bp", "dbe_npc:graph"),
        )
    }

    /**
     * Encodes into a fresh buffer and decodes back; the result must equal the input and the buffer
     * must be fully read, so a codec that writes a field it never reads fails here.
     */
    private fun <T : Any> assertRoundTrip(codec: StreamCodec<in RegistryFriendlyByteBuf, T>, value: T) {
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY)
        codec.encode(buf, value)
        assertEquals(value, codec.decode(buf))
        assertFalse(buf.isReadable)
    }
}

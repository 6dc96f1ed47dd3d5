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
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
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
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @BeforeAll
    fun start(@TempDir gameDir: Path) {
        System.setProperty("dbe.gameDir", gameDir.toString())
        host.start()
    }

    @AfterAll
    fun stop() {
        host.stop()
        System.clearProperty("dbe.gameDir")
    }

    @BeforeEach
    fun emptyFactionLibrary() = NpcFactionStore.load(CompoundTag())

    private fun spawnNpc(): BlankNpcEntity {
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f)
        assertTrue(level.addFreshEntity(npc))
        return npc
    }

    private fun npcCount() = host.player.serverLevel().getEntitiesOfClass(BlankNpcEntity::class.java, host.player.boundingBox.inflate(64.0)).size

    /** Sends from the client and runs the handler's queued work on the next server tick. */
    private fun send(payload: CustomPacketPayload) {
        PacketDistributor.sendToServer(payload)
        host.tick()
    }

    @Test
    fun `basic settings, model switch and deletion reach the npc`() {
        val npc = spawnNpc()
        val damage = npc.getAttribute(Attributes.ATTACK_DAMAGE)!!.baseValue
        npc.health = npc.maxHealth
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
        assertEquals(DefaultHumanoidModel.playerSlimIndex.toString(), npc.getNpcModelConfig().modelIndex)

        send(C2SDeleteNpcPayload(npc.id))
        assertTrue(npc.isRemoved)
    }

    @Test
    fun `faction requests edit the library and move the npc`() {
        val npc = spawnNpc()
        send(C2SCreateFactionPayload(npc.id, "guards", "Guards"))
        send(C2SCreateFactionPayload(npc.id, "bandits", "Bandits"))
        send(C2SRenameFactionPayload(npc.id, "guards", "City Guard"))
        send(C2SSetFactionRelationPayload(npc.id, "guards", "faction", "bandits", " hostile"))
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
        send(C2SSaveNpcTemplatePayload(npc.id, "scout"))
        assertTrue(NpcLocalFileService.listTemplates().any { it.id == "scout" })

        val before = npcCount()
        send(C2SLoadNpcTemplatePayload("scout", BlockPos.containing(host.player.x - 3.0, host.player.y, host.player.z)))
        assertEquals(before + 1, npcCount())

        val templates = NpcLocalFileService.listTemplates().size
        send(C2SCopyNpcTemplatePayload("scout", null, 6L))
        assertEquals(templates + 1, NpcLocalFileService.listTemplates().size)

        send(C2SDeleteNpcTemplatePayload("scout", 7L))
        assertFalse(NpcLocalFileService.listTemplates().any { it.id == "scout" })
    }

    @Test
    fun `applied ui settings change the npc and save it, invalid ones change nothing`() {
        val npc = spawnNpc()
        val settings = NpcEditableSettingsPayload("Archer", 24f, 100f, 20f, 0.3f, 4f, 30, 6f, "", emptyList(), "")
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
        host.player.closeContainer()
    }

    @Test
    fun `player editor requests change only the sending player`() {
        val player = host.player
        send(C2SUpdatePlayerBasicSettingsPayload(player.id, 30f, 0.2f, 3.0))
        assertEquals(30.0, player.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
        assertEquals(3.0, CombatSpacingService.data(player).attackDistance)

        // Another entity id is refused.
        send(C2SUpdatePlayerBasicSettingsPayload(player.id + 1, 12f, 0.2f, 3.0))
        assertEquals(30.0, player.getAttribute(Attributes.MAX_HEALTH)!!.baseValue)
    }

    @Test
    fun `state tree bindings of npc and player keep only existing trees`() {
        val created = StateTreeAuthoringService.create("dbe_npc:patrol")
        assertTrue(created.ok, created.message)
        val tree = created.openResult.treeId.toString()
        val npc = spawnNpc()
        send(C2SUpdateNpcStateTreeBindingsPayload(npc.id, listOf(tree, "dbe_npc:not_loaded")))
        assertEquals(listOf(tree), npc.getNpcStateTreeBinding().stateTrees)

        send(C2SUpdatePlayerStateTreeBindingsPayload(host.player.id, listOf("dbe_npc:not_loaded", tree)))
        assertEquals(listOf(tree), PlayerStateTreeBindingService.savedStateTrees(host.player))
    }

    @Test
    fun `rts actions run on the placed npc`() {
        val npc = spawnNpc()
        send(C2SRtsNpcManagePayload("spin", npc.id, 0.0, 80.0, 0.0, 0.0, -1.0, 0.0, 1L))
        assertFalse(npc.isRemoved)
        send(C2SRtsNpcManagePayload("delete", npc.id, 0.0, 80.0, 0.0, 0.0, -1.0, 0.0, 2L))
        assertTrue(npc.isRemoved)
    }

    @Test
    fun `answers reach the client through their codecs`() {
        PacketDistributor.sendToPlayer(host.player, S2CCombatSpacingSnapshotPayload(42, CombatSpacingRemoteState.Snapshot(7, 2.0, 1.5, 3.5)))
        host.tick()
        assertEquals(CombatSpacingRemoteState.Snapshot(7, 2.0, 1.5, 3.5), CombatSpacingRemoteState.get(42))
        PacketDistributor.sendToPlayer(host.player, S2CCombatSpacingSnapshotPayload(42, null))
        host.tick()
        assertNull(CombatSpacingRemoteState.get(42))

        val factions = listOf(NpcFactionOptionPayload("guards", "Guards", "FRIENDLY", listOf(NpcFactionRelationOptionPayload("bandits", "HOSTILE"))))
        val tree = NpcStateTreeOptionPayload("dbe_npc:idle", "Idle", "pack", "Pack", "dbe_npc:idle", true, false)
        val model = NpcModelOptionPayload("entity:dbe_npc:guard", "Guard")
        val settings = S2COpenNpcBasicEditorPayload(
            3, "Guard", 20f, 120f, 16f, 0.3f, 2f, 20, 2f, 1.5, "guards", factions,
            listOf("dbe_npc:idle"), listOf("dbe_npc:idle"), listOf(tree), "entity:dbe_npc:guard", listOf(model), "bp", "dbe_npc:graph",
        )
        assertRoundTrip(S2CSyncFactionLibraryPayload.STREAM_CODEC, S2CSyncFactionLibraryPayload(3, "guards", "bandits", factions))
        assertRoundTrip(S2CNpcUiSnapshotPayload.STREAM_CODEC, S2CNpcUiSnapshotPayload("entity", "guard", settings, 9L))
        assertRoundTrip(
            S2CPlayerWorkspaceSnapshotPayload.STREAM_CODEC,
            S2CPlayerWorkspaceSnapshotPayload(5L, true, "ok", 1, "entity:dbe_npc:guard", listOf(model), listOf("dbe_npc:idle"), listOf(tree), "bp", "dbe_npc:graph"),
        )
    }

    private fun <T : Any> assertRoundTrip(codec: StreamCodec<in RegistryFriendlyByteBuf, T>, value: T) {
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY)
        codec.encode(buf, value)
        assertEquals(value, codec.decode(buf))
        assertFalse(buf.isReadable)
    }
}

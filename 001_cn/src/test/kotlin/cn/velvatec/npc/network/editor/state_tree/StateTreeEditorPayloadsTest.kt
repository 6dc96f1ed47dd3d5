package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * The state tree editor's requests go from the client through the payloads the mod registers to
 * the authoring service, and its answers come back to the client (which prints them as chat).
 */
class StateTreeEditorPayloadsTest {
    /**
     * Companion state lives for the whole class: the host is started once, and clientOut collects
     * everything the client prints, which send clears before each request.
     */
    companion object {
        private val systemOut = System.out
        private val clientOut = ByteArrayOutputStream()
        private lateinit var host: StandInServer

        /** One host for the class: the program's mods are constructed once per test JVM. */
        @BeforeAll
        @JvmStatic
        fun start() {
            // Gives this class a new, empty temporary game directory before the host is started.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-state-tree-editor").toString())
            // System.out is swapped before the host starts, with autoflush on, so client chat
            // written during any later request lands in clientOut as UTF-8 text.
            System.setOut(PrintStream(clientOut, true, Charsets.UTF_8))
            // The host's own log goes to a buffer that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            // The host stops before System.out is restored, so anything printed while stopping
            // still goes to clientOut.
            host.stop()
            System.setOut(systemOut)
        }
    }

    /** Sends as the client, lets the server and the client run, and returns what the client printed. */
    private fun send(payload: CustomPacketPayload): String {
        // Clearing first makes the returned text hold only what this request caused.
        clientOut.reset()
        PacketDistributor.sendToServer(payload)
        // Two ticks let the server handle the request and the client receive and print the answer;
        // the assertions on the returned text depend on both having happened.
        repeat(2) { host.tick() }
        return clientOut.toString(Charsets.UTF_8)
    }

    /**
     * A tree exists when the authoring service resolves its id to a non-null result.
     */
    private fun exists(treeId: String) = StateTreeAuthoringService.resolveExistingTree(treeId) != null

    @Test
    fun `a state tree package is created, copied, renamed and deleted from the editor`() {
        // Creating package guards also creates its main document, which the next check looks up.
        val created = send(C2SCreateStateTreePackagePayload("guards", "Guards"))
        assertTrue("[client] 已创建状态树包：Guards" in created, created)
        assertTrue(exists("dbe_npc:state_trees/guards/main"))

        val copied = send(C2SCopyStateTreePackagePayload("guards", "wardens"))
        assertTrue("[client] 已复制状态树包" in copied, copied)
        assertTrue(exists("dbe_npc:state_trees/wardens/main"))

        // The rename leaves keepers/main and removes wardens/main, so it moves the copy rather
        // than duplicating it.
        send(C2SRenameStateTreePackagePayload("wardens", "keepers", "Keepers"))
        assertTrue(exists("dbe_npc:state_trees/keepers/main"))
        assertTrue(!exists("dbe_npc:state_trees/wardens/main"))

        // Deleting keepers must not touch guards, the package it was copied from.
        send(C2SDeleteStateTreePackagePayload("keepers"))
        assertTrue(!exists("dbe_npc:state_trees/keepers/main"))
        assertTrue(exists("dbe_npc:state_trees/guards/main"))
    }

    @Test
    fun `a state tree document is created, saved, renamed and deleted from the editor`() {
        send(C2SCreateStateTreePackagePayload("patrols", "Patrols"))
        val treeId = "dbe_npc:state_trees/patrols/night"
        val created = send(C2SCreateStateTreeDocumentPayload(treeId))
        assertTrue("[client] 已创建状态树" in created, created)
        assertTrue(exists(treeId))

        // Round trip: decode the stored JSON, change one field, encode it again and send it as the
        // save body.
        val document = StateTreeAuthoringCodec.decode(StateTreeAuthoringService.open(treeId).documentJson, treeId)
        document.description = "walks the wall"
        send(C2SSaveStateTreeDocumentPayload(1L, treeId, treeId, StateTreeAuthoringCodec.encode(document)))
        assertEquals("walks the wall", StateTreeAuthoringService.open(treeId).document.description)

        send(C2SRenameStateTreeDisplayNamePayload(treeId, "Night patrol", 2L))
        assertEquals("Night patrol", StateTreeAuthoringService.stateTreeDisplayName(treeId))

        val deleted = send(C2SDeleteStateTreeDocumentPayload(treeId))
        // The delete answer names the tree by the display name set just before, Night patrol, not
        // by its id.
        assertTrue("[client] 已删除状态树：Night patrol" in deleted, deleted)
        assertNull(StateTreeAuthoringService.resolveExistingTree(treeId))
        // Deleting night leaves the package's main document in place.
        assertNotNull(StateTreeAuthoringService.resolveExistingTree("dbe_npc:state_trees/patrols/main"))
    }

    @Test
    fun `requests of a player below permission level 2 are refused and change nothing`() {
        // Deop drops the player below level 2; the finally re-ops it because the host and player
        // are shared with the other tests.
        host.server.playerList.deop(host.player.gameProfile)
        try {
            val refused = send(C2SCreateStateTreePackagePayload("secret", "Secret"))
            assertTrue("[client] State tree editor requires permission level 2." in refused, refused)
            // The refusal must leave storage unchanged, not just report an error.
            assertTrue(!exists("dbe_npc:state_trees/secret/main"))
        } finally {
            host.server.playerList.op(host.player.gameProfile)
        }
    }

    @Test
    fun `a failed request answers with the service's reason`() {
        send(C2SCreateStateTreePackagePayload("twins", "Twins"))
        // Creating the same package id a second time fails, and the answer carries the service's
        // message naming twins.
        val again = send(C2SCreateStateTreePackagePayload("twins", "Twins"))
        assertTrue("[client] 状态树包已存在：twins" in again, again)
    }

    /**
     * Only the tree id, request id, writes and renames vary; every other string field of the
     * confirm payload is sent empty.
     */
    private fun confirm(treeId: String, requestId: Long, writes: List<StateTreeBlueprintWritePayload>, renames: List<StateTreeBlueprintRenamePayload>) =
        send(C2SConfirmStateTreeBlueprintDraftPayload(treeId, requestId, "", "", writes, renames, "", "", "", "", "", "", "", "", ""))

    @Test
    fun `a sub-graph of a state is written, opened and renamed`() {
        send(C2SCreateStateTreePackagePayload("subs", "Subs"))
        val treeId = "dbe_npc:state_trees/subs/main"
        val tree = ResourceLocation.parse(treeId)
        val comboRef = StateTreeStorageService.generatedSubGraphRef(tree, BlueprintSubGraphOwnerType.STATE, "idle", "combo").toString()
        val finisherRef = StateTreeStorageService.generatedSubGraphRef(tree, BlueprintSubGraphOwnerType.STATE, "idle", "finisher").toString()
        // Before any confirm has written it, the combo sub-graph of state idle cannot be opened.
        assertTrue(!StateTreeAuthoringService.createOrOpenSubGraph(treeId, "state", "idle", "combo").ok)

        // A write entry stores the given blueprint JSON at comboRef, and opening combo afterwards
        // returns exactly that text.
        confirm(treeId, 1L, listOf(StateTreeBlueprintWritePayload(comboRef, """{"execution":[]}""")), emptyList())
        val opened = StateTreeAuthoringService.createOrOpenSubGraph(treeId, "state", "idle", "combo")
        assertTrue(opened.ok, opened.message)
        assertEquals("""{"execution":[]}""", opened.blueprintJson)

        // A rename entry moves comboRef to finisherRef and stores the JSON it carries, so finisher
        // opens with the new body.
        confirm(treeId, 2L, emptyList(), listOf(StateTreeBlueprintRenamePayload(comboRef, finisherRef, """{"execution":[{"id":"a"}]}""")))
        val renamed = StateTreeAuthoringService.createOrOpenSubGraph(treeId, "state", "idle", "finisher")
        assertTrue(renamed.ok, renamed.message)
        assertEquals("""{"execution":[{"id":"a"}]}""", renamed.blueprintJson)
        // An owner the tree doesn't have is refused.
        assertTrue(!StateTreeAuthoringService.createOrOpenSubGraph(treeId, "state", "nowhere", "combo").ok)
    }

    @Test
    fun `the state tree editor command opens the editor on the client`() {
        send(C2SCreateStateTreePackagePayload("sentries", "Sentries"))
        try {
            // The command returns 1, and the editor screen appears only after the ticks deliver
            // the server's answer to the client.
            assertEquals(1, host.perform("state_tree editor dbe_npc:state_trees/sentries/main"))
            repeat(2) { host.tick() }
            val screen = Minecraft.getInstance().screen
            assertTrue(screen is StateTreeEditorScreen, screen.toString())
            assertEquals("dbe_npc:state_trees/sentries/main", (screen as StateTreeEditorScreen).treeId)
        } finally {
            // Closing the screen in finally keeps later tests from running with the editor open.
            Minecraft.getInstance().setScreen(null)
        }
    }
}

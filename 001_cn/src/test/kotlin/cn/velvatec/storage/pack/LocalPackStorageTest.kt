/*
 * Tests the on-disk pack storage end to end against a temporary game folder: packs in plain
 * folders and in zip archives, the draft-then-commit path from write to official read, pack id and
 * path checks, and when deferred publish callbacks run. It also covers the asset stores layered on
 * packs for actions, notifications, tags and input routes. Each test first points the game folder
 * at a fresh temp directory and resets the registry, so storage created in one test never sees
 * another test's files.
 */
package cn.velvatec.storage.pack

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.action.input.ActionInputRouteBinding
import cn.velvatec.action.input.ActionRouteTriggerSource
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.notification.asset.NotificationLibraryAsset
import cn.velvatec.notification.asset.NotificationLibraryAssetCodec
import cn.velvatec.notification.asset.NotificationLibraryLocation
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.input.ActionInputRouteActionReferenceRewriter
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.storage.notification.NotificationLibraryStorage
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class LocalPackStorageTest {
    /**
     * JUnit gives each test its own empty directory here, and useGameDir passes that directory to
     * the storage code.
     */
    @TempDir
    lateinit var gameDir: Path

    /**
     * Shared action reference for item "slash" and file "action.json". The archive test shows
     * where it lands on disk: files/actions/slash/action.json.
     */
    private val ref = LocalStorageRef(LocalStorageBoard.ACTION, "slash", "action.json")

    @BeforeEach
    fun useGameDir() {
        // The storage code reads the game folder from this system property, so it must be set
        // before the registry below hands out any storage.
        System.setProperty("dbe.gameDir", gameDir.toString())
        // Runs after the property is set, so the storage the test asks for next resolves under
        // this test's temp directory.
        LocalPackStorageRegistry.clearForTests()
    }

    @Test
    fun `a pack is created, saved to, listed and read`() {
        val storage = LocalPackStorageRegistry.storage("demo")
        val info = storage.ensurePack()
        assertEquals("demo", info.id)
        // ensurePack writes the descriptor as spark_core/<pack id>/pack.json under the game
        // folder.
        assertTrue(Files.isRegularFile(gameDir.resolve("spark_core/demo/pack.json")))

        assertTrue(storage.writeDraft(ref, "{\"v\":1}").ok)
        // A draft is not official until committed.
        assertNull(storage.readOfficial(ref))
        assertEquals("{\"v\":1}", storage.readDraft(ref))
        assertTrue(storage.commitDraft(ref).ok)

        assertEquals("{\"v\":1}", storage.readOfficial(ref))
        // After the commit, scan on the action board returns exactly this one ref. The pack index
        // lists the same item by its id.
        assertEquals(listOf(ref), storage.scan(LocalStorageBoard.ACTION))
        assertTrue("demo" in LocalPackIndex.listPackIds())
        assertEquals(listOf("slash"), LocalPackIndex.scanPack("demo").entries(LocalStorageBoard.ACTION).map { it.itemId })
    }

    @Test
    fun `an archive pack is read and written back into its archive`() {
        val archive = gameDir.resolve("spark_core/zipped.zip")
        Files.createDirectories(archive.parent)
        ZipOutputStream(Files.newOutputStream(archive)).use { zip ->
            zip.putNextEntry(ZipEntry("pack.json")); zip.write("{\"id\":\"zipped\"}".toByteArray()); zip.closeEntry()
            zip.putNextEntry(ZipEntry("files/actions/slash/action.json")); zip.write("old".toByteArray()); zip.closeEntry()
        }

        val pack = LocalPackIndex.listPacks().single { it.id == "zipped" }
        assertEquals(LocalPackContainerKind.ZIP, pack.container?.kind)
        val storage = LocalPackStorageRegistry.storage("zipped")
        assertEquals("old", storage.readOfficial(ref))

        // The revision is taken after a first read. A second read must leave it unchanged, and
        // only a commit may raise it.
        val revision = LocalPackAccess.contentRevision("zipped")
        // Reading does not publish the archive again.
        assertEquals("old", storage.readOfficial(ref))
        assertEquals(revision, LocalPackAccess.contentRevision("zipped"))
        assertTrue(storage.writeDraft(ref, "new").ok)
        assertTrue(storage.commitDraft(ref).ok)

        assertTrue(LocalPackAccess.contentRevision("zipped") > revision)
        // The commit writes the new content back into the archive entry itself, not into a folder
        // next to it.
        ZipFile(archive.toFile()).use { zip ->
            assertEquals("new", zip.getInputStream(zip.getEntry("files/actions/slash/action.json")).readBytes().decodeToString())
        }
    }

    @Test
    fun `pack ids and item paths cannot leave the pack folder`() {
        // Unsafe characters become underscores ("../x y" gives "x_y"). An id made only of dots
        // falls back to "default".
        assertEquals("x_y", LocalPackRoots.safePackId("../x y"))
        assertEquals("default", LocalPackRoots.safePackId(".."))
        // An item path that climbs out with ".." is refused. The OTHERS board is refused as well,
        // even with a plain item name.
        assertThrows(IllegalArgumentException::class.java) { LocalPackLayout.files("demo", LocalStorageBoard.ACTION, "a/../../x") }
        assertThrows(IllegalArgumentException::class.java) { LocalPackLayout.files("demo", LocalStorageBoard.OTHERS, "a") }
    }

    @Test
    fun `publish callbacks wait for the outermost mutation`() {
        val order = mutableListOf<String>()
        // The callback is registered inside a nested mutate, so it waits until the outer block
        // returns. That is why "mutated" comes before "published".
        LocalPackAccess.mutate("demo") {
            LocalPackAccess.mutate("demo") { LocalPackAccess.afterPublish("demo") { order += "published" } }
            order += "mutated"
        }
        // With no mutate in progress, the callback runs at once and adds "direct" last.
        LocalPackAccess.afterPublish("demo") { order += "direct" }
        assertEquals(listOf("mutated", "published", "direct"), order)
        assertFalse(order.isEmpty())
    }

    @Test
    fun `an action's notify graph named by an upper-case id is committed and kept`() {
        val window = ActionWindow(typeId = ActionWindowTypeRegistry.DEFAULT_WINDOW, name = "hit", startTime = 0.1, endTime = 0.5)
        // The graph reference is upper-cased to check that commit and the later read still find
        // the same graph.
        val graphRef = window.notifyGraphRef.uppercase()
        val asset = ActionAsset(id = "slash", model = ActionModelBinding("dbe_npc:blank", "bedrock"), windows = listOf(window.copy(notifyGraphRef = graphRef)))
        val storage = ActionAssetStorage()

        storage.writeDraft("slash", asset).getOrThrow()
        assertTrue(storage.commit("slash").ok)
        assertNotNull(storage.readNotifyGraphOfficial("slash", graphRef).getOrThrow())
    }

    @Test
    fun `a legacy notification of a window type without a graph is migrated and listed`() {
        val sound = ActionWindowTypeRegistry.standard().find(ActionWindowTypeRegistry.SOUND_EFFECT_WINDOW)!!
        val asset = NotificationLibraryAsset(displayName = "step", typeId = sound.id, defaultDuration = sound.defaultDuration, parameters = sound.defaultParameters())
        // The notification file is placed straight into the default pack's official notification
        // folder, the way older data was stored, without a draft.
        val legacy = LocalPackLayout.officialRoot("default", LocalStorageBoard.NOTIFICATION).resolve("step/notification.json")
        Files.createDirectories(legacy.parent)
        Files.writeString(legacy, NotificationLibraryAssetCodec.encode(asset))

        val ids = NotificationLibraryStorage().listIds()
        // listIds reports the migrated notification under its legacy custom-window storage id, not
        // under the bare name "step".
        assertTrue(NotificationLibraryLocation.legacyCustomWindow("step").storageId in ids)
        assertFalse("step" in ids)
    }

    @Test
    fun `a tag library whose content the validator refuses is not renamed`() {
        val official = LocalPackLayout.officialRoot("default", LocalStorageBoard.TAG).resolve("old/tags.json")
        Files.createDirectories(official.parent)
        // "not a tag" has spaces, which the validator refuses. Rename must fail and leave no draft
        // or listing under "new".
        Files.writeString(official, "{\"id\":\"old\",\"tags\":[\"not a tag\"]}")
        val storage = GameplayTagAssetStorage()

        assertTrue(storage.rename("old", "new").isFailure)
        assertNull(storage.readDraft("new").getOrThrow())
        assertFalse("new" in storage.listIds())
    }

    @Test
    fun `an action rename keeps a pack's pending input route draft`() {
        fun asset(priority: Int) = ActionInputRouteAsset(routes = listOf(
            ActionInputRouteBinding(id = "hurt", enabled = true, triggerSource = ActionRouteTriggerSource.EVENT, eventId = "damage_applied", targetAction = "slash", targetSlot = "main", priority = priority),
        ))
        val routes = ActionInputRouteAssetStorage()
        // The official route has priority 1 and the pending draft has priority 7. This lets the
        // test tell the two apart after the rewrite.
        routes.writeAndCommit(asset(1)).getOrThrow()
        routes.writeDraft(asset(7)).getOrThrow()

        // rewrite returns the set of pack ids it changed. Here only "default" holds a route that
        // targets "slash".
        assertEquals(setOf("default"), ActionInputRouteActionReferenceRewriter.rewrite("default", "slash", "cut").getOrThrow())
        assertEquals("cut", routes.readOfficial().getOrThrow()!!.routes.single().targetAction)
        val draft = routes.readDraft().getOrThrow()?.routes?.single()
        // The draft keeps its own priority 7 and still gets the new target "cut", so the rename
        // did not replace it with the official copy.
        assertEquals(7, draft?.priority)
        assertEquals("cut", draft?.targetAction)
    }
}

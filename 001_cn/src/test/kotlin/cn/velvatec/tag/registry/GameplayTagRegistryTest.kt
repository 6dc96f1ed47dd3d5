/*
 * Tests how GameplayTagRegistry loads tag libraries from local packs under the game folder's
 * spark_core directory and answers contains and resolve queries. Each test points dbe.gameDir at a
 * fresh folder and clears LocalPackStorageRegistry. It then either saves a library through
 * GameplayTagAssetStorage or writes pack.json and tags.json by hand, and calls
 * reloadFromLocalPacks. The snapshot that call returns holds the merged tags with their source
 * packs, the accepted redirects and the error messages. The queries are made after that reload.
 */
package cn.velvatec.tag.registry

import cn.velvatec.storage.action.ActionCategoryStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.asset.GameplayTagRedirect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class GameplayTagRegistryTest {
    @TempDir
    lateinit var gameDir: Path

    @BeforeEach
    fun useGameDir() {
        System.setProperty("dbe.gameDir", gameDir.toString())
        // The pack registry is cleared before each test, since the game folder changes from test
        // to test.
        LocalPackStorageRegistry.clearForTests()
    }

    /**
     * Writes spark_core/<pack>/files/tags/<id>/tags.json. Only the first call for a pack writes a
     * pack.json naming the pack id; later calls for that pack leave it as it is.
     */
    private fun writeLibrary(pack: String, id: String, json: String) {
        val packRoot = gameDir.resolve("spark_core").resolve(pack)
        Files.createDirectories(packRoot)
        if (!Files.exists(packRoot.resolve("pack.json"))) Files.writeString(packRoot.resolve("pack.json"), """{"id":"$pack"}""")
        val file = packRoot.resolve("files/tags/$id/tags.json")
        Files.createDirectories(file.parent)
        Files.writeString(file, json)
    }

    @Test
    fun `tags saved in a local pack load at start and answer queries`() {
        // The start creates the default pack before the tags are loaded.
        ActionCategoryStorage().ensureDefaults().getOrThrow()
        GameplayTagAssetStorage().writeAndCommit(
            "combat",
            GameplayTagLibraryAsset(
                id = "combat",
                tags = listOf(GameplayTagDefinition("Combat.Attack"), GameplayTagDefinition("Combat.Attack.Light")),
                redirects = listOf(GameplayTagRedirect("Attack.Light", "Combat.Attack.Light")),
            ),
        ).getOrThrow()

        val snapshot = GameplayTagRegistry.reloadFromLocalPacks()

        assertEquals(setOf("Combat.Attack", "Combat.Attack.Light"), snapshot.tags.keys)
        assertTrue(GameplayTagRegistry.contains("Combat.Attack.Light"))
        // resolve trims the spaces and follows the redirect from Attack.Light to its target.
        // contains also accepts the redirected name.
        assertEquals("Combat.Attack.Light", GameplayTagRegistry.resolve(" Attack.Light "))
        assertTrue(GameplayTagRegistry.contains("Attack.Light"))
        assertFalse(GameplayTagRegistry.contains("Combat.Defend"))
    }

    @Test
    fun `packs merge their tags and reject case clashes and bad redirects`() {
        // Tags can be plain strings or objects with a name and a description. Both packs define
        // Move.Walk, and extra also defines move.run, which differs from Move.Run only in case.
        writeLibrary("default", "base", """{"id":"base","tags":["Move.Run",{"name":"Move.Walk","description":"a"}]}""")
        writeLibrary("extra", "more", """{"id":"more","tags":[{"name":"Move.Walk","description":"b"},"move.run","Move.Jump"]}""")
        // These two redirects point at each other and so form a loop; the loop is reported by an
        // error that names Loop.A.
        writeLibrary("extra", "loop1", """{"id":"loop1","redirects":[{"from":"Loop.A","to":"Loop.B"}]}""")
        writeLibrary("extra", "loop2", """{"id":"loop2","redirects":[{"from":"Loop.B","to":"Loop.A"}]}""")
        // Old.Fly points to a tag no library defines, and Move.Jump is itself a defined tag, so
        // neither redirect is accepted.
        writeLibrary("extra", "moves", """{"id":"moves","redirects":[{"from":"Old.Fly","to":"Move.Fly"},{"from":"Move.Jump","to":"Move.Run"}]}""")

        val snapshot = GameplayTagRegistry.reloadFromLocalPacks()

        // The case clash drops move.run, while Move.Jump from the extra pack is kept.
        assertEquals(setOf("Move.Run", "Move.Walk", "Move.Jump"), snapshot.tags.keys)
        // The first loaded definition wins, and the later pack only adds its source.
        assertEquals("a", snapshot.tags.getValue("Move.Walk").definition.description)
        assertEquals(setOf("default", "extra"), snapshot.tags.getValue("Move.Walk").sources.map { it.packId }.toSet())
        assertTrue(snapshot.errors.any { "Move.Run / move.run" in it })
        assertTrue(snapshot.errors.any { "Loop.A" in it })
        // A redirect to an undefined tag or from a defined tag is not used.
        assertTrue(snapshot.redirects.isEmpty())
        // With no redirect accepted, resolve returns each name as it was given.
        assertEquals("Old.Fly", GameplayTagRegistry.resolve("Old.Fly"))
        assertEquals("Move.Jump", GameplayTagRegistry.resolve("Move.Jump"))
    }

    @Test
    fun `an invalid library adds nothing while the others still load`() {
        writeLibrary("default", "good", """{"id":"good","tags":["Good.Tag"]}""")
        // A name starting with a digit makes the whole bad library add nothing, and its error
        // begins with pack and library id, default/bad.
        writeLibrary("default", "bad", """{"id":"bad","tags":["1.not.a.name"]}""")

        val snapshot = GameplayTagRegistry.reloadFromLocalPacks()

        assertEquals(setOf("Good.Tag"), snapshot.tags.keys)
        assertTrue(snapshot.errors.any { it.startsWith("default/bad") })
    }
}

/*
 * Each test starts from an empty temporary game directory that holds a committed tag library with
 * Input.Attack and Input.Dodge, and the tag registry is reloaded so that routes can name those
 * tags. The tests save input-mapping and route assets, reload the runtimes from storage, and ask
 * them for routes by input tag or by event id. The other tests check that a route naming an
 * unknown tag is refused both when it is saved and when a hand-edited file is reloaded, and that
 * the validator rejects two routes that share a trigger and a target. The order matters: tags
 * before routes, and a commit before any reload.
 */
package cn.velvatec.action.input

import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.storage.action.ActionCategoryStorage
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.registry.GameplayTagRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class InputRoutingReloadTest {
    /**
     * JUnit makes a new directory for each test, so no test sees another test's files.
     */
    @TempDir
    lateinit var gameDir: Path

    @BeforeEach
    fun startWithTags() {
        System.setProperty("dbe.gameDir", gameDir.toString())
        // Clears the shared pack registry before the storages below use the new directory.
        LocalPackStorageRegistry.clearForTests()
        ActionCategoryStorage().ensureDefaults().getOrThrow()
        GameplayTagAssetStorage().writeAndCommit(
            "input",
            GameplayTagLibraryAsset(id = "input", tags = listOf(GameplayTagDefinition("Input.Attack"), GameplayTagDefinition("Input.Dodge"))),
        ).getOrThrow()
        // The registry must know the tags before any route names them; a route naming a tag it
        // does not know is refused later in this class.
        GameplayTagRegistry.reloadFromLocalPacks()
    }

    /**
     * Defaults to an enabled route on Input.Attack; only the id, target action and priority change
     * from one call to the next.
     */
    private fun route(id: String, action: String, priority: Int, enabled: Boolean = true, tag: String = "Input.Attack") =
        ActionInputRouteBinding(id = id, enabled = enabled, inputTag = tag, targetAction = action, targetSlot = "main", priority = priority)

    @Test
    fun `saved input mapping and action routes reload and answer by tag`() {
        // Key code 70 maps to Input.Attack, the tag that acceptsOutputTag is asked about below.
        InputMappingAssetStorage().writeAndCommit(
            InputMappingAsset(bindings = listOf(InputMappingBinding(id = "attack", enabled = true, keyCode = 70, outputTag = "Input.Attack"))),
        ).getOrThrow()
        // The disabled route has the highest priority, and the event route writes its id in mixed
        // case, so the checks below cover both filtering and matching.
        ActionInputRouteAssetStorage().writeAndCommit(
            ActionInputRouteAsset(
                routes = listOf(
                    route("light", "light_attack", priority = 1),
                    route("heavy", "heavy_attack", priority = 5),
                    route("off", "unused", priority = 9, enabled = false),
                    ActionInputRouteBinding(id = "hurt", enabled = true, triggerSource = ActionRouteTriggerSource.EVENT, eventId = "Damage_Applied", targetAction = "hurt", targetSlot = "main"),
                ),
            ),
        ).getOrThrow()

        // Committing alone does not change what the runtimes answer; each one must be reloaded to
        // read the stored assets.
        InputMappingRuntime.reload().getOrThrow()
        ActionInputRouteRuntime.reload().getOrThrow()

        assertTrue(InputMappingRuntime.acceptsOutputTag("Input.Attack"))
        // Candidates come in descending priority: heavy (5) comes before light (1), and the
        // disabled route with priority 9 is left out.
        assertEquals(listOf("heavy_attack", "light_attack"), ActionInputRouteRuntime.candidates("Input.Attack").map { it.targetAction })
        // The query has extra spaces and a different case from "Damage_Applied" and still finds
        // the route.
        assertEquals(listOf("hurt"), ActionInputRouteRuntime.eventCandidates(" damage_applied ").map { it.targetAction })
        assertTrue(ActionInputRouteRuntime.candidates("Input.Dodge").isEmpty())
    }

    @Test
    fun `routes naming an unknown tag are refused and leave no route active`() {
        // A valid route is loaded first, so the failed reload below must also remove it.
        ActionInputRouteAssetStorage().writeAndCommit(ActionInputRouteAsset(routes = listOf(route("light", "light_attack", 1)))).getOrThrow()
        ActionInputRouteRuntime.reload().getOrThrow()

        // Saving through storage checks the tag, so this write fails and leaves the file on disk
        // unchanged.
        assertTrue(ActionInputRouteAssetStorage().writeAndCommit(ActionInputRouteAsset(routes = listOf(route("x", "a", 1, tag = "Input.Missing")))).isFailure)
        // A file edited by hand is checked again on reload.
        val file = gameDir.resolve("spark_core/default/files/input_mapping/default/action_input_routes.json")
        // Editing the committed file directly gets past the save check.
        Files.writeString(file, Files.readString(file).replace("Input.Attack", "Input.Missing"))

        assertTrue(ActionInputRouteRuntime.reload().isFailure)
        // After the failed reload the earlier light route is gone too, so no route stays active.
        assertTrue(ActionInputRouteRuntime.candidates("Input.Attack").isEmpty())
    }

    @Test
    fun `two routes with the same trigger and target are refused`() {
        // Both routes are enabled and share a tag and a target; only their ids and priorities
        // differ.
        val result = ActionInputRouteValidator().validate(
            ActionInputRouteAsset(routes = listOf(route("a", "light_attack", 1), route("b", "light_attack", 2))),
        )
        // The error names the second route by its 1-based position.
        assertEquals(listOf("Action 路由 2 与其他路由重复"), result.errors)
    }
}

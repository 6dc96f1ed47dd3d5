package cn.velvatec.action.input

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.combat.reaction.CombatReactionColumn
import cn.velvatec.combat.reaction.CombatReactionCondition
import cn.velvatec.combat.reaction.CombatReactionOutput
import cn.velvatec.combat.reaction.CombatReactionRule
import cn.velvatec.combat.reaction.CombatReactionTableAsset
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.combat.CombatReactionTableStorage
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** Damage to the player with its client connected routes "damage_applied" to a reaction action, synced to the client. */
class ActionDamageRouteTest {
    companion object {
        /**
         * Shared by every test in the class; set by start and stopped by stop, so it is only valid
         * between the two.
         */
        private lateinit var host: StandInServer
        /**
         * Must stay equal to the id registered at the end of start, because the test binds the
         * player to this graph.
         */
        private val GRAPH = ResourceLocation.parse("dbe_test:reactions")

        @BeforeAll
        @JvmStatic
        fun start() {
            // Points the storages below at a new temporary directory, so assets from an earlier
            // run are not read back.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-damage-route").toString())
            // The rules are tried in order against the damage_type column, so generic damage skips
            // "fall" and matches "generic", which chooses "idle".
            CombatReactionTableStorage().writeAndCommit(
                "hurt",
                CombatReactionTableAsset(
                    id = "hurt",
                    columns = listOf(CombatReactionColumn("damage_type")),
                    rules = listOf(
                        CombatReactionRule("fall", conditions = listOf(CombatReactionCondition("damage_type", value = "fall")), output = CombatReactionOutput("walk")),
                        CombatReactionRule("generic", conditions = listOf(CombatReactionCondition("damage_type", value = "generic")), output = CombatReactionOutput("idle")),
                    ),
                ),
            ).getOrThrow()
            // The segment names no animation, only the table, so which animation plays is decided
            // when the damage event arrives.
            val action = ActionAsset(
                id = "hurt_react", model = ActionModelBinding("spark_core:humanoid", "entity"),
                segments = listOf(ActionAnimationSegment(reactionTableId = "hurt")),
            )
            // A draft alone is not enough: the commit must succeed as well.
            ActionAssetStorage().writeDraft(action.id, action).getOrThrow()
            assertTrue(ActionAssetStorage().commit(action.id).ok)
            // An event route that has no input tag; it sends hurt_react to slot "main", the slot
            // that the registered graph's action node plays.
            ActionInputRouteAssetStorage().writeAndCommit(
                ActionInputRouteAsset(
                    routes = listOf(
                        ActionInputRouteBinding(
                            id = "hurt", enabled = true, triggerSource = ActionRouteTriggerSource.EVENT,
                            eventId = "damage_applied", targetAction = "hurt_react", targetSlot = "main",
                        ),
                    ),
                ),
            ).getOrThrow()
            // Everything the host prints goes into an in-memory stream that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
            // Registered after the host has started, under the id that GRAPH parses.
            registerActionSlotGraph("dbe_test:reactions")
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `damage to the player plays the routed action with the reaction its table chose`() {
        val player = host.player
        assertTrue(PlayerAnimationGraphBindingService.bindRuntime(player, GRAPH))
        // Fails the test if the hit does not land, since then no damage event would be routed.
        assertTrue(player.hurt(player.damageSources().generic(), 1f))
        // 10_000_000_000 ns is a ten-second limit on waiting.
        val deadline = System.nanoTime() + 10_000_000_000L
        // Each pass ticks the server and then sleeps 5 ms; the loop ends as soon as any action
        // plays or the limit passes.
        while (PlaybackInstanceManager.actionIds(player).isEmpty() && System.nanoTime() < deadline) {
            host.tick()
            Thread.sleep(5)
        }
        // Fails unless exactly one instance is playing, which also covers the case where the wait
        // timed out with none.
        val playing = PlaybackInstanceManager.instances(player).single()
        assertEquals("hurt_react" to "idle", playing.asset.id to playing.asset.segments.single().animationName)
    }
}

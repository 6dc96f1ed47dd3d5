/*
 * Plays a defense window on one NPC and an attack window on another, then checks the damage dealt,
 * the hitbox's fields and the hit sound. play stores each action together with its window's notify
 * graph, commits both and starts playback directly through PlaybackInstanceManager. The test then
 * advances both NPCs' instances by hand on each tick while the host ticks. Meanwhile System.err is
 * captured to read the sound's log line, and a LivingDamageEvent.Post listener collects the fields
 * seen at each hit.
 */
package cn.velvatec.action.runtime.blueprint

import cn.tallenia.spark_core.gas.HitboxDamageFieldContext
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.registry.NpcEntities
import cn.velvatec.storage.action.ActionAssetStorage
import com.google.gson.JsonParser
import net.minecraft.world.entity.Entity
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** An NPC's attack window whose notify graph damages what it hits, against an NPC holding a defense window. */
class ActionAttackWindowHitTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-attack-hit").toString())
            // The host's log goes to a buffer that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /** Stores an action with one window and its notify graph, and starts it on [npc]. */
    private fun play(npc: Entity, id: String, type: String, parameters: String, graph: String) {
        // The window spans 0.0 to 0.9 s; parameters must parse to a JSON object, or asJsonObject
        // throws.
        val window = ActionWindow(typeId = type, name = type, startTime = 0.0, endTime = 0.9, parameters = JsonParser.parseString(parameters).asJsonObject)
        val segments = listOf(ActionAnimationSegment(animationName = id, startTime = 0.0))
        val asset = ActionAsset(id = id, model = ActionModelBinding("dbe_npc:blank", "bedrock"), segments = segments, windows = listOf(window))
        val storage = ActionAssetStorage()
        storage.writeDraft(id, asset).getOrThrow()
        // The graph is stored under the window's notifyGraphRef, and it is written before commit.
        storage.writeNotifyGraphDraft(id, window.notifyGraphRef, graph).getOrThrow()
        assertTrue(storage.commit(id).ok)
        // The lambda gives every segment 1.0 s, so this one-segment sequence is 1.0 s long.
        val sequence = ActionAnimationSequence.resolve(segments) { 1.0 }.getOrThrow()
        // Starts playback directly in slot main, without any input routing.
        PlaybackInstanceManager.start(npc, "default", asset, "main", sequence.length, sequence)
    }

    @Test
    fun `a landed hit takes the defense window's immunity, carries the hitbox's fields to the damage listeners and sounds at the victim`() {
        val level = host.server.overworld()
        // The attacker stands 2 blocks and the victim 3 blocks along x from the player, one block
        // apart.
        val (attacker, victim) = List(2) { i ->
            NpcEntities.BLANK_NPC.get().create(level)!!.also {
                it.moveTo(host.player.x + 2.0 + i, host.player.y, host.player.z, 0f, 0f)
                level.addFreshEntity(it)
            }
        }
        val seen = mutableListOf<Map<String, Any?>>()
        // Each damage event's source entity and victim are looked up in HitboxDamageFieldContext;
        // the listener stays on the global bus after the test.
        NeoForge.EVENT_BUS.addListener { e: LivingDamageEvent.Post -> seen += HitboxDamageFieldContext.currentFields(e.source.entity, e.entity) }
        play(
            victim, "guard", "dbe:defense_window", """{"typedFields": {"hitboxShape": [2, 2, 2], "damageImmunity": 0.3}}""",
            """{"execution": [{"id": "entry", "type": "dbe_npc:on_action_notify"}]}""",
        )
        // In the attack graph, the hitbox collision's attack_body output runs apply_direct_damage
        // for 4.0 on the collision's other_entity.
        play(
            attacker, "slash", "dbe:attack_window",
            """{"typedFields": {"hitboxShape": [3, 3, 3], "hit_sound_id": "dbe_npc:hit.slash", "hit_sound_volume": 0.5, "hit_sound_pitch": 1.5},
                "customPayload": {"element": "fire"}}""",
            """{"execution": [
                 {"id": "hit", "type": "dbe_npc:on_hitbox_collision", "outputs": {"attack_body": [{"nodeId": "damage"}]}},
                 {"id": "damage", "type": "dbe_npc:apply_direct_damage",
                  "inputs": {"target": {"nodeId": "hit", "socket": "other_entity"}, "damage": {"value": 4.0}}}]}""",
        )
        // System.err is swapped only around the ticks, and finally restores it even if a tick
        // throws.
        val err = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        try {
            // 16 steps of 0.05 s carry each instance to 0.8 s, which stays inside both windows'
            // 0.0 to 0.9 s.
            for (tick in 0 until 16) {
                listOf(attacker, victim).forEach { npc -> PlaybackInstanceManager.instances(npc).forEach { PlaybackInstanceManager.advance(npc, it.id, 0.05) } }
                host.tick()
                Thread.sleep(30)
            }
        } finally {
            System.setErr(err)
        }
        // Of the 4 damage, immunity 0.3 removes 1.2, so health ends 2.8 below max.
        assertEquals(victim.maxHealth - 4f * 0.7f, victim.health, 1e-4f, "the defense window's immunity 0.3 lets 70% through")
        // single() also requires that exactly one damage event was seen, and its fields must carry
        // the payload's element.
        assertEquals("fire", seen.single()["element"], seen.toString())
        val log = captured.toString()
        // The log line must carry the hit sound's id, category, volume and pitch exactly as
        // configured.
        assertTrue(Regex("""\[Sound] play dbe_npc:hit\.slash \(PLAYERS\) at .* volume=0\.5 pitch=1\.5""").containsMatchIn(log), log)
    }
}

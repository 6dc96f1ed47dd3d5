/*
 * Registers a client-side `particle` command tree whose subcommands report loader and diagnostics
 * counts, list the loaded definition ids, play a burst of a loaded effect in front of the local
 * player, and stop the bursts it started. `play` adds each burst's instance id to `testInstances`,
 * and `stopAll` stops and clears that set. Because of this, `stop_all` only reaches effects
 * started through this command. Each handler returns a count, or 0 after sending a failure, as the
 * Brigadier command result.
 */
package cn.velvatec.particle.client

import cn.velvatec.particle.api.ParticleEffects
import cn.velvatec.particle.pack.ParticleModule
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.SharedSuggestionProvider
import net.minecraft.commands.arguments.ResourceLocationArgument
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Client-side test command for quick local particle playback.
 *
 * This command exposes core particle functions from client side for quick
 * in-game verification and troubleshooting:
 * - `/particle status`
 * - `/particle list`
 * - `/particle play <effect_id>`
 * - `/particle stop_all`
 */
object ParticleClientTestCommand {

    /**
     * Burst instance ids started by `play`, kept in insertion order. `status` reports its size,
     * and `stopAll` stops each id and then empties the set.
     */
    private val testInstances = LinkedHashSet<UUID>()

    /**
     * The `effect` argument suggests every loaded definition key. A typed id can still be
     * anything, which is why `play` looks the id up again before spawning.
     */
    fun create(): LiteralArgumentBuilder<CommandSourceStack> =
        Commands.literal("particle")
            .then(Commands.literal("status").executes { context -> status(context.source) })
            .then(Commands.literal("list").executes { context -> list(context.source) })
            .then(
                Commands.literal("play")
                    .then(
                        Commands.argument("effect", ResourceLocationArgument.id())
                            .suggests { _, builder ->
                                SharedSuggestionProvider.suggestResource(
                                    ParticleDefinitionLoader.getInstance().getAllDefinitions().keys,
                                    builder
                                )
                            }
                            .executes { context ->
                                val source = context.source
                                val effectId = ResourceLocationArgument.getId(context, "effect")
                                play(source, effectId)
                            }
                    )
            )
            .then(Commands.literal("stop_all").executes { context -> stopAll(context.source) })

    private fun status(source: CommandSourceStack): Int {
        // The definition count is also the command result. With 12 definitions loaded, the result
        // is 12 whatever the diagnostics count.
        val definitions = ParticleDefinitionLoader.getInstance().getAllDefinitions().size
        val diagnostics = ParticleModule.diagnosticsSnapshot().size

        source.sendSuccess(
            { Component.translatable("command.dbe_npc.particle.status", definitions, diagnostics, testInstances.size) },
            false
        )
        return definitions
    }

    private fun list(source: CommandSourceStack): Int {
        val ids = ParticleDefinitionLoader.getInstance().getAllDefinitions().keys
            .sortedBy { it.toString() }

        // With no definitions loaded, the command fails with result 0 instead of sending an empty
        // line.
        if (ids.isEmpty()) {
            source.sendFailure(Component.translatable("command.dbe_npc.particle.error.no_definitions"))
            return 0
        }

        source.sendSuccess(
            { Component.literal(ids.joinToString(", ")) },
            false
        )
        return ids.size
    }

    private fun play(source: CommandSourceStack, effectId: ResourceLocation): Int {
        val mc = Minecraft.getInstance()
        val level = mc.level
        val player = mc.player
        // A burst needs both a client level and the local player's eye position and look
        // direction, so without either the command fails with 0.
        if (level == null || player == null) {
            source.sendFailure(Component.translatable("command.dbe_npc.particle.error.no_client_level"))
            return 0
        }
        // An unknown id is rejected before `burst`, so no instance id is recorded for it.
        if (ParticleDefinitionLoader.getInstance().getDefinition(effectId) == null) {
            source.sendFailure(Component.translatable("command.dbe_npc.particle.error.not_found", effectId))
            return 0
        }

        // Spawn two blocks in front of the player's eyes.
        val position = player.eyePosition.add(player.lookAngle.scale(2.0))
        val instanceId = ParticleEffects.burst(level, effectId, position)
        // The id is recorded so that `stop_all` can later reach this burst.
        testInstances.add(instanceId)
        source.sendSuccess(
            { Component.translatable("command.dbe_npc.particle.played", effectId, instanceId) },
            false
        )
        return 1
    }

    private fun stopAll(source: CommandSourceStack): Int {
        val level = Minecraft.getInstance().level
        if (level == null) {
            source.sendFailure(Component.translatable("command.dbe_npc.particle.error.no_client_level"))
            return 0
        }

        // The size is captured before clearing, so the message and the result report how many ids
        // were passed to `stop`.
        val count = testInstances.size
        testInstances.forEach { instanceId ->
            ParticleEffects.stop(level, instanceId)
        }
        // Ids of bursts that already ended on their own stay in the set until here, and they are
        // also passed to `stop` above.
        testInstances.clear()
        source.sendSuccess(
            { Component.translatable("command.dbe_npc.particle.stopped", count) },
            false
        )
        return count
    }
}

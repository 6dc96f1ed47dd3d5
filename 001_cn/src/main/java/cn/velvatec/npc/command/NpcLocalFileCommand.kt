/*
 * Registers the dbe_npc command with save and load subcommands, both handled through
 * NpcLocalFileService. Save stores the NPC the player is looking at under an id. Load places a
 * stored template at the player's cursor. Both handlers run inside runCommand, which reports
 * success as 1 and turns any thrown error into a failure message and a result of 0.
 */
package cn.velvatec.npc.command

import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.tallenia.spark_core.command.BaseCommand
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

class NpcLocalFileCommand : BaseCommand("dbe_npc", 2) {

    override fun putExecution(context: CommandBuildContext) {
        // Both subcommands take an optional id that Brigadier's word() limits to a single unquoted
        // word. Without an id, save passes null and leaves the id to the service, while load falls
        // back to DEFAULT_ID.
        builder
            .then(
                Commands.literal("save")
                    .executes { save(it, null) }
                    .then(
                        Commands.argument("id", StringArgumentType.word())
                            .executes { save(it, StringArgumentType.getString(it, "id")) }
                    )
            )
            .then(
                Commands.literal("load")
                    .executes { load(it, DEFAULT_ID) }
                    .then(
                        Commands.argument("id", StringArgumentType.word())
                            .executes { load(it, StringArgumentType.getString(it, "id")) }
                    )
            )
    }

    private fun save(context: CommandContext<CommandSourceStack>, id: String?): Int {
        return runCommand(context) { source ->
            val player = source.playerOrException
            // playerOrException throws for a non-player source. runCommand catches that and shows
            // its message as the failure.
            val result = NpcLocalFileService.saveLookedAt(player, id)
            // The wording depends on whether the service reports that an existing file was
            // overwritten. The reply then shows the NPC name and the id it was saved under.
            val action = if (result.overwritten) "\u5df2\u8986\u76d6 NPC \u6a21\u677f" else "\u5df2\u4fdd\u5b58 NPC \u6a21\u677f"
            source.sendSuccess({ Component.literal("$action\uFF1A${result.npcName} -> ${result.id}") }, false)
            1
        }
    }

    private fun load(context: CommandContext<CommandSourceStack>, id: String): Int {
        return runCommand(context) { source ->
            val player = source.playerOrException
            val result = NpcLocalFileService.loadAtCursor(player, id)
            // The false flag keeps the reply from being broadcast to other operators.
            source.sendSuccess(
                { Component.translatable("command.dbe_npc.local_file.loaded", result.id, result.npc.name) },
                false,
            )
            1
        }
    }

    private fun runCommand(
        context: CommandContext<CommandSourceStack>,
        action: (CommandSourceStack) -> Int,
    ): Int {
        val source = context.source
        // Catching Throwable sends service errors, missing-player errors and anything else down
        // this path. An exception without a message falls back to its class's simple name.
        return try {
            action(source)
        } catch (e: Throwable) {
            source.sendFailure(Component.literal(e.message ?: e.javaClass.simpleName))
            0
        }
    }

    private companion object {
        const val DEFAULT_ID = "default"
    }
}

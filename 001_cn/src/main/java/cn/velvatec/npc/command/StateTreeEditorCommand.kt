/*
 * Adds a state_tree editor <id> command. It opens the named tree through StateTreeAuthoringService
 * on the server and sends the resulting state to the calling player as an
 * S2COpenStateTreeEditorPayload.
 */
package cn.velvatec.npc.command

import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.tallenia.spark_core.command.BaseCommand
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class StateTreeEditorCommand : BaseCommand("state_tree", 2) {

    override fun putExecution(context: CommandBuildContext) {
        // greedyString takes the rest of the line, so the id may contain spaces and must be the
        // last argument.
        builder.then(
            Commands.literal("editor")
                .then(
                    Commands.argument("id", StringArgumentType.greedyString())
                        .executes(::openEditor),
                ),
        )
    }

    private fun openEditor(context: CommandContext<CommandSourceStack>): Int {
        // This handler has no catch. A non-player source or a failure in open stops the command
        // before any packet is sent.
        val player = context.source.playerOrException
        val treeId = StringArgumentType.getString(context, "id")
        val state = StateTreeAuthoringService.open(treeId)
        PacketDistributor.sendToPlayer(player, S2COpenStateTreeEditorPayload.from(state))
        // The reply uses the tree id from the opened state, not the raw argument.
        context.source.sendSuccess({ Component.literal("Opening state tree editor: ${state.treeId}") }, false)
        return 1
    }
}

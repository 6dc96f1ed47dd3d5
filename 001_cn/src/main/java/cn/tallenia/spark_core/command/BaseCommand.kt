package cn.tallenia.spark_core.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands

/**
 * A command rooted at the literal [name] that only sources with [permissionLevel] may use;
 * subclasses add their branches to [builder] in [putExecution].
 */
abstract class BaseCommand(val name: String, val permissionLevel: Int) {
    /**
     * The permission check sits on the root, so every branch added later inherits it.
     */
    protected val builder: LiteralArgumentBuilder<CommandSourceStack> =
        Commands.literal(name).requires { it.hasPermission(permissionLevel) }

    abstract fun putExecution(context: CommandBuildContext)

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>, context: CommandBuildContext) {
        // Branches must be attached before the dispatcher takes the builder.
        putExecution(context)
        dispatcher.register(builder)
    }
}

package cn.velvatec.npc.command

import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent

/**
 * Adds the mod's commands to the server's dispatcher each time it builds its commands.
 */
object NpcCommandRegister {
    fun register() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent::class.java) { event ->
            listOf(NpcLocalFileCommand(), StateTreeEditorCommand()).forEach {
                it.register(event.dispatcher, event.buildContext)
            }
        }
    }
}

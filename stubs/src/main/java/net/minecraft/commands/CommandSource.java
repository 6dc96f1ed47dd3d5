// Stand-in for Minecraft's net.minecraft.commands.CommandSource: where a command's messages go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}

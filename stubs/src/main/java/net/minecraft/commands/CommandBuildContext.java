// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: the registry lookups
// handed to command registration (the stand-in commands read none).
package net.minecraft.commands;

public interface CommandBuildContext {
}

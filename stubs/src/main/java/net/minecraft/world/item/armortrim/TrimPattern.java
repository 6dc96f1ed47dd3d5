// Stand-in for Minecraft's net.minecraft.world.item.armortrim.TrimPattern: a trim's shape.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

public record TrimPattern(ResourceLocation assetId, boolean decal) {
}

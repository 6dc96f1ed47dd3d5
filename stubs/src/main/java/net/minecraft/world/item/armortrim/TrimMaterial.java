// Stand-in for Minecraft's net.minecraft.world.item.armortrim.TrimMaterial: a trim's colour material.
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {
}

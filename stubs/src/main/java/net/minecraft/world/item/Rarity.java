// Stand-in for Minecraft's net.minecraft.world.item.Rarity: how rare an item is shown.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}

// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item data kinds the mod reads.
package net.minecraft.core.component;

import net.minecraft.world.item.armortrim.ArmorTrim;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<ArmorTrim> TRIM = new DataComponentType<>("minecraft:trim");
}

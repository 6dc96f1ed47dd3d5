// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: the crossbow, a kind of bow weapon.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) { super(properties); }
}

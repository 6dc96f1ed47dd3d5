// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: a kind of weapon item.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }
}

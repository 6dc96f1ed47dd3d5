// Stand-in for Minecraft's net.minecraft.world.item.BowItem: a kind of weapon item.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) { super(properties); }
}

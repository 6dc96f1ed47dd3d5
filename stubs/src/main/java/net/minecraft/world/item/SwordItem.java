// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: a kind of weapon item.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) { super(properties); }
}

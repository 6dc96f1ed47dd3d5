// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: a kind of weapon item.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the project names.
package net.minecraft.world.item;

public final class Items {
    public static final Item ARROW = new Item(new Item.Properties());

    private Items() {
    }
}

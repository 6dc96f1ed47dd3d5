// Stand-in for Minecraft's net.minecraft.world.Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Item slots; emptiness, removal, clearing, setChanged and stillValid (always true) get default
 * bodies that Minecraft leaves abstract.
 */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    default ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(count);
    }

    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    default int getMaxStackSize() { return 99; }

    default void setChanged() {}

    default boolean stillValid(Player player) { return true; }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}

// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: an open menu: its slots, for one
// player; the stand-in has no client screen to keep in sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Does nothing here; Minecraft gives a server player back, or drops, the stack still carried
     * when the menu closes.
     */
    public void removed(Player player) {}

    /**
     * Sends nothing here; Minecraft syncs changed slots to the menu's listeners.
     */
    public void broadcastChanges() {}

    /** Moves the stack into the slots startIndex..endIndex-1 (backwards when reverse): first onto like stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? endIndex - 1 - n : startIndex + n);
                ItemStack there = slot.getItem();
                // Merging ignores components here; Minecraft also needs equal components.
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItem(there, stack)) {
                    int room = slot.getMaxStackSize(there) - there.getCount();
                    if (room > 0) {
                        int add = Math.min(room, stack.getCount());
                        there.grow(add);
                        stack.shrink(add);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}

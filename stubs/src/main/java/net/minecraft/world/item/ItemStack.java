// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: a count of one item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.HashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }

    /**
     * An empty stack gives null here, where Minecraft gives the air item.
     */
    public Item getItem() { return isEmpty() ? null : item; }

    public boolean is(Item other) { return !isEmpty() && item == other; }

    // The stand-in host loads no data packs, so item tags have no members.
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return false; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public ItemStack split(int n) {
        int taken = Math.min(n, count);
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.components.putAll(components);
        return copy;
    }

    public String getDescriptionId() { return isEmpty() ? "block.minecraft.air" : item.getDescriptionId(this); }

    public Component getHoverName() { return isEmpty() ? Component.translatable("block.minecraft.air") : item.getName(this); }

    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T set(net.minecraft.core.component.DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    public boolean has(net.minecraft.core.component.DataComponentType<?> type) { return components.containsKey(type); }

    /** Whether the stack shows the enchantment glint; the stand-in has no enchantments. */
    public boolean hasFoil() { return false; }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    /**
     * Components are not compared here; Minecraft's matches also needs equal components.
     */
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItem(a, b); }

    @Override
    public String toString() { return getCount() + " " + (isEmpty() ? "air" : item); }
}

// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: the size budget given to NBT reading.
package net.minecraft.nbt;

/**
 * Only holds the quota; nothing here counts bytes against it.
 */
public class NbtAccounter {
    private final long quota;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public long getQuota() { return quota; }
}

// Stand-in for Minecraft's net.minecraft.core.SectionPos: a 16x16x16 section of the world, by section coordinates.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos pos) { return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }

    public static int sectionRelative(int block) { return block & 15; }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public int minBlockX() { return sectionToBlockCoord(getX()); }

    public int minBlockY() { return sectionToBlockCoord(getY()); }

    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the game's blocks (those the mod names).
package net.minecraft.world.level.block;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block NETHER_WART_BLOCK = new Block("nether_wart_block");
    public static final SlabBlock STONE_SLAB = new SlabBlock("stone_slab");
}

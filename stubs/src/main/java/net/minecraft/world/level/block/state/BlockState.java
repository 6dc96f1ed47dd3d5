// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block in one of its states.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    /** The stand-in's blocks other than air are full cubes. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return isAir() ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.block();
    }

    public boolean isAir() { return block == net.minecraft.world.level.block.Blocks.AIR; }

    @Override
    public String toString() { return block.toString(); }
}

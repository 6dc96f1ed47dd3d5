// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: something that has blocks at positions.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default int getMinBuildHeight() { return -64; }

    default int getMaxBuildHeight() { return 320; }
}

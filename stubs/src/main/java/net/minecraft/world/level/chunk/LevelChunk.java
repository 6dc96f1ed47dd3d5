// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a chunk loaded in a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    /**
     * Unlike Minecraft, asks the level rather than chunk sections.
     */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) { return level.getBlockState(pos); }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a kind of block, with its default state and its
// shape (a full cube unless the block says otherwise).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final String name;
    private final BlockState defaultState;

    public Block(String name) { this(name, new BlockState(null)); }

    /** A block whose default state carries the given (block-less) state's property values. */
    protected Block(String name, BlockState properties) {
        this.name = name;
        this.defaultState = properties.withBlock(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** The collision shape of a state of this block, in block coordinates. */
    public VoxelShape getShape(BlockState state) { return this == Blocks.AIR ? Shapes.empty() : Shapes.block(); }

    @Override
    public String toString() { return "Block{" + name + "}"; }
}

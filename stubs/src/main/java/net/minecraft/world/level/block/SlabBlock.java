// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: a half block, bottom, top or double.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = EnumProperty.create("type", SlabType.class);
    private static final VoxelShape BOTTOM = Shapes.create(new AABB(0.0, 0.0, 0.0, 1.0, 0.5, 1.0));
    private static final VoxelShape TOP = Shapes.create(new AABB(0.0, 0.5, 0.0, 1.0, 1.0, 1.0));

    /**
     * Unlike Minecraft's slab, whose states also carry a waterlogged property, this default state
     * holds only the type.
     */
    public SlabBlock(String name) { super(name, new BlockState(null).setValue(TYPE, SlabType.BOTTOM)); }

    @Override
    public VoxelShape getShape(BlockState state) {
        SlabType type = state.getValue(TYPE);
        return type == SlabType.DOUBLE ? Shapes.block() : type == SlabType.TOP ? TOP : BOTTOM;
    }
}

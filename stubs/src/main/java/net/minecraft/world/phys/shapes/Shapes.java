// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: makes collision shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /**
     * This stub always wraps the box as given. Minecraft returns empty() for a box thinner than
     * 1.0E-7 on any axis.
     */
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
}

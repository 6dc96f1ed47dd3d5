// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node: one block position of a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x;
    public final int y;
    public final int z;

    /**
     * Unlike Minecraft's node, it holds no costs, type or search links.
     */
    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    public Vec3 asVec3() { return new Vec3(x, y, z); }

    public float distanceTo(Node o) {
        float dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }

    @Override
    public int hashCode() { return Long.hashCode(BlockPos.asLong(x, y, z)); }

    @Override
    public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}

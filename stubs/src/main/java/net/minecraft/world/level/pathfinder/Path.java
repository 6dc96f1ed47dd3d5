// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: the nodes from a start to a target and how
// far along them an entity is.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public List<Node> getNodes() { return nodes; }

    public void advance() { nextNodeIndex++; }

    public boolean notStarted() { return nextNodeIndex <= 0; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node getNode(int index) { return nodes.get(index); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public void setNextNodeIndex(int index) { nextNodeIndex = index; }

    public Node getNextNode() { return nodes.get(nextNodeIndex); }

    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }

    public BlockPos getNextNodePos() { return getNodePos(nextNodeIndex); }

    /** Where the entity stands at a node: the node's center, at its floor. */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node n = nodes.get(index);
        double half = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(n.x + half, n.y, n.z + half);
    }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public BlockPos getTarget() { return target; }

    public boolean canReach() { return reached; }

    /**
     * Minecraft stores the end node's Manhattan distance once; this stub works out the
     * straight-line distance on each call.
     */
    public float getDistToTarget() { return nodes.isEmpty() ? Float.MAX_VALUE : (float) Math.sqrt(getEndNode().asBlockPos().distSqr(target)); }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}

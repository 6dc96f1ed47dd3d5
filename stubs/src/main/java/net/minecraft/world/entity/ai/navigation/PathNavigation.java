// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: sends a mob along a path to a
// target. The stand-in level has no blocks, so a path is the straight line of block positions to the target, and the
// mob's MoveControl walks it node by node.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** The straight path from the mob's block to the target block. */
    public Path createPath(BlockPos target, int accuracy) {
        // accuracy is ignored and the path always ends on the target block, whereas the game's
        // navigation may end the path that many blocks short of it.
        BlockPos start = mob.blockPosition();
        int steps = Math.max(Math.abs(target.getX() - start.getX()), Math.max(Math.abs(target.getY() - start.getY()), Math.abs(target.getZ() - start.getZ())));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Node n = new Node((int) Math.round(start.getX() + (target.getX() - start.getX()) * t),
                    (int) Math.round(start.getY() + (target.getY() - start.getY()) * t),
                    (int) Math.round(start.getZ() + (target.getZ() - start.getZ()) * t));
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(n)) nodes.add(n);
        }
        return new Path(nodes, target, true);
    }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 0), speed); }

    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 0), speed); }

    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        if (path.getNodeCount() == 0) return false;
        return true;
    }

    public Path getPath() { return path; }

    public void setSpeedModifier(double speed) { speedModifier = speed; }

    /** Passes each node the mob has come within half a block of, and aims the MoveControl at the next one. */
    public void tick() {
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        double dx = next.x - mob.getX(), dz = next.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25) {
            path.advance();
            if (isDone()) {
                stop();
                return;
            }
            next = path.getNextEntityPos(mob);
        }
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        path = null;
        mob.getMoveControl().stop();
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: sends a mob to a target; the
// stand-in level has no blocks, so the way is straight and handed to the mob's MoveControl.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speedModifier;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetX = x;
        targetY = y;
        targetZ = z;
        speedModifier = speed;
        active = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }

    public void setSpeedModifier(double speed) { speedModifier = speed; }

    public void tick() {
        if (!active) return;
        double dx = targetX - mob.getX(), dz = targetZ - mob.getZ();
        if (dx * dx + dz * dz < 0.25) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speedModifier);
    }

    public boolean isDone() { return !active; }

    public boolean isInProgress() { return active; }

    public void stop() {
        active = false;
        mob.getMoveControl().stop();
    }
}

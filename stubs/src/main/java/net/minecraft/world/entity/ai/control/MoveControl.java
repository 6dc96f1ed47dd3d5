// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: walks a mob toward a wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return hasWanted; }

    public double getSpeedModifier() { return speedModifier; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    public void stop() {
        hasWanted = false;
        mob.setZza(0.0F);
    }

    public void tick() {
        if (!hasWanted) {
            mob.setZza(0.0F);
            return;
        }
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        // Only the horizontal distance is tested and the mob never jumps here, whereas Minecraft's
        // MoveControl also counts height and jumps toward a wanted point above it.
        if (dx * dx + dz * dz < 2.5E-7) {
            stop();
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        mob.setYRot(mob.getYRot() + Mth.clamp(Mth.degreesDifference(mob.getYRot(), yaw), -90.0F, 90.0F));
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        mob.setSpeed(speed);
        mob.setZza(speed);
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: turns a mob's head toward a wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 target) { setLookAt(target.x, target.y, target.z); }

    public void setLookAt(Entity target) { setLookAt(target.getX(), target.getEyeY(), target.getZ()); }

    public void setLookAt(Entity target, float yawSpeed, float pitchSpeed) { setLookAt(target.getX(), target.getEyeY(), target.getZ(), yawSpeed, pitchSpeed); }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yawSpeed, float pitchSpeed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yawSpeed;
        xMaxRotAngle = pitchSpeed;
        lookAtCooldown = 2;
    }

    public void tick() {
        // Unlike Minecraft, this stub neither resets the pitch to zero at the start of each tick
        // nor, after turning, clamps the head within the body's range while the mob navigates.
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
                float pitch = (float) -(Mth.atan2(dy, h) * Mth.RAD_TO_DEG);
                mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    protected float rotateTowards(float from, float to, float maxDelta) {
        return from + Mth.clamp(Mth.degreesDifference(from, to), -maxDelta, maxDelta);
    }
}

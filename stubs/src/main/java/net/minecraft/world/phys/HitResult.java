// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: where a ray hit something, and what kind of thing.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }

    /** The squared distance from the hit to the entity's position. */
    public double distanceTo(net.minecraft.world.entity.Entity entity) { return location.distanceToSqr(entity.position()); }

    public abstract Type getType();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}

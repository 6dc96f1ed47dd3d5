// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: an entity shot or thrown by an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() != null) cachedOwner = level().getEntity(ownerUUID);
        return cachedOwner;
    }

    /** Sets the motion toward (x, y, z) at the given speed (the stand-in adds no inaccuracy). */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Leaves the rotation unchanged; the game's shoot also turns the projectile toward its
        // motion.
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z).normalize().scale(velocity));
    }

    @Override
    public void tick() {
        super.tick();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
    }
}

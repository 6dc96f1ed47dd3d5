// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: an entity's width, height and eye height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }

    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }

    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }

    public EntityDimensions scale(float f) { return fixed || f == 1.0F ? this : new EntityDimensions(width * f, height * f, eyeHeight * f, false); }

    public EntityDimensions scale(float w, float h) { return fixed || (w == 1.0F && h == 1.0F) ? this : new EntityDimensions(width * w, height * h, eyeHeight * h, false); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float h = width / 2.0F;
        return new AABB(x - h, y, z - h, x + h, y + height, z + h);
    }
}

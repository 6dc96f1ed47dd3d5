// Stand-in for Minecraft's net.minecraft.world.phys.Vec2: an immutable 2D vector of floats.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;

public class Vec2 {
    public static final Codec<Vec2> CODEC = Codec.FLOAT.listOf().comapFlatMap(
            l -> l.size() == 2 ? DataResult.success(new Vec2(l.get(0), l.get(1)))
                    : DataResult.error(() -> "Input is not a list of 2 elements"),
            v -> List.of(v.x, v.y));
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public static final Vec2 ONE = new Vec2(1.0F, 1.0F);
    public static final Vec2 UNIT_X = new Vec2(1.0F, 0.0F);
    public static final Vec2 UNIT_Y = new Vec2(0.0F, 1.0F);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(float f) { return new Vec2(x * f, y * f); }

    public float dot(Vec2 o) { return x * o.x + y * o.y; }

    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }

    public Vec2 add(float f) { return new Vec2(x + f, y + f); }

    public Vec2 negated() { return new Vec2(-x, -y); }

    public float length() { return (float) Math.sqrt(lengthSquared()); }

    public float lengthSquared() { return x * x + y * y; }

    public Vec2 normalized() {
        float len = length();
        return len < 1.0E-4F ? ZERO : new Vec2(x / len, y / len);
    }

    public float distanceToSqr(Vec2 o) {
        float dx = o.x - x, dy = o.y - y;
        return dx * dx + dy * dy;
    }

    public boolean equal(Vec2 o) { return x == o.x && y == o.y; }

    @Override
    public boolean equals(Object o) { return o instanceof Vec2 v && Float.compare(v.x, x) == 0 && Float.compare(v.y, y) == 0; }

    @Override
    public int hashCode() { return 31 * Float.hashCode(x) + Float.hashCode(y); }

    @Override
    public String toString() { return "(" + x + ", " + y + ")"; }
}

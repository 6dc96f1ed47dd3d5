/*
 * Derives stable per-member data for an effect group from the group's instance UUID, so the same
 * group expands the same way every time. effectCount clamps requested counts, memberId and childId
 * hash a key string into name-based UUIDs, and offset seeds a generator from the group id and
 * index to pick a point inside a box whose half-extents come from sanitizeRange.
 */
package cn.velvatec.particle.common;

import java.nio.charset.StandardCharsets;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** 可重复内容中粒子效果群组成员展开使用的确定性区域布局。 */
public final class ParticleEffectGroupLayout {
    private static final int MAX_EFFECT_COUNT = 64;
    private static final double MAX_RANGE = 64.0D;

    private ParticleEffectGroupLayout() {
    }

    /**
     * Clamps into 1..64: 0 or negative gives 1, 10 stays 10, 100 gives 64.
     */
    public static int effectCount(int count) {
        return Math.max(1, Math.min(MAX_EFFECT_COUNT, count));
    }

    public static Vec3 offset(UUID groupInstanceId, int effectIndex, Vec3 range) {
        Vec3 safeRange = sanitizeRange(range);
        // A new generator per call makes offsets depend only on the id, index and range, not on
        // call order; samples are drawn x, y, z, so reordering changes every result.
        SplittableRandom random = new SplittableRandom(seed(groupInstanceId, effectIndex));
        return new Vec3(
                sample(random, safeRange.x),
                sample(random, safeRange.y),
                sample(random, safeRange.z));
    }

    public static UUID memberId(UUID groupInstanceId, int effectIndex) {
        // Negative indexes clamp to 0, so -3 and 0 share an id; the different literal segments
        // keep member ids and child ids apart for the same UUID and index.
        String key = groupInstanceId + ":particle-effect:" + Math.max(0, effectIndex);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public static UUID childId(UUID parentInstanceId, int childIndex) {
        String key = parentInstanceId + ":child-effect:" + Math.max(0, childIndex);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public static Vec3 sanitizeRange(Vec3 range) {
        if (range == null) {
            return Vec3.ZERO;
        }
        return new Vec3(
                axis(range.x),
                axis(range.y),
                axis(range.z));
    }

    private static double sample(SplittableRandom random, double radius) {
        if (radius <= 0.0D) {
            return 0.0D;
        }
        // Uniform in [-radius, radius); for example nextDouble 0.75 with radius 4 gives 2.0.
        return (random.nextDouble() * 2.0D - 1.0D) * radius;
    }

    private static double axis(double value) {
        // NaN and infinities give 0, meaning no spread on that axis; finite values clamp to [0,
        // 64], so -5 gives 0 and 100 gives 64.
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(MAX_RANGE, value));
    }

    /**
     * Mixes both UUID halves with the clamped index, then scrambles the bits with shift-xor and
     * multiply steps so neighbouring indexes get unrelated seeds.
     */
    private static long seed(UUID groupInstanceId, int effectIndex) {
        long seed = groupInstanceId.getMostSignificantBits()
                ^ Long.rotateLeft(groupInstanceId.getLeastSignificantBits(), 23);
        seed ^= (long) 0x9E3779B97F4A7C15L * (Math.max(0, effectIndex) + 1L);
        seed ^= seed >>> 30;
        seed *= 0xBF58476D1CE4E5B9L;
        seed ^= seed >>> 27;
        seed *= 0x94D049BB133111EBL;
        return seed ^ (seed >>> 31);
    }
}

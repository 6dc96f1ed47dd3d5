// Stand-in for Minecraft's net.minecraft.util.RandomSource: a source of random numbers (java.util.Random inside).
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps java.util.Random, seeded from System.nanoTime unless a seed is given; fork seeds another
 * from nextLong.
 */
public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public void setSeed(long s) { random.setSeed(s); }

            public int nextInt() { return random.nextInt(); }

            public int nextInt(int bound) { return random.nextInt(bound); }

            public long nextLong() { return random.nextLong(); }

            public boolean nextBoolean() { return random.nextBoolean(); }

            public float nextFloat() { return random.nextFloat(); }

            public double nextDouble() { return random.nextDouble(); }

            public double nextGaussian() { return random.nextGaussian(); }

            public RandomSource fork() { return create(random.nextLong()); }
        };
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    RandomSource fork();

    /**
     * Returns origin when origin >= bound, where Minecraft throws.
     */
    default int nextInt(int origin, int bound) { return origin >= bound ? origin : origin + nextInt(bound - origin); }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }

    default float triangle(float center, float spread) { return center + spread * (nextFloat() - nextFloat()); }
}

package cn.velvatec.particle.common;

import java.util.Random;

/**
 * Thread-local random source for particle evaluation.
 *
 * <p>{@link #push(Random)} temporarily replaces the current source and returns the previous one,
 * which {@link #pop(Random)} restores.</p>
 */
public final class ParticleRandomContext {
    /**
     * Each thread begins with its own unseeded Random until push replaces it.
     */
    private static final ThreadLocal<Random> CURRENT = ThreadLocal.withInitial(Random::new);

    private ParticleRandomContext() {
    }

    public static Random current() {
        return CURRENT.get();
    }

    /**
     * Callers must pass the returned value to pop, usually in a finally block, or the pushed
     * source stays current on this thread.
     */
    public static Random push(Random random) {
        Random previous = CURRENT.get();
        CURRENT.set(random);
        return previous;
    }

    public static void pop(Random previous) {
        CURRENT.set(previous);
    }
}

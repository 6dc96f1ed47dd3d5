/*
 * Slows an owner for a limited time: apply stores a validated multiplier with a nanosecond expiry,
 * and multiplier returns it until that expiry, otherwise 1.0. One lock guards the map, which is
 * not thread-safe.
 */
package cn.velvatec.action.runtime

import java.util.WeakHashMap

/**
 * Per-owner transient speed effects. Immutable snapshots are stored in a weak-keyed registry; a new
 * hit-stop replaces the old one and dead owners are naturally reclaimed.
 */
object ActionHitStopRuntime {
    private const val MAX_DURATION_SECONDS = 10.0
    /**
     * Only multipliers in (0, 1] are accepted, so an effect can lower speed but never raise it.
     */
    private const val MAX_SPEED_MULTIPLIER = 1.0
    private const val NANOS_PER_SECOND = 1_000_000_000.0

    private data class Effect(
        val speedMultiplier: Double,
        val expiresAtNanos: Long,
    )

    private val lock = Any()
    private val effectsByOwner = WeakHashMap<Any, Effect>()

    @JvmStatic
    fun apply(owner: Any?, speedMultiplier: Double, durationSeconds: Double, nowNanos: Long = System.nanoTime()) : Boolean {
        /**
         * Invalid input returns false and leaves any existing effect untouched.
         */
        if (owner == null || !speedMultiplier.isFinite() || speedMultiplier <= 0.0 || speedMultiplier > MAX_SPEED_MULTIPLIER ||
            !durationSeconds.isFinite() || durationSeconds <= 0.0
        ) return false

        val finiteDuration = durationSeconds.coerceAtMost(MAX_DURATION_SECONDS)
        /**
         * Durations are capped at 10 s; 0.25 s gives 250,000,000 ns, and values below one
         * nanosecond round up to 1 ns.
         */
        val duration = (finiteDuration * NANOS_PER_SECOND).toLong().coerceAtLeast(1)
        val effect = Effect(speedMultiplier, nowNanos.saturatingAdd(duration))
        synchronized(lock) { effectsByOwner[owner] = effect }
        return true
    }

    @JvmStatic
    fun multiplier(owner: Any?, nowNanos: Long = System.nanoTime()): Double {
        if (owner == null) return 1.0
        synchronized(lock) {
            val effect = effectsByOwner[owner] ?: return 1.0
            // Expired effects are removed lazily here, when they are read.
            if (nowNanos >= effect.expiresAtNanos) {
                effectsByOwner.remove(owner)
                return 1.0
            }
            return effect.speedMultiplier
        }
    }

    /**
     * Calls multiplier first so that an expired effect is purged before counting.
     */
    internal fun activeEffectCount(owner: Any, nowNanos: Long = System.nanoTime()): Int {
        multiplier(owner, nowNanos)
        return synchronized(lock) { if (owner in effectsByOwner) 1 else 0 }
    }

    /**
     * Clamps at Long.MAX_VALUE rather than wrapping negative, which would make the effect look
     * already expired.
     */
    private fun Long.saturatingAdd(positiveDelta: Long): Long {
        require(positiveDelta >= 0)
        return if (this > Long.MAX_VALUE - positiveDelta) Long.MAX_VALUE else this + positiveDelta
    }
}

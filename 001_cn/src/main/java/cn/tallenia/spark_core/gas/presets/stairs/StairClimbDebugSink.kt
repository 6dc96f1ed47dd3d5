package cn.tallenia.spark_core.gas.presets.stairs

import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** Receives the probe shapes of one stair detection, to draw them (colours are ARGB). */
interface StairClimbDebugSink {
    /** Called first on every detection, so shapes of an earlier call can be dropped. */
    fun reset()

    /**
     * Colours are ARGB, e.g. 0xFFFF0000 is opaque red.
     */
    fun box(box: AABB, color: Int)

    fun line(start: Vec3, end: Vec3, color: Int)

    fun point(point: Vec3, radius: Double, color: Int)

    fun normal(origin: Vec3, normal: Vec3, length: Double, color: Int)
}

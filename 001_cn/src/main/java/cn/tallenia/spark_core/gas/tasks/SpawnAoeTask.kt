/*
 * Calls onTickAoe with a fixed center and radius once per tick for durationTicks ticks, then
 * completes with the payload from the last call. A negative duration is clamped to zero. A
 * duration of zero calls the callback once during activation and completes immediately.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.phys.Vec3

class SpawnAoeTask(
    spec: AbilitySpec<*>,
    private val center: Vec3,
    private val radius: Double,
    private val durationTicks: Int,
    private val onTickAoe: (Vec3, Double) -> Any? = { _, _ -> null },
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private var remaining = durationTicks.coerceAtLeast(0)
    private var lastPayload: Any? = null

    override fun activate() {
        if (remaining == 0) {
            lastPayload = onTickAoe(center, radius)
            finish(AbilityTaskResult.completed(targetData = lastPayload))
        }
    }

    override fun tick() {
        // This guard also stops further callbacks after finishing. With durationTicks 2, the
        // callback runs on two ticks and completion follows the second.
        if (remaining <= 0) return
        lastPayload = onTickAoe(center, radius)
        remaining--
        if (remaining <= 0) {
            finish(AbilityTaskResult.completed(targetData = lastPayload))
        }
    }
}

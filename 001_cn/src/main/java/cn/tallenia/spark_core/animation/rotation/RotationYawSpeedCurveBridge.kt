package cn.tallenia.spark_core.animation.rotation

import net.minecraft.world.entity.LivingEntity

/**
 * 将 `spark_rotation_yaw_speed` 曲线（度/秒）桥接到实体身体旋转。
 *
 * 桥接读取曲线值，计算 `deltaYaw = yawSpeed × deltaTime`，
 * 并通过 [EntityBodyYawWriter] 将 `yBodyRot + deltaYaw` 写入实体。
 *
 * @property enabled 如果 false，apply() 直接返回 false。
 * @property lastAppliedDeltaYaw 上一次 apply() 写入的 ΔyBodyRot（度）。
 */
class RotationYawSpeedCurveBridge {

    var enabled: Boolean = true

    var lastAppliedDeltaYaw: Float = 0f
        private set

    /**
     * 从 [curves] 读取 `spark_rotation_yaw_speed` 并在 [entity] 上推进身体偏航。
     *
     * @param entity 要旋转的活实体。
     * @param curves 曲线求值结果映射（接受 `spark_rotation_yaw_speed` 或 `spark:rotation_yaw_speed`）。
     * @param deltaTime 时间步长（秒）。
     * @return 如果曲线值非零且已应用则为 true，否则为 false。
     */
    fun apply(entity: LivingEntity, curves: Map<String, Float>, deltaTime: Float): Boolean {
        if (!enabled) {
            lastAppliedDeltaYaw = 0f
            return false
        }

        // The underscored name wins when both keys exist; with neither key the call returns false
        // without resetting lastAppliedDeltaYaw, so it keeps the previous frame's value.
        val yawSpeed = curves[CURVE_NAME] ?: curves[LEGACY_CURVE_NAME] ?: return false
        if (kotlin.math.abs(yawSpeed) < MIN_THRESHOLD) {
            lastAppliedDeltaYaw = 0f
            return false
        }

        // Example: 90 deg/s at deltaTime 0.05 gives a 4.5 degree step added to the current body
        // yaw, which is written unwrapped.
        val deltaYaw = yawSpeed * deltaTime
        EntityBodyYawWriter.write(entity, "rotation_yaw_speed_curve", entity.yBodyRot + deltaYaw)
        lastAppliedDeltaYaw = deltaYaw
        return true
    }

    /**
     * 纯计算——返回曲线值产生的 `ΔyBodyRot`（度），无需目标实体。
     */
    fun calculate(curves: Map<String, Float>, deltaTime: Float): Float {
        val yawSpeed = curves[CURVE_NAME] ?: curves[LEGACY_CURVE_NAME] ?: return 0f
        // Uses the same key order and threshold as apply(), so the two always agree on whether a
        // curve is active.
        return if (kotlin.math.abs(yawSpeed) < MIN_THRESHOLD) 0f else yawSpeed * deltaTime
    }

    fun hasCurve(curves: Map<String, Float>): Boolean {
        val value = curves[CURVE_NAME] ?: curves[LEGACY_CURVE_NAME] ?: return false
        // Values at or above the threshold count, matching the strict less-than check that rejects
        // values in apply().
        return kotlin.math.abs(value) >= MIN_THRESHOLD
    }

    companion object {
        /** 偏航速度曲线名。 */
        const val CURVE_NAME = "spark_rotation_yaw_speed"
        /**
         * Accepted as a fallback key only when CURVE_NAME is absent from the map.
         */
        private const val LEGACY_CURVE_NAME = "spark:rotation_yaw_speed"

        /** 绝对值低于此阈值的偏航速度被视为静止。 */
        const val MIN_THRESHOLD = 0.01f
    }
}

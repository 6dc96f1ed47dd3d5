/*
 * Decides, frame by frame, when a standing entity whose view has turned away from its body should
 * ask for a 90° or 180° turn in place. Each update either resets the accumulated delay or adds
 * deltaTime to it. A reset happens when the entity moves, turning is disallowed, the offset is
 * within the angle threshold, or the view yaw speed is at or above the speed threshold. Once the
 * delay reaches a value interpolated from the offset size, a TurnRequest matching the direction
 * and size is latched. The request stays in currentRequest until clearRequest, reset or a
 * resetting update removes it, so a caller reads it after update and then clears it.
 */
package cn.tallenia.spark_core.animation.rotation

import kotlin.math.abs

/**
 * 转身系统的核心控制器。
 *
 * 基于实体当前视线方向与其身体方向的差异，
 * 在实体静止时判断何时触发原地转身动画。
 *
 * ## 角度原则
 *
 * 输入的视线差异应位于 [-180, 180] 度范围内。
 */
class TurnInPlaceController {

    // ===== 状态 =====

    /**
     * 当前待处理的转身请求。
     *
     * 保持 LEFT_90/RIGHT_90/LEFT_180/RIGHT_180 直到上层显式消费。
     */
    var currentRequest: TurnRequest = TurnRequest.NONE
        /**
         * Only update, clearRequest, reset and a resetting update change the request, so an
         * outside reader sees the value left by the last update call.
         */
        private set

    /**
     * 已静止在阈值以上的时间（秒）。
     */
    private var activationDelay: Float = 0f

    // ===== 可配置参数 =====

    /**
     * 触发转身的角度差异阈值（度）。
     *
     * 不超过此值的差异会被忽略。
     */
    var viewYawAngleThreshold: Float = 50f

    /**
     * 偏航速度阈值（度/秒），达到或超过此值时不触发转身。
     */
    var viewYawSpeedThreshold: Float = 50f

    /**
     * 90度与180度转身类型的分界线（度）。
     *
     * 达到或超过此角度时使用180度转身。
     */
    var turn180AngleThreshold: Float = 130f

    /**
     * 转身起始角度（默认50度）所需的延迟（秒）。
     */
    var activationDelayAtThreshold: Float = 0.4f

    /**
     * 转身终止角度（180度）所需的延迟（秒）。
     */
    var activationDelayAt180: Float = 0.0f

    /**
     * 水平速度不超过此值时实体被视为静止。
     */
    var movingSpeedThreshold: Float = 0.1f

    /**
     * 上次传入的视线差异（度），用于诊断。
     */
    private var lastViewYawDelta: Float = 0f

    // ===== 公开 API =====

    /**
     * 根据提供的值更新内部状态机。
     *
     * 注意：viewYawDelta 已经是身体与视线之间的差（-180度 到 180度）。
     *
     * 实体移动、不允许转身、差异未超过阈值或偏航速度过高时，立即重置所有状态。
     *
     * @param viewYawDelta 身体与视线方向之间的差（度）。正值=向右看，负值=向左看
     * @param viewYawSpeed 实体的偏航旋转速度（度/秒）
     * @param horizontalSpeed 水平面上的移动速度
     * @param deltaTime 自上一帧以来的经过时间（秒）
     * @param canTurn 外部条件不满足时为 false
     */
    fun update(
        viewYawDelta: Float,
        viewYawSpeed: Float,
        horizontalSpeed: Float,
        deltaTime: Float,
        canTurn: Boolean = true
    ) {
        // Stored before any early return, so getActivationProgress uses this frame's offset even
        // when the state is reset below.
        lastViewYawDelta = viewYawDelta
        // Strictly greater: a horizontal speed exactly equal to movingSpeedThreshold (0.1 by
        // default) still counts as standing.
        val isMovingHorizontally = horizontalSpeed > movingSpeedThreshold

        // 移动或转身请求被抑制时，重置转身状态
        if (!canTurn || isMovingHorizontally) {
            resetState()
            return
        }

        val absViewYawDelta = abs(viewYawDelta)

        // Both comparisons include the boundary against triggering. With defaults, an offset of
        // exactly 50° resets, and so does a yaw speed of exactly 50°/s; an offset of 50.1° at
        // 10°/s accumulates.
        if (absViewYawDelta <= viewYawAngleThreshold || viewYawSpeed >= viewYawSpeedThreshold) {
            resetState()
            return
        }

        // Delay only grows across consecutive qualifying frames, because any failing frame above
        // has already zeroed it.
        activationDelay += deltaTime

        // The required delay shrinks as the offset grows. With defaults, an offset of 115° gives t
        // = (115 - 50) / 130 = 0.5 and a delay of 0.2 s; at 180° the delay is 0, so the request
        // latches on the first qualifying frame.
        val requiredDelay = calculateRequiredDelay(absViewYawDelta)
        if (activationDelay >= requiredDelay) {
            currentRequest = selectTurnType(viewYawDelta)
            // The timer restarts after latching, so a held offset latches again every required
            // delay, overwriting the request with one for the current offset.
            activationDelay = 0f
        }
    }

    /**
     * 手动清除待处理的转身请求。
     *
     * 应在上层成功消费请求后调用。
     */
    fun clearRequest() {
        // Only the request is cleared; the accumulated delay is left as is, so the next qualifying
        // update keeps counting from where it was.
        currentRequest = TurnRequest.NONE
    }

    /**
     * 重置所有状态为初始值。
     */
    fun reset() {
        resetState()
    }

    private fun resetState() {
        activationDelay = 0f
        currentRequest = TurnRequest.NONE
    }

    /**
     * 根据角度大小计算触发转身所需的延迟。
     *
     * 线性插值：阈值角度 → 180度 对应 activationDelayAtThreshold → activationDelayAt180。
     *
     * @param absAngle 绝对角度差异
     * @return 触发所需延迟（秒）
     */
    private fun calculateRequiredDelay(absAngle: Float): Float {
        // 归一化到阈值-180范围
        val t = ((absAngle - viewYawAngleThreshold) / (180f - viewYawAngleThreshold)).coerceIn(0f, 1f)
        // The delay runs from activationDelayAtThreshold at the angle threshold to
        // activationDelayAt180 at 180°, and t is clamped, so offsets past 180 use the 180° delay.
        return lerp(activationDelayAtThreshold, activationDelayAt180, t)
    }

    /**
     * 根据方向和角度大小选择转身类型。
     *
     * @param viewYawDelta 带符号角度差异（负值=左转，正值=右转）
     * @return 转身请求
     */
    private fun selectTurnType(viewYawDelta: Float): TurnRequest {
        val absAngle = abs(viewYawDelta)
        val isLeft = viewYawDelta < 0

        // With the default turn180AngleThreshold of 130°, a delta of -140° gives LEFT_180 and
        // +100° gives RIGHT_90; a delta of exactly 130° already counts as a 180° turn.
        return when {
            // 达到180度转身阈值时使用180度转身
            absAngle >= turn180AngleThreshold -> {
                if (isLeft) TurnRequest.LEFT_180 else TurnRequest.RIGHT_180
            }
            // 90度转身
            else -> {
                if (isLeft) TurnRequest.LEFT_90 else TurnRequest.RIGHT_90
            }
        }
    }

    /**
     * 线性插值。
     */
    private fun lerp(a: Float, b: Float, t: Float): Float {
        return a + (b - a) * t
    }

    /**
     * 获取当前激活进度（用于调试）。
     *
     * @return 0-1 之间的进度
     */
    fun getActivationProgress(): Float {
        val absAngle = abs(lastViewYawDelta)
        if (absAngle <= viewYawAngleThreshold) {
            return 0f
        }
        val required = calculateRequiredDelay(absAngle)
        // A required delay of zero reports 0 rather than dividing by it, even though the request
        // latches at once in that case.
        return if (required > 0) (activationDelay / required).coerceIn(0f, 1f) else 0f
    }
}

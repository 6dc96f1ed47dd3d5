/*
 * Turns each tick's per-foot lock alpha and ground ray hit into planted events, at most one per
 * foot per latch. update passes the left foot and then the right through updateFoot, so a returned
 * list puts left before right. Each foot keeps its own stable-frame counter and latch flag across
 * calls, so each call must carry the next tick for the same pair of feet.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.FootHitInfo

import kotlin.math.abs

/**
 * 双足"真正踩地"检测器。
 *
 * 输入每 tick 双足的 `lockAlpha` 和 `FootHitInfo`（射线检测结果），
 * 输出"该 tick 是否真正踩地"事件。
 *
 * ## 触发条件（每脚独立）
 *
 * - 截断到 [0, 1] 的 `lockAlpha >= lockThreshold`
 * - `hitInfo.isGrounded()`（射线命中了地面）
 * - `hitInfo.worldHitPoint != null`（拿到了地面高度）
 * - `abs(hitInfo.heightDelta) <= heightDeltaEps`
 * - 连续满足 `stableFramesRequired` 帧（防抖）
 *
 * ## 重置条件（每脚）
 *
 * - `lockAlpha < releaseThreshold`：解除锁存，同侧下一次重新满足触发条件时再次触发
 *
 * ## 触发频率
 *
 * 每脚**每次锁存最多触发一次**。
 */
class FootPlantDetector(
    /** 触发门槛 alpha。 */
    private val lockThreshold: Float = 0.5f,
    /** 释放门槛 alpha。低于此解除锁存。 */
    private val releaseThreshold: Float = 0.3f,
    /** 地面高度差上限。 */
    private val heightDeltaEps: Float = 0.05f,
    /** 连续多少帧满足才真正触发。拉高可吸收瞬态，但会让触发延迟数帧。 */
    private val stableFramesRequired: Int = 2,
) {
    enum class FootSide { LEFT, RIGHT }

    data class FootSample(val lockAlpha: Float, val hitInfo: FootHitInfo?)

    /**
     * 触发事件。`hitInfo.worldHitPoint` 一定非空（事件触发条件已确保）。
     */
    data class PlantedEvent(val side: FootSide, val lockAlpha: Float, val hitInfo: FootHitInfo)

    /**
     * Counts consecutive eligible ticks since the last ineligible tick or release, and is compared
     * against stableFramesRequired.
     */
    private var leftStableFrames: Int = 0
    private var rightStableFrames: Int = 0
    /**
     * Set once a foot fires; while it is set, that foot neither counts nor fires until its alpha
     * drops below releaseThreshold.
     */
    private var leftLatched: Boolean = false
    private var rightLatched: Boolean = false

    /**
     * 每 tick 调用。返回该 tick 触发的踩地事件列表（每脚最多一个）。
     */
    fun update(left: FootSample, right: FootSample): List<PlantedEvent> {
        val events = ArrayList<PlantedEvent>(2)
        updateFoot(FootSide.LEFT, left, events)
        updateFoot(FootSide.RIGHT, right, events)
        return events
    }

    private fun updateFoot(side: FootSide, sample: FootSample, out: MutableList<PlantedEvent>) {
        // Alpha is clamped first, so values outside [0, 1] are both judged and reported as their
        // clamped value.
        val alpha = sample.lockAlpha.coerceIn(0f, 1f)
        val h = sample.hitInfo
        val eligible = alpha >= lockThreshold
            && h != null
            && h.isGrounded
            && h.worldHitPoint != null
            && abs(h.heightDelta) <= heightDeltaEps

        when (side) {
            FootSide.LEFT -> {
                // Release is tested before the latch return, so alpha between releaseThreshold and
                // lockThreshold (0.3 to 0.5 by default) keeps the latch held.
                if (leftLatched && alpha < releaseThreshold) {
                    leftLatched = false
                    leftStableFrames = 0
                }
                if (leftLatched) return
                // With stableFramesRequired 2, the sequence eligible, eligible fires on the second
                // tick. The sequence eligible, ineligible, eligible fires nothing, because the
                // count goes 1, 0, 1.
                leftStableFrames = if (eligible) leftStableFrames + 1 else 0
                if (eligible && leftStableFrames >= stableFramesRequired) {
                    leftLatched = true
                    // h is non-null here because eligible already required it.
                    out += PlantedEvent(side, alpha, h!!)
                }
            }
            FootSide.RIGHT -> {
                if (rightLatched && alpha < releaseThreshold) {
                    rightLatched = false
                    rightStableFrames = 0
                }
                if (rightLatched) return
                rightStableFrames = if (eligible) rightStableFrames + 1 else 0
                if (eligible && rightStableFrames >= stableFramesRequired) {
                    rightLatched = true
                    out += PlantedEvent(side, alpha, h!!)
                }
            }
        }
    }
}

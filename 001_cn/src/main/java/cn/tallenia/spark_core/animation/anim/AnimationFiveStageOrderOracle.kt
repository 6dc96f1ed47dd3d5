/*
 * Throws IllegalStateException if a stage is skipped, repeated or entered out of declaration
 * order.
 */
package cn.tallenia.spark_core.animation.anim

class AnimationFiveStageOrderOracle {
    private var nextStage = 0

    fun enter(stage: AnimationFiveStage) {
        // getOrNull returns null after the fifth stage, so any further enter fails with
        // expected=complete.
        val expected = AnimationFiveStage.entries.getOrNull(nextStage)
        check(stage == expected) { "animation five-stage order mismatch: expected=${expected ?: "complete"} actual=$stage" }
        nextStage++
    }

    fun complete() {
        // Fails if fewer than all five stages have been entered.
        check(nextStage == AnimationFiveStage.entries.size) { "animation five-stage execution incomplete: completed=$nextStage" }
    }
}

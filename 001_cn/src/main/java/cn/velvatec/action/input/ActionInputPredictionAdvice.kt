/*
 * Pairs an ActionInputPredictionMode with a reason string.
 */
package cn.velvatec.action.input

data class ActionInputPredictionAdvice(
    val mode: ActionInputPredictionMode,
    val reason: String,
)

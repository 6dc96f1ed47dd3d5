/*
 * Lists the two prediction modes an ActionInputPredictionAdvice can carry.
 */
package cn.velvatec.action.input

enum class ActionInputPredictionMode {
    PREDICT,
    WAIT_FOR_SERVER,
}

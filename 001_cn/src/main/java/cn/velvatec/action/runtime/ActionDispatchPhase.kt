/*
 * Lists three dispatch phases, declared in the order preparation, request, execution.
 */
package cn.velvatec.action.runtime

enum class ActionDispatchPhase {
    PREPARATION,
    REQUEST,
    EXECUTION
}

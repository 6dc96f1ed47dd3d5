/*
 * The order value ranks EXIT as 0 ahead of ENTER as 1.
 */
package cn.velvatec.action.runtime

enum class ActionWindowBoundaryKind(val order: Int) {
    EXIT(0),
    ENTER(1),
}

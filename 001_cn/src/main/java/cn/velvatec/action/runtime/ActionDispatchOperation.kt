/*
 * Lists six dispatch operation kinds: starting or replacing an action, entering, jumping or
 * routing sections, and jumping in time.
 */
package cn.velvatec.action.runtime

enum class ActionDispatchOperation {
    ACTION_START,
    ACTION_REPLACE,
    SECTION_ENTER,
    SECTION_JUMP,
    SECTION_ROUTE,
    TIME_JUMP
}

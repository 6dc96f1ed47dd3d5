/*
 * Names four input trigger kinds: press, release, tap and hold.
 */
package cn.velvatec.input.asset

enum class InputTriggerType {
    PRESS,
    RELEASE,
    TAP,
    HOLD
}

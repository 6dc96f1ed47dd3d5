/*
 * Lists three input device kinds: keyboard keys, mouse buttons and the mouse wheel.
 */
package cn.velvatec.input.asset

enum class InputDeviceType {
    KEYBOARD,
    MOUSE_BUTTON,
    MOUSE_WHEEL,
}

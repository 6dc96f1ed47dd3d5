/*
 * Value key pairing a device type with a key code; equality uses both.
 */
package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputDeviceType

data class PhysicalInput(
    val device: InputDeviceType,
    val keyCode: Int
)

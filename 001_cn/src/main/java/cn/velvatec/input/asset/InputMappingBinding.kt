/*
 * Maps one keyboard or mouse input, with modifiers and a trigger, to a gameplay tag. normalized()
 * trims the id and cleans the tag through GameplayTagNameRules. signature() builds the key that
 * identifies the input.
 */
package cn.velvatec.input.asset

import cn.velvatec.tag.asset.GameplayTagNameRules
import java.util.UUID

/** 键鼠映射绑定：一个输入签名 → 一个标签，含触发器参数。 */
data class InputMappingBinding(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = false,
    val device: InputDeviceType = InputDeviceType.KEYBOARD,
    val keyCode: Int = 32,
    val modifiers: InputModifiers = InputModifiers(),
    val orderIndependent: Boolean = false,
    val trigger: InputTriggerType = InputTriggerType.PRESS,
    val holdSeconds: Double = DEFAULT_HOLD_SECONDS,
    val outputTag: String = ""
) {
    fun normalized(): InputMappingBinding {
        return copy(id = id.trim(), outputTag = GameplayTagNameRules.clean(outputTag))
    }

    /** 输入签名：设备 + 主键码 + 修饰键组合 + 触发器，以 "|" 连接。 */
    fun signature(): String {
        // The id, outputTag, orderIndependent and holdSeconds are left out, so bindings that
        // differ only there share a signature. For example, the defaults give
        // KEYBOARD|32|false|false|false|PRESS.
        return listOf(
            device.name,
            keyCode.toString(),
            modifiers.control.toString(),
            modifiers.shift.toString(),
            modifiers.alt.toString(),
            trigger.name
        ).joinToString("|")
    }

    companion object {
        const val DEFAULT_HOLD_SECONDS = 0.35
        const val MIN_HOLD_SECONDS = 0.05
        const val MAX_HOLD_SECONDS = 10.0
    }
}

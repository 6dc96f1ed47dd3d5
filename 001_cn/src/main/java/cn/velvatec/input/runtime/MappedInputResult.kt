/*
 * Value record of one mapped input event; data class equality compares all five fields.
 */
package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputTriggerType

data class MappedInputResult(
    val outputTag: String,
    val trigger: InputTriggerType,
    val timeNanos: Long,
    val sequence: Long,
    val bindingId: String
)

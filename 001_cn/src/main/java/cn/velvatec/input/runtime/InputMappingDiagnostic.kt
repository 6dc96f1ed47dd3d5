/*
 * An immutable record of one input-mapping event: the physical input and its modifiers, the
 * triggers available versus emitted, the decision, and an optional elapsed time.
 */
package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputModifiers
import cn.velvatec.input.asset.InputTriggerType

data class InputMappingDiagnostic(
    val event: String,
    val input: PhysicalInput,
    val modifiers: InputModifiers,
    val availableTriggers: List<InputTriggerType>,
    val emittedTriggers: List<InputTriggerType>,
    val decision: String,
    val elapsedMillis: Long? = null,
)

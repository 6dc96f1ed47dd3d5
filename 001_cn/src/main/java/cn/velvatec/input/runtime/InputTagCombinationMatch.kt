/*
 * Describes a matched combination rule and whether it consumes the final input.
 */
package cn.velvatec.input.runtime

data class InputTagCombinationMatch(
    val ruleId: String,
    val outputTag: String,
    val consumeFinalInput: Boolean,
    val priority: Int,
)

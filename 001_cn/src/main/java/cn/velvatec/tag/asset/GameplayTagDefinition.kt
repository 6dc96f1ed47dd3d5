/*
 * Describes one tag. The validator checks only its name, and the text fields are optional.
 */
package cn.velvatec.tag.asset

data class GameplayTagDefinition(
    val name: String,
    val displayName: String = "",
    val description: String = "",
)

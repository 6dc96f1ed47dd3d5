/*
 * A pack id and library id pair; data-class equality covers both fields.
 */
package cn.velvatec.tag.registry

data class GameplayTagSource(
    val packId: String,
    val libraryId: String
)

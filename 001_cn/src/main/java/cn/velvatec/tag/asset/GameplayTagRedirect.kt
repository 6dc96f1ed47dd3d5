/*
 * Holds one redirect as a from tag name and a to name.
 */
package cn.velvatec.tag.asset

data class GameplayTagRedirect(
    val from: String,
    val to: String,
)

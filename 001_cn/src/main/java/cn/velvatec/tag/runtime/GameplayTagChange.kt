/*
 * One presence transition of a tag, passed to container listeners.
 */
package cn.velvatec.tag.runtime

data class GameplayTagChange(
    val name: String,
    val present: Boolean,
    val sources: Set<String>
)

/*
 * Pairs one tag definition with the set of sources recorded for it.
 */
package cn.velvatec.tag.registry

import cn.velvatec.tag.asset.GameplayTagDefinition

data class RegisteredGameplayTag(
    val definition: GameplayTagDefinition,
    val sources: Set<GameplayTagSource>
)

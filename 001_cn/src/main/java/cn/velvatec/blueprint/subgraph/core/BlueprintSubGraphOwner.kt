/*
 * Describes who owns subgraphs through a domain, a root resource, an owner type and an owner id,
 * all checked at construction.
 */
package cn.velvatec.blueprint.subgraph.core

import net.minecraft.resources.ResourceLocation

data class BlueprintSubGraphOwner(
    val domain: String,
    val rootId: ResourceLocation,
    val ownerType: BlueprintSubGraphOwnerType,
    val ownerId: String,
) {
    init {
        require(domain.isNotBlank()) { "Subgraph domain must not be blank." }
        require(ownerId.isNotBlank()) { "Subgraph owner id must not be blank." }
    }

    /**
     * Only domain and ownerId are trimmed. For example, domain "d", root "m:r", type state and
     * owner "o" give "d:m:r/state:o".
     */
    val scopeKey: String
        get() = "${domain.trim()}:${rootId}/${ownerType.id}:${ownerId.trim()}"
}

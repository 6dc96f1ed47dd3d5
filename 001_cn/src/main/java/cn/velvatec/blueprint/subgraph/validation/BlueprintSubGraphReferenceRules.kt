/*
 * Checks subgraph references: one method matches a nullable reference to an owner type, owner id
 * and subgraph id, the other requires both ids to pass the storage safe-id rule.
 */
package cn.velvatec.blueprint.subgraph.validation

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphReference
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules

object BlueprintSubGraphReferenceRules {
    @JvmStatic
    fun matchesOwnerAndId(
        reference: BlueprintSubGraphReference?,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String
    ): Boolean {
        // A null reference gives false; every side is trimmed first, so " a " equals "a".
        return reference != null &&
            reference.subGraphId.trim() == subGraphId.trim() &&
            reference.owner.ownerType.id.trim() == ownerType.id.trim() &&
            reference.owner.ownerId.trim() == ownerId.trim()
    }

    @JvmStatic
    fun hasSafeOwnerAndId(ownerId: String, subGraphId: String): Boolean {
        return BlueprintSubGraphNameRules.isSafeId(ownerId.trim()) &&
            BlueprintSubGraphNameRules.isSafeId(subGraphId.trim())
    }
}

/*
 * Maps a sub-graph owner and id to storage paths and a ResourceLocation, and parses such a
 * location back into a reference. The path nests blueprints, the owner type directory, subgraphs,
 * the owner id and the stem under the root id's path. referenceFromResourceId strips those
 * prefixes in turn and rebuilds the owner from the caller's domain and root id.
 */
package cn.velvatec.blueprint.subgraph.storage

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphIdentity
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwner
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphReference

import net.minecraft.resources.ResourceLocation

object BlueprintSubGraphStorageRules {
	const val BLUEPRINTS_DIRECTORY = "blueprints"

	fun ownerSubGraphDirectory(owner: BlueprintSubGraphOwner): String {
		return listOf(
			owner.ownerType.storageDirectory.trim('/'),
			BlueprintSubGraphNameRules.SUBGRAPHS_DIRECTORY,
			BlueprintSubGraphNameRules.ownerDirectoryName(owner.ownerId),
		).joinToString("/")
	}

	fun ownerSubGraphFile(owner: BlueprintSubGraphOwner, subGraphId: String): String {
		return "${ownerSubGraphDirectory(owner)}/${BlueprintSubGraphNameRules.subGraphFileName(subGraphId, owner.ownerId)}"
	}

	fun relativeJsonPath(owner: BlueprintSubGraphOwner, subGraphId: String): String {
		return "$BLUEPRINTS_DIRECTORY/${ownerSubGraphFile(owner, subGraphId)}"
	}

	fun relativeRefPath(owner: BlueprintSubGraphOwner, subGraphId: String): String {
		return relativeJsonPath(owner, subGraphId).removeSuffix(".json")
	}

	/**
	 * With root path r, owner type directory d, owner id o and sub-graph id s, the path is
	 * r/blueprints/d/subgraphs/o/s_from_o, with no .json suffix.
	 */
	fun resourceId(owner: BlueprintSubGraphOwner, subGraphId: String): ResourceLocation =
		ResourceLocation.fromNamespaceAndPath(
			owner.rootId.namespace,
			"${owner.rootId.path.trim('/')}/${relativeRefPath(owner, subGraphId)}",
		)

	fun resourceId(identity: BlueprintSubGraphIdentity): ResourceLocation =
		resourceId(identity.owner, identity.subGraphId)

	fun referenceFromResourceId(
		ref: ResourceLocation,
		domain: String,
		rootId: ResourceLocation,
		ownerTypes: Collection<BlueprintSubGraphOwnerType> = defaultOwnerTypes(),
	): BlueprintSubGraphReference? {
		// A location in another namespace, or one not under the root path plus blueprints, is not
		// a sub-graph and yields null.
		if (ref.namespace != rootId.namespace) return null
		val rootPath = rootId.path.trim('/')
		val refPath = ref.path.trim('/')
		val prefix = "$rootPath/$BLUEPRINTS_DIRECTORY/"
		if (!refPath.startsWith(prefix)) return null
		val remainder = refPath.removePrefix(prefix)
		// The first owner type whose directory marker matches decides the result.
		for (ownerType in ownerTypes) {
			val marker = "${ownerType.storageDirectory.trim('/')}/${BlueprintSubGraphNameRules.SUBGRAPHS_DIRECTORY}/"
			if (remainder.startsWith(marker)) {
				// Once a marker matches, only the text after it is parsed, and no later owner type
				// is tried even if parsing fails.
				return referenceFromRemainder(remainder.removePrefix(marker), domain, rootId, ownerType)
			}
		}
		return null
	}

	private fun referenceFromRemainder(
		remainder: String,
		domain: String,
		rootId: ResourceLocation,
		ownerType: BlueprintSubGraphOwnerType,
	): BlueprintSubGraphReference? {
		val parts = remainder.split('/')
		// Exactly an owner id and a file name must remain; deeper or shallower paths yield null.
		if (parts.size != 2) return null
		val ownerId = parts[0].trim()
		val fileStem = parts[1].trim().removeSuffix(".json")
		if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) return null
		// The stem must end with its own owner's suffix, so s_from_p under owner o is rejected,
		// and a stem of just _from_o leaves an empty, unsafe id.
		val suffix = "_from_$ownerId"
		if (!fileStem.endsWith(suffix)) return null
		val subGraphId = fileStem.removeSuffix(suffix)
		if (!BlueprintSubGraphNameRules.isSafeId(subGraphId)) return null
		return BlueprintSubGraphReference(
			owner = BlueprintSubGraphOwner(
				domain = domain,
				rootId = rootId,
				ownerType = ownerType,
				ownerId = ownerId,
			),
			subGraphId = subGraphId,
		)
	}

	/**
	 * These owner types are tried in this order when the caller passes none.
	 */
	private fun defaultOwnerTypes(): List<BlueprintSubGraphOwnerType> = listOf(
		BlueprintSubGraphOwnerType.STATE,
		BlueprintSubGraphOwnerType.TRANSITION,
		BlueprintSubGraphOwnerType.GRAPH,
	)
}

/*
 * Checks that sub-graph and owner ids use only lowercase letters, digits, '_' or '-', and builds
 * file names from them. The stem is the sub-graph id, then "_from_", then the owner id, and the
 * file name adds ".json". Either id throws IllegalArgumentException when it breaks the rule.
 */
package cn.velvatec.blueprint.subgraph.storage

import java.util.Locale

object BlueprintSubGraphNameRules {
	const val SUBGRAPHS_DIRECTORY = "subgraphs"

	private val SAFE_ID = Regex("[a-z0-9_-]+")

	fun isSafeId(raw: String): Boolean = raw.trim().matches(SAFE_ID)

	/** A sub-graph display name is any text that is not blank. */
	fun isDisplayName(raw: String): Boolean = raw.isNotBlank()

	fun requireSafeId(raw: String, label: String): String {
		val id = raw.trim()
		require(isSafeId(id)) {
			"$label must use lowercase letters, numbers, '_' or '-'."
		}
		return id
	}

	/**
	 * Unlike requireSafeId, this never throws. "  My Id!" becomes "my_id", and text with no
	 * allowed characters becomes fallback.
	 */
	fun safeSegment(raw: String, fallback: String): String {
		return raw.trim()
			.lowercase(Locale.ROOT)
			.replace(Regex("[^a-z0-9_\\-]+"), "_")
			.replace(Regex("_+"), "_")
			.trim('_', '-')
			.ifBlank { fallback }
	}

	fun ownerDirectoryName(ownerId: String): String = requireSafeId(ownerId, "Subgraph owner id")

	fun subGraphFileStem(subGraphId: String, ownerId: String): String =
		"${requireSafeId(subGraphId, "Subgraph id")}_from_${ownerDirectoryName(ownerId)}"

	fun subGraphFileName(subGraphId: String, ownerId: String): String =
		"${subGraphFileStem(subGraphId, ownerId)}.json"
}

/*
 * Builds pipe-separated lookup keys from trimmed parts; a session key is the identity key with the
 * trimmed display name appended.
 */
package cn.velvatec.blueprint.subgraph.navigation

object BlueprintSubGraphNavigationKeys {
	@JvmStatic
	fun identityKey(ref: String, subGraphId: String): String =
		"${ref.trim()}|${subGraphId.trim()}"

	@JvmStatic
	fun sessionKey(ref: String, subGraphId: String, displayName: String): String =
		"${identityKey(ref, subGraphId)}|${displayName.trim()}"

	@JvmStatic
	fun displayName(rawDisplayName: String, subGraphId: String): String {
		// A blank name falls back to the id, so "  " with id " a " gives "a".
		return rawDisplayName.trim().ifBlank { subGraphId.trim() }
	}
}

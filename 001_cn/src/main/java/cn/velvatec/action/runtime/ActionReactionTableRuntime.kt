/*
 * Resolves animation names for the segments of an action asset that are flagged to use a reaction
 * table, then writes them back into a copy of the asset. resolve loads each referenced table once,
 * matches it against the given fields, and returns a map from segment id to animation name.
 * applyResolved takes such a map, whether it comes from resolve or from elsewhere, and replaces
 * each flagged segment's animation. Both return a Result, and every failure becomes an exception
 * whose message is a short code.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.combat.reaction.CombatReactionTableAsset
import cn.velvatec.combat.reaction.CombatReactionTableMatcher

object ActionReactionTableRuntime {
    const val MAX_RESOLVED_SEGMENTS = 256
    const val MAX_RESOLVED_ANIMATION_LENGTH = 256

    fun resolve(
        asset: ActionAsset,
        fields: Map<String, Any?>,
        loadTable: (String) -> Result<CombatReactionTableAsset?>
    ): Result<Map<java.util.UUID, String>> {
        return runCatching {
            val tables = linkedMapOf<String, CombatReactionTableAsset>()
            val dynamicSegments = asset.segments.filter { it.usesReactionTable }
            // The segment-count cap is checked before any table is loaded, so an oversized asset
            // fails without calling loadTable.
            require(dynamicSegments.size <= MAX_RESOLVED_SEGMENTS) { "resolved_segments_too_many" }
            buildMap {
                dynamicSegments.forEach { segment ->
                    val tableId = segment.reactionTableId?.trim().orEmpty()
                    // Each table is loaded once and reused for later segments with the same id
                    val table = tables.getOrPut(tableId) {
                        // A failed load is wrapped with the original error as its cause, and a
                        // successful load that yields null counts as a missing table; a blank id
                        // is trimmed to an empty string and still passed to loadTable.
                        loadTable(tableId).getOrElse { error ->
                            throw IllegalArgumentException("reaction_table_load_failed", error)
                        } ?: throw IllegalArgumentException("reaction_table_missing")
                    }
                    // A missing match or a blank animation id both collapse to an empty string,
                    // which the next check rejects as no match.
                    val animation = CombatReactionTableMatcher.match(table, fields)?.output?.animationId?.trim().orEmpty()
                    require(animation.isNotEmpty()) { "reaction_table_no_match" }
                    require(animation.length <= MAX_RESOLVED_ANIMATION_LENGTH) { "resolved_animation_too_long" }
                    put(segment.id, animation)
                }
            }
        }
    }

    fun applyResolved(asset: ActionAsset, resolvedAnimations: Map<java.util.UUID, String>): Result<ActionAsset> {
        return runCatching {
            require(resolvedAnimations.size <= MAX_RESOLVED_SEGMENTS) { "resolved_segments_too_many" }
            val dynamicIds = asset.segments
                .filter { it.usesReactionTable }
                .mapTo(linkedSetOf()) { it.id }
            // Every key must belong to a flagged segment; a flagged segment with no entry is
            // caught later as unresolved.
            require(resolvedAnimations.keys.all { it in dynamicIds }) { "reaction_segment_override_invalid" }
            asset.copy(
                segments = asset.segments.map { segment ->
                    if (!segment.usesReactionTable) {
                        // Segments without a reaction table pass through unchanged.
                        return@map segment
                    }
                    val animation = resolvedAnimations[segment.id]?.trim().orEmpty()
                    require(animation.isNotEmpty()) { "reaction_segment_unresolved" }
                    require(animation.length <= MAX_RESOLVED_ANIMATION_LENGTH) { "resolved_animation_too_long" }
                    // The resolved segment keeps the trimmed animation name and drops its table
                    // id.
                    segment.copy(animationName = animation, reactionTableId = null)
                }
            )
        }
    }
}

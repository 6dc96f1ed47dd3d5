/*
 * Flattens editor document state into ordered row lists for three navigator browsers: actions
 * grouped by category, animation assets grouped by source file with reaction tables appended, and
 * bones as an indented tree. A header row is always emitted for each non-empty group, and its
 * child rows follow only when that group is expanded. Callers pass collapse state in as sets of
 * keys, and a non-blank search query forces groups and bones open. Synthetic group keys begin with
 * a NUL character, which sets them apart from ordinary source paths and category ids.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.action.authoring.ActionCategoryDefinition

internal object AnimationEditorNavigatorRows {
    private const val UNKNOWN_SOURCE = "\u0000unknown"
    private const val DUPLICATE_SOURCE = "\u0000duplicate"
    private const val UNCATEGORIZED_ACTIONS = "\u0000uncategorized_actions"

    fun actions(
        items: List<AnimationEditorActionItem>,
        categories: List<ActionCategoryDefinition>,
        collapsedCategories: Set<String>,
    ): List<AnimationEditorActionBrowserRow> {
        val itemsById = items.associateBy { it.id }
        // Tracks every action id already placed. Because of the add-in-filter, an action listed
        // under several categories appears only under the first one. Ids with no matching item are
        // dropped by mapNotNull.
        val assigned = LinkedHashSet<String>()
        return buildList {
            categories.forEach { category ->
                val categorized = category.actions.mapNotNull(itemsById::get).filter { assigned.add(it.id) }
                val expanded = category.id !in collapsedCategories
                // The count is taken after de-duplication, so it matches the number of action rows
                // shown when the category is expanded.
                add(AnimationEditorActionBrowserRow.Category(category.id, category.displayName, categorized.size, expanded))
                if (expanded) categorized.forEach { add(AnimationEditorActionBrowserRow.Action(it)) }
            }
            // Items no category claimed go into a trailing, non-editable group. When there are
            // none, that group and its header are omitted entirely.
            val uncategorized = items.filter { it.id !in assigned }
            if (uncategorized.isNotEmpty()) {
                val expanded = UNCATEGORIZED_ACTIONS !in collapsedCategories
                add(
                    AnimationEditorActionBrowserRow.Category(
                        UNCATEGORIZED_ACTIONS,
                        aeText("action.category.uncategorized"),
                        uncategorized.size,
                        expanded,
                        editable = false,
                    ),
                )
                if (expanded) uncategorized.forEach { add(AnimationEditorActionBrowserRow.Action(it)) }
            }
        }
    }

    fun assets(
        document: AnimationEditorDocument,
        collapsedGroups: Set<String>,
    ): List<AnimationEditorAssetBrowserRow> {
        // Groups are later sorted case-insensitively by their display name, not by the raw key.
        val groups = document.filteredAssets.groupBy { sourceGroupKey(it) }
        val searching = document.assetSearchQuery.isNotBlank()
        val animationRows = groups.entries
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { displaySourceName(it.key) })
            .flatMap { (key, assets) ->
                val expanded = searching || key !in collapsedGroups
                buildList {
                    add(AnimationEditorAssetBrowserRow.SourceGroup(key, displaySourceName(key), assets.size, expanded))
                    if (expanded) {
                        assets.sortedBy { it.displayAnimationName().lowercase() }
                            .forEach { add(AnimationEditorAssetBrowserRow.Animation(it)) }
                    }
                }
            }
        val tableIds = document.filteredReactionTableIds
        // Returning early avoids an empty reaction-table header.
        if (tableIds.isEmpty()) return animationRows
        val tableGroupKey = "\u0000reaction_tables"
        val expanded = searching || tableGroupKey !in collapsedGroups
        return buildList {
            addAll(animationRows)
            add(
                AnimationEditorAssetBrowserRow.SourceGroup(
                    tableGroupKey,
                    aeText("reaction_table.title"),
                    tableIds.size,
                    expanded,
                ),
            )
            if (expanded) {
                tableIds
                    .sortedWith(String.CASE_INSENSITIVE_ORDER)
                    .forEach { tableId ->
                        add(
                            AnimationEditorAssetBrowserRow.ReactionTable(
                                tableId,
                                document.reactionTableDisplayName(tableId),
                            ),
                        )
                    }
            }
        }
    }

    fun bones(
        document: AnimationEditorDocument,
        collapsedBones: Set<String>,
    ): List<AnimationEditorBoneBrowserRow> = boneRows(document, collapsedBones, document.skeletonSearchQuery)

    /**
     * Ignores both collapse state and the search query, so every bone is returned.
     */
    fun allBones(document: AnimationEditorDocument): List<AnimationEditorBoneBrowserRow> =
        boneRows(document, emptySet(), "")

    private fun boneRows(
        document: AnimationEditorDocument,
        collapsedBones: Set<String>,
        query: String,
    ): List<AnimationEditorBoneBrowserRow> {
        val ordered = document.bones
        val parents = document.boneParents()
        // Inverts the child-to-parent map into parent-to-children; it is only used to tell whether
        // a bone has children.
        val children = parents.entries.groupBy({ it.value }, { it.key })
        val searching = query.isNotBlank()
        val visibleNames = if (query.isBlank()) {
            ordered.filter { !hasCollapsedAncestor(it, parents, collapsedBones) }
        } else {
            val revealed = LinkedHashSet<String>()
            // Each match walks up to the root, revealing its ancestors so it appears in context.
            // The walk stops at the first node already revealed, which also ends parent cycles.
            // For example, with hand→arm→body, matching "hand" reveals hand, arm and body; a later
            // "finger" under hand adds only finger.
            ordered.filter { it.contains(query, ignoreCase = true) }.forEach { match ->
                var current: String? = match
                while (current != null && revealed.add(current)) current = parents[current]
            }
            // Filtering the ordered list keeps rows in document order rather than discovery order.
            ordered.filter { it in revealed }
        }
        return visibleNames.map { bone ->
            AnimationEditorBoneBrowserRow(
                bone,
                boneDepth(bone, parents),
                children[bone].orEmpty().isNotEmpty(),
                searching || bone !in collapsedBones,
            )
        }
    }

    private fun sourceGroupKey(asset: AnimationEditorAsset): String =
        when {
            // No source file gives the unknown group and several give the duplicate group. A
            // single path has backslashes normalised so Windows-style paths group with their
            // forward-slash equivalents.
            asset.sourceFiles.isEmpty() -> UNKNOWN_SOURCE
            asset.sourceFiles.size > 1 -> DUPLICATE_SOURCE
            else -> asset.sourceFiles.first().replace('\\', '/')
        }

    private fun displaySourceName(key: String): String =
        when (key) {
            UNKNOWN_SOURCE -> aeText("navigator.animation_source.unknown")
            DUPLICATE_SOURCE -> aeText("navigator.animation_source.duplicate")
            else -> animationSourceDisplayName(key)
        }

    private fun hasCollapsedAncestor(
        bone: String,
        parents: Map<String, String>,
        collapsedBones: Set<String>,
    ): Boolean {
        // Starts at the parent, so a collapsed bone itself stays visible and only its descendants
        // are hidden. The visited set ends the walk on a parent cycle.
        var current = parents[bone]
        val visited = HashSet<String>()
        while (current != null && visited.add(current)) {
            if (current in collapsedBones) return true
            current = parents[current]
        }
        return false
    }

    private fun boneDepth(bone: String, parents: Map<String, String>): Int {
        var current = parents[bone]
        var depth = 0
        // The 64-step cap makes a cyclic parent map terminate, with its depth reported as 64.
        while (current != null && depth < 64) {
            depth++
            current = parents[current]
        }
        return depth
    }
}

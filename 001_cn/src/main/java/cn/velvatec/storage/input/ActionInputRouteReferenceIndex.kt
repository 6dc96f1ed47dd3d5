/*
 * Scans every pack listed by LocalPackIndex, reading both its official and draft route files, and
 * collects the routes that start a given action or one section of it. Both queries pass a
 * predicate to find, so they share the traversal and the error handling. A pack whose file fails
 * to read adds a labelled error instead of stopping the scan.
 */
package cn.velvatec.storage.input

import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.input.ActionInputRouteBinding
import cn.velvatec.action.tag.ActionTagReferenceScan
import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.storage.pack.LocalPackRoots

/**
 * Finds the input routes (official and draft, in every pack) that start a given action or section.
 */
object ActionInputRouteReferenceIndex {
    fun findAction(packId: String, actionId: String): ActionTagReferenceScan =
        find { route -> targets(route, packId, actionId) }

    fun findSection(packId: String, actionId: String, sectionName: String): ActionTagReferenceScan {
        val section = ActionSectionMarkers.normalizeName(sectionName)
        return find { route ->
            targets(route, packId, actionId) && ActionSectionMarkers.normalizeName(route.startingSection) == section
        }
    }

    /**
     * Both pack ids are sanitized and the queried action id is trimmed; the route's own
     * targetAction is compared as stored.
     */
    private fun targets(route: ActionInputRouteBinding, packId: String, actionId: String): Boolean =
        LocalPackRoots.safePackId(route.targetPack) == LocalPackRoots.safePackId(packId) && route.targetAction == actionId.trim()

    private fun find(matches: (ActionInputRouteBinding) -> Boolean): ActionTagReferenceScan {
        val usages = linkedSetOf<String>()
        val errors = mutableListOf<String>()
        LocalPackIndex.listPackIds().forEach { routePack ->
            val storage = ActionInputRouteAssetStorage(routePack)
            listOf("正式" to storage.readOfficial(), "草稿" to storage.readDraft()).forEach { (kind, result) ->
                result.fold(
                    onSuccess = { asset ->
                        asset?.routes?.filter(matches)?.forEach { usages += "$routePack/Action 输入路由/${it.id}" }
                    },
                    onFailure = { error -> errors += "$routePack/Action 输入路由($kind)：${error.message.orEmpty()}" },
                )
            }
        }
        // usages is a linked set, so a route found in both the official and draft copies is listed
        // once.
        return ActionTagReferenceScan(usages, errors.distinct())
    }
}

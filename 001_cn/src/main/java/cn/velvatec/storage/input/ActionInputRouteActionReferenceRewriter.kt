package cn.velvatec.storage.input

import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.storage.pack.LocalPackRoots

/**
 * Points the official input routes of every pack that start an action at its new id.
 */
object ActionInputRouteActionReferenceRewriter {
    /**
     * Returns the ids of the packs whose routes changed.
     */
    fun rewrite(packId: String, sourceActionId: String, destinationActionId: String): Result<Set<String>> = runCatching {
        val targetPack = LocalPackRoots.safePackId(packId)
        val changed = linkedSetOf<String>()
        LocalPackIndex.listPackIds().forEach { routePack ->
            val storage = ActionInputRouteAssetStorage(routePack)
            val asset = storage.readOfficial().getOrThrow() ?: return@forEach
            var touched = false
            val routes = asset.routes.map { route ->
                if (LocalPackRoots.safePackId(route.targetPack) == targetPack && route.targetAction == sourceActionId) {
                    touched = true
                    route.copy(targetAction = destinationActionId)
                } else {
                    route
                }
            }
            if (!touched) return@forEach
            // The commit below replaces a pending draft, so it is read first and written back
            // afterwards with the same routes pointed at the new id. The official routes are
            // committed by then, so a refused write-back does not fail the rewrite.
            val draft = storage.readDraft().getOrNull()
            val result = storage.writeAndCommit(asset.copy(routes = routes)).getOrThrow()
            require(result.ok) { result.message.ifBlank { "Action 输入路由改写失败：$routePack" } }
            draft?.let { pending ->
                storage.writeDraft(pending.copy(routes = pending.routes.map { route ->
                    if (LocalPackRoots.safePackId(route.targetPack) == targetPack && route.targetAction == sourceActionId) route.copy(targetAction = destinationActionId) else route
                }))
            }
            changed += routePack
        }
        changed
    }
}

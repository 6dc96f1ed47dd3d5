/*
 * Renames an action inside one pack and rewrites references to it in input routes and animation
 * graphs. The asset rename is committed first, and the reference rewrites run after it. If either
 * rewrite throws, the input route rewrite is reversed, but only when it had reported changed
 * packs. The asset rename is then undone and the original error rethrown. Refresh notifications
 * and the input route runtime reload run only after every step has succeeded.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.input.ActionInputRouteRuntime
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.animation_graph.AnimationGraphActionReferenceRewriter
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.storage.core.sync.LocalStorageAction
import cn.velvatec.storage.input.ActionInputRouteActionReferenceRewriter
import cn.velvatec.storage.pack.LocalPackRoots
import net.minecraft.resources.ResourceLocation

object ActionRenameService {
    data class Outcome(
        val sourceId: String,
        val destinationId: String,
        val changedGraphs: Set<ResourceLocation>,
        val changedInputRoutePacks: Set<String> = emptySet(),
    )

    /**
     * Every failure, including the require checks and a rethrown rollback error, comes back as a
     * failed Result instead of an exception.
     */
    fun rename(packId: String, sourceId: String, destinationId: String, notifyRefresh: Boolean = true): Result<Outcome> = runCatching {
        val safePackId = LocalPackRoots.safePackId(packId)
        val nextId = destinationId.trim()
        require(nextId.isNotBlank()) { "Action ID is blank." }
        val storage = ActionAssetStorage(safePackId)
        /**
         * When the trimmed destination equals the source, the duplicate check is skipped, so a
         * same-name rename still goes through storage.
         */
        if (sourceId != nextId) {
            require(nextId !in storage.listIds()) { "Action ID already exists: $nextId" }
        }
        val result = storage.renameAndCommit(sourceId, nextId).getOrThrow()
        require(result.ok) { result.message.ifBlank { "Action rename failed." } }

        /**
         * Declared outside the runCatching so the rollback branch can tell whether input route
         * packs were already rewritten.
         */
        var inputRoutePacks = emptySet<String>()
        val inputRouteResult = runCatching {
            inputRoutePacks = ActionInputRouteActionReferenceRewriter.rewrite(
                packId = safePackId,
                sourceActionId = sourceId,
                destinationActionId = nextId,
            ).getOrThrow()
            val changed = AnimationGraphActionReferenceRewriter.rewrite(safePackId, sourceId, nextId)
            inputRoutePacks to changed
        }.getOrElse { throwable ->
            // Undo the partial rename before rethrowing.
            if (inputRoutePacks.isNotEmpty()) {
                ActionInputRouteActionReferenceRewriter.rewrite(
                    packId = safePackId,
                    sourceActionId = nextId,
                    destinationActionId = sourceId,
                ).getOrThrow()
            }
            // If this rollback throws or reports not ok, that error replaces the original one.
            val rollback = storage.renameAndCommit(nextId, sourceId).getOrThrow()
            if (!rollback.ok) {
                throw IllegalStateException("Action rename rollback failed.")
            }
            throw throwable
        }
        if (notifyRefresh) {
            inputRouteResult.second.forEach { graphId ->
                LocalStorageRefreshCenter.notifyBoardChange(
                    board = LocalStorageBoard.ANIMATION_GRAPH,
                    id = graphId.toString(),
                    action = LocalStorageAction.RENAME,
                    reason = "action_id_renamed",
                    slot = "graph",
                )
            }
        }
        if (inputRouteResult.first.isNotEmpty()) {
            // Reload errors are swallowed, because the rename is already committed and is still
            // reported as a success.
            runCatching { ActionInputRouteRuntime.reload() }
        }
        Outcome(
            sourceId = sourceId,
            destinationId = nextId,
            changedGraphs = inputRouteResult.second,
            changedInputRoutePacks = inputRouteResult.first,
        )
    }
}

/*
 * Stages generated blueprint drafts per player and state tree. apply checks each ref and its JSON,
 * writes through StateTreeStorageService, puts back the prior contents if any write fails, and
 * records the refs it touched in a session. Each public method is @Synchronized, so the session
 * map is only changed under the object lock. commit and rollback both end the session by
 * discarding every touched ref, newest first.
 */
package cn.velvatec.storage.state_tree

import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

object StateTreeGeneratedBlueprintDrafts {
    private data class SessionKey(
        val playerId: UUID,
        val treeId: ResourceLocation,
    )

    /**
     * touchedRefs keeps first-touch order without duplicates; lastRequestId is the highest
     * accepted id, 0 before any.
     */
    private data class Session(
        val touchedRefs: LinkedHashSet<String> = LinkedHashSet(),
        var lastRequestId: Long = 0L,
    )

    private val sessions = LinkedHashMap<SessionKey, Session>()

    @Synchronized
    fun apply(
        playerId: UUID,
        treeId: ResourceLocation,
        writes: List<StateTreeGeneratedBlueprintWrite>,
        renames: List<StateTreeGeneratedBlueprintRename> = emptyList(),
        requestId: Long? = null,
    ) {
        val key = SessionKey(playerId, treeId)
        val previousSession = sessions[key]
        /**
         * Ids must be positive and above the last accepted one: after 5, a repeat of 5 or 4
         * throws, while 6 passes.
         */
        if (requestId != null && (requestId <= 0 || requestId <= (previousSession?.lastRequestId ?: 0L))) {
            throw IllegalArgumentException("状态树蓝图草稿请求已过期。")
        }
        /**
         * A later write to the same trimmed ref replaces the earlier one but keeps its first
         * position.
         */
        val cleanWritesByRef = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        writes.forEach { write ->
            val ref = write.ref.trim()
            requireValidDraft(treeId, ref, write.json, "写入")
            cleanWritesByRef[ref] = StateTreeGeneratedBlueprintWrite(ref, write.json)
        }
        /**
         * Every write and rename is checked before any storage call, so a bad entry throws with
         * nothing written.
         */
        val cleanRenames = renames.map { rename ->
            val oldRef = rename.oldRef.trim()
            val newRef = rename.newRef.trim()
            requireOwnedRef(treeId, oldRef, "改名前")
            requireValidDraft(treeId, newRef, rename.json, "改名后")
            StateTreeGeneratedBlueprintRename(oldRef, newRef, rename.json)
        }
        val cleanWrites = cleanWritesByRef.values.toList()
        if (cleanWrites.isEmpty() && cleanRenames.isEmpty()) {
            // An empty batch still takes the request id, so a stale repeat is rejected later.
            if (requestId != null) {
                sessions.getOrPut(key) { Session() }.lastRequestId = requestId
            }
            return
        }

        val stagedWrites = linkedMapOf<String, String>()
        /**
         * Renames go in first, so a plain write to the same new ref wins.
         */
        cleanRenames.forEach { stagedWrites[it.newRef] = it.json }
        cleanWrites.forEach { stagedWrites[it.ref] = it.json }
        /**
         * Each target's current draft, or null when there is none, kept to undo a partial batch.
         */
        val before = stagedWrites.keys.associateWith { StateTreeStorageService.readGeneratedDraft(it) }
        try {
            stagedWrites.forEach { (ref, json) ->
                if (!StateTreeStorageService.writeGeneratedDraft(ref, json)) {
                    throw IllegalStateException("状态树蓝图草稿写入失败：$ref")
                }
            }
        } catch (error: Throwable) {
            // Restores every staged ref, including ones not yet written, then rethrows the
            // original error.
            restoreDrafts(before)
            throw error
        }

        val session = sessions.getOrPut(key) { Session() }
        session.touchedRefs.addAll(stagedWrites.keys)
        /**
         * A rename's old ref is only recorded here; it is discarded when the session ends.
         */
        cleanRenames.forEach { session.touchedRefs.add(it.oldRef) }
        if (requestId != null) {
            session.lastRequestId = requestId
        }
    }

    @Synchronized
    fun commit(playerId: UUID, treeId: ResourceLocation) {
        discardSession(SessionKey(playerId, treeId))
    }

    @Synchronized
    fun rollback(playerId: UUID, treeId: ResourceLocation) {
        discardSession(SessionKey(playerId, treeId))
    }

    private fun discardSession(key: SessionKey) {
        val session = sessions.remove(key) ?: return
        val refs = session.touchedRefs.toList()
        for (index in refs.indices.reversed()) {
            StateTreeStorageService.discardGeneratedDraft(refs[index])
        }
    }

    private fun restoreDrafts(before: Map<String, String?>) {
        before.forEach { (ref, json) ->
            if (json == null) {
                StateTreeStorageService.discardGeneratedDraft(ref)
            } else {
                StateTreeStorageService.writeGeneratedDraft(ref, json)
            }
        }
    }

    private fun requireValidDraft(treeId: ResourceLocation, ref: String, json: String, action: String) {
        requireOwnedRef(treeId, ref, action)
        val cleanJson = json
        if (cleanJson.isBlank()) {
            throw IllegalArgumentException("状态树蓝图草稿内容为空：$ref")
        }
        // A parse failure and valid non-object JSON, such as an array, are rejected alike.
        val root = runCatching { JsonParser.parseString(cleanJson) }.getOrNull()
        if (root?.isJsonObject != true) {
            throw IllegalArgumentException("状态树蓝图草稿 JSON 无效：$ref")
        }
    }

    private fun requireOwnedRef(treeId: ResourceLocation, ref: String, action: String) {
        if (ref.isBlank()) {
            throw IllegalArgumentException("状态树蓝图草稿引用为空：$action")
        }
        if (!StateTreeStorageService.isGeneratedRefOwnedBy(treeId, ref)) {
            throw IllegalArgumentException("状态树蓝图草稿不属于当前状态树：$ref")
        }
    }
}

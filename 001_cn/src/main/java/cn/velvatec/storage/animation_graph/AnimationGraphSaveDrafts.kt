/*
 * Tracks staged animation graph saves per player. stage writes the source as a draft through
 * AnimationGraphFileStore and records the player/graph pair in a concurrent map. commit reads the
 * draft back and discards it; rollback discards it without reading. readDraft and discardDraft
 * take only the graph id, so the player id plays no part in which draft is read or removed. Within
 * this object the map is used only for removal and log output.
 */
package cn.velvatec.storage.animation_graph

import cn.velvatec.npc.DbeNpc
import net.minecraft.resources.ResourceLocation
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AnimationGraphSaveDrafts {

    private val LOGGER = DbeNpc.logger("AnimationGraphDraft")

    private data class Key(val playerId: UUID, val graphId: ResourceLocation)

    private val drafts = ConcurrentHashMap<Key, ResourceLocation>()

    fun stage(
        playerId: UUID,
        source: AnimationGraphFileStore.AnimationGraphSource,
    ) {
        // The draft is written before the key is recorded, so if writeDraft throws, no entry is
        // added.
        AnimationGraphFileStore.writeDraft(source)
        drafts[Key(playerId, source.graphId)] = source.graphId
        LOGGER.debug(
            "[AnimGraphDraft] stage player={} graphId={} blueprint={} role={} drafts={}",
            shortLogId(playerId),
            source.graphId,
            source.blueprintName,
            source.graphRole,
            drafts.size,
        )
    }

    fun commit(
        playerId: UUID,
        graphId: ResourceLocation,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        // The key is removed before reading, so a failed read still clears this player's entry.
        drafts.remove(Key(playerId, graphId))
        val source = AnimationGraphFileStore.readDraft(graphId) ?: run {
            LOGGER.warn(
                "[AnimGraphDraft] commit miss player={} graphId={} drafts={}",
                shortLogId(playerId),
                graphId,
                drafts.size,
            )
            return null
        }
        LOGGER.debug(
            "[AnimGraphDraft] commit player={} graphId={} blueprint={} drafts={}",
            shortLogId(playerId),
            graphId,
            source.blueprintName,
            drafts.size,
        )
        // Reached only after a successful read; the caller gets the draft as it was just before it
        // was discarded.
        AnimationGraphFileStore.discardDraft(graphId)
        return source
    }

    fun rollback(
        playerId: UUID,
        graphId: ResourceLocation,
    ) {
        // The draft is discarded whether or not this player had staged it; removed only reports
        // whether the map held the pair.
        val removed = drafts.remove(Key(playerId, graphId)) != null
        AnimationGraphFileStore.discardDraft(graphId)
        LOGGER.debug(
            "[AnimGraphDraft] rollback player={} graphId={} removed={} drafts={}",
            shortLogId(playerId),
            graphId,
            removed,
            drafts.size,
        )
    }

    /**
     * Keeps the first eight characters, e.g. "123e4567-e89b-..." becomes "123e4567".
     */
    private fun shortLogId(uuid: UUID): String = uuid.toString().take(8)
}

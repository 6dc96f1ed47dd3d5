/*
 * Keeps, for each player UUID, the model index and animation graph the player is bound to, and
 * saves that map with the world through Minecraft's SavedData. Each setter copies the current
 * binding with one part changed and passes it to update. update marks the data dirty only when
 * something actually changed and removes an entry that is back to the defaults. save writes each
 * entry as a compound under "Players", keyed by the UUID string; load rebuilds the map from that
 * layout, and FACTORY connects both to the saved-data system.
 */
package cn.velvatec.npc.player

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * Each player's saved model index and animation graph binding, by player UUID; empty strings mean
 * not set.
 */
class PlayerModelBindingSavedData : SavedData() {
    /**
     * A Binding equal to Binding() means nothing is set; update never stores such a binding.
     */
    data class Binding(
        val modelIndex: String = "",
        val animationGraphId: String = "",
        val animationGraphBlueprintName: String = "",
    ) {
        /**
         * Returns null when the stored text does not parse as a resource location, or when the
         * parsed path is blank.
         */
        fun resolveAnimationGraphId(): ResourceLocation? =
            ResourceLocation.tryParse(animationGraphId)?.takeIf { it.path.isNotBlank() }

        /**
         * A name made only of whitespace counts as unset.
         */
        fun resolveAnimationGraphBlueprintName(): String? = animationGraphBlueprintName.trim().ifBlank { null }
    }

    private val bindings = linkedMapOf<UUID, Binding>()

    /**
     * A player without an entry gets a fresh default Binding, and that binding is not stored.
     */
    fun getBinding(playerId: UUID): Binding = bindings[playerId] ?: Binding()

    fun setModelIndex(playerId: UUID, modelIndex: String) {
        update(playerId, getBinding(playerId).copy(modelIndex = modelIndex))
    }

    /**
     * A null graph id or name clears that part. The name is trimmed before storing, so (id, null,
     * "  Walk ") stores an empty graph id and the name "Walk".
     */
    fun setAnimationGraphBinding(playerId: UUID, graphId: ResourceLocation?, blueprintName: String?) {
        update(
            playerId,
            getBinding(playerId).copy(
                animationGraphId = graphId?.toString().orEmpty(),
                animationGraphBlueprintName = blueprintName?.trim().orEmpty(),
            ),
        )
    }

    private fun update(playerId: UUID, binding: Binding) {
        // If the binding is unchanged, the method returns early, so repeated calls neither mark
        // the data dirty nor cause an extra save.
        if (bindings[playerId] == binding) return
        // Once every field is back to its default, the player's entry is removed instead of being
        // kept as an all-default binding.
        if (binding == Binding()) bindings.remove(playerId) else bindings[playerId] = binding
        setDirty()
    }

    override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        val players = CompoundTag()
        bindings.forEach { (id, binding) ->
            players.put(
                id.toString(),
                CompoundTag().apply {
                    // All three strings are written even when empty, matching the three getString
                    // reads in load.
                    putString(TAG_MODEL_INDEX, binding.modelIndex)
                    putString(TAG_GRAPH_ID, binding.animationGraphId)
                    putString(TAG_BLUEPRINT_NAME, binding.animationGraphBlueprintName)
                },
            )
        }
        tag.put(TAG_PLAYERS, players)
        return tag
    }

    companion object {
        private const val TAG_PLAYERS = "Players"
        private const val TAG_MODEL_INDEX = "ModelIndex"
        private const val TAG_GRAPH_ID = "AnimationGraphId"
        private const val TAG_BLUEPRINT_NAME = "AnimationGraphBlueprintName"

        fun load(tag: CompoundTag, registries: HolderLookup.Provider): PlayerModelBindingSavedData {
            val data = PlayerModelBindingSavedData()
            val players = tag.getCompound(TAG_PLAYERS)
            for (key in players.allKeys) {
                // A key that is not a valid UUID is skipped, so it does not stop the rest of the
                // load.
                val id = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
                val entry = players.getCompound(key)
                // A missing field reads back from getString as an empty string, so that part of
                // the binding loads as unset.
                data.bindings[id] = Binding(
                    modelIndex = entry.getString(TAG_MODEL_INDEX),
                    animationGraphId = entry.getString(TAG_GRAPH_ID),
                    animationGraphBlueprintName = entry.getString(TAG_BLUEPRINT_NAME),
                )
            }
            return data
        }

        /**
         * The Factory uses the no-argument constructor when there is no saved data and load when
         * there is.
         */
        val FACTORY: SavedData.Factory<PlayerModelBindingSavedData> =
            SavedData.Factory(::PlayerModelBindingSavedData, ::load)
    }
}

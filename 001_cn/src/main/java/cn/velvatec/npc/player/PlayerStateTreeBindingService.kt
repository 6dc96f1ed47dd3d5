package cn.velvatec.npc.player

import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

/**
 * The state trees bound to a player from the player editor: kept in the player's persisted data
 * (which survives death) and run on the player at once.
 */
object PlayerStateTreeBindingService {
    data class SaveResult(val savedCount: Int, val missingCount: Int)

    private const val PERSISTED_TAG = "PlayerPersisted"
    private const val STATE_TREES_TAG = "dbe_npc_state_trees"

    fun savedStateTrees(player: ServerPlayer): List<String> {
        // A missing compound or a list of another type both read as an empty list.
        val list = player.persistentData.getCompound(PERSISTED_TAG).getList(STATE_TREES_TAG, Tag.TAG_STRING.toInt())
        return list.map { it.asString }
    }

    /**
     * Ids that name no loaded tree are counted as missing and not stored; trees no longer listed
     * are stopped on the player, and every listed tree is started.
     */
    fun saveStateTrees(player: ServerPlayer, stateTrees: List<String>): SaveResult {
        // A resolve call that throws counts as missing, just like one that returns null.
        val resolution = stateTrees.map { raw -> runCatching { StateTreeDefinitionLoader.resolveExistingTree(raw) }.getOrNull() }
        // Duplicates are stored and started once, but missingCount counts every unresolved entry,
        // repeats included.
        val resolved = resolution.filterNotNull().distinct()
        // Stored ids that no longer parse are skipped here, so they are never stopped.
        val previous = savedStateTrees(player).mapNotNull(ResourceLocation::tryParse).toSet()
        val persisted = player.persistentData.getCompound(PERSISTED_TAG)
        persisted.put(STATE_TREES_TAG, ListTag().apply { resolved.forEach { add(StringTag.valueOf(it.toString())) } })
        // The tag is put back because getCompound returns a detached empty tag when the key was
        // absent.
        player.persistentData.put(PERSISTED_TAG, persisted)
        previous.filterNot(resolved::contains).forEach { StateTreeBridgeService.stop(player, it) }
        // start is called for every listed tree, including ones already running.
        resolved.forEach { StateTreeBridgeService.start(player, it, "player_editor:$it") }
        return SaveResult(resolved.size, resolution.count { it == null })
    }
}

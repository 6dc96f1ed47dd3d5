/*
 * Adds, removes and queries gameplay tags on server-side players through
 * GameplayTagRuntimeRegistry. Every tag written here is recorded under a source name with the
 * "state_tree:" prefix. Because of that prefix, clear can strip these sources and leave tags from
 * other sources alone. Null players, players that are not server players and client-level calls
 * all return false.
 */
package cn.velvatec.npc.player

import cn.velvatec.tag.runtime.GameplayTagRuntimeRegistry
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player

object PlayerGameplayTagService {
    /**
     * clear matches on this prefix, so every source built here must go through source().
     */
    private const val SOURCE_PREFIX = "state_tree:"

    @JvmStatic
    fun add(player: Player?, tag: String, source: String): Boolean {
        val serverPlayer = player as? ServerPlayer ?: return false
        if (serverPlayer.level().isClientSide) {
            return false
        }
        val cleanSource = source(source)
        val container = GameplayTagRuntimeRegistry.container(serverPlayer)
        // Adding is idempotent: an already-present source returns true without calling
        // container.add again.
        if (container.sources(tag).contains(cleanSource)) {
            return true
        }
        return container.add(tag, cleanSource)
    }

    @JvmStatic
    fun remove(player: Player?, tag: String, source: String): Boolean {
        val serverPlayer = player as? ServerPlayer ?: return false
        if (serverPlayer.level().isClientSide) {
            return false
        }
        // The source is normalised the same way as in add, so a removal matches what add stored.
        return GameplayTagRuntimeRegistry.container(serverPlayer).remove(tag, source(source))
    }

    @JvmStatic
    fun has(player: Player?, tag: String, exact: Boolean): Boolean {
        val serverPlayer = player as? ServerPlayer ?: return false
        if (serverPlayer.level().isClientSide) {
            return false
        }
        // A player with no registered container reports false instead of failing.
        return GameplayTagRuntimeRegistry.find(serverPlayer)?.has(tag, exact) ?: false
    }

    /**
     * Accepts any object and does no client-side check. Only sources carrying the prefix are
     * removed from each tag.
     */
    fun clear(player: Any?) {
        val container = GameplayTagRuntimeRegistry.find(player) ?: return
        container.allNames().forEach { tag ->
            container.sources(tag)
                .filter { it.startsWith(SOURCE_PREFIX) }
                .forEach { container.remove(tag, it) }
        }
    }

    /**
     * For example, "  walk " becomes "state_tree:walk", and a blank "   " becomes
     * "state_tree:default".
     */
    private fun source(raw: String): String {
        val clean = raw.trim().ifBlank { "default" }
        return "$SOURCE_PREFIX$clean"
    }
}

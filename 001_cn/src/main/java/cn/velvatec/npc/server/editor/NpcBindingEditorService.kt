/*
 * Replaces the set of state trees bound to an NPC at the request of an operator-level player. The
 * requested ids are resolved against loaded definitions and stored on the entity's binding, and
 * then the running trees are reconciled with the new set. synchronizeStateTrees stops the trees
 * that were dropped and starts every tree in the new set, tagging each one with a binding type
 * built from its id.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

internal object NpcBindingEditorService {
    fun handleStateTrees(payload: C2SUpdateNpcStateTreeBindingsPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        // Players without permission level 2 are ignored without any message.
        if (!player.hasPermissions(2)) return
        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity ?: return
        // Taken before the binding is overwritten, so the removed trees can still be stopped;
        // stored strings that fail to parse are left out.
        val previous = entity.getNpcStateTreeBinding().stateTrees.mapNotNull(ResourceLocation::tryParse).toSet()
        val resolution = payload.stateTrees.map(::resolveRegisteredStateTree)
        // Keeps first-seen order without duplicates, e.g. [a, unknown, a] becomes [a].
        val resolved = resolution.mapNotNull { it }.distinct()
        val missing = resolution.count { it == null }
        entity.getNpcStateTreeBinding().stateTrees = resolved.map(ResourceLocation::toString)
        synchronizeStateTrees(entity, previous, resolved.toSet())
    }

    fun synchronizeStateTrees(
        entity: BlankNpcEntity,
        previous: Set<ResourceLocation>,
        next: Set<ResourceLocation>,
    ) {
        previous.filterNot(next::contains).forEach { StateTreeBridgeService.stop(entity, it) }
        // Stopping runs first, then every id in next is started, including ones that were already
        // in previous.
        next.forEach { StateTreeBridgeService.start(entity, it, bindingType(it)) }
    }

    // Unknown or unloadable trees resolve to null instead of failing the whole update.
    private fun resolveRegisteredStateTree(raw: String): ResourceLocation? {
        return runCatching { StateTreeDefinitionLoader.resolveExistingTree(raw) }.getOrNull()
    }

    /**
     * For example, id mod:guard gives "npc_editor:mod:guard".
     */
    private fun bindingType(id: ResourceLocation): String = "npc_editor:$id"
}

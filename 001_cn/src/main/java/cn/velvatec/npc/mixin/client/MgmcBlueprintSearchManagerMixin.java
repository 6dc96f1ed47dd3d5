/*
 * Post-processes the results of both performSearch overloads at return. It drops node results that
 * MgmcBlueprintMenuCategoryOrder reports as hidden and keeps every other entry, including null and
 * non-node entries, in their original order.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCategoryOrder;

import java.util.ArrayList;
import java.util.List;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintSearchManager;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Removes hidden nodes from blueprint search results.
 */
@Mixin(value = BlueprintSearchManager.class, remap = false)
public abstract class MgmcBlueprintSearchManagerMixin {

    @Inject(
            method = "performSearch(Ljava/lang/String;)Ljava/util/List;",
            at = @At("RETURN"),
            cancellable = true)
    private static void dbeNpc$filterHiddenNodes(
            String query,
            CallbackInfoReturnable<List<BlueprintSearchManager.SearchResult>> cir) {
        // Both overloads share one filter because only the returned list is inspected.
        dbeNpc$filter(cir);
    }

    @Inject(
            method = "performSearch(Ljava/lang/String;Lltd/opens/mg/mc/core/blueprint/NodeDefinition$PortType;"
                    + "Ljava/lang/String;Z)Ljava/util/List;",
            at = @At("RETURN"),
            cancellable = true)
    private static void dbeNpc$filterHiddenNodesWithConnectionFilter(
            String query,
            NodeDefinition.PortType filterType,
            String filterCustomTypeId,
            boolean lookingForInput,
            CallbackInfoReturnable<List<BlueprintSearchManager.SearchResult>> cir) {
        dbeNpc$filter(cir);
    }

    private static void dbeNpc$filter(
            CallbackInfoReturnable<List<BlueprintSearchManager.SearchResult>> cir) {
        List<BlueprintSearchManager.SearchResult> results = cir.getReturnValue();
        // A null or empty result is returned untouched; any other result is replaced by a new
        // list, even when nothing was removed.
        if (results == null || results.isEmpty()) {
            return;
        }

        List<BlueprintSearchManager.SearchResult> filtered = new ArrayList<>(results.size());
        for (BlueprintSearchManager.SearchResult result : results) {
            // Null entries are kept, since the hidden check is only reached for non-null node
            // results.
            if (result != null
                    && result.isNode()
                    && MgmcBlueprintMenuCategoryOrder.isHiddenNode(result.node)) {
                continue;
            }
            filtered.add(result);
        }
        cir.setReturnValue(filtered);
    }
}

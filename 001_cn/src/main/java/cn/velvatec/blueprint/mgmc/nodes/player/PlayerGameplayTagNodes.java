/*
 * Registers three blueprint nodes that add, remove and query gameplay tags on the player who
 * triggered the graph, passing the tag logic to PlayerGameplayTagService. Add and remove are exec
 * nodes: they store the service's boolean result and then fire their exec output, and their result
 * port replays that stored value. The query node has no exec ports and calls the service each time
 * its result is requested. String inputs are trimmed, with null read as "", before they reach the
 * service.
 */
package cn.velvatec.blueprint.mgmc.nodes.player;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.player.PlayerGameplayTagService;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.player.Player;

public final class PlayerGameplayTagNodes {
    /**
     * Guards register so the three nodes are defined once, even if register is called repeatedly
     * or from several threads.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.data";
    private static final String TAG = "gameplay_tag";
    private static final String SOURCE = "source";
    private static final String EXACT = "exact";

    private PlayerGameplayTagNodes() {}

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerAdd();
        registerRemove();
        registerHas();
    }

    /**
     * The tag input defaults to "" and source to "default"; how an empty tag is treated is decided
     * by the service.
     */
    private static void registerAdd() {
        NodeHelper.setup("dbe_npc", "add_player_gameplay_tag", "node.player.add_gameplay_tag.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_DATA)
            .execIn()
            .input(TAG, "node.player.port.gameplay_tag", NodeDefinition.PortType.STRING, -13312, "")
            .input(SOURCE, "node.player.port.source", NodeDefinition.PortType.STRING, -13312, "default")
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(new ResultHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    // A non-player trigger reaches the service as a null player.
                    boolean result = PlayerGameplayTagService.add(
                        currentPlayer(ctx),
                        text(node, ctx, TAG),
                        text(node, ctx, SOURCE)
                    );
                    // Stored before trigger, so the value is in place when execution continues
                    // from the exec output.
                    MgmcNodeSupport.setResult(node, ctx, result);
                    MgmcNodeSupport.trigger(node, ctx);
                }
            });
    }

    /**
     * Mirrors the add node with the same inputs and defaults, calling remove instead.
     */
    private static void registerRemove() {
        NodeHelper.setup("dbe_npc", "remove_player_gameplay_tag", "node.player.remove_gameplay_tag.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_DATA)
            .execIn()
            .input(TAG, "node.player.port.gameplay_tag", NodeDefinition.PortType.STRING, -13312, "")
            .input(SOURCE, "node.player.port.source", NodeDefinition.PortType.STRING, -13312, "default")
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(new ResultHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    boolean result = PlayerGameplayTagService.remove(
                        currentPlayer(ctx),
                        text(node, ctx, TAG),
                        text(node, ctx, SOURCE)
                    );
                    MgmcNodeSupport.setResult(node, ctx, result);
                    MgmcNodeSupport.trigger(node, ctx);
                }
            });
    }

    /**
     * Pure data node: it has neither execIn nor execOut, so it never runs as a step of its own.
     * The answer is recomputed from current tag state whenever result is read.
     */
    private static void registerHas() {
        NodeHelper.setup("dbe_npc", "has_player_gameplay_tag", "node.player.has_gameplay_tag.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_DATA)
            .input(TAG, "node.player.port.gameplay_tag", NodeDefinition.PortType.STRING, -13312, "")
            .input(EXACT, "node.player.port.exact", NodeDefinition.PortType.BOOLEAN, -7208703, false)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .register(new NodeHelper.NodeHandlerAdapter() {
                @Override
                public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                    // exact defaults to false; how it changes matching is decided by the service.
                    return PlayerGameplayTagService.has(
                        currentPlayer(ctx),
                        text(node, ctx, TAG),
                        MgmcNodeSupport.booleanInput(node, ctx, EXACT)
                    );
                }
            });
    }

    private static Player currentPlayer(NodeContext ctx) {
        return ctx.triggerEntity instanceof Player player ? player : null;
    }

    /**
     * Trims so that " a.b " and "a.b" reach the service as the same tag, and turns a null input
     * into "".
     */
    private static String text(JsonObject node, NodeContext ctx, String port) {
        String value = MgmcNodeSupport.stringInput(node, ctx, port);
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the stored result for every port, which is enough because the add and remove nodes
     * expose only result.
     */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}

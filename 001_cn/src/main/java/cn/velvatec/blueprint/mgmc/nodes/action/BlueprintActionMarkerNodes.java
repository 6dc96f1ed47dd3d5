/*
 * Defines one event-style node with no exec input. When execute is invoked it fires its exec
 * output, and its entity output yields the context's trigger entity. A static flag keeps the
 * definition from being registered twice.
 */
package cn.velvatec.blueprint.mgmc.nodes.action;

import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

public final class BlueprintActionMarkerNodes {

    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final String CATEGORY = "node_category.action.notify";

    private BlueprintActionMarkerNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // Only output ports are declared, so the node can start a chain but has no exec input to
        // be wired into.
        NodeHelper.setup("dbe_npc", "on_action_marker", "node.npc.on_action_marker.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output("exec", "node.npc.action_marker.port.enter", NodeDefinition.PortType.EXEC, -1)
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY,
                        -11141121)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Fires the port named exec, so the nodes wired to it run from this call.
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Reads the entity straight from the context when queried; every other
                        // port id yields null.
                        return "entity".equals(portId) ? ctx.triggerEntity : null;
                    }
                });
    }
}
